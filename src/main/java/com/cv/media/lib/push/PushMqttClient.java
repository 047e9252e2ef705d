/*
 * Wraps one Paho asynchronous MQTT connection for a device. It connects to one broker, subscribes
 * to push/<appId>/<mac> at QoS 1 and turns each JSON payload into a ServerPushMessage on an
 * Observable. Subscribing to connect() installs the callback and starts the first connect attempt.
 * Every completed connect or automatic reconnect subscribes again, and only a successful subscribe
 * moves the shared state subject to Ready, while a lost connection moves it back to UnReady.
 * close() cancels a pending retry before disconnecting and releasing the client.
 */
package com.cv.media.lib.push;

import com.google.gson.Gson;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

import common.sdk.model.ServerPushMessage;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

class PushMqttClient {
    private static final Gson gson = new Gson();
    /**
     * Package-visible: PushTest reads it to check isConnected after the service replaces or closes
     * this wrapper.
     */
    final MqttAsyncClient client;
    private final MqttConnectOptions options = new MqttConnectOptions();
    private final String topic;
    /**
     * Starts at UnReady, and BehaviorSubject replays its latest value, so a new watcher first sees
     * the current state and then each change.
     */
    private final BehaviorSubject<ClientState> state = BehaviorSubject.createDefault(ClientState.UnReady);
    /**
     * Volatile because it is set from a connect-failure callback thread and read by close on the
     * caller's thread; it holds only the most recently scheduled retry.
     */
    private volatile Disposable retry;

    PushMqttClient(String broker, String mac, String androidId, String vnoId, String brandId,
                   String appId, String appVersion, String loginId, String accountId,
                   String accountType, String language, String tokenType, String token,
                   String authParams, String dir, String jonitAppId) throws MqttException {
        // Example: appId "app" and mac "aa" give topic push/app/aa and client id app_aa, so two
        // devices with the same pair present the same MQTT client id.
        topic = "push/" + appId + "/" + mac;
        client = new MqttAsyncClient(broker, appId + "_" + mac, new MqttDefaultFilePersistence(dir));
        options.setAutomaticReconnect(true);
        // Credentials are set only when a token is present; the login id becomes the user name,
        // and a null or empty token connects anonymously.
        if (token != null && !token.isEmpty()) {
            options.setUserName(loginId);
            options.setPassword(token.toCharArray());
        }
    }

    Observable<ServerPushMessage> connect() {
        // Each subscription replaces the client's callback and calls open again, so messages go to
        // the newest emitter only; disposing the Observable does not disconnect, only close does.
        return Observable.create(emitter -> {
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // Runs after the first connect and after every automatic reconnect, and
                    // subscribing again here is what restores delivery and the Ready state after a
                    // drop.
                    subscribe();
                }

                @Override
                public void connectionLost(Throwable cause) {
                    PusherManager.getInstance().log("Mqtt: connection lost: " + cause);
                    // Only UnReady is published here; Ready waits for the next successful
                    // subscribe.
                    state.onNext(ClientState.UnReady);
                }

                @Override
                public void messageArrived(String t, MqttMessage message) {
                    // The payload bytes are decoded as UTF-8 before parsing.
                    emit(emitter, new String(message.getPayload(), StandardCharsets.UTF_8));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            open();
        });
    }

    private void emit(ObservableEmitter<ServerPushMessage> emitter, String json) {
        try {
            // PushTest's HELLO, {"payload":{"code":7,"msg":"hello"}}, is emitted; "{}" gives a
            // message without payload and "not json" fails to parse, and both end in the log line
            // below instead of an error on the stream.
            ServerPushMessage msg = gson.fromJson(json, ServerPushMessage.class);
            if (msg != null && msg.getPayload() != null) {
                // Emission happens on Paho's callback thread, so observers run there unless they
                // switch schedulers.
                emitter.onNext(msg);
                return;
            }
        } catch (RuntimeException e) {
            // falls through to the log below
        }
        PusherManager.getInstance().log("Mqtt: skip unparsable message: " + json);
    }

    // Paho reconnects by itself only after a first success, so a failed first connect is retried here.
    private void open() {
        try {
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    PusherManager.getInstance().log("Mqtt: connect fail: " + e);
                    // Each failure schedules exactly one more attempt 5 seconds later on the io
                    // scheduler, so attempts repeat until one succeeds or close disposes the
                    // pending one.
                    retry = Schedulers.io().scheduleDirect(PushMqttClient.this::open, 5, TimeUnit.SECONDS);
                }
            });
        } catch (MqttException e) {
            // A synchronous MqttException is only logged and schedules no retry.
            PusherManager.getInstance().log("Mqtt: connect fail: " + e);
        }
    }

    private void subscribe() {
        try {
            // QoS 1 asks the broker for at-least-once delivery, so the same message may arrive
            // twice.
            client.subscribe(topic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    state.onNext(ClientState.Ready);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    PusherManager.getInstance().log("Mqtt: subscribe fail: " + e);
                }
            });
        } catch (MqttException e) {
            PusherManager.getInstance().log("Mqtt: subscribe fail: " + e);
        }
    }

    Observable<ClientState> watchState() {
        // distinctUntilChanged hides a repeated Ready when a resubscribe succeeds without a loss
        // in between.
        return state.distinctUntilChanged();
    }

    void close(boolean force) throws MqttException {
        // Disposing the pending retry first keeps a scheduled open from reconnecting the client
        // after it has been closed.
        if (retry != null) retry.dispose();
        try {
            // A forced close waits no quiesce time and at most 1000 ms for the disconnect;
            // otherwise the call blocks until the disconnect completes. The finally releases the
            // client even if the disconnect throws.
            if (force) client.disconnectForcibly(0, 1000);
            else client.disconnect().waitForCompletion();
        } finally {
            client.close(force);
        }
    }
}

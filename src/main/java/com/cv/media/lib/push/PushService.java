/*
 * Runs as an Android Service that hands out an IPushServer binder. Each connect call stores the
 * caller's callback, builds a new PushMqttClient or reuses the existing one depending on whether
 * the PushParam is equal to the last one, and subscribes once each to that client's state and
 * message streams. Both subscriptions forward to whatever client is current when an item arrives.
 * connect, the client death recipient and closeClient all share pmc, pp, IClient and the two
 * Disposables. closeClient runs when the parameters change and when the service is destroyed.
 */
package com.cv.media.lib.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import io.reactivex.disposables.Disposable;

import java.util.Objects;

public class PushService extends Service {
    /**
     * Every bind receives this one stub.
     */
    PushServer IServer=new PushServer();
    /**
     * Current callback; each connect replaces it, and the stream subscribers read it for every
     * item.
     */
    IPushClient IClient;
    /**
     * Parameters pmc was built from, compared with Objects.equals on the next connect.
     */
    PushParam pp;
    PushMqttClient pmc;
    /**
     * A non-null Disposable marks an active subscription, and connect subscribes again only when
     * it is null.
     */
    Disposable stateDisposable;
    Disposable connectDisposable;
    public PushService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return IServer.asBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PusherManager.getInstance().log("Push service create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PusherManager.getInstance().log("Push service onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        PusherManager.getInstance().log("Push service destroy");
        super.onDestroy();
        // Shuts down the MQTT client and both subscriptions when the service goes away.
        closeClient();
        stopSelf();
    }

    private void closeClient() {
        try {
            // A failure while closing is only printed, and pmc is still cleared in finally, so the
            // next connect builds a new client.
            pmc.close(true);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            pmc=null;
        }
        if(connectDisposable!=null){
            connectDisposable.dispose();
        }
        if(stateDisposable!=null){
            stateDisposable.dispose();
        }
        // Clearing both lets the next connect subscribe to the next pmc.
        connectDisposable=null;
        stateDisposable=null;
    }

    class PushServer extends IPushServer.Stub{

        @Override
        public void connect(IPushClient Client, PushParam param) throws RemoteException {
            // Replaces any earlier client, which stops receiving forwarded messages and state.
            IClient=Client;
            // When the current client's process dies, IClient is cleared and only the state
            // subscription is dropped. The message subscription and pmc stay alive, and the next
            // connect re-subscribes to state. An earlier, replaced client's death changes nothing.
            Client.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    PusherManager.getInstance().log("Server: client death!!!!!!!");
                    Client.asBinder().unlinkToDeath(this, 0);
                    if(IClient!=Client) return;
                    IClient=null;
                    if(stateDisposable!=null) stateDisposable.dispose();
                    stateDisposable=null;
                }
            }, 0);
            try {
                PusherManager.getInstance().log("Server: handle connection");

                // New parameters with a live pmc tear everything down. For example, a changed
                // token makes equals false, closeClient nulls pmc and both Disposables, and the
                // code below builds a new client and subscribes twice again. On the first connect
                // pmc is null, so nothing is closed.
                if(!Objects.equals(pp,param) && pmc!=null){
                    PusherManager.getInstance().log("Server: PushParam changed, close old pmc");
                    closeClient();
                }
                pp=param;
                if(pmc==null){
                    PusherManager.getInstance().log("Server: need to new a pmc");
                    // Only the first broker in the list is used.
                    pmc = new PushMqttClient(pp.brokers.get(0), pp.mac,
                            pp.androidId, pp.vnoId, pp.brandId, pp.appId,pp.appVersion,
                            pp.loginId, pp.accountId, pp.accountType, pp.language, pp.tokenType,
                            pp.token, pp.authParams, pp.dir, pp.jonitAppId);
                } else{
                    PusherManager.getInstance().log("Server: still use old pmc cause everything not changed");
                }
                if(stateDisposable==null){
                    stateDisposable=pmc.watchState().subscribe(clientState -> {
                        // IClient can be cleared by the death recipient on another thread, so it is
                        // read once and liveness is checked right before each outgoing call.
                        IPushClient client=IClient;
                        if(client!=null && client.asBinder().isBinderAlive() && client.asBinder().pingBinder()) {//double check client
                            client.stateChange(clientState);
                        }
                    }, throwable -> {
                        PusherManager.getInstance().log("Server: push state fail:"+throwable.getMessage());
                    });
                }
                if(connectDisposable==null){
                    // The message stream is subscribed once per pmc, so reconnecting clients share
                    // it.
                    connectDisposable=pmc.connect().subscribe(msg -> {
                        IPushClient client=IClient;
                        if(client!=null && client.asBinder().isBinderAlive() && client.asBinder().pingBinder()) { //double check client
                            // A client that dies after the check must not end the message subscription.
                            try {
                                // Forwards the payload's code and text as a one-way Binder call.
                                client.recvMsg(msg.getPayload().getCode(), msg.getPayload().getMsg());
                            } catch (RemoteException e) {
                                PusherManager.getInstance().log("Server: push msg to client fail:"+e.getMessage());
                            }
                        }
                    }, throwable -> {
                        PusherManager.getInstance().log("Server: push msg fail:"+throwable.getMessage());
                    });
                }

                //至此，pmc保证有一个可用实例了，如果Push 参数没变化，还是上次的最后一次正常退出的pmc实例，此时退出不改变connect和watchstate
                //如果push参数有变化，则是给pmc重新赋值了，connect和watchstate此时为空，对应的是本次启动的pmc实例
                PusherManager.getInstance().log("Server: handle connection done");
            } catch (Exception e) {
                PusherManager.getInstance().log("Server: handle connection fail: "+e.getMessage());
                // Any failure reaches the remote caller as a RemoteException that carries only the
                // message text.
                throw new RemoteException(e.getMessage());
            }
        }

        @Override
        public void setDebug(boolean debug) {
            PusherManager.getInstance().setDebug(debug);
        }
    }
}

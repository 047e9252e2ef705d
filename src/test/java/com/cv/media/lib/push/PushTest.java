/*
 * Tests the push library end to end against a real mosquitto broker, started on a free port before
 * each test and stopped after it. Some tests bind a Robolectric PushService through the shadow
 * application and drive PusherManager. Others call the service's IServer directly with a recording
 * Client. They publish to push/app/aa with mosquitto_pub and wait on queues, latches and
 * TestObservers. The main looper must be idled by hand for binding and posted callbacks to run.
 */
package com.cv.media.lib.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Must match the topic PushMqttClient builds from param(): appId app and mac aa give
     * push/app/aa.
     */
    private static final String TOPIC = "push/app/aa";
    private static final String HELLO = "{\"payload\":{\"code\":7,\"msg\":\"hello\"}}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<PushService>> services = new ArrayList<>();
    private Process broker;
    private int port;

    @Before
    public void startBroker() throws Exception {
        // PusherManager is a process-wide singleton, so the flag is reset here; otherwise a
        // setDebug call in one test could be skipped as unchanged because of an earlier test.
        PusherManager.getInstance().isDebug = false;
        // Binding port 0 lets the system pick a free port, which is released again before
        // mosquitto claims it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls about 100 times at 50 ms, roughly five seconds, until the broker accepts a
        // connection, then rethrows the last failure.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @After
    public void stop() throws Exception {
        // Destroying each created service lets it close its MQTT client before the broker process
        // is killed.
        for (ServiceController<PushService> service : services) service.destroy();
        broker.destroy();
        broker.waitFor();
    }

    private PushParam param() {
        PushParam p = new PushParam();
        // A single broker on this test's port; dir points Paho's file persistence at the app
        // cache.
        p.brokers = Collections.singletonList("tcp://127.0.0.1:" + port);
        p.mac = "aa";
        p.appId = "app";
        p.dir = app.getCacheDir().getAbsolutePath();
        return p;
    }

    private void publish(String msg) throws Exception {
        // QoS 1 publish to the client's topic; waitFor returns once mosquitto_pub has exited.
        new ProcessBuilder("mosquitto_pub", "-p", String.valueOf(port), "-q", "1", "-t", TOPIC, "-m", msg)
                .start().waitFor();
    }

    private PushService newService() {
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create();
        services.add(controller);
        return controller.get();
    }

    /** Android's part: bindService hands over this binder on the main looper. */
    private void bindTo(IBinder binder) {
        // bindService for PushService will hand over this binder, but only when the main looper
        // runs, which is why tests call idleMain after start.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), binder);
    }

    private void bindService() {
        bindTo(newService().onBind(null));
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A binder in another process: no local interface, so asInterface gives the Proxy. */
    private static IBinder remote(IBinder target) {
        // This Binder has no attached interface, so asInterface finds no local object and wraps it
        // in a Proxy, and every call goes through a parcel.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return target.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Records callbacks in a queue so tests read them in arrival order. Overriding linkToDeath
     * captures the recipient, so a test can call binderDied itself.
     */
    static class Client extends IPushClient.Stub {
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        IBinder.DeathRecipient death;

        @Override
        public void recvMsg(long code, String payload) throws RemoteException {
            got.add(code + ":" + payload);
        }

        @Override
        public void stateChange(ClientState state) {
            got.add(state);
        }

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            death = recipient;
        }

        Object next() throws InterruptedException {
            // Waits up to 5 seconds and returns null on timeout, so a missing callback fails the
            // assertion that follows.
            return got.poll(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Fake server binder: records each setDebug argument and opens the latch on the first connect.
     */
    static class Server extends IPushServer.Stub {
        final List<Boolean> debug = new ArrayList<>();
        final CountDownLatch connected = new CountDownLatch(1);

        @Override
        public void connect(IPushClient client, PushParam param) {
            connected.countDown();
        }

        @Override
        public void setDebug(boolean on) {
            debug.add(on);
        }
    }

    @Test
    public void receivesPushesAndSkipsUnparsableOnes() throws Exception {
        bindService();
        // Both observers are attached before idleMain, so the binding, and with it the connection,
        // starts only after they subscribed.
        TestObserver<PushMessage> msgs = PusherManager.getInstance().start(param()).test();
        TestObserver<ClientState> state = PusherManager.getInstance().watchState().test();
        idleMain();
        // Two states: the initial UnReady and then Ready once the subscribe succeeded, so the
        // publishes below are delivered.
        state.awaitCount(2);
        publish("not json");
        publish("{}");
        publish(HELLO);
        msgs.awaitCount(1);
        // The extra wait shows that the two bad messages published first were not emitted late.
        Thread.sleep(200);
        msgs.assertValueCount(1);
        assertEquals(7, msgs.values().get(0).getCode());
        assertEquals("hello", msgs.values().get(0).getMsg());
    }

    @Test
    public void stateGoesReadyThenUnReadyWhenBrokerStops() throws Exception {
        bindService();
        PusherManager.getInstance().start(param());
        TestObserver<ClientState> state = PusherManager.getInstance().watchState().test();
        idleMain();
        state.awaitCount(2);
        // Killing the broker makes Paho report a lost connection, which yields the third state.
        broker.destroy();
        state.awaitCount(3);
        state.assertValues(ClientState.UnReady, ClientState.Ready, ClientState.UnReady);
    }

    @Test
    public void emptyBrokersThrow() {
        PushParam p = param();
        p.brokers = new ArrayList<>();
        try {
            PusherManager.getInstance().start(p);
            throw new AssertionError("no exception");
        } catch (Exception e) {
            assertEquals("Brokers can't be empty", e.getMessage());
        }
    }

    @Test
    public void debugLogsOnlyWhileOnAndIsForwardedToTheService() throws Exception {
        Server server = new Server();
        bindTo(server);
        PusherManager.getInstance().start(param());
        idleMain();
        assertTrue(server.connected.await(5, TimeUnit.SECONDS));
        // Logged while debug is off, so ShadowLog must not record it.
        PusherManager.getInstance().log("hidden");
        PusherManager.getInstance().setDebug(true);
        PusherManager.getInstance().log("shown");
        PusherManager.getInstance().setDebug(false);
        PusherManager.getInstance().log("hidden");
        assertEquals(Collections.singletonList("shown"), messages(ShadowLog.getLogsForTag("PusherManager")));
        // Three calls are expected: a false that reaches the service with start, before either
        // setDebug call, then one forwarded call per change.
        assertEquals(Arrays.asList(false, true, false), server.debug);
    }

    private static List<String> messages(List<ShadowLog.LogItem> logs) {
        List<String> out = new ArrayList<>();
        // Only DEBUG entries count, since log writes through Log.d.
        for (ShadowLog.LogItem item : logs) if (item.type == Log.DEBUG) out.add(item.msg);
        return out;
    }

    @Test
    public void equalParamKeepsTheMqttClientAndChangedOneReplacesIt() throws Exception {
        PushService service = newService();
        Client client = new Client();
        // Called straight on the Binder stub, so neither a parcel nor the looper is involved.
        service.IServer.connect(client, param());
        assertEquals(ClientState.UnReady, client.next());
        assertEquals(ClientState.Ready, client.next());
        PushMqttClient first = service.pmc;
        service.IServer.connect(client, param());
        // An equal PushParam keeps the running MQTT client; changing only language replaces it and
        // leaves the old one disconnected.
        assertSame(first, service.pmc);
        PushParam changed = param();
        changed.language = "en";
        service.IServer.connect(client, changed);
        assertNotSame(first, service.pmc);
        assertFalse(first.client.isConnected());
        assertEquals(ClientState.UnReady, client.next());
        assertEquals(ClientState.Ready, client.next());
    }

    @Test
    public void serviceBindsAgainTenSecondsAfterItsBinderDied() throws Exception {
        bindTo(new Server() {
            @Override
            public boolean pingBinder() {
                return false;
            }
        });
        PusherManager.getInstance().start(param());
        idleMain();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Waits up to about 5 seconds for a delayed task to be posted on the main looper, since
        // getNextScheduledTaskTime is zero while nothing is scheduled.
        for (int i = 0; main.getNextScheduledTaskTime().isZero() && i < 500; i++) Thread.sleep(10);
        main.idleFor(Duration.ofSeconds(9));
        // With pingBinder false the binder counts as dead: after 9 seconds only the first binding
        // exists, and after 10 seconds a second bindService has taken place.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        main.idleFor(Duration.ofSeconds(1));
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void deadClientsStateIsDroppedAndTheNextClientGetsTheCurrentState() throws Exception {
        PushService service = newService();
        Client dead = new Client();
        service.IServer.connect(dead, param());
        dead.next();
        assertEquals(ClientState.Ready, dead.next());
        // Simulates the client process dying; the service then drops its client reference.
        dead.death.binderDied();
        assertNull(service.IClient);
        Client next = new Client();
        service.IServer.connect(next, param());
        // A new client gets the current Ready at once instead of waiting for a change.
        assertEquals(ClientState.Ready, next.next());
        Client later = new Client();
        service.IServer.connect(later, param());
        // The death of a client that was already replaced must not clear the current one.
        next.death.binderDied(); // a replaced client dies
        assertSame(later, service.IClient);
        broker.destroy();
        assertEquals(ClientState.UnReady, later.next());
    }

    @Test
    public void aClientDyingAsAMessageArrivesDoesNotStopLaterMessages() throws Exception {
        PushService service = newService();
        Client dying = new Client() {
            int pings;

            @Override
            public boolean pingBinder() {
                // The third ping fires binderDied just before recvMsg, and recvMsg then throws
                // DeadObjectException; the service must survive both so that the next client still
                // receives messages.
                if (++pings == 3) death.binderDied(); // dies between the check and the call
                return true;
            }

            @Override
            public void recvMsg(long code, String payload) throws RemoteException {
                super.recvMsg(code, payload);
                throw new DeadObjectException();
            }
        };
        service.IServer.connect(dying, param());
        dying.next();
        assertEquals(ClientState.Ready, dying.next());
        publish(HELLO);
        assertEquals("7:hello", dying.next());
        Client next = new Client();
        service.IServer.connect(next, param());
        assertEquals(ClientState.Ready, next.next());
        publish(HELLO);
        assertEquals("7:hello", next.next());
    }

    @Test
    public void destroyClosesTheMqttClient() throws Exception {
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create();
        Client client = new Client();
        // Uses its own controller instead of newService, so stop() does not destroy this service a
        // second time.
        controller.get().IServer.connect(client, param());
        client.next();
        assertEquals(ClientState.Ready, client.next());
        PushMqttClient pmc = controller.get().pmc;
        controller.destroy();
        assertFalse(pmc.client.isConnected());
    }

    @Test
    public void callsCrossTheBinderUnchanged() throws Exception {
        PushService service = newService();
        Client client = new Client();
        IPushServer server = IPushServer.Stub.asInterface(remote(service.onBind(null)));
        PushParam p = param();
        server.connect(IPushClient.Stub.asInterface(remote(client)), p);
        // Equal but not the same object, which shows the param really went through writeToParcel
        // and the parcel constructor.
        assertEquals(p, service.pp);
        assertNotSame(p, service.pp);
        assertEquals(ClientState.UnReady, client.next());
        assertEquals(ClientState.Ready, client.next());
        publish(HELLO);
        assertEquals("7:hello", client.next());
    }
}

/*
 * Runs the library against a real broker as an app would. It binds a Robolectric PushService and
 * starts PusherManager with broker, mac and appId taken from system properties. It prints every
 * message and state change. It keeps the main looper turning for the given number of seconds, so
 * binding and other callbacks posted there are delivered.
 */
package com.cv.media.lib.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The library used as an app uses it; not part of the test run. See the README:
 * mvn -q test -Dtest=PushExample -Dbroker=tcp://127.0.0.1:1883 -Dmac=aa -DappId=app -Dseconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    @Test
    public void run() throws Exception {
        // Android's part: create PushService and hand its binder to bindService.
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PushService> service = Robolectric.buildService(PushService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PushService.class), service.get().onBind(null));

        PushParam param = new PushParam();
        String broker = System.getProperty("broker", "tcp://127.0.0.1:1883");
        // Passing -Dbroker= with an empty value leaves brokers empty, so start throws and the run
        // ends after printing the error.
        if (!broker.isEmpty()) param.brokers.add(broker);
        param.mac = System.getProperty("mac", "aa");
        param.appId = System.getProperty("appId", "app");
        PusherManager.getInstance().setDebug(true);
        try {
            PusherManager.getInstance().start(param)
                    .subscribe(m -> System.out.println("message " + m.getCode() + ": " + m.getMsg()));
        } catch (Exception e) {
            System.out.println("error: " + e.getMessage());
            return;
        }
        PusherManager.getInstance().watchState().subscribe(s -> System.out.println("state " + s));
        // Example: -Dseconds=30 keeps the loop going for 30 000 ms, idling the main looper about
        // every 100 ms.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 30) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        service.destroy();
    }
}

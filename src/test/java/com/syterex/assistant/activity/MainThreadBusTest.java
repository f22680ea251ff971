/*
 * Checks that an event posted on the bus from a worker thread is delivered on the main thread, and
 * only once the main looper runs.
 */
package com.syterex.assistant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainThreadBusTest {

    public static class Listener {
        String event;
        Thread thread;

        @Subscribe
        public void onEvent(String event) {
            this.event = event;
            this.thread = Thread.currentThread();
        }
    }

    @Test
    public void eventPostedFromWorkerReachesSubscriberOnMainThread() throws Exception {
        MainThreadBus bus = new MainThreadBus();
        Listener listener = new Listener();
        bus.register(listener);

        Thread worker = new Thread(() -> bus.post("done"));
        worker.start();
        worker.join();
        // The worker has finished posting, but the subscriber has not run yet: delivery waits for
        // the main looper to process it.
        assertNull(listener.event);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("done", listener.event);
        assertEquals(Looper.getMainLooper().getThread(), listener.thread);
    }
}

/*
 * Checks that CustomTimer hands its stored value to a TimeoutTask while scheduled, and that the
 * same task, run by hand after cancel, receives null.
 */
package es.valvonex.paciente.video.services;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CustomTimerTest {

    @Test
    public void timeoutTaskGetsTheTimersValueAndNullOnceCancelled() throws Exception {
        final BlockingQueue<String> values = new ArrayBlockingQueue<>(100);
        CustomTimer timer = new CustomTimer("join-timeout", "room-1", 1000L);
        CustomTimer.TimeoutTask task = new CustomTimer.TimeoutTask() {
            @Override
            public void onTimeoutOccured(Object value) {
                values.offer(String.valueOf(value));
            }
        };
        // No delay and a 50 ms period; the poll allows 5 s for the first run.
        timer.scheduleAtFixedRate(task, 0, 50);
        assertEquals("room-1", values.poll(5, TimeUnit.SECONDS));

        timer.cancel();
        Thread.sleep(100);
        values.clear();
        // Runs the task directly on this thread after cancelling and clearing the queue, so the
        // only value is what run() passes once cancelled; String.valueOf turns null into "null".
        task.run();
        assertEquals("null", values.poll());
    }
}

/*
 * Checks that the queue serves lower level numbers first, and that once a level 0 message is
 * taken, only level 0 messages come out until the "end" message named by the constructor's
 * supplier is taken.
 */
package com.quavador.aios.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

public class PriorityMessageQueueTest {

    private final PriorityMessageQueue<String> queue = new PriorityMessageQueue<>(() -> "end");

    private String poll() throws InterruptedException {
        // Waits 10 ms and returns null when nothing may be served.
        return queue.poll(10, TimeUnit.MILLISECONDS);
    }

    @Test
    public void servesHigherLevelsFirstAndOnlyLevelZeroInEmergency() throws Exception {
        queue.offer("normal", 2);
        // Level 7 is accepted and served last, after level 2.
        queue.offer("odd", 7);
        queue.offer("high", 1);
        assertEquals("high", poll());
        queue.offer("alarm", 0);
        assertEquals("alarm", poll());
        assertNull(poll()); // emergency: the normal levels wait
        queue.offer("end", 0);
        assertEquals("end", poll());
        assertEquals("normal", poll());
        assertEquals("odd", poll());
        assertNull(poll());
    }
}

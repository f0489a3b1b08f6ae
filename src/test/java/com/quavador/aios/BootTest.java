package com.quavador.aios;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AiosTestRunner.class)
public class BootTest {

    @After
    public void shutdown() {
        AiosHost.shutdown();
    }

    @Test
    public void bootsTheEngineAndEveryNode() {
        AiosHost.boot();
        assertTrue(AiosHost.logged("booted"));
    }

    /** A node stopped while serving, then started while the bus is down, joins once the bus is back. */
    @Test
    public void aRestartedNodeRetriesItsFailedConnection() {
        stubs.Engine.execute("", "00-bus");
        try {
            AiosHost.Probe probe = new AiosHost.Probe("probe");
            probe.stop();
            new BusExitThread("/bus/exit").run();
            probe.start();
            AiosHost.runFor(1000);
            stubs.Engine.execute("", "00-bus");
            assertTrue(AiosHost.runUntil(() -> probe.getConnection() != null, 5000));
        } finally {
            new BusExitThread("/bus/exit").run();
        }
    }

    /** Another thread's request, queued for a client that is closed before it runs, returns. */
    @Test
    public void aRequestQueuedForAClosedClientReturns() throws Exception {
        stubs.Engine.execute("", "00-bus");
        try {
            BusClient client = new BusClient("owner");
            Thread asking = new Thread(() -> client.request("/bus/nodes"));
            asking.start();
            asking.join(500);
            client.close();
            asking.join(3000);
            assertFalse(asking.isAlive());
        } finally {
            new BusExitThread("/bus/exit").run();
        }
    }
}

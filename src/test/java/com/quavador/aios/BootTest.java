package com.quavador.aios;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AiosTestRunner.class)
public class BootTest {

    @After
    public void shutdown() {
        Bootloader.shutdown();
    }

    @Test
    public void bootsTheEngineAndEveryNode() {
        final DaemonService service = AiosHost.startDaemonService();
        assertTrue(AiosHost.runUntil(() -> service.label != null, 10000));
        AiosHost.skip(20000);
        assertTrue(AiosHost.runUntil(() -> AiosHost.logged("booted"), 60000));
        final BusClient client = new BusClient("boottest");
        assertTrue(AiosHost.runUntil(() -> {
            String nodes = new String(client.request("/bus/nodes").data);
            for (String name : new String[] {"keys", "tts", "vad", "contactsInfo", "player", "recorder", "daemon",
                    "data", "KeysInitNode", "push_massage"}) {
                if (!nodes.contains(name)) {
                    return false;
                }
            }
            return true;
        }, 20000));
        client.close();
    }
}

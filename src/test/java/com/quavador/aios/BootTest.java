package com.quavador.aios;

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
}

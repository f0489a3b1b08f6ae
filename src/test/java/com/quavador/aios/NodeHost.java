package com.quavador.aios;

/**
 * AiosHost.boot, except that the 20 s clock skip waits until the bootloader has posted its delayed
 * start (logged "Bootloader started"): AiosHost skips once the label is built, which can come
 * before that post, and the engine then starts 20 s of real time later.
 */
final class NodeHost {

    private NodeHost() {
    }

    static AiosHost.Probe boot(String... topics) {
        AiosHost.startDaemonService();
        if (!AiosHost.runUntil(() -> AiosHost.logged("Bootloader started"), 10000)) {
            throw new AssertionError("no bootloader");
        }
        AiosHost.skip(20000);
        AiosHost.Probe probe = new AiosHost.Probe("probe", topics);
        if (!AiosHost.runUntil(() -> AiosHost.joined(probe.getConnection(), AiosHost.NODES), 30000)) {
            throw new AssertionError("nodes missing");
        }
        return probe;
    }
}

// Stand-in for the native engine, which cannot be had here (see the class comment).
package stubs;

import java.io.IOException;

/**
 * Stand-in for the native engine (liblasa.so and aios.bin), which cannot be had. The stand-in
 * liblasa hands each init script to {@link #execute}; the Lua text is not run. The script name
 * picks what starts, on its own thread, so that execute returns at once: "NN-bus" starts the bus
 * server on 127.0.0.1:50001, "NN-keys" the key store node, and any other "NN-name" a node that
 * joins the bus as name and answers every request "not implement".
 */
public final class Engine {

    /** Port of the bus, as in the app's BusClient.defaultAddress. */
    static final int PORT = 50001;

    private Engine() {
    }

    /**
     * @param chunk package paths, aiosconf and the script text (unused)
     * @param name  the init file name without ".lua", e.g. "01-keys"
     * @return 0 when started, -1 when the bus port could not be bound
     */
    public static int execute(String chunk, String name) {
        // The node name is the piece after the number, as Bootloader reads it.
        String[] pieces = name.split("[-.]");
        String node = pieces.length > 1 ? pieces[1] : pieces[0];
        Runnable script;
        try {
            script = node.equals("bus") ? new BusServer(PORT)
                    : node.equals("keys") ? new KeyStoreNode() : new KernelNode(node);
        } catch (IOException e) {
            System.err.println("lasa stand-in: " + name + ": " + e);
            return -1;
        }
        Thread thread = new Thread(script, "lasa-" + node);
        thread.setDaemon(true);
        thread.start();
        return 0;
    }
}

// Stand-in for the native engine's bus server, which cannot be had here (see the class comment).
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the native engine (liblasa.so and aios.bin), which cannot be had: the bus server
 * that the first init script starts. It routes on the wire format of {@link Wire}: /bus/join,
 * /bus/subscribe, /bus/unsubscribe, /bus/nodes and /bus/exit are answered here; any other request
 * goes to the client joined under the first segment of its path (to "daemon" as /daemon/forward
 * with the path as first argument when no such client is joined), and that client's responses go
 * back in order; a publish goes to every client subscribed to its topic, the publisher included;
 * bus.event [join|exit, name] is published when a client joins or leaves; every client gets a
 * keepalive every 5 s.
 */
final class BusServer implements Runnable {

    static final int KEEPALIVE_MILLIS = 5000;

    private static final byte[] CLOSE = new byte[0];

    private final ServerSocket server;
    private final List<Peer> peers = new ArrayList<Peer>();
    private final Map<String, Peer> joined = new LinkedHashMap<String, Peer>();
    private volatile boolean running = true;

    BusServer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
    }

    /**
     * Accepts clients until /bus/exit; a second thread sends the keepalives.
     */
    @Override
    public void run() {
        Thread keepalive = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(KEEPALIVE_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (Peer peer : peers()) {
                        peer.send(Wire.parts("keepalive"));
                    }
                }
            }
        }, "bus-keepalive");
        keepalive.setDaemon(true);
        keepalive.start();
        try {
            while (running) {
                Peer peer = new Peer(server.accept());
                synchronized (this) {
                    peers.add(peer);
                }
                peer.start();
            }
        } catch (IOException e) {
            // closed by /bus/exit
        }
        keepalive.interrupt();
    }

    private synchronized List<Peer> peers() {
        return new ArrayList<Peer>(peers);
    }

    private void publish(List<byte[]> message) {
        String topic = Wire.text(message, 1);
        for (Peer peer : peers()) {
            if (peer.subscribed(topic)) {
                peer.send(message);
            }
        }
    }

    private void exit() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        for (Peer peer : peers()) {
            peer.outbox.offer(CLOSE);
        }
    }

    /**
     * A request waiting for its response; answers reach the requester in the order it asked.
     */
    private static final class Slot {
        List<byte[]> response;
    }

    /**
     * A request handed to a node: who asked, and the slot its answer fills.
     */
    private static final class Relay {
        final Peer requester;
        final Slot slot;

        Relay(Peer requester, Slot slot) {
            this.requester = requester;
            this.slot = slot;
        }
    }

    /**
     * One client connection: a reader thread handles what the client sends, a writer thread sends
     * what is queued for it.
     */
    private final class Peer extends Thread {
        final Socket socket;
        final LinkedBlockingQueue<byte[]> outbox = new LinkedBlockingQueue<byte[]>();
        final Set<String> topics = new HashSet<String>();
        /** Answers owed to this client, in the order it asked. */
        final LinkedList<Slot> answers = new LinkedList<Slot>();
        /** Requests handed to this client whose response has not come yet. */
        final LinkedList<Relay> forwarded = new LinkedList<Relay>();
        String name;
        boolean left;

        Peer(Socket socket) {
            super("bus-peer");
            this.socket = socket;
            setDaemon(true);
        }

        boolean subscribed(String topic) {
            synchronized (topics) {
                return topics.contains(topic);
            }
        }

        void send(List<byte[]> message) {
            outbox.offer(Wire.encode(message));
        }

        /**
         * Fills a slot and sends every answer at the head that is ready.
         */
        void answer(Slot slot, List<byte[]> response) {
            synchronized (answers) {
                slot.response = response;
                while (!answers.isEmpty() && answers.getFirst().response != null) {
                    send(answers.removeFirst().response);
                }
            }
        }

        Slot expect() {
            Slot slot = new Slot();
            synchronized (answers) {
                answers.add(slot);
            }
            return slot;
        }

        @Override
        public void run() {
            Thread writer = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        OutputStream out = socket.getOutputStream();
                        for (byte[] bytes; (bytes = outbox.take()) != CLOSE; ) {
                            out.write(bytes);
                            out.flush();
                        }
                    } catch (Exception e) {
                        // client gone
                    }
                    close();
                }
            }, "bus-writer");
            writer.setDaemon(true);
            writer.start();
            try {
                InputStream in = socket.getInputStream();
                for (List<byte[]> message; (message = Wire.read(in)) != null; ) {
                    String command = Wire.text(message, 0);
                    if ("publish".equals(command) && message.size() > 1) {
                        publish(message);
                    } else if ("request".equals(command) && message.size() > 1) {
                        request(message);
                    } else if ("response".equals(command)) {
                        Relay relay;
                        synchronized (forwarded) {
                            relay = forwarded.poll();
                        }
                        if (relay != null) {
                            relay.requester.answer(relay.slot, message);
                        }
                    }
                    // keepalive-ack and anything else need nothing
                }
            } catch (Exception e) {
                // client gone
            }
            outbox.offer(CLOSE);
            leave();
        }

        private void request(List<byte[]> message) {
            String path = Wire.text(message, 1);
            List<String> args = new ArrayList<String>();
            for (int i = 2; i < message.size(); i++) {
                args.add(new String(message.get(i)));
            }
            Slot slot = expect();
            if (path.equals("/bus/join")) {
                join(slot, args.isEmpty() ? "" : args.get(0).split(",")[0]);
            } else if (path.equals("/bus/subscribe")) {
                synchronized (topics) {
                    topics.addAll(args);
                }
                answer(slot, Wire.parts("response"));
            } else if (path.equals("/bus/unsubscribe")) {
                synchronized (topics) {
                    topics.removeAll(args);
                }
                answer(slot, Wire.parts("response"));
            } else if (path.equals("/bus/nodes")) {
                StringBuilder names = new StringBuilder();
                synchronized (BusServer.this) {
                    for (String name : joined.keySet()) {
                        names.append(name).append('\n');
                    }
                }
                answer(slot, Wire.parts("response", names.toString()));
            } else if (path.equals("/bus/exit")) {
                answer(slot, Wire.parts("response"));
                exit();
            } else if (path.startsWith("/bus/")) {
                answer(slot, Wire.parts("response", "", "not implement"));
            } else {
                String node = path.split("/").length > 1 ? path.split("/")[1] : "";
                Peer target;
                synchronized (BusServer.this) {
                    target = joined.get(node);
                    if (target == null && this != joined.get("daemon")) {
                        target = joined.get("daemon");
                        if (target != null) {
                            message.add(1, "/daemon/forward".getBytes());
                        }
                    }
                }
                if (target == null || !target.forward(this, slot, message)) {
                    answer(slot, Wire.parts("response", "", "not found"));
                }
            }
        }

        /**
         * Hands a request to this client; false when it has left.
         */
        boolean forward(Peer requester, Slot slot, List<byte[]> message) {
            synchronized (forwarded) {
                if (left) {
                    return false;
                }
                forwarded.add(new Relay(requester, slot));
                send(message);
            }
            return true;
        }

        private void join(Slot slot, String name) {
            boolean refused;
            synchronized (BusServer.this) {
                refused = this.name != null || name.isEmpty() || joined.containsKey(name);
                if (!refused) {
                    this.name = name;
                    joined.put(name, this);
                }
            }
            if (refused) {
                answer(slot, Wire.parts("response", "", "join refused: " + name));
            } else {
                answer(slot, Wire.parts("response"));
                publish(Wire.parts("publish", "bus.event", "join", name));
            }
        }

        /**
         * Requests still waiting on a client that left are answered "not found".
         */
        private void leave() {
            synchronized (BusServer.this) {
                peers.remove(this);
                if (name != null) {
                    joined.remove(name);
                }
            }
            synchronized (forwarded) {
                left = true;
                for (Relay relay : forwarded) {
                    relay.requester.answer(relay.slot, Wire.parts("response", "", "not found"));
                }
                forwarded.clear();
            }
            if (name != null) {
                publish(Wire.parts("publish", "bus.event", "exit", name));
            }
        }

        private void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}

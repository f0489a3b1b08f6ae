// Stand-in for the native engine, which cannot be had here (see the class comment).
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

/**
 * Stand-in for the native engine (liblasa.so and aios.bin), which cannot be had: a kernel node of
 * the init scripts (tts, vad, asr, wakeup, processor, cloud, aec, asset). It joins the bus under
 * its name, answers keepalives and answers every request "not implement"; /name/exit is answered
 * empty and ends it, as it does for the app's bus clients. It ends when the bus goes.
 */
class KernelNode implements Runnable {

    final String name;
    private OutputStream out;

    KernelNode(String name) {
        this.name = name;
    }

    @Override
    public void run() {
        try (Socket socket = new Socket("127.0.0.1", Engine.PORT)) {
            InputStream in = socket.getInputStream();
            out = socket.getOutputStream();
            send(Wire.parts("request", "/bus/join", name));
            for (List<byte[]> message; (message = Wire.read(in)) != null; ) {
                String command = Wire.text(message, 0);
                if ("keepalive".equals(command)) {
                    send(Wire.parts("keepalive-ack"));
                } else if ("response".equals(command) && message.size() > 2) {
                    // the only request this node makes is its join: a text means refused
                    System.err.println("lasa stand-in: " + name + ": " + Wire.text(message, 2));
                    return;
                } else if ("request".equals(command) && message.size() > 1) {
                    String path = Wire.text(message, 1);
                    if (path.equals("/" + name + "/exit")) {
                        send(Wire.parts("response"));
                        return;
                    }
                    send(request(path, message.subList(2, message.size())));
                }
            }
        } catch (IOException e) {
            System.err.println("lasa stand-in: " + name + ": " + e);
        }
    }

    /**
     * Returns the response message to a request.
     */
    List<byte[]> request(String path, List<byte[]> args) throws IOException {
        return Wire.parts("response", "", "not implement");
    }

    void send(List<byte[]> message) throws IOException {
        out.write(Wire.encode(message));
        out.flush();
    }
}

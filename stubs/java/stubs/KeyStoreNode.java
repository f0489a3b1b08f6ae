// Stand-in for the native engine, which cannot be had here (see the class comment).
package stubs;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native engine (liblasa.so and aios.bin), which cannot be had: the key store
 * node "keys". /keys/path get answers the stored value ("" when unset); /keys/path set value
 * stores it and publishes it as keys.path with dots (/keys/net/state -> keys.net.state). Values
 * live as long as the node. The licence check stays in force: this stand-in cannot authorise, so
 * every authorisation (a set under /keys/auth/ or /keys/deviceId/ with a new value) is answered
 * with keys.auth.result [failed], and keys.auth.result cannot be set.
 */
final class KeyStoreNode extends KernelNode {

    private final Map<String, byte[]> values = new HashMap<String, byte[]>();

    KeyStoreNode() {
        super("keys");
    }

    @Override
    List<byte[]> request(String path, List<byte[]> args) throws IOException {
        String action = args.isEmpty() ? "" : new String(args.get(0));
        if (action.equals("get")) {
            byte[] value = values.get(path);
            List<byte[]> response = Wire.parts("response");
            response.add(value == null ? new byte[0] : value);
            return response;
        }
        if (action.equals("set")) {
            String topic = path.replace('/', '.').replaceAll("^\\.|\\.$", "");
            if (topic.equals("keys.auth.result")) {
                return Wire.parts("response", "", "refused");
            }
            byte[] value = args.size() > 1 ? args.get(1) : new byte[0];
            byte[] old = values.put(path, value);
            List<byte[]> event = Wire.parts("publish", topic);
            event.add(value);
            send(event);
            if ((path.startsWith("/keys/auth/") || path.startsWith("/keys/deviceId/")) && !Arrays.equals(old, value)) {
                send(Wire.parts("publish", "keys.auth.result", "failed"));
            }
            return Wire.parts("response");
        }
        return super.request(path, args);
    }
}

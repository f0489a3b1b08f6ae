/*
 * Checks two node behaviours over the bus on a freshly booted host. The contacts test publishes a
 * contacts list and expects a clear message, then one name-info message per kept contact, then
 * "end"; it also checks that each rejoin of ContactsInfoNode replays the list until
 * "contacts.sync.ok" is published. The push test sets the device id type through the keys path,
 * then reads private fields of MessageService's processor by reflection. AiosHost.shutdown runs
 * after each test, so every test boots its own host.
 */
package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quavador.aios.nodes.ContactsInfoNode;
import com.quavador.aios.nodes.PushMessageNode;
import com.quavador.service.message.MessageService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(AiosTestRunner.class)
public class ContactsAndPushNodeTest {

    @After
    public void shutdown() {
        AiosHost.shutdown();
    }

    /** Leaves the bus and joins again, as a restarted node does. */
    private static void rejoin() {
        // Stopping before starting makes the node leave and join again without a new host boot,
        // which is what the replay checks rely on.
        ContactsInfoNode node = ContactsInfoNode.getInstance(null);
        node.stop();
        node.start();
    }

    @Test
    public void publishesContactsAndReplaysThemUntilSynced() {
        AiosHost.Probe probe = AiosHost.boot("phone.contacts.clear", "contacts.nameinfo");
        BusClient bus = probe.getConnection();
        // numbers newest first, a repeated one once; a name of letters and digits only is skipped
        bus.publish("phone.contacts", "[{\"name\":\"Li Lei\",\"phone_info\":[{\"number\":\"110\",\"flag\":\"1\"},"
                + "{\"number\":\"120\",\"flag\":\"2\"},{\"number\":\"110\",\"flag\":\"1\"}]},"
                + "{\"name\":\"Bob7\",\"phone_info\":[{\"number\":\"130\",\"flag\":\"1\"}]}]");
        assertNotNull(probe.next("phone.contacts.clear", 5000));
        // Expected form: each number as number;flag ending in #, then @ and the name. From 110,
        // 120, 110 the repeat collapses to one 110, and the two numbers come out 120 first.
        assertEquals("120;2#110;1#@Li Lei", probe.next("contacts.nameinfo", 5000)[1]);
        assertEquals("end", probe.next("contacts.nameinfo", 5000)[1]);

        // Without a sync confirmation, a rejoin must send the same list and "end" again.
        rejoin();
        assertEquals("120;2#110;1#@Li Lei", probe.next("contacts.nameinfo", 5000)[1]);
        assertEquals("end", probe.next("contacts.nameinfo", 5000)[1]);
        bus.publish("contacts.sync.ok");
        // Gives the node a second to take the confirmation before the next rejoin.
        AiosHost.runFor(1000);
        rejoin();
        assertNull(probe.next("contacts.nameinfo", 2000));
    }

    /**
     * getDeclaredField looks only at the object's runtime class, so a field declared in a
     * superclass is not found and throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void deviceIdTypeReachesTheMessageService() throws Exception {
        AiosHost.Probe probe = AiosHost.boot();
        probe.getConnection().requestWithArgs("/keys/auth/deviceIdType", "set", "android_os_build_serial");
        Object processor = field(MessageService.getInstance(RuntimeEnvironment.getApplication()), "processor");
        // The processor is read once before the wait, so the test expects that same object's name
        // to change rather than a new processor replacing it.
        assertTrue(AiosHost.runUntil(() -> "android_os_build_serial".equals(field(processor, "processorName")), 5000));
        // assertSame needs the listener to be the PushMessageNode instance itself, not an equal
        // copy.
        assertSame(PushMessageNode.getInstance(), field(processor, "listener"));
    }
}

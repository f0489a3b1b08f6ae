/*
 * Receives the phone's contact list as a JSON payload on "phone.contacts", keeps it in shared
 * preferences, and republishes it entry by entry on "contacts.nameinfo", followed by "end". The
 * raw payload stays cached until a "contacts.sync.ok" message arrives. Only then is the cache
 * cleared and the payload's hash stored, so a node that rejoins before confirmation republishes
 * the cached list from onJoin. send and onJoin follow the same order: compute syncHash, publish
 * through parseContacts, then subscribe to the confirmation topic. send drops that subscription
 * again once the confirmation arrives.
 */
package com.quavador.aios.nodes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quavador.aios.NodeThread;
import com.quavador.aios.Response;
import com.quavador.log.AILog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsInfoNode extends NodeThread {

    /**
     * Single shared instance; once it exists, the Context passed to later getInstance calls is
     * ignored.
     */
    private static ContactsInfoNode instance;
    private Context context;
    /**
     * Hash of the payload most recently published. It is written to preferences only when the sync
     * is confirmed, and the stored value is read back only for the log line in send.
     */
    private int syncHash;
    private SharedPreferences prefs;

    private ContactsInfoNode(Context c) {
        context = c;
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
    }

    public synchronized static ContactsInfoNode getInstance(Context c) {
        // Synchronized so that concurrent first calls cannot build two nodes.
        return instance = instance == null ? new ContactsInfoNode(c) : instance;
    }

    private void saveSyncHash(int v) {
        // commit writes synchronously, so the hash is persisted before send returns.
        prefs.edit().putInt("last_sync_contacts_hashcode", v).commit();
    }

    private int loadSyncHash() {
        return prefs.getInt("last_sync_contacts_hashcode", 0);
    }

    /**
     * 将通讯录按照"号码1;类型1#号码2;类型2#@姓名"逐条发布到 contacts.nameinfo，最后发布 end
     * <p/>
     * 姓名为空或只含字母、数字与#时跳过
     * 多个电话号码以#相隔
     *
     * @throws JSONException
     */
    private void parseContacts(Context context, String result) throws JSONException {
        // An empty string or an empty array returns before anything is published, so no "end"
        // marker is sent in that case. A string that is not a JSON array throws JSONException to
        // the caller.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        JSONArray nameInfos = new JSONArray(result);
        if (nameInfos.length() == 0) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        Map<String, String> contactsMap = new HashMap<String, String>();
        // The anchors make this match only names made entirely of ASCII letters, digits and '#',
        // and such names are skipped. "Tom" is skipped, while a name containing a space or a
        // Chinese character is kept.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9\\#]*$");
        for (int i = 0; i < nameInfos.length(); i++) {
            JSONObject nameInfo = nameInfos.getJSONObject(i);
            String name = nameInfo.optString("name", "");
            if (TextUtils.isEmpty(name) || pattern.matcher(name).find()) {
                AILog.warnText("ContactsInfo", "name[" + name + "] contains letters and  do not contain chinese.");
                continue;
            }
            JSONArray phoneinfo = nameInfo.optJSONArray("phone_info");
            if (null != phoneinfo) {
                for (int j = 0; j < phoneinfo.length(); j++) {
                    JSONObject info = phoneinfo.getJSONObject(j);
                    String num = info.optString("number");
                    String type = info.optString("flag");
                    // Each phone becomes a fragment "number;flag#". A missing number or flag
                    // contributes an empty string.
                    builder.delete(0, builder.length());
                    builder.append(num);
                    builder.append(";");
                    builder.append(type);
                    builder.append("#");
                    String nameDatas = contactsMap.get(name);

                    // Entries that share a name merge into one map value. A fragment already
                    // contained in the value is skipped; otherwise it is prepended, so phones 123
                    // (flag 1) then 456 (flag 2) give "456;2#123;1#".
                    if (nameDatas == null) {
                        contactsMap.put(name, builder.toString());
                    } else if (!nameDatas.contains(builder)) {
                        builder.append(nameDatas);
                        contactsMap.put(name, builder.toString());
                    }
                }
            }
        }
        // Publishing order follows HashMap iteration, not the order of the input array.
        builder = new StringBuilder();
        int count = 0;
        for (Map.Entry<String, String> entry : contactsMap.entrySet()) {
            String name = entry.getKey();
            String info = entry.getValue();
            if (TextUtils.isEmpty(info)) {
                continue;
            }
            builder.delete(0, builder.length());
            builder.append(info);
            builder.append("@");
            builder.append(name);
            // Each message is the merged fragments, then '@', then the name, e.g.
            // "456;2#123;1#@name". Names without phone_info never reached the map and are not
            // published.
            connection.publish("contacts.nameinfo", new String[]{builder.toString()});
            AILog.infoText("aios", "contacts:" + builder.toString());
            ++count;
        }
        // The "end" marker is sent after the loop even when every name was skipped, as long as the
        // array was non-empty.
        connection.publish("contacts.nameinfo", new String[]{"end"});
    }

    private void saveContactsCache(String contacts) {
        prefs.edit().putString("contacts_cache", contacts).commit();
    }

    private String loadContactsCache() {
        // Returns an empty string when nothing is cached, which parseContacts treats as nothing to
        // publish.
        return prefs.getString("contacts_cache", "");
    }

    private void clearContactsCache() {
        prefs.edit().remove("contacts_cache").commit();
    }

    @Override
    public String getName() {
        return "contactsInfo";
    }

    @Override
    public void send(String topic, byte[]... payload) throws Exception {
        super.send(topic, payload);
        AILog.infoText("ContactsInfo", "topic:" + topic);

        if (topic.equals("phone.contacts")) {
            // Listeners are told to clear their list before the new entries are published below.
            connection.publish("phone.contacts.clear");

            String contact = new String(payload[0]);

            // String.hashCode of the full payload identifies this list when its sync is later
            // confirmed.
            syncHash = contact.hashCode();
            AILog.infoText("ContactsInfo", "now:" + syncHash + ", last:" + loadSyncHash());

            // The cache is saved before parsing, so if parseContacts throws, the payload stays
            // cached but the confirmation subscription is not made.
            saveContactsCache(contact);
            parseContacts(context, contact);
            connection.subscribe(new String[]{"contacts.sync.ok"});
        } else if (topic.equals("contacts.sync.ok")) {
            // Unsubscribing first means each published list is confirmed once.
            connection.unsubscribe(new String[]{"contacts.sync.ok"});
            clearContactsCache();
            // Stores the hash of the list last published, which may be the cached one republished
            // by onJoin.
            saveSyncHash(syncHash);
        }
    }

    @Override
    public Response request(String topic, byte[]... payload) {
        // The node serves no requests; every request gets null.
        return null;
    }

    @Override
    public void onJoin() {
        connection.subscribe(new String[]{"phone.contacts"});

        // republish the cached contacts
        try {
            // loadContactsCache returns the cached payload. An empty cache publishes nothing but still
            // subscribes to sync.ok.
            syncHash = loadContactsCache().hashCode();
            parseContacts(context, loadContactsCache());
            connection.subscribe(new String[]{"contacts.sync.ok"});
        } catch (JSONException e) {
            // A cache that is not valid JSON is only printed; the confirmation subscription is
            // skipped, but super.onJoin still runs.
            e.printStackTrace();
        }
        super.onJoin();
    }

    @Override
    public int getBufferSize() {
        // Buffer size reported to the base node: 512 * 1024 = 524288.
        return 512 * 1024;
    }
}

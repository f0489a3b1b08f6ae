/*
 * Lets a test harness make chosen nodes stall on purpose. A broadcast carrying a JSON array is
 * handed by the receiver to loadConfig, which rebuilds a shared table of node names to flags. Code
 * elsewhere calls blockIfAnr with its node name and, when the table marks that node "true", sleeps
 * on the calling thread. The table is static, so every instance reads the same data.
 * registerAnrReceiver must run before broadcasts can update the table.
 */
package com.quavador.aios.common.anr;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quavador.log.AILog;

public class AnrTestManager {
    private static final String TAG = "AnrTestUtil";
    /**
     * Each manager owns one receiver, and the receiver calls back into this same instance.
     */
    BroadcastReceiver receiver=new AnrTestReceiver(this);
    /**
     * 节点是否发生ANR
     */
    private static Map<String,String> nodeAnrStates=new HashMap<>();

    private static AnrTestManager instance;

    public static synchronized AnrTestManager getInstance(){
        if(instance==null){
            instance=new AnrTestManager();
        }
        return instance;
    }

    /**
     * Expects entries like {"node_name":"asr","is_anr":"true"}. The first entry for a name wins,
     * and later duplicates are only logged. An empty array leaves the previous table untouched. A
     * parse error partway through leaves only the entries read before it.
     */
    private void parseAnrJson(String json){
        if(TextUtils.isEmpty(json)){
            AILog.errorText(TAG,"Json is empty!!!");
        }else{
            try{
                JSONArray array=new JSONArray(json);
                if(array!=null&&array.length()!=0){
                    nodeAnrStates.clear();
                    for(int i=0;i<array.length();i++){
                        JSONObject jsonObject=array.getJSONObject(i);
                        String nodeName=jsonObject.optString("node_name");
                        String isAnr=jsonObject.optString("is_anr");
                        if(!nodeAnrStates.containsKey(nodeName)){
                            nodeAnrStates.put(nodeName,isAnr);
                        }else{
                            AILog.errorText(TAG,"NodeName - "+nodeName+" is duplicate!!!");
                        }
                    }
                }else {
                    AILog.errorText(TAG,"AnrArray is empty!!!");
                }
            }catch (JSONException e){
                AILog.errorText(TAG,e.getMessage());
            }
        }
    }

    public void registerAnrReceiver(Context context){
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("aios.intent.action.ANR_TEST");
        // Only senders holding DUMP (the shell, system tools) may make nodes block.
        context.registerReceiver(receiver,intentFilter,Manifest.permission.DUMP,null);
    }

    public void loadConfig(String json){
        parseAnrJson(json);
    }

    public void blockIfAnr(String node, String serviceName){
        if(nodeAnrStates.containsKey(node)){
            // Only the exact string "true" blocks, so values such as "TRUE" or "1" count as false.
            Boolean isAnr="true".equals(nodeAnrStates.get(node));
            AILog.errorText(TAG,"case: [" + node + "]" + serviceName + ":" + isAnr);
            if(isAnr){
                AILog.errorText(TAG,"Blocking start...");
                // Holds the calling thread for ten minutes to provoke an ANR
                try{
                    Thread.sleep(10 * 60 * 1000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
                AILog.errorText(TAG,"Blocking end.");
            }
        }
    }
}

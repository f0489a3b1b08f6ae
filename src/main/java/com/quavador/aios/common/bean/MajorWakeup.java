/*
 * Holds a wake-up word, its pinyin and a confidence score. It converts them to and from JSON
 * objects with the keys major, pinyin and confidence, and to and from a Parcel. fromJsonArray
 * builds lists from stored JSON text, and toJsonArray writes them back. The Parcel constructor
 * together with MajorWakeupCreator lets instances cross process boundaries.
 */
package com.quavador.aios.common.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quavador.log.AILog;

public class MajorWakeup implements Parcelable{
    private static final String TAG="MajorWakeup";

    public String majorWakeup;
    public String majorWakeupPinyin;
    public float confidence;

    /**
     * Every comma is removed from both strings, so "hi,there" is stored as "hithere"; a null
     * argument throws.
     */
    public MajorWakeup(String key,String keyPinyin,float val){
        majorWakeup= key.replace(",","");
        majorWakeupPinyin= keyPinyin.replace(",","");
        confidence=val;
    }

    public static MajorWakeup fromJson(String json){
        MajorWakeup result;
        try{
            JSONObject jsonObject=new JSONObject(json);
            // A missing key or a confidence that is not numeric throws JSONException, and the
            // method then returns null.
            String wakeup=jsonObject.getString("major");
            String wakeupPinyin=jsonObject.getString("pinyin");
            // The double is narrowed to float, so extra precision is lost.
            float conf=(float)jsonObject.getDouble("confidence");
            result=new MajorWakeup(wakeup,wakeupPinyin,conf);
        }catch (JSONException e){
            e.printStackTrace();
            result=null;
        }
        return result;
    }

    public static MajorWakeup fromJson(JSONObject jsonObject){
        MajorWakeup result;
        try{
            String wakeup=jsonObject.getString("major");
            String wakeupPinyin=jsonObject.getString("pinyin");
            float conf=(float)jsonObject.getDouble("confidence");
            result=new MajorWakeup(wakeup,wakeupPinyin,conf);
        }catch (JSONException e){
            e.printStackTrace();
            result=null;
        }
        return result;
    }

    public static List<MajorWakeup> fromJsonArray(String jsonStr){
        List<MajorWakeup> result=new ArrayList<>();
        AILog.infoText(TAG,"fromJsonArray: "+jsonStr);
        try{
            JSONArray jsonArray=new JSONArray(jsonStr);
            for(int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject=jsonArray.getJSONObject(i);
                // Entries that fail to convert come back null and are skipped. Text that is not a
                // JSON array gives an empty list. A non-object element stops the loop, keeping the
                // entries already added.
                MajorWakeup mw=MajorWakeup.fromJson(jsonObject);
                if(mw!=null){
                    AILog.infoText(TAG,"Major word: "+mw.toString());
                    result.add(mw);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return result;
    }

    public static JSONArray toJsonArray(List<MajorWakeup> majorList){
        JSONArray jsonArray=new JSONArray();
        for(MajorWakeup major : majorList){
            jsonArray.put(major.toJson());
        }
        return jsonArray;
    }

    @Override
    public int describeContents(){
        return 0;
    }

    public JSONObject toJson(){
        JSONObject json=new JSONObject();
        try{
            json.put("major",majorWakeup);
            json.put("pinyin",majorWakeupPinyin);
            // The float is widened to double when stored, so it may show more digits than the
            // original value.
            json.put("confidence",confidence);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString(){
        return "MajorWakeup{"+
                "confidence="+confidence+
                ", majorWakeup='"+majorWakeup+'\''+
                ", majorWakeupPinyin='"+majorWakeupPinyin+'\''+
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest,int flags){
        // Field order here must match the reads in the Parcel constructor, or values land in the
        // wrong fields.
        dest.writeString(majorWakeup);
        dest.writeString(majorWakeupPinyin);
        dest.writeFloat(confidence);
    }

    public static final Parcelable.Creator<MajorWakeup> CREATOR=new MajorWakeupCreator();

    protected MajorWakeup(Parcel parcel){
        majorWakeup=parcel.readString();
        majorWakeupPinyin=parcel.readString();
        confidence=parcel.readFloat();
    }
}

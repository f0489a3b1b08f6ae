/*
 * Caches POI search results for 24 hours in one SQLite table, keyed by search key and map type.
 * One helper instance and one open database are kept in static fields; getPoiResult and
 * savePoiResult reopen the database if closeDatabase cleared it. Each save first trims the table,
 * then appends a row stamped in seconds; each read drops a row found to be older than 24 hours.
 */
package com.quavador.service.aimap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavador.log.AILog;

/**
 * poi检索结果缓存，按地图类型（maptype）区分存储在同一张表中
 */

public class PoiDatabaseHelper extends SQLiteOpenHelper {

  /**
   * Created once by getInstance with the first Context passed in; later Contexts are ignored.
   */
  public static PoiDatabaseHelper  instance;

    private static final Integer DB_VERSION = 1;
    /**
     * Shared by every method; null after closeDatabase until the next read or save opens it again.
     */
    private static SQLiteDatabase database = null;

    private PoiDatabaseHelper(Context context) {
        super(context, "poi.db", null, DB_VERSION);
    }


    public synchronized static PoiDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PoiDatabaseHelper(context);
            if (database == null) {
                database = instance.getWritableDatabase();
            }
        }
        return instance;
    }

    /**
     * 若表中多于400条数据则删除最旧的一条
     */
    private void removeOldestIfFull(SQLiteDatabase db) {
        // Rows come back oldest first, so the first row is the oldest; with 401 rows it deletes
        // that row's key. The delete matches searchkey alone, so every row with that key is
        // removed, whatever its map type. Errors are printed and swallowed, so the save still goes
        // ahead.
        AILog.debugText("PoiDBHelper", "getCountAndRemoveOldest");
        String[] columns = new String[]{"searchkey", "poiresult", "inserttime"};
        Cursor cursor = null;
        try {
            cursor = db.query("poicache", columns, null, null, null, null, "inserttime asc");
            if (cursor != null) {
                int count = cursor.getCount();
                AILog.debugText("PoiDBHelper", "size is " + count);
                if (count > 400 && cursor.moveToNext()) {
                    String searchKey = cursor.getString(cursor.getColumnIndexOrThrow("searchkey"));
                    AILog.debugText("PoiDBHelper", "delete " + searchKey);
                    db.delete("poicache", "searchkey=?", new String[]{searchKey});
                }
            } else {
                AILog.debugText("PoiDBHelper", "cursor is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 查询24小时内的poi缓存结果，过期则删除
     *
     * @param poiName    poi key值
     * @param curmaptype 地图类型
     */
    public String getPoiResult(String poiName, int curmaptype) {
        AILog.debugText("PoiDBHelper", "searchPoiByKey " + poiName + " mapType " + curmaptype);
        // Returned as-is on a miss, an expired row or any exception, so callers must treat "" as
        // no cache entry.
        String poiResult = "";
        if (database == null) {
            database = this.getWritableDatabase();
        }
        String[] columns = new String[]{"searchkey", "poiresult", "inserttime"};
        Cursor cursor = null;
        try {
            // Only the first matching row is read; savePoiResult never replaces rows, so a key
            // saved twice leaves several rows and any of them may be the one returned.
            cursor = database.query("poicache", columns, "searchkey = ? and maptype = " + curmaptype, new String[]{poiName}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                long insetTime = cursor.getLong(cursor.getColumnIndexOrThrow("inserttime"));
                AILog.debugText("PoiDBHelper", "insetTime : " + insetTime);
                long nowTime = System.currentTimeMillis() / 1000;
                AILog.debugText("PoiDBHelper", "nowTime : " + nowTime);
                // Times are in seconds and the limit is 86400: a row stamped 1000 and read at
                // 87401 is 86401 old, so it is deleted and "" is returned.
                if (nowTime - insetTime > 24 * 3600) {
                    AILog.debugText("PoiDBHelper", "delete it : " + poiName);
                    // Deletes by key only, so fresh rows with the same key under other map types
                    // are removed too.
                    database.delete("poicache", "searchkey=?", new String[]{poiName});
                } else {
                    poiResult = cursor.getString(cursor.getColumnIndexOrThrow("poiresult"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        AILog.debugText("PoiDBHelper", "poiResult : " + poiResult);
        return poiResult;
    }

    public void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AILog.debugText("PoiDBHelper", "CREATE TABLE poicache (searchkey TEXT,poiresult TEXT,inserttime INTEGER,maptype INTEGER )");
        // The table has no key or unique column, so inserts never fail on duplicates.
        db.execSQL("CREATE TABLE poicache (searchkey TEXT,poiresult TEXT,inserttime INTEGER,maptype INTEGER )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop old and recreate
        db.execSQL("DROP TABLE IF EXISTS poicache");
        // Any version change empties the cache, since the table is dropped and made again.
        onCreate(db);
    }

    public void savePoiResult(String searchKey, String poiResult, int mapType) {
        if (database == null) {
            database = this.getWritableDatabase();
        }
        // 超过400条时先移除最旧的一条记录
        removeOldestIfFull(database);
        // Seconds, matching the unit getPoiResult compares against.
        long insertTime = System.currentTimeMillis() / 1000;
        ContentValues values = new ContentValues();
        AILog.debugText("PoiDBHelper", "insert time is " + insertTime + " key is " + searchKey + " poiResult : " + poiResult);
        values.put("searchkey", searchKey);
        values.put("poiresult", poiResult);
        values.put("inserttime", insertTime);
        values.put("maptype", mapType);
        database.insert("poicache", null, values);
    }
}

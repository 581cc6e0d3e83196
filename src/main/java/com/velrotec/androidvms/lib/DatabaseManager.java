/*
 * Wraps one SQLite table, VMS_SERVERLIST, in which each row holds one server entry: its address,
 * its login and its saved live and playback view settings. open() must be called before any other
 * method, since it sets the database handle that they all use, and close() releases it through the
 * helper. Rows map to and from VMSItem: insert writes only the connection fields, update rewrites
 * every column but _id, fetch returns a list cursor without the credentials, and getInfo reads one
 * full row into a new item.
 */
package com.velrotec.androidvms.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velrotec.androidvms.common.VMSItem;

public class DatabaseManager
{
    /**
     * Kept only so open() can build the helper; the database handle stays null until open() runs.
     */
    private Context mContext;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDatabase;

    public DatabaseManager(Context inContext) { mContext = inContext; }

    public DatabaseManager open() throws SQLException {
        mDbHelper = new DatabaseHelper(mContext);
        // Every later query, insert, update and delete runs on this handle, so calling any of them
        // before open() fails with a NullPointerException.
        mDatabase = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes through the helper rather than the handle, so open() must have run first, since
     * mDbHelper is set there.
     */
    public void close() { mDbHelper.close(); }

    /**
     * Ignores _id and the view settings of the item; those columns are not set here and get
     * whatever the table gives a new row.
     */
    public long insert(VMSItem inItem) {
        return insert(inItem.title, inItem.address, inItem.port, inItem.userID, inItem.userPW, inItem.liveIFrameOnly); 
    }

    public long insert(String inTitle, String inAddress, int inPort, String inUserID, String inUserPW,
                       boolean inLiveIFrameOnly)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", inTitle);
        initialValues.put("address", inAddress);
        initialValues.put("port", inPort);
        initialValues.put("user_id", inUserID);
        initialValues.put("user_pw", inUserPW);
        // A boolean goes into SQLite as 1 or 0, which is why getInfo compares the stored value
        // with 1.
        initialValues.put("option_iframe_only", inLiveIFrameOnly);

        // Returns the new row id, or -1 if the insert failed, since SQLiteDatabase.insert reports
        // errors that way instead of throwing.
        long rowId = mDatabase.insert("VMS_SERVERLIST", null, initialValues);
        Log.d("DataManager", "Insert : " + rowId);

        return rowId;
    }

    /**
     * Passes every VMSItem field except _id as a value, so the row ends up matching the item in
     * full; _id only selects the row.
     */
    public int update(VMSItem inItem) {
        return update(inItem._id, inItem.title, inItem.address, inItem.port, inItem.userID, inItem.userPW,
                      inItem.liveIFrameOnly, inItem.liveColumnCount, inItem.playColumnCount,
                      inItem.playTimestampLast, inItem.playTimestampYYYYMMDD, inItem.playTimestampSeconds,
                      inItem.playTimebeltZoomScale, inItem.playChannels, inItem.liveGroupId,
                      inItem.playGroupId, inItem.keepScreenOn);
    }

    public int update(long inId, String inTitle, String inAddress, int inPort, String inUserID, String inUserPW,
                      boolean inLiveIFrameOnly, int inLiveColumnCount, int inPlayColumnCount, long inPlayTimestampLast,
                      int inPlayTimestampYYYYMMDD, int inPlayTimestampSeconds, float inPlayTimebeltZoomScale, String inPlayChannels,
                      int inLiveGroupId, int inPlayGroupId, boolean inKeepScreenOn)
    {
        ContentValues args = new ContentValues();
        args.put("title", inTitle);
        args.put("address", inAddress);
        args.put("port", inPort);

        args.put("user_id", inUserID);
        args.put("user_pw", inUserPW);
        args.put("option_iframe_only", inLiveIFrameOnly);

        args.put("live_column_count", inLiveColumnCount);
        args.put("play_column_count", inPlayColumnCount);

        args.put("play_timestamp_last", inPlayTimestampLast);
        args.put("play_timestamp_yyyymmdd", inPlayTimestampYYYYMMDD);
        args.put("play_timestamp_seconds", inPlayTimestampSeconds);
        args.put("play_timebelt_zoomscale", inPlayTimebeltZoomScale);
        args.put("play_channels", inPlayChannels);

        // The three generic option columns hold the live group id, the play group id and the
        // keep-screen-on flag; getInfo reads them back in the same order, so a change to this
        // mapping must be made in both places.
        args.put("option_int1", inLiveGroupId);
        args.put("option_int2", inPlayGroupId);
        // Stored as 1 or 0, like option_iframe_only.
        args.put("option_int3", inKeepScreenOn);

        // Returns the count of rows changed: 1 when a row has this id, 0 when none does, for
        // example after it was deleted.
        return mDatabase.update("VMS_SERVERLIST", args, "_id = "+inId, null);
    }

    public void delete(VMSItem inItem) {
        delete(inItem._id);
    }

    /**
     * Deleting an id that is not in the table changes nothing and reports no error, since the
     * affected-row count is discarded.
     */
    public void delete(long inId) {
        mDatabase.delete("VMS_SERVERLIST", "_id="+inId, null);
    }

    /**
     * The caller owns the returned cursor and must close it; MainActivity does so when it swaps or
     * drops its list adapter.
     */
    public Cursor fetch() {
        // This projection has no user_id or user_pw and there is no ORDER BY, so rows come in
        // whatever order SQLite returns them.
        Cursor cursor = mDatabase.query("VMS_SERVERLIST",
                new String[] { "_id", "title", "address", "port", 
                               "option_iframe_only", "live_column_count", "play_column_count",
                               "play_channels", "play_timestamp_last", "play_timestamp_yyyymmdd",
                               "play_timestamp_seconds", "play_timebelt_zoomscale",
                               "option_int1", "option_int2", "option_int3"},
                null, null, null, null, null);

        if (cursor != null) {
            // Positions on the first row; with an empty table moveToFirst returns false, but the
            // empty cursor is still returned, with a count of 0.
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Loads one row into a new VMSItem. Columns are looked up by name, so the order of the
     * projection does not matter. Null is returned when the query gives no cursor or no row has
     * that id. The cursor is closed before returning.
     */
    public VMSItem getInfo(int inId) {
        Cursor cursor = mDatabase.query("VMS_SERVERLIST",
                new String[] { "_id", "title", "address", "port", "user_id", "user_pw",
                               "option_iframe_only", "live_column_count", "play_column_count",
                               "play_channels", "play_timestamp_last", "play_timestamp_yyyymmdd",
                               "play_timestamp_seconds", "play_timebelt_zoomscale",
                               "option_int1", "option_int2", "option_int3"},
                "_id=" + inId, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            VMSItem vms = new VMSItem();
            vms._id = cursor.getInt(cursor.getColumnIndex("_id"));
            vms.title = cursor.getString(cursor.getColumnIndex("title"));
            vms.address = cursor.getString(cursor.getColumnIndex("address"));
            vms.port = cursor.getInt(cursor.getColumnIndex("port"));
            vms.userID = cursor.getString(cursor.getColumnIndex("user_id"));
            vms.userPW = cursor.getString(cursor.getColumnIndex("user_pw"));
            // Any stored value other than 1 gives false.
            vms.liveIFrameOnly = (cursor.getInt(cursor.getColumnIndex("option_iframe_only")) == 1);
            vms.liveColumnCount = cursor.getInt(cursor.getColumnIndex("live_column_count"));
            vms.playColumnCount = cursor.getInt(cursor.getColumnIndex("play_column_count"));
            vms.playTimestampLast = cursor.getLong(cursor.getColumnIndex("play_timestamp_last"));
            vms.playTimestampYYYYMMDD = cursor.getInt(cursor.getColumnIndex("play_timestamp_yyyymmdd"));
            vms.playTimestampSeconds = cursor.getInt(cursor.getColumnIndex("play_timestamp_seconds"));
            vms.playTimebeltZoomScale = cursor.getFloat(cursor.getColumnIndex("play_timebelt_zoomscale"));
            vms.playChannels = cursor.getString(cursor.getColumnIndex("play_channels"));
            vms.liveGroupId = cursor.getInt(cursor.getColumnIndex("option_int1"));
            vms.playGroupId = cursor.getInt(cursor.getColumnIndex("option_int2"));
            vms.keepScreenOn = (cursor.getInt(cursor.getColumnIndex("option_int3")) == 1);
            cursor.close();
            return vms;
        }

        // Reached when there is no row for this id; the cursor is still closed so the empty result
        // does not stay open.
        if (cursor != null) cursor.close();
        return null;
    }
}

/*
 * Opens and creates the SQLite database holding the server list, one row per saved server with its
 * address, login, display options and last playback position. SQLiteOpenHelper calls onCreate when
 * the database does not exist yet and onUpgrade when DB_VERSION is above the stored version.
 */
package com.velrotec.androidvms.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper
{
    // DB name
    static final String DB_NAME="VMS_SERVER_2.DB";
    // DB version
    static final int DB_VERSION=1;

    // table info
    public static final String TABLE_NAME="VMS_SERVERLIST";

    // vms server db init create
    private static final String CREATE_TABLE ="create table " + TABLE_NAME
            +"(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            +"title TEXT NOT NULL, "
            +"address TEXT NOT NULL, "
            +"port INTEGER DEFAULT 0, "
            +"user_id TEXT NOT NULL, "
            +"user_pw TEXT NOT NULL, "
            +"option_iframe_only INTEGER DEFAULT 1, "
            +"live_column_count INTEGER DEFAULT 2, "
            +"play_column_count INTEGER DEFAULT 2, "
            +"play_timestamp_last INTEGER DEFAULT 0, "
            +"play_timestamp_yyyymmdd INTEGER DEFAULT 0, "
            +"play_timestamp_seconds INTEGER DEFAULT 0, "
            +"play_timebelt_zoomscale FLOAT DEFAULT 0, "
            +"play_channels TEXT, "
            +"option_int1 INTEGER DEFAULT 0, "
            +"option_int2 INTEGER DEFAULT 0, "
            +"option_int3 INTEGER DEFAULT 0, "
            +"option_str1 TEXT, "
            +"option_str2 TEXT, "
            +"option_str3 TEXT);";


    //Column
    public static final String _ID="_id";
    /**
     * These names must match the columns in CREATE_TABLE exactly; title, address, user_id and
     * user_pw are NOT NULL, so inserts must supply them.
     */
    public static final String VMS_TITLE="title";
    public static final String VMS_ADDRESS="address";
    public static final String VMS_PORT="port";
    public static final String VMS_USER_ID="user_id";
    public static final String VMS_USER_PW="user_pw";
    public static final String VMS_OPTION_IFRAME_ONLY="option_iframe_only";
    public static final String VMS_LIVE_DISPLAY_COLUMN_COUNT="live_column_count";
    public static final String VMS_PLAY_DISPLAY_COLUMN_COUNT="play_column_count";
    public static final String VMS_PLAY_TIMESTAMP_LAST="play_timestamp_last";
    public static final String VMS_PLAY_TIMESTAMP_YYYYMMDD="play_timestamp_yyyymmdd";
    public static final String VMS_PLAY_TIMESTAMP_SECONDS="play_timestamp_seconds";
    public static final String VMS_PLAY_TIMEBELT_ZOOMSCALE="play_timebelt_zoomscale";
    public static final String VMS_PLAY_CHANNELS="play_channels";
    /**
     * Generic integer and text columns defaulting to 0 and NULL; the create statement gives them
     * no fixed meaning.
     */
    public static final String VMS_INT_OPTION1 = "option_int1";
    public static final String VMS_INT_OPTION2 = "option_int2";
    public static final String VMS_INT_OPTION3 = "option_int3";
    public static final String VMS_STR_OPTION1 = "option_str1";
    public static final String VMS_STR_OPTION2 = "option_str2";
    public static final String VMS_STR_OPTION3 = "option_str3";


    public DatabaseHelper(Context context)
    {
        // A null factory makes SQLiteOpenHelper use the default cursor factory.
        super(context, DB_NAME, null, DB_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Rows that omit values get defaults such as option_iframe_only 1 and column counts 2.
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version increase drops the table and recreates it empty, so every saved server row
        // is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

}

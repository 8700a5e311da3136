/*
 * Buffers analytics events in a SQLite table. addEvent only offers events to the inherited
 * eventQueue, which is handled by the queue thread started in the constructor. persist writes one
 * event as a row. prepareToFlush reads up to 40 rows in ID order, rebuilds each event, appends its
 * JSON to the caller's array and deletes those rows. trim removes the oldest rows above the row
 * limit, and drain empties both the queue and the table. The database and the two compiled
 * statements are opened once in the constructor, and callers use them under this object's lock.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * イベントを SQLite に保存するバッファ
 */
class YSSensSQLiteEventBuffer extends YSSensEventBuffer {

    /**
     * Caps rows per prepareToFlush call. For example, 100 stored rows leave in three flushes of
     * 40, 40 and 20.
     */
    private static final int MAX_ROWS_TO_SEND = 40;
    /**
     * Clamp range for the constructor's maxRows: 3 becomes 5, and 300 becomes 256.
     */
    private static final int DEFAULT_MAX_ROWS_LOWER_BOUND = 5;
    private static final int DEFAULT_MAX_ROWS_UPPER_BOUND = 256;

    /*
     * Columns in the ys event table.
     */
    private static final int COL_ROWID     = 0;
    private static final int COL_TIMESTAMP = 1;
    private static final int COL_TIMESTAMP_MS = 2;
    private static final int COL_TYPE      = 3;
    private static final int COL_SPACEID   = 4;
    private static final int COL_PP        = 5;
    private static final int COL_LD        = 6;
    private static final int COL_CI        = 7;
    private static final int COL_LOGLEVEL  = 8;
    private static final int COL_RESERVED  = 9;

    /* A constant string containing the table name we're using when creating/querying the DB. */
    private static final String TABLE_NAME     = "EventLog";

    /* Cached SQL statements for this.appendToDB(). */
    private static final String insert_sql =
        "INSERT INTO " + TABLE_NAME + " " +
        "(ID, TIMESTAMP, TIMESTAMP_MS, ETYPE, SPACEID, PAGEPARAMS, LINKDATA, CLICKINFO, LOGLEVEL, RESERVED) " +
        "VALUES " +
        "(NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Compiled once in the constructor into rowCountStmt and reused by getRowCount.
     */
    private static final String select_rowcount_sql = "SELECT COUNT(id) FROM " + TABLE_NAME;

    /**
     * Ascending ID returns rows in insertion order, so each flush sends the oldest events first.
     */
    private static final String select_data_sql =
        "SELECT ID, TIMESTAMP, TIMESTAMP_MS, ETYPE, SPACEID, PAGEPARAMS, LINKDATA, CLICKINFO, LOGLEVEL, RESERVED FROM " + TABLE_NAME + " ORDER BY ID ASC";

    /* The name of our database. */
    private static final String DATABASE_NAME  = "YSmartSensor";

    /* A constant string containing the version of our database. */
    private static final int DATABASE_VERSION  = 1;

    /*
     * Constant strings containing the commands to drop tables and triggers when
     * we update the DB.
     */
    private static final String SQL_DROP_TEST_TRIGGER         = "DROP TRIGGER IF EXISTS test_trigger_del;";
    /**
     * Dropped both when the database is created and on upgrade.
     */
    private static final String SQL_DROP_UPDATE_TRIGGER       = "DROP TRIGGER IF EXISTS test_trigger_update;";
    private static final String SQL_DROP_ROWCOUNT             = "DROP TABLE IF EXISTS RowCount;";

    /**
     * Opened once in the constructor and set to null by cleanup. After that, logicalStateCheck
     * makes the other methods return early.
     */
    private SQLiteDatabase dbpointer = null;
    private DBHelper dbhelper = null;
    private int maxNumRows            = DEFAULT_MAX_ROWS_UPPER_BOUND;
    private SQLiteStatement insertStmt = null;
    private SQLiteStatement rowCountStmt = null;
    private boolean dbOpen = false;

    /**
     * Reads appContext from the YSSensPrivate singleton, so that context must already be set.
     * getWritableDatabase may run DBHelper.onCreate or onUpgrade. The run flag is set before the
     * queue thread starts.
     */
    public YSSensSQLiteEventBuffer(int maxRows) {
        if (this.dbpointer != null) {
            YSSensCommon.logD("dbpointer 作成済み");
            return;
        }

        this.maxNumRows = maxRows;

        // minimum bound
        if (this.maxNumRows < DEFAULT_MAX_ROWS_LOWER_BOUND) {
            this.maxNumRows = DEFAULT_MAX_ROWS_LOWER_BOUND;
        }
        // maximum bound
        else if (this.maxNumRows > DEFAULT_MAX_ROWS_UPPER_BOUND) {
            this.maxNumRows = DEFAULT_MAX_ROWS_UPPER_BOUND;
        }

        synchronized (this) {
            this.dbhelper = new DBHelper(YSSensPrivate.getInstance().appContext);
            this.dbpointer = dbhelper.getWritableDatabase();
            this.insertStmt = dbpointer.compileStatement(insert_sql);
            this.rowCountStmt = dbpointer.compileStatement(select_rowcount_sql);

            dbOpen = true;
        }
        this.queueThreadShouldRun = true;
        startQueueThread();

    }

    @Override
    public synchronized void cleanup(){
        // The flag is cleared and the queue emptied before the dummy event is offered, so that
        // event is the only item still queued. The database is closed afterwards.
        this.queueThreadShouldRun = false;
        this.eventQueue.clear();

        // Tell event queue thread wake up for termination
        YSSensEvent dummyEvent = new YSSensEvent();
        dummyEvent.initData(YSSensEvent.EventType.DUMMY, 0, null, null, null);
        this.addEvent(dummyEvent);

        if ( this.dbpointer.isOpen() ) {
            this.dbpointer.close();
        }
        this.dbOpen = false;
        this.dbpointer = null;
        this.dbhelper = null;
    }

    @Override
    public void addEvent(YSSensEvent e) {
        // Not synchronized; it returns as soon as the queue accepts the event.
        this.eventQueue.offer(e);
    }

    @Override
    public synchronized void trim() {
        if (!this.logicalStateCheck()) {
            return;
        }

        // For example, 260 rows against a limit of 256 gives a diff of 4, and the 4 rows with the
        // smallest timestamp are deleted. Timestamps are whole seconds, so rows that share one
        // have no defined order.
        int numrows = this.getRowCount();
        int diff = numrows - this.maxNumRows;
        if (diff > 0) {
            String query = "rowid IN (SELECT rowid FROM EventLog ORDER BY timestamp ASC LIMIT " + diff + ")";
            this.dbpointer.delete(TABLE_NAME, query, null);
        }
    }

    @Override
    public synchronized void drain() {
        if (!this.logicalStateCheck()) {
            return;
        }

        // Clear any pending events in the buffer.
        this.eventQueue.clear();

        // Clear any events currently in the db.
        this.dbpointer.delete(TABLE_NAME, null, null);
    }

    @Override
    public boolean needsToFlush() {
        // A closed database counts as 0 rows, so this returns false after cleanup.
        return (this.getRowCount() >= this.maxNumRows);
    }

    @Override
    public synchronized void prepareToFlush(JSONArray rows, int maxPayloadSize) {

        // sanity check
        if (!this.logicalStateCheck()){
            return;
        }

        // Construct the JSON for transmission.
        Cursor query = this.dbpointer.rawQuery(select_data_sql, null);
        if (null == query) {
            return;
        }

        query.moveToFirst();
        int rowsPulled = 0;

        ArrayList<Integer> to_del = new ArrayList<Integer>();

        while ((false == query.isAfterLast()) &&
               (rowsPulled < MAX_ROWS_TO_SEND)) {
            long rowid = query.getLong(COL_ROWID);
            long ts = query.getLong(COL_TIMESTAMP);
            int ms = query.getInt(COL_TIMESTAMP_MS);
            long type = query.getLong(COL_TYPE);
            long spaceid = query.getLong(COL_SPACEID);
            query.getLong(COL_LOGLEVEL);
            String pp = query.getString(COL_PP);
            String ld = query.getString(COL_LD);
            String ci = query.getString(COL_CI);
			String reserved = query.getString(COL_RESERVED);
			if (reserved != null) {
				// reserved が JSON として読めるかだけ確認する
				try {
					new JSONObject(reserved);
				} catch (JSONException e) {
					YSSensCommon.logD(e.toString());
				}
			}
            int type_int = (int) type;
            // A stored type outside the enum's ordinal range, such as a negative number, is
            // rebuilt as EVENT.
            if ( (type_int < 0) || (type_int > YSSensEvent.EventType.values().length -1) ) {
                // これくらいはリカバリで補正してあげる
                // 方法が無いのでイベントとして登録する
                type_int = YSSensEvent.EventType.EVENT.ordinal();
            }

            YSSensPageParams pageParams = YSSensPageParams.fromJSON(pp);
            YSSensLinkData linkData = YSSensLinkData.fromJSON(ld);
            YSSensClickInfo clickInfo = YSSensClickInfo.fromJSON(ci);
            YSSensEvent event = new YSSensEvent();
            event.initData(YSSensEvent.EventType.values()[type_int], spaceid, pageParams, linkData, clickInfo);
            // The stored seconds and milliseconds replace the event's timestamp fields, so the
            // JSON carries the time the event was recorded.
            event.timestampSec = String.valueOf(ts);
            event.timestampMsec = String.valueOf(ms);
            rows.put(event.toJSONObject());
            to_del.add( (int) rowid );
            query.moveToNext();
            ++rowsPulled;
        }

        query.close();

        // Delete all rows that have been prepared.
        String joined = YSSensCommon.join(to_del, ',');
        String query_str = "rowid IN ("+joined+")";
        this.dbpointer.delete(TABLE_NAME, query_str, null);
    }

    @Override
    public void persist(YSSensEvent event) {
        this.appendToDB(event);
    }



    /**
     * Make sure dbpointer is valid and connected
     * @return true if good to go
     */
    private boolean logicalStateCheck() {
        boolean isOpen;
        if ((this.dbpointer != null) && this.dbpointer.isOpen()) {
            isOpen = true;
        } else {
            isOpen = false;
            YSSensCommon.logE("SQLite not open but attempt to access made.");
        }
        return isOpen;
    }

    /**
     * Ignores the event and returns the text of an empty JSON object, "{}".
     */
    private static String formatReservedJSON(YSSensEvent event) {
    	JSONObject reservedObj = new JSONObject();
    	return reservedObj.toString();
    }

    /**
     * Synchronized because the one compiled insert statement is rebound and executed on every
     * call; concurrent calls would mix their bindings. It returns silently when the database is
     * closed.
     */
    public synchronized void appendToDB(
            YSSensEvent e)
    {

        // Put the relevant fields extracted from the JSON into the database.
        if (!this.logicalStateCheck() || (this.insertStmt == null)) {
            return;
        }
        // Long.valueOf throws NumberFormatException on non-numeric timestamp or space-id text, and
        // only SQLException is caught below.
        this.insertStmt.bindLong(1, Long.valueOf(e.timestampSec));
        this.insertStmt.bindLong(2, Long.valueOf(e.timestampMsec));
        this.insertStmt.bindLong(3, e.type.ordinal());
        this.insertStmt.bindLong(4, Long.valueOf(e.spaceid));
        // Absent parts are stored as empty text, and prepareToFlush passes that text back to each
        // fromJSON.
        String pp = "";
        if (e.pageParams != null) {
            pp = e.pageParams.toJSON();
        }
        String ld = "";
        if (e.linkData != null) {
            ld = e.linkData.toJSONArray().toString();

        }
        String ci = "";
        if (e.clickInfo != null) {
            ci = e.clickInfo.toJSON();
        }
        this.insertStmt.bindString(5, pp);
        this.insertStmt.bindString(6, ld);
        this.insertStmt.bindString(7, ci);
        this.insertStmt.bindString(9, formatReservedJSON(e));

        // A failed insert is logged and not rethrown. The event is then lost, and the completion
        // line below is still logged.
        try {
            this.insertStmt.executeInsert();
        } catch (SQLException ex) {
            YSSensCommon.logE(ex.toString());
        }

        YSSensCommon.logD("SQLite への INSERT 完了");
    }

    /**
     * Returns 0 when the database is closed, when the statement is missing, or when the count
     * query throws.
     */
    synchronized int getRowCount() {
        int rowCount = 0;

        if (!this.logicalStateCheck() || (this.rowCountStmt == null))
        {
            // Early bail.
            return rowCount;
        }
        try {
            rowCount = (int) this.rowCountStmt.simpleQueryForLong();
        } catch (SQLiteException e){
            YSSensCommon.logD(e.toString());
        }
        return rowCount;
    }



    /**
     * Everything related to the life-cycle of the events database is isolated here.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        /*
         * The statements needed to create the table and index in the DB.
         */
        private static final String SQL_CREATE_EVENTLOG = 
        	"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "TIMESTAMP INTEGER, " +
                "TIMESTAMP_MS INTEGER, " +
                "ETYPE INTEGER, " +
                "SPACEID INTEGER, " +
                "PAGEPARAMS TEXT, " +
                "LINKDATA TEXT, " +
                "CLICKINFO TEXT, " +
                "LOGLEVEL INTEGER, " +
                "RESERVED TEXT" +
                ");";
        /**
         * Supports trim, which deletes by ascending timestamp.
         */
        private static final String SQL_CREATE_TIMESTAMP_INDEX =
        	"CREATE INDEX IF NOT EXISTS eventlog_ts_idx ON EventLog (timestamp ASC);";
        /*
         * Old tables and triggers are dropped first, then the current schema is created.
         */
        private static final String[] creates = {
            SQL_DROP_ROWCOUNT,
            SQL_DROP_UPDATE_TRIGGER,
            SQL_DROP_TEST_TRIGGER,
            SQL_CREATE_EVENTLOG,
            SQL_CREATE_TIMESTAMP_INDEX
        };

        /* Construct a new object that helps us manage the DB a little bit. */
        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs the statements in array order, so the old tables and triggers are gone before the
         * event table and index are created.
         */
        @Override
        public void onCreate(SQLiteDatabase db){

            int index = 0;
            while (index < creates.length) {
            	db.execSQL(creates[index]);
            	index++;
            }
        }

        /**
         * DATABASE_VERSION is 1, so this runs only after that constant is raised.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Only the old row count table and triggers are dropped; the event log is kept.
            db.execSQL(SQL_DROP_ROWCOUNT);
            db.execSQL(SQL_DROP_UPDATE_TRIGGER);
            db.execSQL(SQL_DROP_TEST_TRIGGER);
        }
    }
}

/*
 * Keeps saved server login entries in an SQLite file, logininfo.dat, which has a server table plus
 * one flag table: a guest flag table when the app is not a type-two client, and a cipher-change
 * flag table when it is. The constructor fills the static table names and CREATE statements that
 * DatabaseHelper's onCreate and onUpgrade read, so an adapter must be built before openDatabase.
 * openDatabase stores the writable database in the static mSQLiteDatabase, which every instance
 * method uses. refreshServerList, insertAccount and the migrations write address, user name and
 * password through KmcEncrypter, and readUserLoginInfo decrypts address and user name. Each static
 * migration reads and decrypts all rows in a first pass, then writes each recorded _id back
 * encrypted in a second pass; onUpgrade runs these after adding any missing columns.
 */
package com.huawei.ahdp.impl.wi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.utils.WccEncrypter;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;

import java.util.ArrayList;

public class ServerListAdapter
{
    public static final String SERVER_NAME = "servername";
    public static final String SERVER_URL = "serverurl";
    public static final String USER_NAME = "username";
    public static final String USER_PASSWORD = "userpassword";
    public static final String USER_REMEMBER_PASSWORD = "userrememberpassword";
    public static final String VM_COUNT = "vmcount";
    public static final String APP_COUNT = "appcount";
    public static final String KEY_ID = "_id";
    public static final String HASVCODE = "hasvcode";
    public static final String CLOUD_MODE = "cloudmode";
    public static final String GUESTLOGIN = "guestlogin";
    public static final String WI_VERSION = "wiVersion";
    public static final String IS_PASSWORD_RIGHT = "ispasswordright";
    public static final String SMS_OTPAUTO = "smsotpauto";
    public static final String ANONYMOUS_ZHSTRING = "anonymouszhstring";
    public static final String ANONYMOUS_ENSTRING = "anonymousenstring";
    public static final String DYNAMIC_CODE = "dynamicode";
    public static final String ANONYMOUS = "anonymous";
    public static final String IGNORECERT = "ignorecert";
    public static final String IS_OLDBS_BEFORE_R6C50 = "isoldbsbeforer6c50";
    public static final String IS_MULTIPLE_DOMAIN = "is_multiple_domain";
    public static final String LIST_TITLE = "listtitile";
    public static final String USER_REMEMBER_PATTERN = "userrememberpattern";
    public static final String USER_PATTERN = "pattern";
    public static final String DOMAIN = "domain";
    public static final String APN_SETTINGS = "apn_settings";
    public static final String UI_STYLE = "ui_style";
    /**
     * Static names and SQL shared with the static helper callbacks; they stay null until a
     * ServerListAdapter is constructed, and the guest ones are set only for clients that are not
     * type two.
     */
    private static String DB_TABLE_GUEST;
    private static String DB_TABLE_CHANGE_CIPHER;
    private static String GUEST_ACCOUNT;
    private static String CHANGE_CIPHER;
    private static String CREATE_TABLE_GUEST_LSIT;
    private static String CREATE_TABLE_CHANGE_CIPHER_LSIT;
    /**
     * Application object, read in the constructor to choose which flag table's names and SQL to
     * set up.
     */
    private final AhdpApplication app;
    /**
     * Methods below return the literal 0 and -1 that match these two codes.
     */
    public static final int ERROR_CODE_OK = 0;
    public static final int ERROR_CODE_DB_ERROR = -1;
    /**
     * Stays null until openDatabase runs, so close() before that throws inside its try and only
     * prints the error.
     */
    private DatabaseHelper mDatabaseHelper = null;
    /**
     * Static and overwritten by every constructor and by DatabaseHelper; onUpgrade reads it to
     * find the files directory used as the encryption key path.
     */
    private static Context mContext = null;
    /**
     * Shared by all instances and by the static methods when useStaticDatabase or rotateKey is
     * true; it is null until openDatabase succeeds.
     */
    private static SQLiteDatabase mSQLiteDatabase = null;

    /**
     * Only fills static strings and does not open the database. For a client that is not type two,
     * the guest SQL becomes "CREATE TABLE tbl_guestlist (_id INTEGER PRIMARY KEY,guestaccount
     * INTEGER)". The change-cipher names and SQL are set for every client type.
     */
    public ServerListAdapter(Context context)
    {
        mContext = context.getApplicationContext();
        app = (AhdpApplication)(context.getApplicationContext());

        if (!(app.isTypeTwoClient()))
        {
            DB_TABLE_GUEST = "tbl_guestlist";

            GUEST_ACCOUNT = "guestaccount";

            CREATE_TABLE_GUEST_LSIT = "CREATE TABLE "
                    + DB_TABLE_GUEST + " (" + "_id"
                    + " INTEGER PRIMARY KEY," + GUEST_ACCOUNT
                    + " INTEGER" + ")";
        }

        DB_TABLE_CHANGE_CIPHER = "tbl_changecipherlist";

        CHANGE_CIPHER = "changecipher";

        CREATE_TABLE_CHANGE_CIPHER_LSIT = "CREATE TABLE "
                + DB_TABLE_CHANGE_CIPHER + " (" + "_id"
                + " INTEGER PRIMARY KEY," + CHANGE_CIPHER
                + " INTEGER" + ")";
    }

    /**
     * Writes the three credential columns of one row. With useStaticDatabase true, db is ignored
     * and mSQLiteDatabase is used. Returns 0 when at least one row matched the _id and -1 when
     * none did. Nothing is caught here, so a failing update throws to the caller.
     */
    private static int updateServerCredentials(SQLiteDatabase db, int rowId, String userName, String serverUrl, String password, boolean useStaticDatabase) {
        ContentValues values = new ContentValues();
        values.put("username", userName);
        values.put("serverurl", serverUrl);
        values.put("userpassword", password);

        if (useStaticDatabase) {
            if (mSQLiteDatabase.update("tbl_serverlist", values, "_id=" + rowId, null) > 0)
                return 0;
            return -1;
        }
        if (db.update("tbl_serverlist", values, "_id=" + rowId, null) > 0)
            return 0;
        return -1;
    }

    /**
     * Moves stored credentials from WccEncrypter to KmcEncrypter; both must already be
     * initialized, as onUpgrade does. A value that WccEncrypter does not report as encrypted is
     * carried over as read, and is then KMC-encrypted like the others. The cursor returned by
     * getServerCursor is already on its first row and comes from db, never from the static
     * database.
     */
    public static void WccEncryptUpdate2Kmc(SQLiteDatabase db)
    {
        ArrayList<String> usernames = new ArrayList<String>();
        ArrayList<String> serverUrls = new ArrayList<String>();
        ArrayList<String> passwords = new ArrayList<String>();
        ArrayList<Integer> rowIds = new ArrayList<Integer>();

        Cursor cursor = getServerCursor(db, false);
        if ((cursor == null) || (!(cursor.moveToFirst())))
            return;
        // A row whose decrypt throws is left out of all lists, its _id included, so it is not
        // rewritten by the second pass.
        int i = cursor.getCount();
        String userPasswordString;
        String userNameString;
        String serverUrlString;
        int j = 0;
        // Decrypt every row with the old cipher first, then re-encrypt with KMC
        while (j < i) {
            userPasswordString = cursor.getString(cursor
                    .getColumnIndex("userpassword"));
            userNameString = cursor.getString(cursor
                    .getColumnIndex("username"));
            serverUrlString = cursor.getString(cursor
                    .getColumnIndex("serverurl"));
            try {
                if (WccEncrypter.IsEncrypted(userNameString))
                    userNameString = WccEncrypter.decrypt(userNameString);

                if (WccEncrypter.IsEncrypted(serverUrlString))
                    serverUrlString = WccEncrypter
                            .decrypt(serverUrlString);

                // An empty password is turned into null, so it is written back as NULL rather than
                // as an encrypted empty string.
                if ((userPasswordString == null)
                        || (userPasswordString.equals(""))) {
                    userPasswordString = null;
                } else if (WccEncrypter.IsEncrypted(userPasswordString)) {
                    userPasswordString = WccEncrypter
                            .decrypt(userPasswordString);
                }
                usernames.add(userNameString);
                serverUrls.add(serverUrlString);
                passwords.add(userPasswordString);
                rowIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            cursor.moveToNext();
            ++j;
        }

        // The second pass pairs list index j with the _id recorded for it in the first pass.
        cursor.moveToFirst();

        for (j = 0; j < usernames.size(); ++j) {
            int rowId = rowIds.get(j);

            // Null or empty values are written unchanged; any other value is KMC-encrypted. For
            // example, a decrypted user name "alice" is stored as KmcEncrypter.encrypt("alice"),
            // while "" stays "".
            String userName = (usernames.get(j) == null)
                    || (usernames.get(j).equals("")) ? usernames
                    .get(j) : KmcEncrypter
                    .encrypt(usernames.get(j));
            serverUrlString = (serverUrls.get(j) == null)
                    || (serverUrls.get(j).equals("")) ? serverUrls
                    .get(j) : KmcEncrypter
                    .encrypt(serverUrls.get(j));
            userPasswordString = (passwords.get(j) == null)
                    || (passwords.get(j).equals("")) ? passwords
                    .get(j) : KmcEncrypter
                    .encrypt(passwords.get(j));

            // Passing false makes the update go to db, the database being upgraded, because
            // mSQLiteDatabase may not be open yet during onUpgrade; the returned status is not
            // checked.
            updateServerCredentials(db, rowId, userName, serverUrlString, userPasswordString, false);

            // The cursor position is not read in this loop; each write is addressed by the stored
            // rowId.
            cursor.moveToNext();
        }
    }

    /**
     * Adds one flag row to the guest table, passing _id as the null-column hack. If db is null or
     * insert throws, i stays 0 and 0 is returned, so -1 comes back only when insert itself returns
     * a negative id.
     */
    static int insertGuestAccount(SQLiteDatabase db, int guestAccount)
    {
        ContentValues values = new ContentValues();
        values.put(GUEST_ACCOUNT, Integer.valueOf(guestAccount));
        long i = 0L;
        try {
            if (db != null) {
                i = db.insert(DB_TABLE_GUEST, "_id", values);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (i < 0L) {
            return -1;
        }
        return 0;
    }

    /**
     * Adds one flag row to the cipher-change table. Its result rules match insertGuestAccount:
     * only a negative id from insert gives -1.
     */
    static int insertChangeCipher(SQLiteDatabase db, int changeCipher)
    {
        ContentValues values = new ContentValues();
        values.put(CHANGE_CIPHER, Integer.valueOf(changeCipher));
        long i = 0L;
        try
        {
            if (db != null) {
                i = db
                        .insert(
                                DB_TABLE_CHANGE_CIPHER,
                                "_id", values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (i < 0L) {
            return -1;
        }
        return 0;
    }

    /**
     * The LIMIT 0 query returns column names without reading any rows, and getColumnIndex returns
     * -1 for a missing column. The check always reads tbl_serverlist, which is the table every
     * caller passes. If the query throws, infoRecord stays false and the ALTER runs anyway; an
     * ALTER failure then propagates to onUpgrade's catch.
     */
    static void addColumnIfMissing(SQLiteDatabase db, String tableName, String columnName, String columnType) {
        boolean infoRecord = false;
        Cursor cursor = null;
        String sql = "SELECT * FROM tbl_serverlist LIMIT 0";
        try {
            cursor = db.rawQuery(sql, null);
            if ((cursor != null) && (cursor.getColumnIndex(columnName) != -1))
                infoRecord = true;
            else
                infoRecord = false;
        } catch (Exception e) {
            Log.e("ServerListAdapter", "checkColumnExists1..." + e.getMessage());
        } finally {
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
        }
        if (!infoRecord) {
            String updateSql = "ALTER TABLE " + tableName + " ADD " + columnName + " " + columnType;

            db.execSQL(updateSql);
        }
    }

    /**
     * Copies each row's server name into the title column; the query reads tableName but the
     * update always writes tbl_serverlist.
     */
    static void updateTitleFromServerName(SQLiteDatabase db, String tableName)
    {
        if (db == null) {
            Log.e("ServerListAdapter", "db is null");
            return;
        }

        String[] selectValues = { "_id", "servername", "serverurl", "username",
                "userpassword", "userrememberpassword", "listtitile", "domain", "ignorecert" };

        Cursor cursor = db.query(tableName, selectValues,
                null, null, null, null, null);
        // A null cursor or an empty table means there are no titles to fill, so nothing is
        // written.
        if ((cursor == null) || (!(cursor.moveToFirst()))) {
            return;
        }

        int rowCount = cursor.getCount();
        int rowId;
        int i;
        try {
            for (i = 0; i < rowCount; ++i) {
                String serverName = cursor
                        .getString(cursor
                                .getColumnIndex("servername"));
                rowId = cursor.getInt(cursor.getColumnIndex("_id"));

                ContentValues values = new ContentValues();
                values.put("listtitile", serverName);

                // Each row is addressed by its own _id, so rows with a null server name get a null
                // title.
                db.update("tbl_serverlist", values,
                        "_id=" + rowId, null);

                cursor.moveToNext();
            }

            if (!(cursor.isClosed()))
                cursor.close();
        } catch (Exception e) {
            Log.e("ServerListAdapter", "Update title from server name exception: " + e.getMessage());
        }
    }

    /**
     * Returns false when there are no rows or an update throws, true otherwise; newVersion is not
     * used.
     */
    static boolean upgradeConfigInfo(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Set to true only after every row has been visited without an update throwing.
        boolean infoUpgrade = false;
        Log.i("ServerListAdapter", "Begin upgrade config information...");
        // The cursor comes from db, because this runs inside onUpgrade before openDatabase has
        // stored mSQLiteDatabase.
        Cursor cursor = getServerCursor(db, false);
        if ((cursor == null) || (!(cursor.moveToFirst()))) {
            Log.e("ServerListAdapter", "mCursor is NULL or moveToFirst failed!!");
            return false;
        }

        int total = cursor.getCount();
        int i;
        String serverUrlString;
        for (i = 0; i < total; ++i) {
            int rowId = cursor.getInt(cursor.getColumnIndex("_id"));

            ContentValues values = new ContentValues();

            // Very old databases may still hold the previous portal address
            if (oldVersion < 7) {
                serverUrlString = cursor
                        .getString(cursor
                                .getColumnIndex("serverurl"));

                // The stored address may be KMC-encrypted, so it is decrypted before it is
                // compared with the plain-text old addresses.
                if (KmcEncrypter.IsEncrypted(serverUrlString)) {
                    serverUrlString = KmcEncrypter
                            .decrypt(serverUrlString);
                }
                // A null stored address matches neither old portal.
                if ("http://old-portal.example"
                        .equals(serverUrlString))
                    serverUrlString = "http://portal.example";
                else if ("https://old-portal.example"
                        .equals(serverUrlString)) {
                    serverUrlString = "https://portal.example";
                }

                // Every row seen when oldVersion is below 7 gets its address re-encrypted and
                // written back, even when it did not match. From version 7 upward values stays
                // empty, no update runs, and the loop only walks the rows and returns true; for
                // example, oldVersion 12 writes nothing.
                values.put("serverurl", KmcEncrypter
                        .encrypt(serverUrlString));
            }
            try {
                if (values.size() > 0) {
                    db.update("tbl_serverlist", values,
                            "_id=" + rowId, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Returns false at the first failing update, and rows before it keep their new
                // values.
                return infoUpgrade;
            }

            cursor.moveToNext();
        }
        infoUpgrade = true;

        return infoUpgrade;
    }

    /**
     * Counts sqlite_master entries of type table with the trimmed name; a count above 0 means the
     * table exists. SQLite matches the table name case-insensitively, so "Sqlite_master" resolves.
     * A null name, or an exception that is only logged, gives false.
     */
    static boolean tableExists(SQLiteDatabase database, String tableName)
    {
        Cursor cursor = null;
        boolean tableExists = false;
        if (tableName != null) {
            try {
                String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='"
                        + tableName.trim() + "' ";

                cursor = database.rawQuery(sql, null);
                if ((cursor.moveToNext()) && (cursor.getInt(0) > 0))
                    tableExists = true;
            }
            catch (Exception e) {
                Log.w("ServerListAdapter", "tableIsExist exception: " + e.getMessage());
            } finally {
                if ((cursor != null) && (!(cursor.isClosed())))
                    cursor.close();
            }
        }
        return tableExists;
    }

    /**
     * Returns a cursor already on its first row, or null when the chosen database is null, the
     * query throws, or the table has no rows. With useStaticDatabase true, db is ignored. The
     * column list leaves out listtitile and the pattern columns.
     */
    private static Cursor getServerCursor(SQLiteDatabase db, boolean useStaticDatabase)
    {
        Cursor cursor = null;
        try {
            String[] selectValues = { "_id", "servername", "serverurl",
                    "username", "userpassword", "userrememberpassword",
                    "domain", "ignorecert", "apn_settings" };

            if (useStaticDatabase) {
                if (mSQLiteDatabase == null) {
                    Log.e("ServerListAdapter", "mSQLiteDatabase is null");
                    return null;
                }

                cursor = mSQLiteDatabase.query("tbl_serverlist",
                        selectValues, null, null, null, null, null);
            }
            else
            {
                if (db == null) {
                    Log.e("ServerListAdapter", "db is null");
                    return null;
                }

                cursor = db.query("tbl_serverlist", selectValues, null, null, null, null, null);
            }
        }
        catch (Exception e)
        {
            Log.e("ServerListAdapter", "getCursor exception: "
                    + e.getMessage());
        }
        if ((cursor != null) && (cursor.moveToFirst())) {
            return cursor;
        }
        return null;
    }

    /**
     * Re-encrypts all credentials with KmcEncrypter. With rotateKey true, it reads from and writes
     * to mSQLiteDatabase (db is ignored) and renews the business key between the two passes. With
     * rotateKey false, it works on db, and values are decrypted only where IsEncrypted says so.
     */
    public static void wccEncryptUpdate(SQLiteDatabase db, boolean rotateKey)
    {
        ArrayList<String> usernames = new ArrayList<String>();
        ArrayList<String> serverUrls = new ArrayList<String>();
        ArrayList<String> passwords = new ArrayList<String>();
        ArrayList<Integer> rowIds = new ArrayList<Integer>();
        Cursor cursor = getServerCursor(db, rotateKey);
        if ((cursor == null) || (!(cursor.moveToFirst())))
            return;
        int i = cursor.getCount();

        int j = 0;
        while (j < i) {
            String userPasswordString = cursor.getString(cursor.getColumnIndex("userpassword"));

            String userNameString = cursor.getString(cursor.getColumnIndex("username"));

            String serverUrlString = cursor.getString(cursor.getColumnIndex("serverurl"));
            try
            {
                if (KmcEncrypter.IsEncrypted(userNameString)) {
                    userNameString = KmcEncrypter
                            .decrypt(userNameString);
                }

                if (KmcEncrypter.IsEncrypted(serverUrlString))
                    serverUrlString = KmcEncrypter
                            .decrypt(serverUrlString);

                // Empty passwords become null, so the second pass stores NULL for them.
                if ((userPasswordString == null)
                        || (userPasswordString.equals(""))) {
                    userPasswordString = null;
                } else if (rotateKey) {
                    userPasswordString = KmcEncrypter
                            .decrypt(userPasswordString);
                } else if (KmcEncrypter.IsEncrypted(userPasswordString)) {
                    userPasswordString = KmcEncrypter
                            .decrypt(userPasswordString);
                }
                // Only a row whose decryption finished is recorded; the four lists stay the same
                // length, so index j refers to one row in all of them.
                usernames.add(userNameString);
                serverUrls.add(serverUrlString);
                passwords.add(userPasswordString);
                rowIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            cursor.moveToNext();

            ++j;
        }

        // Rotate the key only after all values were decrypted with the old one
        if (rotateKey) {
            KmcEncrypter.updateBusinessKey();
        }

        // The second pass addresses each row by the rowId recorded for it, not by the cursor
        // position.
        cursor.moveToFirst();

        // Rows are matched by the _id recorded in the first pass; a row skipped by an exception
        // there is not rewritten.
        for (j = 0; j < usernames.size(); ++j) {
            int rowId = rowIds.get(j);
            String userName = (usernames.get(j) == null)
                    || (usernames.get(j).equals("")) ? usernames
                    .get(j) : KmcEncrypter
                    .encrypt(usernames.get(j));
            String servUrl = (serverUrls.get(j) == null)
                    || (serverUrls.get(j).equals("")) ? serverUrls
                    .get(j) : KmcEncrypter
                    .encrypt(serverUrls.get(j));
            String userPassword = (passwords.get(j) == null)
                    || (passwords.get(j).equals("")) ? passwords
                    .get(j) : KmcEncrypter
                    .encrypt(passwords.get(j));

            // rotateKey picks the same database the first pass read from, so every row is written
            // back to its source.
            updateServerCredentials(db, rowId, userName, servUrl, userPassword, rotateKey);

            cursor.moveToNext();
        }
    }

    /**
     * Sets the guest flag of the row with this _id. Returns 0 only when a row changed, and -1 when
     * no row matched, the update threw, or the database is not open.
     */
    public int updateGuestTable(int guestAccount, int rowId)
    {
        ContentValues values = new ContentValues();
        values.put(GUEST_ACCOUNT, Integer.valueOf(guestAccount));
        if (mSQLiteDatabase != null)
        {
            try {
                long i = mSQLiteDatabase.update(DB_TABLE_GUEST,
                        values, "_id=" + rowId, null);
                if (i > 0L) {
                    return 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            return -1;
        }
        Log.e("ServerListAdapter", "mSQLiteDatabase is null when updateGuestTable for public");
        return -1;
    }

    /**
     * Closing the helper also closes the database it opened. Any error, including calling this
     * before openDatabase, is only printed.
     */
    public void close() {
        try
        {
            mDatabaseHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when at least one row was deleted. It returns false when none matched, or when
     * an exception was thrown, including the one from a database that was never opened.
     */
    public boolean deleteServer(int id) {
        try
        {
            return (mSQLiteDatabase.delete("tbl_serverlist", "_id=" + id, null) > 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The returned cursor is not positioned and stays open, so the caller must move it and close
     * it. It holds credentials exactly as stored and, unlike getServerCursor, includes the pattern
     * columns. Returns null on any exception.
     */
    public Cursor getAllServers()
    {
        try {
            String[] selectValues = new String[] { "_id", "servername",
                    "serverurl", "username", "userpassword",
                    "userrememberpassword", "domain", "ignorecert", "apn_settings",
                    "userrememberpattern", "pattern" };

            return mSQLiteDatabase.query("tbl_serverlist", selectValues, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }return null;
    }

    /**
     * First checks sqlite_master that the cipher-change table exists, then reads the flag from the
     * first row. Returns true only when that value is exactly 1; for example, a first row holding
     * 0 or 2 gives false. A missing table, a table with no rows, or empty static names also give
     * false.
     */
    public boolean isChangeCipherEnabled()
    {
        if ((DB_TABLE_CHANGE_CIPHER == null)
                || (DB_TABLE_CHANGE_CIPHER.equals("")))
            return false;

        String sql = null;
        Cursor cursor = null;
        sql = "select count(*) as c from sqlite_master where type ='table' and name ='"
                + DB_TABLE_CHANGE_CIPHER.trim() + "' ";
        try {
            cursor = mSQLiteDatabase.rawQuery(sql, null);
            if (cursor != null) {
                if ((cursor.moveToNext()) && (cursor.getInt(0) <= 0)) {
                    Log.e("ServerListAdapter", "The DB_TABLE_CHANGE_CIPHER do not exist");

                    return false;
                }

                String[] selectValues = { "_id", CHANGE_CIPHER };

                // The count cursor is replaced here without being closed.
                cursor = mSQLiteDatabase
                        .query(DB_TABLE_CHANGE_CIPHER, selectValues,
                                null, null, null, null, null);
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean isenable = false;
        if ((cursor != null) && (cursor.moveToFirst())) {
            int isChangeCipheEnabled = cursor.getInt(cursor
                    .getColumnIndex(CHANGE_CIPHER));
            if (!(cursor.isClosed())) {
                cursor.close();
            }

            if (isChangeCipheEnabled == 1) {
                isenable = true;
            }
        }

        return isenable;
    }

    /**
     * Looks up one row with a bound parameter. When no row matches, the cursor comes back empty
     * but not null, so callers must check getCount before reading from it. Null is returned only
     * when the query throws.
     */
    public Cursor getServerById(int id)
    {
        Cursor cursor = null;
        try {
            cursor = mSQLiteDatabase.query(true, "tbl_serverlist", new String[] { "_id", "servername", "serverurl",
                    "username", "userpassword", "userrememberpassword", "domain", "ignorecert", "apn_settings" }, "_id=?",
                    new String[] { String.valueOf(id) }, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Same two steps as isChangeCipherEnabled, using the guest table. The initial true is
     * overwritten on every path that reaches the final return, so the result is true only when the
     * first row's flag is exactly 1. A missing table or an empty table gives false.
     */
    public boolean isGuestEnabled()
    {
        String sql = null;
        Cursor cursor = null;
        boolean isenable = true;
        // DB_TABLE_GUEST is set only for clients that are not type two.
        sql = "select count(*) as c from sqlite_master where type ='table' and name ='"
                + DB_TABLE_GUEST.trim() + "' ";
        try {
            cursor = mSQLiteDatabase.rawQuery(sql, null);
            if (cursor != null) {
                if ((cursor.moveToNext()) && (cursor.getInt(0) <= 0)) {
                    Log.e("ServerListAdapter", "The DB_TABLE_GUEST do not exist");

                    return false;
                }

                String[] selectValues = { "_id", GUEST_ACCOUNT };

                cursor = mSQLiteDatabase.query(DB_TABLE_GUEST,
                        selectValues, null, null, null, null, null);
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int isGuestEnabled;
        if ((cursor != null) && (cursor.moveToFirst())) {
            isGuestEnabled = cursor.getInt(cursor
                    .getColumnIndex(GUEST_ACCOUNT));

            if (isGuestEnabled == 1) {
                isenable = true;
            }
            else {
                isenable = false;
            }
            if (!(cursor.isClosed())) {
                cursor.close();
            }

        }
        else
        {
            return false;
        }

        return isenable;
    }

    /**
     * Reads the row the cursor is on, so the cursor must already be positioned and must include
     * the apn_settings column, as the cursors from getServerById and getAllServers do. Address and
     * user name are passed to KmcEncrypter.decrypt without an IsEncrypted check. The password is
     * copied as stored, and domain is not read.
     */
    public UserLoginInfo readUserLoginInfo(Cursor cursor)
    {
        UserLoginInfo localLoginInfo = new UserLoginInfo();

        localLoginInfo.keyId = cursor.getInt(cursor.getColumnIndex("_id"));

        localLoginInfo.serverName = cursor.getString(cursor.getColumnIndex("servername"));

        String serverUrl = cursor.getString(cursor.getColumnIndex("serverurl"));
        localLoginInfo.serverUrl = KmcEncrypter.decrypt(serverUrl);

        String userName = cursor.getString(cursor
                .getColumnIndex("username"));
        localLoginInfo.userName = KmcEncrypter.decrypt(userName);

        String userPassword = cursor.getString(cursor
                .getColumnIndex("userpassword"));

        localLoginInfo.password = userPassword;

        int rememberPassword = cursor.getInt(cursor
                .getColumnIndex("userrememberpassword"));

        localLoginInfo.rememberPassword = rememberPassword;

        String apnSettings = cursor.getString(cursor.getColumnIndex("apn_settings"));

        localLoginInfo.apnSettings = apnSettings;

        int ignoreCert = cursor.getInt(cursor.getColumnIndex("ignorecert"));

        localLoginInfo.ignoreCert = ignoreCert;

        return localLoginInfo;
    }

    /**
     * Makes sure the list holds a guest entry for serverHost. On an empty table it inserts one row
     * with the https address, the encrypted user name and the given ignoreCert. Otherwise, unless
     * a guest entry already exists, it rebuilds the table with a new entry first, followed by
     * every existing row in its original order.
     */
    public void refreshServerList(String serverName, String serverHost, String userName, int ignoreCert)
    {
        String httpsUrl = "https://" + serverHost;
        String httpUrl = "http://" + serverHost;
        ArrayList<String> serverNames = new ArrayList<String>();
        ArrayList<DBModel> models = new ArrayList<DBModel>();
        ArrayList<ContentValues> extras = new ArrayList<ContentValues>();
        DBModel dbModel = new DBModel();
        int i = 0;
        String cursorserverUrl = null;
        String cursorUserName = null;
        String cursorServerName = null;

        if (mSQLiteDatabase == null) {
            Log.e("ServerListAdapter", "mSQLiteDatabase is null");
            return;
        }
        Cursor cursor = mSQLiteDatabase.rawQuery(
                "SELECT * FROM tbl_serverlist", null);
        if (cursor == null)
            return;
        if (!(cursor.moveToFirst())) {
            Log.i("ServerListAdapter", "The db is empty");

            if (mSQLiteDatabase == null)
                return;
            // This single row gets no password, domain or title, so those columns, and the
            // remember-password flag, stay NULL.
            ContentValues values = new ContentValues();

            String encryptUrl = KmcEncrypter.encrypt(httpsUrl);

            String encryptName = KmcEncrypter.encrypt(userName);

            values.put("servername", serverName);
            values.put("serverurl", encryptUrl);
            values.put("username", encryptName);

            values.put("ignorecert", Integer.valueOf(ignoreCert));
            try {
                mSQLiteDatabase.insert("tbl_serverlist", "_id", values);
            } catch (Exception e) {
                e.printStackTrace();
            }return;
        }

        // The new entry stores the https form of the address, remembers the password (1), and has
        // no password or domain.
        dbModel.serverName = serverName;
        dbModel.serverUrl = httpsUrl;
        dbModel.userName = userName;
        dbModel.userPassword = null;
        dbModel.rememberPassword = 1;
        dbModel.domain = null;
        // In this branch ignoreCert is always 0, while the empty-table branch stores the argument.
        dbModel.ignoreCert = 0;

        models.add(dbModel);
        // Its extras are empty, so the new entry's title, pattern and apn_settings columns end up
        // NULL. Index 0 of models and extras belongs to the new entry, and index k+1 belongs to
        // the k-th existing row.
        extras.add(new ContentValues());
        do
        {
            // Stored addresses and names may be encrypted, so they are decrypted before being
            // compared with plain text.
            cursorserverUrl = cursor.getString(cursor
                    .getColumnIndex("serverurl"));
            cursorUserName = cursor.getString(cursor
                    .getColumnIndex("username"));
            if (KmcEncrypter.IsEncrypted(cursorserverUrl))
                cursorserverUrl = KmcEncrypter.decrypt(cursorserverUrl);
            if (KmcEncrypter.IsEncrypted(cursorUserName))
                cursorUserName = KmcEncrypter.decrypt(cursorUserName);
            cursorServerName = cursor.getString(cursor
                    .getColumnIndex("servername"));

            // A guest entry for this server already exists
            if ((cursorserverUrl != null)
                    && ((cursorserverUrl.equalsIgnoreCase(httpsUrl))
                    || (cursorserverUrl.equalsIgnoreCase(httpUrl)) || (cursorserverUrl
                    .equalsIgnoreCase(serverHost)))
                    && (("".equals(cursorUserName)) || ("Guest"
                    .equalsIgnoreCase(cursorUserName))))
                i = 1;
            if (cursorServerName != null)
                serverNames.add(cursorServerName);
            // Every existing row is kept in order behind the new entry, with address, user name
            // and password decrypted and the other values read as stored.
            DBModel model = new DBModel();

            model.serverName = cursorServerName;
            model.serverUrl = cursorserverUrl;
            model.userName = cursorUserName;
            model.userPassword = cursor.getString(cursor.getColumnIndex("userpassword"));
            if (KmcEncrypter.IsEncrypted(model.userPassword))
                model.userPassword = KmcEncrypter.decrypt(model.userPassword);
            model.rememberPassword = cursor.getInt(cursor.getColumnIndex("userrememberpassword"));
            model.domain = cursor.getString(cursor.getColumnIndex("domain"));
            model.ignoreCert = cursor.getInt(cursor.getColumnIndex("ignorecert"));

            models.add(model);
            ContentValues extra = new ContentValues();
            // The columns that DBModel does not hold are copied here, so the rewrite keeps the
            // title, pattern settings and apn_settings.
            extra.put("listtitile", cursor.getString(cursor.getColumnIndex("listtitile")));
            extra.put("userrememberpattern", cursor.getString(cursor.getColumnIndex("userrememberpattern")));
            extra.put("pattern", cursor.getString(cursor.getColumnIndex("pattern")));
            extra.put("apn_settings", cursor.getString(cursor.getColumnIndex("apn_settings")));
            extras.add(extra);
        }
        while (cursor.moveToNext());
        // Otherwise rewrite the table with the new server placed first
        if (i == 0) {
            if (mSQLiteDatabase != null) {
                Cursor rowsCursor = null;
                try
                {
                    rowsCursor = mSQLiteDatabase
                            .query(
                                    "tbl_serverlist",
                                    new String[] { "_id",
                                            "servername", "serverurl",
                                            "username",
                                            "userpassword",
                                            "userrememberpassword",
                                            "domain", "ignorecert", "apn_settings" },
                                    null, null, null, null, null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if ((rowsCursor != null) && (rowsCursor.moveToFirst()))
                {
                    // Deletes all rows before re-inserting them. Because the inserts give no _id,
                    // every row gets a fresh one, and ids held elsewhere no longer point to the
                    // same entries.
                    mSQLiteDatabase.execSQL("DELETE FROM tbl_serverlist;");
                    if (!(rowsCursor.isClosed()))
                        rowsCursor.close();
                }
                try {
                    for (i = 0; i < models.size(); ++i) {
                        // A copy of the row's extras is taken, and the DBModel fields are added on
                        // top of it.
                        ContentValues values = new ContentValues(extras.get(i));

                        // Address, user name and password are held as plain text and are
                        // encrypted when written back.
                        String encryptSpareName = KmcEncrypter
                                .encrypt(models.get(i).userName);

                        String encryptSpareUrl = KmcEncrypter
                                .encrypt(models.get(i).serverUrl);

                        String encryptsparePassword = KmcEncrypter.encrypt(models.get(i).userPassword);

                        values.put("servername", models.get(i).serverName);
                        values.put("serverurl", encryptSpareUrl);
                        values.put("username", encryptSpareName);
                        values.put("userpassword", encryptsparePassword);
                        values.put("userrememberpassword", Integer.valueOf(models.get(i).rememberPassword));
                        values.put("domain", models.get(i).domain);
                        values.put("ignorecert", Integer.valueOf(models.get(i).ignoreCert));

                        mSQLiteDatabase.insert("tbl_serverlist", "_id", values);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            serverNames.clear();
            models.clear();
        }
        if (!(cursor.isClosed()))
            cursor.close();
    }

    /**
     * Stores all values exactly as given, with no encryption here, and leaves listtitile and the
     * pattern columns unset. Returns the new row id cast to int, or -1 when insert fails or
     * throws, which includes the case where the database was never opened.
     */
    public int addServer(String serverName, String serverUrl, String userName, String password, int rememberPassword, String domain, int ignoreCert, String apnSettings)
    {
        ContentValues values = new ContentValues();
        values.put("servername", serverName);
        values.put("serverurl", serverUrl);
        values.put("username", userName);
        values.put("userpassword", password);
        values.put("userrememberpassword", Integer.valueOf(rememberPassword));
        values.put("domain", domain);
        values.put("ignorecert", Integer.valueOf(ignoreCert));
        values.put("apn_settings", apnSettings);

        try {
            long id = mSQLiteDatabase.insert("tbl_serverlist", "_id", values);
            if (id < 0L) {
                return -1;
            }
            return (int) id;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Adds the account row of a China Life client: the account name read from Account.ini goes in
     * the address column, encrypted, with an empty user name and remember password on.
     */
    public void insertAccount(String server_name, String server_url)
    {
        if (mSQLiteDatabase != null) {
            ContentValues initialValues = new ContentValues();
            String en_url = KmcEncrypter.encrypt(server_url);
            initialValues.put("servername", server_name);
            initialValues.put("serverurl", en_url);
            initialValues.put("username", "");
            initialValues.put("listtitile", server_name);
            // Remember password is set to 1, and no password column is written.
            initialValues.put("userrememberpassword", 1);
            try {
                mSQLiteDatabase.insert("tbl_serverlist", "_id", initialValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs a constructed adapter first, since the helper's callbacks read the static SQL strings.
     * getWritableDatabase runs onCreate on a new file, or onUpgrade when the stored version is
     * older. If it throws, the error is only printed and mSQLiteDatabase keeps its earlier value,
     * which is null on the first call.
     */
    public void openDatabase()
            throws SQLException
    {
        mDatabaseHelper = new DatabaseHelper(mContext);
        try {
            mSQLiteDatabase = this.mDatabaseHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the flag in every row of the table, so isChangeCipherEnabled, which reads the first row,
     * sees the new value.
     */
    public int updateChangeCipher(int changeCipher)
    {
        ContentValues values = new ContentValues();

        values.put(CHANGE_CIPHER, Integer.valueOf(changeCipher));
        long id = 0L;
        if (mSQLiteDatabase != null)
        {
            try {
                id = mSQLiteDatabase.update(
                        DB_TABLE_CHANGE_CIPHER, values, null, null);
            }
            catch (Exception e) {
                // update throws where insert returned -1, so a failure still reports -1.
                id = -1L;
                e.printStackTrace();
            }
        }
        // An update that changes no rows, or a database that is not open, leaves id at 0 or above,
        // so the result is still 0; only an exception gives -1.
        if (id < 0L) {
            return -1;
        }
        return 0;
    }

    /**
     * Replaces every editable column of the row with this _id, storing the values exactly as
     * given. Returns 0 only when a row changed; no matching row, or an exception, gives -1.
     */
    public int updateServer(int id, String serverName, String serverUrl, String userName, String password, int rememberPassword, String domain, int ignoreCert, String apnSettings)
    {
        int i;
        ContentValues values = new ContentValues();
        values.put("servername", serverName);
        values.put("serverurl", serverUrl);
        values.put("username", userName);
        values.put("userpassword", password);
        values.put("userrememberpassword", Integer.valueOf(rememberPassword));
        values.put("domain", domain);
        values.put("ignorecert", Integer.valueOf(ignoreCert));
        values.put("apn_settings", apnSettings);
        Log.i("ServerListAdapter", "apnSettings: " + apnSettings);
        try {
            i = mSQLiteDatabase.update("tbl_serverlist", values, "_id=" + id, null);
            if (i > 0)
                return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return -1;
    }

    /**
     * Changes only the unlock pattern flag and pattern of the row with this _id; returns 0 when a
     * row changed and -1 otherwise.
     */
    public int updatePattern(int id, int rememberPattern, String pattern)
    {
        ContentValues values = new ContentValues();
        values.put("userrememberpattern", Integer.valueOf(rememberPattern));
        values.put("pattern", pattern);
        try {
            if (mSQLiteDatabase.update("tbl_serverlist", values, "_id=?", new String[] { String.valueOf(id) }) > 0)
                return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Changes only the domain column of the row with this _id. Returns 0 when a row changed, and
     * -1 when none matched or the update threw.
     */
    public int updateDomain(int id, String domain)
    {
        int i;
        ContentValues values = new ContentValues();

        values.put("domain", domain);
        try {
            i = mSQLiteDatabase.update("tbl_serverlist", values, "_id=" + id, null);
            if (i > 0)
                return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return -1;
    }

    /**
     * Opens logininfo.dat at schema version 14. SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the file's stored version is lower.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        /**
         * Full current column set. onUpgrade adds only domain, ignorecert and apn_settings to
         * older tables, so it relies on the other columns already being there.
         */
        private static final String CREATE_TABLE = "CREATE TABLE tbl_serverlist (_id INTEGER PRIMARY KEY,servername TEXT,serverurl TEXT,username TEXT,userpassword TEXT,userrememberpassword INTEGER,listtitile TEXT,userrememberpattern INTEGER,pattern TEXT,domain TEXT,ignorecert INTEGER,apn_settings TEXT)";
        private AhdpApplication app;

        DatabaseHelper(Context context)
        {
            super(context, "logininfo.dat", null, 14);

            // Replaces the static context with the one passed in; the adapter passes its
            // application context.
            ServerListAdapter.mContext = context;
            this.app = (AhdpApplication)(context.getApplicationContext());
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            try
            {
                Log.i("ServerListAdapter", "onCreate");

                db.execSQL(CREATE_TABLE);

                if (!(app.isTypeTwoClient()))
                {
                    db.execSQL(CREATE_TABLE_GUEST_LSIT);

                    insertGuestAccount(db, 1);
                } else {
                    db
                            .execSQL(CREATE_TABLE_CHANGE_CIPHER_LSIT);

                    insertChangeCipher(db, 0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.i("ServerListAdapter", "Upgrading android client SQLiteDatabase. oldVersion: " + oldVersion + ", newVersion: " + newVersion);
            try
            {
                // Columns are added first because getServerCursor, used by the later steps,
                // selects domain, ignorecert and apn_settings, and its query would fail if they
                // were missing.
                addColumnIfMissing(db, "tbl_serverlist", "domain", "TEXT");
                addColumnIfMissing(db, "tbl_serverlist", "ignorecert", "INTEGER");
                addColumnIfMissing(db, "tbl_serverlist", "apn_settings", "TEXT");

                if (oldVersion < 8) {
                    updateTitleFromServerName(db, "tbl_serverlist");
                }
                // Both encrypters are initialized with the files directory path before the rows
                // are moved from WccEncrypter to KMC; mContext is the context DatabaseHelper
                // stored.
                if ((oldVersion < 13) && (mContext != null)) {
                    String key = mContext.getApplicationContext().getFilesDir().getAbsolutePath();

                    WccEncrypter.init(key);
                    KmcEncrypter.initEncrypter(key);
                    ServerListAdapter.WccEncryptUpdate2Kmc(db);
                }

                // Runs after the KMC migration, because it decrypts and re-encrypts addresses with
                // KmcEncrypter.
                upgradeConfigInfo(db, oldVersion, newVersion);

                if (!(app.isTypeTwoClient()))
                {
                    // The flag table is created when missing. A row is then inserted on every
                    // upgrade, so an existing table gains extra rows, while the readers use only
                    // the first row returned.
                    if (!(tableExists(db, DB_TABLE_GUEST))) {
                        db.execSQL(CREATE_TABLE_GUEST_LSIT);
                    }
                    // Upgrades from below version 3 insert flag 1, and later ones insert 0.
                    if (oldVersion < 3) {
                        Log.i("ServerListAdapter", "oldVersion less than 3");
                        insertGuestAccount(db, 1);
                    } else {
                        Log.i("ServerListAdapter", "oldVersion more than or equal to 3");
                        insertGuestAccount(db, 0);
                    }
                } else {
                    if (!(tableExists(db, DB_TABLE_CHANGE_CIPHER))) {
                        db
                                .execSQL(CREATE_TABLE_CHANGE_CIPHER_LSIT);
                    }
                    // Only an upgrade from exactly version 2 inserts flag 1 for the cipher change;
                    // every other old version inserts 0.
                    if (oldVersion == 2) {
                        Log.i("ServerListAdapter", "oldVersion is 2");
                        insertChangeCipher(db, 1);
                    } else {
                        insertChangeCipher(db, 0);
                    }
                }
                if ((oldVersion < 10) || (oldVersion == 11)) {
                    // Applies to old versions below 10 and to version 11 exactly. The stored value
                    // is remapped as 1 to 3, 2 to 1 and 3 to 2, and any other value is written
                    // back unchanged; for example, a stored 2 becomes 1.
                    int resolutionType = HDPSettings.get(app,
                            HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE);

                    // Remap stored resolution types to the new numbering
                    if (resolutionType == 1)
                        resolutionType = 3;
                    else if (resolutionType == 2)
                        resolutionType = 1;
                    else if (resolutionType == 3)
                        resolutionType = 2;

                    Log.i("ServerListAdapter", "onUpgrade resolutionType: "
                            + resolutionType);
                    HDPSettings.set(app,
                            HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE,
                            resolutionType);
                }
                Log.i("ServerListAdapter", "Upgrading android client SQLiteDatabase success!");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("ServerListAdapter", "Upgrading android client SQLiteDatabase failed! Exception: " + e.getMessage());
            }
        }
    }
}

/*
 * Stores saved server entries in tbl_serverlist and a per-variant flag in a guest, account or
 * cipher table, all through one static SQLiteDatabase handle that open sets from a DatabaseHelper.
 * Instance methods insert, update, fetch and delete entries; user names, server URLs and passwords
 * pass through CredentialCodec, and list titles join the server name with the decrypted user name.
 * Static helpers serve DatabaseHelper during create and upgrade: they add missing columns, insert
 * flag rows, rewrite old portal addresses, and decrypt then re-encrypt credentials.
 * initGuestAccountDB adds a guest entry for a server unless one already exists.
 */
package com.huawei.ahdp.wi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.CredentialCodec;
import com.huawei.ahdp.utils.ClientConfig;

import java.util.ArrayList;
import java.util.List;

public class ServerListAdapter {
	
	public static final String KEY_ID = "_id";
	public static final String SERVER_NAME = "servername";
	public static final String SERVER_URL = "serverurl";
	public static final String USER_NAME = "username";
	public static final String USER_PASSWORD = "userpassword";
	public static final String USER_REMEMBER_PASSWORD = "userrememberpassword";
	public static final String LIST_TITLE = "listtitile";
	
	public static final String USER_REMEMBER_PATTERN = "userrememberpattern";
	public static final String USER_PATTERN = "pattern";
	public static final String DOMAIN = "domain";
	public static final String IGNORECERT = "ignorecert";	
	
	public static final String TAG = "ServerListAdapter";
	
	public static final String GUESTLOGIN = "guestlogin";
	
	public static final String ANONYMOUS = "anonymous";
	
	public static final String ANONYMOUS_ENSTRING = "anonymousenstring";
	
	public static final String ANONYMOUS_ZHSTRING = "anonymouszhstring";
	
	public static final String CLOUD_MODE = "cloudmode";
	
    public static final String APP_COUNT = "appcount";
    
    public static final String VM_COUNT = "vmcount";
    
    public static final String SMS_OTPAUTO = "smsotpauto";
	
	private static final String DB_TABLE = "tbl_serverlist";
	private static final String DB_NAME = "logininfo.dat";

	/**
	 * Matches the version that DatabaseHelper passes to SQLiteOpenHelper.
	 */
	private static final int DB_VERSION = 7;
	
	public static final String IS_PASSWORD_RIGHT = "ispasswordright";
	
	public static final String DYNAMIC_CODE = "dynamicode";
	
	/**
	 * Same columns in the same order as the CREATE run by DatabaseHelper.onCreate;
	 * initGuestAccountDB reads columns 1 to 3 by position.
	 */
	private static final String DB_CREATE_LIST_TABLE = 
			"CREATE TABLE " + DB_TABLE 
			+ " (" 
			+ KEY_ID + " INTEGER PRIMARY KEY," 
			+ SERVER_NAME + " TEXT," 
			+ SERVER_URL + " TEXT," 
			+ USER_NAME + " TEXT," 
			+ USER_PASSWORD + " TEXT," 
			+ USER_REMEMBER_PASSWORD+ " INTEGER,"
			+ LIST_TITLE + " TEXT,"
			+ USER_REMEMBER_PATTERN + " INTEGER,"
			+ USER_PATTERN + " TEXT,"
			+ DOMAIN +" TEXT,"
			+ IGNORECERT +" INTEGER"
			+")";	
	
	/* client specific tables: account table, guest table and cipher table */
	private static final String DB_TABLE_ACCOUNT = LibHDP.isChinaLifeClient() ? "tbl_accountlist" : null;
	
	/**
	 * These table names, column names and CREATE statements are fixed once, at class
	 * initialization, from the LibHDP variant checks; a variant without the table gets null, which
	 * fetchCipherData tests before any query.
	 */
	private static final String DB_TABLE_GUEST = (!LibHDP.isChinaLifeClient() && LibHDP.isDefaultClient()) ? "tbl_guestlist" : null;
	
	private static final String DB_TABLE_CHANGE_CIPHER = (!LibHDP.isChinaLifeClient() && (LibHDP.isDefaultClient()||LibHDP.isSSLClient())) ? "tbl_changecipherlist" : null;
	
	private static final String ACCOUNT_INSERT = LibHDP.isChinaLifeClient() ? "account" : null;
	
	private static final String GUEST_ACCOUNT_INSERT = (!LibHDP.isChinaLifeClient() && LibHDP.isDefaultClient()) ? "guestaccount" : null;
	
	private static final String CHANGE_CIPHER_INSERT = (!LibHDP.isChinaLifeClient() && (LibHDP.isDefaultClient()||LibHDP.isSSLClient())) ? "changecipher" : null;

	/* error codes */
	public static final int ERROR_CODE_OK = 0;
	public static final int ERROR_CODE_DB_ERROR = -1;
	public static final int ERROR_CODE_ALREADY_EXISTS = -2;
	public static final int ERROR_CODE_NOT_EXISTS = -3;
	
	static final String DB_CREATE_LIST_TABLE_ACCOUNT = LibHDP.isChinaLifeClient() ? "CREATE TABLE "
			+ DB_TABLE_ACCOUNT + " (" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ ACCOUNT_INSERT+" INTEGER)" : null;
	
	static final String DB_CREATE_LIST_TABLE_GUEST = (!LibHDP.isChinaLifeClient() && LibHDP.isDefaultClient()) ? "CREATE TABLE "
			+ DB_TABLE_GUEST + " (" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ GUEST_ACCOUNT_INSERT+" INTEGER)":null;  
	
	static final String DB_CREATE_LIST_TABLE_CIPHER = (!LibHDP.isChinaLifeClient() && (LibHDP.isDefaultClient()||LibHDP.isSSLClient())) ? "CREATE TABLE "
			+ DB_TABLE_CHANGE_CIPHER+" ("+KEY_ID+" INTEGER PRIMARY KEY,"
			+CHANGE_CIPHER_INSERT+" INTEGER)":null;
	
	/**
	 * Static, so every adapter instance shares the handle set by the last open, and so do the
	 * static helpers when isUpdate is true.
	 */
	private static SQLiteDatabase mSQLiteDatabase = null;
	private DatabaseHelper mDatabaseHelper = null;

	/* suffix counter used when generating a unique server name */
	private static int index = 1;
	static String tag = "DB";
	/**
	 * Also set by DatabaseHelper's constructor; open builds the helper from it, and
	 * wccEncryptUpdate passes it to LibHDP.decryptOld.
	 */
	static Context mContext;
	
	public ServerListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Must run before the instance methods: getWritableDatabase creates or upgrades the file
	 * through DatabaseHelper, and a failure leaves the static handle as it was.
	 */
	public void open() {
		mDatabaseHelper = new DatabaseHelper(ServerListAdapter.mContext);
		try {
			mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		try {
			mDatabaseHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs a full query only to learn whether any row exists: an empty table or a failed query
	 * returns ERROR_CODE_DB_ERROR; otherwise every row is deleted and ERROR_CODE_OK returned.
	 */
	private int deleteAllData() {
		Cursor cursor = null;
		try {
			cursor = mSQLiteDatabase.query(DB_TABLE, 
					new String[] { KEY_ID, SERVER_NAME, SERVER_URL, USER_NAME,
							USER_PASSWORD, USER_REMEMBER_PASSWORD, LIST_TITLE,
							USER_REMEMBER_PATTERN,USER_PATTERN,
							DOMAIN,IGNORECERT}, 
					null, null, null, null,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (cursor == null || !cursor.moveToFirst())
		{
			return ERROR_CODE_DB_ERROR;
		}
		else 
		{
			mSQLiteDatabase.execSQL("DELETE FROM " + DB_TABLE + ";");
			return ERROR_CODE_OK;
		}
	}
	
	/**
	 * True only when a row with this _id was removed; an unknown id or an exception gives false.
	 */
	public boolean deleteData(int rowId) {
		boolean ret = false;

		try {
			ret = mSQLiteDatabase.delete(DB_TABLE, KEY_ID + "=" + rowId, null) > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Returns the cursor before its first row and unclosed, or null when the query throws.
	 */
	public Cursor fetchAllData() {
		Cursor cursor = null;
		
		try {
			cursor = mSQLiteDatabase.query(DB_TABLE, new String[] { KEY_ID,
					SERVER_NAME, SERVER_URL, USER_NAME, USER_PASSWORD,
					USER_REMEMBER_PASSWORD, LIST_TITLE,USER_REMEMBER_PATTERN,
					USER_PATTERN,DOMAIN,IGNORECERT}, null, null, null, null,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cursor;
	}
	
	/*****************************
	 * only for check cipher table
	 * @return true if the stored change cipher flag is 1
	 */
	public boolean fetchCipherData() {
		boolean ret = false;
		Cursor cursor = null;
		
		// The table name is null for variants that never create a cipher table, so they get false
		// without touching the database.
		if(DB_TABLE_CHANGE_CIPHER == null || DB_TABLE_CHANGE_CIPHER.equals(""))
		{
			return ret;
		}
		
		//Check table changecipherlist is exist?
		String sql = "select count(*) as c from sqlite_master where type =" + "'table' and name ="+"'" + 
		                 DB_TABLE_CHANGE_CIPHER.trim() + "' ";
		try {
			cursor = mSQLiteDatabase.rawQuery(sql, null);
			
			if (cursor == null) {
				return ret;
			}
			
			if (cursor.moveToNext()) {
				int countNum = cursor.getInt(0);
				if (countNum <= 0) {
					Log.e("ServerListAdapter", "The DB_TABLE_GUEST do not exist");
					return ret;
				}
			}
			
			cursor = mSQLiteDatabase.query(DB_TABLE_CHANGE_CIPHER, new String[] {KEY_ID, CHANGE_CIPHER_INSERT}, 
					null, null, null, null, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(cursor != null && cursor.moveToFirst()) 
		{
			// Only the first row is read; the table may hold more than one row because each upgrade
			// inserts one.
			ret = cursor.getInt(cursor.getColumnIndex(CHANGE_CIPHER_INSERT))==1?true:false;
		}
		return ret; 
	}

	/**
	 * A DISTINCT query with the name bound as a selection argument; the cursor is moved to its
	 * first row, and for an unmatched name it is empty, which the ignored moveToFirst result does
	 * not report.
	 */
	public Cursor fetchData(String serverName) {
		Cursor cursor = null;
		
		try {
			cursor = mSQLiteDatabase.query(true, DB_TABLE, new String[] {
					SERVER_NAME, SERVER_URL, USER_NAME, USER_PASSWORD,
					USER_REMEMBER_PASSWORD, DOMAIN,IGNORECERT}, SERVER_NAME + "=?",
					new String[] { serverName }, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}
	
	/**
	 * Same as fetchData, but keyed by _id and returning _id among the columns.
	 */
	public Cursor fetchDataById(int rowId) {
		Cursor cursor = null;
		
		try {
			cursor = mSQLiteDatabase.query(true, DB_TABLE, new String[] { KEY_ID,
					SERVER_NAME, SERVER_URL, USER_NAME, USER_PASSWORD,
					USER_REMEMBER_PASSWORD, DOMAIN,IGNORECERT}, KEY_ID + "=?",
					new String[] { String.valueOf(rowId) }, null, null, null,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}
	
	/**
	 * userName is stored as passed while the title uses its decrypted form: a server named Office
	 * with a user that decrypts to user1 gets the title Office-user1, and a null or empty user
	 * gives just Office. Returns 0 on success and -1 when insert reports failure or throws.
	 */
	public int insertData( String serverName, String serverUrl, String userName,  
			String userPassword, int  rememberPassword,
			int userRememberPattern, String promptPassword, String domain, int ignorecert) {
		String listTitle;
		int ret = ERROR_CODE_DB_ERROR;
			
		if (userName != null && !userName.isEmpty())
			 listTitle = serverName + "-" + CredentialCodec.decrypt(userName);
		else 
			 listTitle = serverName;

		ContentValues initialValues = new ContentValues();
		initialValues.put(SERVER_NAME, serverName);
		initialValues.put(SERVER_URL, serverUrl);
		initialValues.put(USER_NAME, userName);
		initialValues.put(USER_PASSWORD, userPassword);
		initialValues.put(USER_REMEMBER_PASSWORD, rememberPassword);
		initialValues.put(LIST_TITLE, listTitle);
		initialValues.put(USER_REMEMBER_PATTERN, userRememberPattern);
		initialValues.put(USER_PATTERN,promptPassword);
		initialValues.put(DOMAIN,domain);
		initialValues.put(IGNORECERT, ignorecert);
		try {
			ret = (mSQLiteDatabase.insert(DB_TABLE, KEY_ID, initialValues) < 0) ? -1
					: 0;	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Writes every column of the row with this _id, building the title as insertData does; returns
	 * 0 only if a row matched, and -1 for an unknown id or an exception.
	 */
	public int updateData(int rowId, String serverName, String serverUrl,
			String userName, String userPassword,
			int rememberPassword, int userRememberPattern,String promptPassword, String domain, int ignorecert) {
		String listTitle;
		int ret = ERROR_CODE_DB_ERROR;
		
		if (userName != null && !userName.isEmpty())
			 listTitle = serverName + "-" + CredentialCodec.decrypt(userName);
		else 
			 listTitle = serverName;
			
		ContentValues args = new ContentValues();
		args.put(SERVER_NAME, serverName);
		args.put(SERVER_URL, serverUrl);
		args.put(USER_NAME, userName);
		args.put(USER_PASSWORD, userPassword);
		args.put(USER_REMEMBER_PASSWORD, rememberPassword);
		args.put(LIST_TITLE, listTitle);
		args.put(USER_REMEMBER_PATTERN, userRememberPattern);
		args.put(USER_PATTERN,promptPassword);
		args.put(DOMAIN,domain);
		args.put(IGNORECERT, ignorecert);
		try {
			ret = (mSQLiteDatabase.update(DB_TABLE, args, KEY_ID + "=" + rowId, null) > 0) ? 0
					: -1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/*********************************************
	 * update guest table or account table
	 * @param guestaccount flag value to store
	 * @param rowId row to update
	 * @return ERROR_CODE_OK on success, otherwise ERROR_CODE_DB_ERROR
	 */
	public int updateGuestTable(int guestaccount,int rowId)
	{
		// Default clients write the guest table and all others the account table; success means
		// the row with rowId changed.
		int ret = ERROR_CODE_DB_ERROR;
		
		ContentValues args = new ContentValues();
		
		boolean defaultClient = LibHDP.isDefaultClient();
		args.put(defaultClient ? GUEST_ACCOUNT_INSERT : ACCOUNT_INSERT, guestaccount);
		
		try {
			if(mSQLiteDatabase != null)
			{
				ret = (mSQLiteDatabase.update(defaultClient ? DB_TABLE_GUEST
						: DB_TABLE_ACCOUNT, args, KEY_ID + "=" + rowId, null) > 0) ? ERROR_CODE_OK
						: ERROR_CODE_DB_ERROR;
			}
			else{
				ret = ERROR_CODE_DB_ERROR;
				Log.e("ServerListAdapter", "mSQLiteDatabase is null when updateGuestTable for public");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
		
	}
	
	/**
	 * LIMIT 0 returns no rows, but the cursor still carries the table's column names, so
	 * getColumnIndex is -1 exactly when the column is missing. A failed query, such as one on a
	 * missing table, yields false, and the cursor is closed in every case.
	 */
	private static boolean checkColumnExist(SQLiteDatabase sqlDb,String table,String column){
        boolean exist = false;
        
        Cursor cursor = null;
        try{
            // check table have coulmn or not?
            cursor = sqlDb.rawQuery("SELECT *" + " FROM " + table + " LIMIT 0", null);            
            if (null != cursor && cursor.getColumnIndex(column) != -1){
                exist= true;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "checkColumnExists1..." + e.getMessage());
            return exist;
        } finally{
            if (null != cursor && !cursor.isClosed()){
                cursor.close();
            }
        }
        return exist;
    }
	
	/****************************************************************
	* insert one row into the guest table or the account table
	*/
	static int insertGuestTable(SQLiteDatabase db,int guestaccount)
	{
		// Default clients get the guest table, others the account table. Returns -1 only when
		// insert reports -1; a null db or a thrown exception leaves ret at 0.
		ContentValues initialValues = new ContentValues();
		boolean defaultClient = LibHDP.isDefaultClient();
		initialValues.put(defaultClient ? GUEST_ACCOUNT_INSERT
					: ACCOUNT_INSERT, guestaccount);
		long ret = 0;
		try {
			if(db!= null)
			{
				ret = (db.insert(defaultClient ? DB_TABLE_GUEST
						: DB_TABLE_ACCOUNT, KEY_ID, initialValues));	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		 return (ret < 0) ? -1 : 0;
	} 
	
	
	/**
	 * Inserts a new row rather than changing one, so each call during create or upgrade adds
	 * another flag row; the return follows the same rule as insertGuestTable.
	 */
	static int updateCipherTable(SQLiteDatabase db,int changecipher)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(CHANGE_CIPHER_INSERT,changecipher);
		long ret = 0;
		try {
			if(db!= null)
			{
				ret = (db.insert(DB_TABLE_CHANGE_CIPHER, KEY_ID, initialValues));	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		 return (ret < 0) ? -1 : 0;
	
	}
	/*****add a new column********/
	static void insertNewColumn(SQLiteDatabase db, String tableName,String columnName, String dataTypes){
    	// The existence check makes the ALTER run at most once per column, so an upgrade over a
    	// table that already has the column does not fail.
    	if(!checkColumnExist(db, tableName, columnName)){
			db.execSQL("ALTER TABLE "+tableName+" ADD "+columnName+" "+dataTypes);
		}
    }
	
	
	/**
	 * Same rule, applied to tbl_serverlist only.
	 */
	static void insertNewColumn(SQLiteDatabase db, String columnName, String dataTypes) {
		if(!checkColumnExist(db, DB_TABLE, columnName))
		{
			db.execSQL("ALTER TABLE " + DB_TABLE + " ADD " + columnName + " " + dataTypes);
		}
	}

	/**
	 * Finds a name not in the list. The first clash appends 00 and index; later clashes remove as
	 * many trailing characters as index has digits and append index, and each result is checked
	 * again recursively. With the list A, A001 and newName A: A becomes A001 (index 2), A001
	 * clashes and becomes A002 (index 3), which is free and returned. index is static and is reset
	 * to 1 only in initGuestAccountDB.
	 */
	private static String setServerName(List<String> name, String newName) {
		String serverName = newName;

		try {
			for (int i = 0; i < name.size(); i++) {
				if (name.get(i).equals(newName)) {
					if (index == 1) {
						serverName = serverName + "00" + String.valueOf(index);
					} else {
						int suffixLength = Integer.valueOf(String.valueOf(index)
								.length());
						serverName = serverName.substring(0, serverName.length() - suffixLength)
								+ String.valueOf(index);
					}
					index++;
					serverName = setServerName(name, serverName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serverName;

	}
		
	/*rewrite the server list with account&guest information*/
	private void insertGuestAccount(List<DBModel> dblist, DBModel dbmodel, String server_name, String server_url,
			String user_name) {
		// The table is emptied through deleteAllData, then each dblist entry is inserted in order,
		// with user name, URL and password encrypted and the other columns copied as they are; an
		// exception stops the loop before the remaining entries.
		if (mSQLiteDatabase != null) {
			if (dblist == null)
				Log.e(TAG, "dblist is null");
			else {
				deleteAllData();
				try {
					for (int i = 0; i < dblist.size(); i++) {
						ContentValues initialValues = new ContentValues();
						// Values in dblist are encrypted here, so entries hold plain text; rows
						// copied from the cursor were decrypted when read.
						String tmp = CredentialCodec.encrypt(dblist.get(i).getUser_name());
						String en_url = CredentialCodec.encrypt(dblist.get(i).getServer_url());
						String pwd_string = CredentialCodec.encrypt(dblist.get(i).getUser_password());
						initialValues.put(SERVER_NAME, dblist.get(i).getServer_name());
						initialValues.put(SERVER_URL, en_url);
						initialValues.put(USER_NAME, tmp);
						initialValues.put(USER_PASSWORD, pwd_string);
						initialValues.put(USER_REMEMBER_PASSWORD, dblist.get(i).getUser_remember_password());
						initialValues.put(LIST_TITLE, dblist.get(i).getList_title());
						initialValues.put(USER_REMEMBER_PATTERN, dblist.get(i).getUser_remember_pattern());
						initialValues.put(USER_PATTERN, dblist.get(i).getUser_pattern());
						initialValues.put(DOMAIN, dblist.get(i).getDomain());
						initialValues.put(IGNORECERT, dblist.get(i).getIgnorecert());
						mSQLiteDatabase.insert(DB_TABLE, KEY_ID, initialValues);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Adds an entry with the URL encrypted, an empty user name, the server name as title and
	 * remember-password 1; the other columns stay null, errors are only logged, and nothing
	 * happens before open.
	 */
	public void insertAccount(String server_name, String server_url)
	{
		if (mSQLiteDatabase != null) {
			ContentValues initialValues = new ContentValues();
			String en_url = CredentialCodec.encrypt(server_url);
			initialValues.put(SERVER_NAME, server_name);
			initialValues.put(SERVER_URL, en_url);
			initialValues.put(USER_NAME, "");
			initialValues.put(LIST_TITLE, server_name);
			initialValues.put(USER_REMEMBER_PASSWORD, 1);
			try{
				mSQLiteDatabase.insert(DB_TABLE, KEY_ID, initialValues);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Used when tbl_serverlist is empty: the title joins the server name with the plain user name,
	 * only the URL and user name are encrypted, and the password and flag columns stay null.
	 */
	private void insertGuestAccountEmpty( String server_name, String server_url, String user_name, int ignorecert) {
		String list_title = server_name + "-" + user_name;
		if (mSQLiteDatabase != null) {
				ContentValues initialValues = new ContentValues();
				//encryption
				String en_url = CredentialCodec.encrypt(server_url);
				String en_user_name = CredentialCodec.encrypt(user_name);
				initialValues.put(SERVER_NAME, server_name);
				initialValues.put(SERVER_URL, en_url);
				initialValues.put(USER_NAME, en_user_name);
				initialValues.put(LIST_TITLE, list_title);
				initialValues.put(IGNORECERT, ignorecert);
				try{
					mSQLiteDatabase.insert(DB_TABLE, KEY_ID, initialValues);
				}catch (Exception e) {
					e.printStackTrace();
				}
		}
	}
		
	public void initGuestAccountDB(String server_name, String server_url, String user_name, int ignorecert) {
			Cursor cursor = null;
			List<String> name = new ArrayList<String>();
			boolean alreadyExist = false;
			List<DBModel> dblist = new ArrayList<DBModel>();
			DBModel dbmodel = new DBModel();
			String default_url = "https://" + server_url;
            String http_url = "http://" + server_url;
			
			if (mSQLiteDatabase == null)
				Log.e(TAG, "mSQLiteDatabase is null");
			else {
				cursor = mSQLiteDatabase.rawQuery("SELECT * FROM tbl_serverlist", null);

				if (cursor != null) {
					if (!cursor.moveToFirst())
					{
						Log.i(TAG, "The db is empty");
						insertGuestAccountEmpty( server_name, default_url, 
								user_name, ignorecert);
					}
					else {
						String list_title = server_name + "-" + user_name;
						dbmodel.setServer_name(server_name);
						dbmodel.setServer_url(default_url);
						dbmodel.setUser_name(user_name);
						dbmodel.setList_title(list_title);
						dbmodel.setUser_password(null);
						dbmodel.setUser_remember_password(1);
						dbmodel.setUser_remember_pattern(0);
						dbmodel.setUser_pattern(null);
						dbmodel.setDomain(null);
						dbmodel.setIgnorecert(0);
						dblist.add(dbmodel);
						do {
							// Column 2 is the server URL and column 3 the user name in the table's
							// creation order, both decrypted; a row counts as the guest entry only
							// when the URL matches and the user is empty or "Guest".
							String row_url = cursor.getString(2);
							String row_user = cursor.getString(3);
							String row_pwd = cursor.getString(cursor.getColumnIndex(USER_PASSWORD));
							if (CredentialCodec.isEncrypted(row_url))
								row_url = CredentialCodec.decrypt(row_url);
							if (CredentialCodec.isEncrypted(row_user))
								row_user = CredentialCodec.decrypt(row_user);
							if (CredentialCodec.isEncrypted(row_pwd))
								row_pwd = CredentialCodec.decrypt(row_pwd);
							if ((row_url != null)
									&& ((row_url.equalsIgnoreCase(default_url))
									|| (row_url.equalsIgnoreCase(http_url))|| row_url.equalsIgnoreCase(server_url))
									&& ("".equals(row_user) || "Guest"
											.equalsIgnoreCase(row_user))) {
								alreadyExist = true;
							}
							// Non-null server names feed the clash check in setServerName.
							if (cursor.getString(1) != null){
								name.add(cursor.getString(1));
							}
							
							dbmodel = new DBModel();
							dbmodel.setServer_name(cursor.getString(cursor.getColumnIndex(SERVER_NAME)));
							dbmodel.setServer_url(row_url);
							dbmodel.setUser_name(row_user);
							dbmodel.setUser_password(row_pwd);
							dbmodel.setUser_remember_password(cursor.getInt(cursor.getColumnIndex(USER_REMEMBER_PASSWORD)));
							dbmodel.setList_title(cursor.getString(cursor.getColumnIndex(LIST_TITLE)));
							dbmodel.setUser_remember_pattern(cursor.getInt(cursor.getColumnIndex(USER_REMEMBER_PATTERN)));
							dbmodel.setUser_pattern(cursor.getString(cursor.getColumnIndex(USER_PATTERN)));
							dbmodel.setDomain(cursor.getString(cursor.getColumnIndex(DOMAIN)));
							dbmodel.setIgnorecert(cursor.getInt(cursor.getColumnIndex(IGNORECERT)));
							dblist.add(dbmodel);
						} while (cursor.moveToNext());
						// Nothing is written when a guest row already matched; after a rewrite,
						// index goes back to 1 for the next name search.
						if (!alreadyExist) {
							String tmp_name = setServerName(name, ClientConfig.serverName);
							insertGuestAccount(dblist, dbmodel, tmp_name, default_url, user_name);
							name.clear();
							dblist.clear();
							index = 1;
						}
					}
				}
			}
	}
	
	/******************************
	 * fetch the guest or account flag
	 * @return true if the stored flag is 1
	 */
	public boolean fetchGuestData()
	{
		// The flag comes from the first row of the guest table for default clients and of the
		// account table otherwise; an absent table or a failed query gives false.
		boolean ret = false;
		Cursor cursor = null;
		boolean defaultClient = LibHDP.isDefaultClient();
		
		//Check table guestlist is exist?
		String sql = "select count(*) as c from sqlite_master where type =" + "'table' and name ="+"'" + 
		                (defaultClient ? DB_TABLE_GUEST : DB_TABLE_ACCOUNT).trim() + "' ";
		try {
			cursor = mSQLiteDatabase.rawQuery(sql, null);
			
			if (cursor == null) {
				return ret;
			}
			
			if (cursor.moveToNext()) {
				int countNum = cursor.getInt(0);
				if (countNum <= 0) {
					Log.e("ServerListAdapter", 
							"The DB_TABLE_" + (defaultClient ? "GUEST" : "ACCOUNT") + " do not exist");
					return ret;
				}
			}
			
			cursor = mSQLiteDatabase.query(defaultClient ? DB_TABLE_GUEST
					: DB_TABLE_ACCOUNT, new String[] {KEY_ID,
					(defaultClient ? GUEST_ACCOUNT_INSERT
					: ACCOUNT_INSERT)}, null, null, null, null, null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(cursor != null && cursor.moveToFirst()) 
		{
			ret = cursor.getInt(
					cursor.getColumnIndex((defaultClient ? GUEST_ACCOUNT_INSERT
					: ACCOUNT_INSERT)))==1?true:false;
		}
		return ret; 
	}
	
	/**
	 * Walks every row of tbl_serverlist once, and an ignorecert of 0 is set to 1. For databases
	 * older than version 7, the URL is decrypted if needed, either of two fixed old portal
	 * addresses is swapped for the new address with the same scheme, and the URL is written back
	 * encrypted whether or not it was before. The first failed update returns false and leaves
	 * later rows unchanged; an empty or unreadable table returns false at once.
	 */
	static boolean UpgradeConfigInfo(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Log.i(TAG, "Begin upgrade config information...");
		
		String thriftSvrUrl;
		int index;
		boolean isEncrypted;
		ContentValues initialValues;
		int user_id;
		
		Cursor mCursor = getCursor(db, false);
		if (mCursor == null || !mCursor.moveToFirst()) {
			Log.e(TAG, "mCursor is NULL or moveToFirst failed!!");
			return false;
		}
		
		int count = mCursor.getCount();
		for (int i = 0; i < count; i++) {
			isEncrypted = false;
			user_id = mCursor.getInt(mCursor.getColumnIndex(KEY_ID));
			index = mCursor.getInt(mCursor.getColumnIndex(IGNORECERT));
			initialValues = new ContentValues();
			
			if (index == 0) {
				initialValues.put(IGNORECERT, 1);
			}
			
			if (oldVersion < 7) {
				Log.i(TAG, "Change GRE url to portal.vendor.example");
				thriftSvrUrl = mCursor.getString(mCursor.getColumnIndex(SERVER_URL));
				isEncrypted = CredentialCodec.isEncrypted(thriftSvrUrl);
				if (isEncrypted) {
					thriftSvrUrl = CredentialCodec.decrypt(thriftSvrUrl);
				}
				
				if (thriftSvrUrl.equals("http://www.old-portal.example")) {
					thriftSvrUrl = "http://portal.vendor.example";
				} else if (thriftSvrUrl.equals("https://www.old-portal.example")) {
					thriftSvrUrl = "https://portal.vendor.example";
				}
				
				thriftSvrUrl = CredentialCodec.encrypt(thriftSvrUrl);
				initialValues.put(SERVER_URL, thriftSvrUrl);
			}
			
			try {
				db.update(DB_TABLE, initialValues, KEY_ID + "=" + user_id, null);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			mCursor.moveToNext();
		}
		
		return true;		
	}
	
	/**
	 * Writes the user name column (from server_name), the URL and the password for one row, with
	 * isUpdate choosing the static handle over db. Returns ERROR_CODE_OK only when the row exists,
	 * and exceptions are not caught here.
	 */
	private static int updatePwd(SQLiteDatabase db, int rowId, String server_name, String server_url, String user_password,
			boolean isUpdate) {
		int ret = ERROR_CODE_OK;
		
		ContentValues args = new ContentValues();
		args.put(USER_NAME, server_name);
		args.put(SERVER_URL, server_url);
		args.put(USER_PASSWORD, user_password);
		if(isUpdate)
		{
			ret = (mSQLiteDatabase.update(DB_TABLE, args, KEY_ID + "=" + rowId, null) > 0) ? ERROR_CODE_OK
					: ERROR_CODE_DB_ERROR;
		}
		else 
		{
			ret = (db.update(DB_TABLE, args, KEY_ID + "=" + rowId, null) > 0) ? ERROR_CODE_OK
					: ERROR_CODE_DB_ERROR;
		}
		return ret;
	}
	
	/**
	 * isUpdate selects the handle opened by open, otherwise db. Returns a cursor on the first of
	 * all tbl_serverlist rows, or null when the handle is null, the query throws (for example when
	 * a listed column is missing) or the table is empty.
	 */
	private static Cursor getCursor(SQLiteDatabase db, boolean isUpdate)
	{
		Cursor cursor = null;
		try {
			if(isUpdate)
			{
				if(mSQLiteDatabase == null )
				{
					Log.e(TAG, "mSQLiteDatabase is null");
					return null;
				}
				
				cursor = mSQLiteDatabase.query(DB_TABLE, new String[] { KEY_ID,SERVER_NAME, 
						SERVER_URL, USER_NAME,USER_PASSWORD,USER_REMEMBER_PASSWORD,
						LIST_TITLE,USER_REMEMBER_PATTERN,USER_PATTERN,DOMAIN,
						IGNORECERT},
						null, null, null, null, null);
			}
			else
			{
				if(db == null)
				{
					Log.e(TAG, "db is null");
					return null;
				}
				
				cursor = db.query(DB_TABLE, new String[] { KEY_ID,SERVER_NAME, 
						SERVER_URL, USER_NAME,USER_PASSWORD,USER_REMEMBER_PASSWORD,
						LIST_TITLE,USER_REMEMBER_PATTERN,USER_PATTERN,DOMAIN,
						IGNORECERT},
						null, null, null, null, null);
		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (cursor == null || !cursor.moveToFirst())
		{
			return null;
		}
		return cursor;
	}
	
	/*************************************************
	 * decrypt and re-encrypt the stored user name, server address and password
	 * @param db database used when isUpdate is false
	 * @param isUpdate use the opened database instead of db
	 */
	public static void wccEncryptUpdate(SQLiteDatabase db,boolean isUpdate)
	{
		String server_name;
		String server_url;
		int count;
		List<String> name = new ArrayList<String>();
		List<String> srvurl = new ArrayList<String>(); 
		List<String> userpassword = new ArrayList<String>(); 
		List<Integer> ids = new ArrayList<Integer>();
		// The first pass decrypts each row's user name, URL and password into parallel lists
		// matched to ids; the second encrypts each non-empty value and writes it through
		// updatePwd, while null and empty values are written back unchanged.
		Cursor cursor = getCursor(db, isUpdate);
		if(cursor == null)
		{
			return;
		}
		count = cursor.getCount();
		//first:decryption
		for (int i = 0; i < count; i++) 
		{
			String pwd = null;
			String user_en_string = cursor.getString(cursor.getColumnIndex(USER_PASSWORD));
			server_name = cursor.getString(cursor.getColumnIndex(USER_NAME));
			server_url = cursor.getString(cursor.getColumnIndex(SERVER_URL));
			try {
				if(CredentialCodec.isEncrypted(server_name)){
			          server_name = CredentialCodec.decrypt(server_name);
			    }
			    
				if(CredentialCodec.isEncrypted(server_url)){
			          server_url = CredentialCodec.decrypt(server_url);
			    }
				//password decryption
			    if (!(user_en_string == null || user_en_string.equals(""))) {
			    	// During upgrade (isUpdate false), a non-empty password that CredentialCodec
			    	// does not recognize as encrypted is read with LibHDP.decryptOld, given the
			    	// context and the decrypted user name; every other password goes through
			    	// CredentialCodec.decrypt.
			    	if(!isUpdate && !CredentialCodec.isEncrypted(user_en_string))
			    	{
						pwd = LibHDP.decryptOld(mContext, user_en_string, server_name);
			    	}
			    	else
			    		pwd =  CredentialCodec.decrypt(user_en_string);
				}
			    // A row whose decryption throws adds nothing to any list, its _id included, so it
			    // is not rewritten.
			    name.add(server_name);
			    srvurl.add(server_url);
			    userpassword.add(pwd);	
			    ids.add(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		
		// With isUpdate true, CredentialCodec.release runs between the passes, so every value is
		// decrypted before it and encrypted after it.
		if(isUpdate)
		{
			CredentialCodec.release();	
		}
		
		// This pass does not read the cursor; values come from the lists at the same position as
		// their id.
		cursor.moveToFirst();
		for (int i = 0; i < name.size(); i++) 
		{
			//second:encryption
			int rowId = ids.get(i);
			String servername = (name.get(i)==null||name.get(i).equals(""))?name.get(i):CredentialCodec.encrypt(name.get(i));
			String serverurl = (srvurl.get(i)==null||srvurl.get(i).equals(""))?srvurl.get(i):CredentialCodec.encrypt(srvurl.get(i));
			String pwd = (userpassword.get(i)==null||userpassword.get(i).equals(""))?userpassword.get(i):CredentialCodec.encrypt(userpassword.get(i));
			// The result of updatePwd is ignored, and an exception from it ends the method with
			// later rows unwritten.
			updatePwd(db,rowId, servername, serverurl, pwd,isUpdate);	
			cursor.moveToNext();
		}	
	}
	
	public int updateCipherTable(int changecipher)
	{
		int ret = ERROR_CODE_DB_ERROR;
		ContentValues initialValues = new ContentValues();
		initialValues.put(CHANGE_CIPHER_INSERT,changecipher);
		long ids = 0;
		try {
			if(mSQLiteDatabase!= null)
			{
				// Every row gets the flag, so fetchCipherData, which reads the first row, sees it.
				ids = (mSQLiteDatabase.update(DB_TABLE_CHANGE_CIPHER, initialValues, null, null));	
			}
		} catch (Exception e) {
			// update throws where insert returned -1, so a failure still reports an error.
			ids = -1;
			e.printStackTrace();
		}
		// update returns 0 when the table has no rows, and a null handle leaves ids at 0, so both
		// cases report ERROR_CODE_OK.
		ret = (ids < 0) ? ERROR_CODE_DB_ERROR : ERROR_CODE_OK;
		return ret;
	
	}
}

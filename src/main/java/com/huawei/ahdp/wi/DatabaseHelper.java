/*
 * Creates and upgrades the SQLite file that holds the saved server list, plus one flag table
 * chosen by the client variant that LibHDP reports. SQLiteOpenHelper calls onCreate when the file
 * is new and onUpgrade when its stored version is below 7, during the getWritableDatabase call in
 * ServerListAdapter.open. The statements and row helpers come from ServerListAdapter.
 */
package com.huawei.ahdp.wi;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.huawei.ahdp.service.LibHDP;

class DatabaseHelper extends SQLiteOpenHelper {

	DatabaseHelper(Context context) {
		// Version 7 matches ServerListAdapter.DB_VERSION; raising it makes the next open run
		// onUpgrade with the stored version as oldVersion.
		super(context, "logininfo.dat", null, 7);
		ServerListAdapter.mContext = context;	
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try 
		{
			Log.i(ServerListAdapter.tag, "onCreate");
			db.execSQL("CREATE TABLE tbl_serverlist (_id INTEGER PRIMARY KEY,servername TEXT,serverurl TEXT,username TEXT,userpassword TEXT,userrememberpassword INTEGER,listtitile TEXT,userrememberpattern INTEGER,pattern TEXT,domain TEXT,ignorecert INTEGER)");
			// A new install gets one flag row: guest or account flag 1, or cipher flag 0 for the
			// SSL variant.
			if(LibHDP.isDefaultClient())
			{
				db.execSQL(ServerListAdapter.DB_CREATE_LIST_TABLE_GUEST);
				ServerListAdapter.insertGuestTable(db,1);
			}
			else if (LibHDP.isChinaLifeClient())
			{
				db.execSQL(ServerListAdapter.DB_CREATE_LIST_TABLE_ACCOUNT);
				ServerListAdapter.insertGuestTable(db,1);
			}
			else if (LibHDP.isSSLClient())
			{
				db.execSQL(ServerListAdapter.DB_CREATE_LIST_TABLE_CIPHER);
				ServerListAdapter.updateCipherTable(db,0);
			}
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("ServerListAdapter", "Upgrading android client SQLiteDatabase.");
		
		try {
			if(LibHDP.isDefaultClient()||LibHDP.isSSLClient())
			{
				ServerListAdapter.insertNewColumn(db, "tbl_serverlist", ServerListAdapter.USER_REMEMBER_PATTERN, "INTEGER");
				ServerListAdapter.insertNewColumn(db, "tbl_serverlist", ServerListAdapter.USER_PATTERN, "TEXT");
				ServerListAdapter.insertNewColumn(db, "tbl_serverlist", ServerListAdapter.DOMAIN,"TEXT");
				ServerListAdapter.insertNewColumn(db, "tbl_serverlist", ServerListAdapter.IGNORECERT,"INTEGER");
				
				// Runs after the column adds because the cursor helpers query all eleven columns,
				// including the ones just added.
				ServerListAdapter.wccEncryptUpdate(db,false);
				ServerListAdapter.UpgradeConfigInfo(db, oldVersion, newVersion);
				if(LibHDP.isDefaultClient())
				{
					db.execSQL(ServerListAdapter.DB_CREATE_LIST_TABLE_GUEST);
				    // Databases from before version 3 get guest flag 1, later ones flag 0.
				    if(oldVersion < 3)
					{
				    	Log.i("ServerListAdapter", "oldVersion less than 3");
						ServerListAdapter.insertGuestTable(db,1);
					}
					else 
					{
						Log.i("ServerListAdapter", "oldVersion more than or equal to 3");
						ServerListAdapter.insertGuestTable(db,0);
					}
				}
				else 
				{
					db.execSQL(ServerListAdapter.DB_CREATE_LIST_TABLE_CIPHER);
					// Only an upgrade from version 2 stores cipher flag 1.
					if(oldVersion == 2)
					{
						Log.i("ServerListAdapter", "oldVersion is 2");
						ServerListAdapter.updateCipherTable(db,1);
					}
					else 
					{
						ServerListAdapter.updateCipherTable(db, 0);
					}
				}
			}
			else
			{
				// China Life and the other clients only add columns and re-encrypt; no flag rows
				// are touched.
				ServerListAdapter.insertNewColumn(db, ServerListAdapter.DOMAIN,"TEXT");
				ServerListAdapter.insertNewColumn(db, ServerListAdapter.IGNORECERT,"INTEGER");
				
				ServerListAdapter.wccEncryptUpdate(db,false);
			}
		} catch (Exception e) {
			// Exceptions stop here, so onUpgrade returns normally, and SQLiteOpenHelper commits
			// the steps already done and records version 7.
			e.printStackTrace();
		}
	}
}

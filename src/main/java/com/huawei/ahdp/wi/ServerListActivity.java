/*
 * Shows the stored server entries in a list backed by a database cursor and returns the record id
 * of the tapped entry to the caller. Entries are added, edited, copied or deleted from a context
 * menu, a bottom add bar, or messages sent by the list adapter to MyHandler. Add, copy and edit
 * open EditServerListActivity for a result, using the menu item id as the request code, and
 * onActivityResult writes the returned extras through ServerListAdapter. Each database step opens
 * the shared ServerListAdapter, makes one call and closes it, then the list adapter is rebuilt and
 * the layout recomputed. View sizes are fractions of the shorter or longer side of the visible
 * window, so they match in portrait and landscape.
 */
package com.huawei.ahdp.wi;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.BaseActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.CredentialCodec;
import com.huawei.ahdp.utils.CursorListAdapter;
import com.huawei.ahdp.utils.DeviceUtils;

import java.io.InputStream;
import java.util.Locale;

import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;

public class ServerListActivity extends BaseActivity
{	
	/**
	 * List of server rows; every position handed to the edit, copy and delete helpers is looked up
	 * in this view's adapter.
	 */
	ListView m_ListView = null;
	
	/**
	 * Created lazily by whichever database method runs first, then reused; each use brackets its
	 * work with open() and close().
	 */
	private ServerListAdapter  m_DataBaseAdapter = null;
	
	/**
	 * Current list adapter, replaced on every updataAdapter call and released in onPause.
	 */
	CursorListAdapter adapter = null;
	
	/**
	 * Last measured window size in pixels, overwritten by onCreateOptionsMenu and updateUI.
	 */
	private float visible_width, visible_height;
	
	/**
	 * Fraction of the action bar height used as top and bottom padding of the custom bar, e.g. a
	 * 96 px bar gives (int)(96 * 0.183) = 17 px.
	 */
	private float menuPadding = (float) 0.183;
	
	/**
	 * Vertical padding of the exit button, as a fraction of the action bar height.
	 */
	private float btn_exitPaddingV = (float) 0.05;
	
	/**
	 * Horizontal padding of the exit button, as a fraction of the shorter window side.
	 */
	private float btn_exitPaddingH = (float) 0.0167;
	private float listViewPadding = (float) 0.04167; //25/600
	
	/**
	 * Fraction of the longer window side used as the height of the add bar, its icon and its text,
	 * so the three line up.
	 */
	private float btn_adduserHeight = (float) 0.0737;
	/**
	 * Bottom margin of the add bar as a fraction of the longer side; btn_adduserLeft below sets
	 * both its left and right margins on that same side.
	 */
	private float btn_adduserButtom = (float) 0.047917;
	private float btn_adduserLeft = (float) 0.125;
	/**
	 * Width and right margin of the add icon, both fractions of the shorter side.
	 */
	private float btn_addserButtonWidth = (float) 0.0458;
	private float btn_addserButtonMarginRight = (float) 0.0167;
	
	/**
	 * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8; any
	 * exception is printed and the empty string is returned.
	 */
	public String getFromAssets(String fileName){  
	     String Result = "";  
	     try{  
	          InputStream in = getResources().getAssets().open(fileName);  
	          byte [] buffer = new byte[in.available()];  
	          in.read(buffer);  
	          Result = EncodingUtils.getString(buffer, HTTP.UTF_8);  
	     }catch(Exception e){  
	        e.printStackTrace();  
	     }  
	     return Result;  
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	 { 
		super.onActivityResult(requestCode, resultCode, intent);
	    switch (requestCode) {
		    // Copy shares the add path because a copied entry comes back with record id -1 and is
		    // inserted as a new row.
		    case R.id.ServerList_action_add_server:
		    case R.id.ServerList_action_copy_server:
		    	if(resultCode != RESULT_OK)
		    		break;
		    	try
		    	{
		    		boolean ret = AddServerResult(intent);
		    		if(ret)
		    		{
		    			updataAdapter();
		    			updateUI();
		    		}
		    		else
		    		{
		    			// Shown when validation or the database write reports failure; the list is
		    			// not rebuilt.
		    			Toast.makeText(this, R.string.update_datebase_fail, Toast.LENGTH_LONG).show();
		    		}
				}
				catch(Exception ex)
				{
					// Exceptions are only printed, so the list keeps its previous contents.
					ex.printStackTrace();
				}
		    	break;
		    case R.id.ServerList_action_edit_server:
		    	if(resultCode != RESULT_OK)
		    		break;		    	
		    	try
		    	{
		    		boolean ret = EditServerResult(intent);
		    		if(ret)
		    		{
		    			updataAdapter();
		    			updateUI();
		    		}
		    		else
		    		{
		    			Toast.makeText(this, R.string.update_datebase_fail, Toast.LENGTH_LONG).show();
		    		}
		    	}
		    	catch(Exception ex)
				{
					ex.printStackTrace();
				}
		    	break;
		    default:
			break;	    	
		    }

	  }
	
	 /**
	  * Reads the record id from column 0 of the row at the given list position and deletes that
	  * record. Returns false when the position has no row or an exception occurs; the caller
	  * rebuilds the list only on true.
	  */
	 final boolean DelServer(int position)
	 { 
		boolean bRes = false;			
		
		Cursor data = 	(Cursor)m_ListView.getItemAtPosition(position);
		if (data == null)
			return bRes;
		
		// Column 0 holds the record id, as in onItemClick and openEditServerDialog.
		int serveritemRecordId = data.getInt(0);
		
		try
		{
			if(m_DataBaseAdapter == null)
				m_DataBaseAdapter = new ServerListAdapter(this);	
			
			m_DataBaseAdapter.open();
			
			bRes = m_DataBaseAdapter.deleteData(serveritemRecordId);
		
			m_DataBaseAdapter.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
			
		
		return bRes;
	 }	

	
	/**
	 * Validates the form result and inserts it as a new record. A missing or empty name or URL
	 * returns false without touching the database; a missing user name or password becomes the
	 * empty string.
	 */
	private boolean AddServerResult(Intent serverlistintent)
	{
		boolean bRes = false;
		
		Bundle bundle = serverlistintent.getExtras();				
		if(bundle == null)
			return bRes;
					 
		String servername = bundle.getString("OUTPUT_ID_SERVER_NAME");
		if(servername == null || servername.length() <= 0)
			return bRes;
				
		String serverurl = bundle.getString("OUTPUT_ID_SERVER_URL");
		if(serverurl == null || serverurl.length() <= 0)
			return bRes;
				
		String userName = bundle.getString("OUTPUT_ID_USER_NAME");
		if(userName == null)
			userName = "";
				
		String userPwd = bundle.getString("OUTPUT_ID_USER_PASSWORD");
		if(userPwd == null)
			userPwd = "";
		
		// getInt yields 0 for a missing key, so the password is stored only when the remember flag
		// is exactly 1; otherwise an empty string is written.
		int bSavePwd = bundle.getInt("OUTPUT_ID_USER_REMEBER_PASSWORD");
		if(1 != bSavePwd)
			userPwd = "";
		
		// Pattern and domain may be null and are passed through unchanged; a missing ignore-cert
		// flag reads as 0.
		int bSavePatt = bundle.getInt("OUTPUT_ID_USER_REMEBER_PATTERN");
		
		String userPatt = bundle.getString("OUTPUT_ID_USER_PATTERN");
		
		String userDomain = bundle.getString("OUTPUT_ID_USER_DOMAIN");
		
		int ignoreCert = bundle.getInt("OUTPUT_ID_USER_IGNORECERT");		
		
		try
		{
			if(m_DataBaseAdapter == null)
				m_DataBaseAdapter = new ServerListAdapter(this);

			m_DataBaseAdapter.open();
				
			long retVal = m_DataBaseAdapter.insertData(servername,serverurl,userName,userPwd, bSavePwd,bSavePatt,userPatt,userDomain,ignoreCert);
		
			// insertData returning 0 is treated as success and any other value as failure.
			if(retVal != 0)
			{
				bRes = false;
				Log.v("Debug", "AddServer ERROR " + servername + " " + serverurl);
			}
			else
			{
				bRes = true;
				Log.v("Debug", "AddServer OK " + servername + " " + serverurl);
			}
			
			m_DataBaseAdapter.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
				
		return bRes;
	}
	
	/**
	 * Same validation as AddServerResult plus the record id, then updates that record in place. A
	 * negative id, which add and copy send as -1, is rejected so an edit never creates a row; a
	 * missing id reads as 0 and passes.
	 */
	private boolean EditServerResult(Intent serverlistintent)
	{
		boolean bRes = false;
		
		Bundle bundle = serverlistintent.getExtras();				
		if(bundle == null)
			return bRes;
		
		int recordId = bundle.getInt("ID_RECORD_ID");
		if(recordId < 0)
			return bRes;
		
		String servername = bundle.getString("OUTPUT_ID_SERVER_NAME");
		if(servername == null || servername.length() <= 0)
			return bRes;
				
		String serverurl = bundle.getString("OUTPUT_ID_SERVER_URL");
		if(serverurl == null || serverurl.length() <= 0)
			return bRes;
				
		String userName = bundle.getString("OUTPUT_ID_USER_NAME");
		if(userName == null)
			userName = "";
				
		String userPwd = bundle.getString("OUTPUT_ID_USER_PASSWORD");
		if(userPwd == null)
			userPwd = "";
		
		int bSavePwd = bundle.getInt("OUTPUT_ID_USER_REMEBER_PASSWORD");
		if(1 != bSavePwd)
			userPwd = "";
		
		int bSavePatt = bundle.getInt("OUTPUT_ID_USER_REMEBER_PATTERN");
		
		String userPatt = bundle.getString("OUTPUT_ID_USER_PATTERN");
		
		String userDomain = bundle.getString("OUTPUT_ID_USER_DOMAIN");
		
		int ignoreCert = bundle.getInt("OUTPUT_ID_USER_IGNORECERT");
		
		try
		{
			if(m_DataBaseAdapter == null)
				m_DataBaseAdapter = new ServerListAdapter(this);
		
			m_DataBaseAdapter.open();
			
			long retVal = m_DataBaseAdapter.updateData(recordId,servername,serverurl,userName,userPwd,bSavePwd,bSavePatt,userPatt,userDomain,ignoreCert);
		
			// As with insertData, only a return value of 0 counts as success.
			if(retVal != 0)
			{
				bRes = false;
				Log.v("Debug", "EditServer ERROR  " + servername + " " + serverurl);
			}
			else
			{
				bRes = true;
			}
		
			m_DataBaseAdapter.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
			
		
		return bRes;
	}
	
	

	/**
	 * Builds the list, makes a tap return the chosen id, registers the long-press menu and loads
	 * the rows. When updataAdapter finds no rows the add form opens at once, so a first launch
	 * goes straight to entering a server.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_list);
	
		m_ListView = (ListView) findViewById(R.id.serverlistView);
		if(m_ListView == null)
		{
			this.finish();
		}
		
		m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Returns the tapped row's record id as "CURID" with RESULT_OK and closes the
				// activity.
				Cursor data = 	(Cursor)m_ListView.getItemAtPosition(position);
				if (data == null)
					return;
				
				int curserItemid = data.getInt(0);
				
				Intent outentent = new Intent(); 
		        outentent.putExtra("CURID", curserItemid);
		        setResult(RESULT_OK, outentent);
		        finish();
			}
		});
	
		registerForContextMenu(m_ListView);	
		
		if(!updataAdapter())
		{
			openAddServerDialog();
		}
		
		updateUI();
		
		// Installed through a static setter on CursorListAdapter, so row controls in any such
		// adapter post their requests to this activity's handler.
		CursorListAdapter.setHandler(new MyHandler());
	}
	
	 /**
	  * Finishes without calling setResult, so the caller receives RESULT_CANCELED unless a result
	  * was set earlier.
	  */
	 final void back()
	 {
	       finish();
	 }
	 
	/**
	 * Adds no menu items; it replaces the action bar content with a custom view (layout chosen by
	 * LibHDP.isDefaultClient) and sizes the exit button and label from the window size. Returning
	 * true keeps the bar shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		ActionBar ab = this.getActionBar();
		View vv;
   	    if(LibHDP.isDefaultClient())
   	    	vv = getLayoutInflater().inflate(R.layout.userlist_menu_ahdp, null);
   	    else
            vv = getLayoutInflater().inflate(R.layout.userlist_menu, null);
   	    ab.setCustomView(vv);
   	    ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	    			
   	    visible_width = this.getWindow().getDecorView().getWidth();
   	    visible_height = this.getWindow().getDecorView().getHeight();
   	    // The decor view can still report 0 before its first layout, so the visible display frame
   	    // is measured instead.
   	    if(visible_width == 0 || visible_height == 0)
   	    {
	   	    Rect rect = new Rect();
	   	    this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect); 
	   	    visible_width = rect.width();
	   	    visible_height = rect.height();
   	    }	 
   	    //permit changes in the vertical or horizontal screen, need to calculate the size
	    float svisible_width;
	    svisible_width = visible_width;
	    // Uses the shorter side, e.g. 1920x1080 gives 1080, so a phone exit button is (int)(1080 *
	    // 0.15f) = 162 px wide in either orientation.
	    if(visible_width > visible_height)
	    {
	    	svisible_width = visible_height;
	    }
	    //menu
	    final RelativeLayout menuLayout = (RelativeLayout) this.findViewById(R.id.userlist_menu);
	    int padding  = (int)(ab.getHeight()*menuPadding);
	    menuLayout.setPadding(0,padding,0,padding);
	    
		final ImageView exit = (ImageView)this.findViewById(R.id.user_menu_exit);
		ViewGroup.LayoutParams params1 = exit.getLayoutParams();
		if(DeviceUtils.isTablet())
		{
			params1.width= (int)(svisible_width*0.1f);
		}
		else
		{
			params1.width= (int)(svisible_width*0.15f);
		}
		exit.setLayoutParams(params1);
		int pad1 = (int)(btn_exitPaddingH * svisible_width);
		int pad2 = (int)(btn_exitPaddingV * ab.getHeight());
		exit.setPadding(pad1,pad2,pad1,pad2);
 
	    // Turns white on press and black on release, then finishes; returning true consumes every
	    // event of the gesture.
	    exit.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					exit.setBackgroundColor(0xffffffff);
					exit.setBackgroundColor(0xffffffff);
				}
				if(MotionEvent.ACTION_UP==event.getAction()){
					exit.setBackgroundColor(0xff000000);
					exit.setBackgroundColor(0xff000000);
					back();
				}
				return true;
			} 
	    	
	    });
	    
	    TextView exitTv = (TextView) this.findViewById(R.id.user_menu_text);
	    
		// Text size in pixels is 3% of the shorter side on tablets and 3.5% on phones, e.g. 1080 *
		// 0.035 = 37.8 px.
		if(DeviceUtils.isTablet())
		{
			exitTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,svisible_width * 0.03f);
		}
		else
		{
			exitTv.setTextSize(TypedValue.COMPLEX_UNIT_PX,svisible_width * 0.035f);
		}
	    
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		// Inflates the item menu only for a row that has a cursor; the header shows "name-url"
		// from columns 1 and 2.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if(menuInfo == null)
			return;		
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		Cursor data = 	(Cursor)m_ListView.getItemAtPosition(info.position);
		if (data == null)
			return;
		
		MenuInflater inflater = getMenuInflater();		
		inflater.inflate(R.menu.menu_server_list_item, menu);
		
		String servername = data.getString(1);
		String serverurl = data.getString(2);
		
		// A stored URL may be encoded; it is decoded here only for the header text.
		if(CredentialCodec.isEncoded(serverurl))
		{
			serverurl = this.decrypt(serverurl);
		}
			
		menu.setHeaderTitle(servername+"-"+serverurl);
	
	}
	/**
	 * Dispatches on the item id with the long-pressed position from AdapterContextMenuInfo; delete
	 * rebuilds the list only when it succeeds, and unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean bProcessed = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
	    switch (item.getItemId()) {
	        case R.id.ServerList_action_edit_server:
	        	openEditServerDialog(position);
	            break;
	        case R.id.ServerList_action_copy_server:
	        	openCopyServerDialog(position);
	            break;
	        case R.id.ServerList_action_del_server:
	        	try
	        	{
	        		boolean ret = DelServer(position);
	        		if(ret)
	        		{
	        			updataAdapter();
	        			updateUI();
	        		}
	        	}
	        	catch(Exception ex)
				{
					ex.printStackTrace();
				}
	        	break;
	        default:
	        	bProcessed = super.onContextItemSelected(item);
	            break;
	    }
	    return bProcessed;
	}

	
	 /**
	  * Prefills only name and URL from the row and sends record id -1 with edit flag 1, the same
	  * as add, so the result is inserted as a new row. Credentials, pattern and domain start blank
	  * and ignore-cert is preset to 1.
	  */
	 final void openCopyServerDialog(int position)
	 { 

    		Cursor curCursor = 	(Cursor)m_ListView.getItemAtPosition(position);
			if(curCursor != null)
			{
				Intent startServerListIntent = new Intent(this, EditServerListActivity.class);
				startServerListIntent.putExtra("INPUT_ID_EDIT_FLAG", (long) 1);
				startServerListIntent.putExtra("INPUT_ID_SERVER_NAME", curCursor.getString(1));
				startServerListIntent.putExtra("INPUT_ID_SERVER_URL", curCursor.getString(2));
				startServerListIntent.putExtra("INPUT_ID_USER_REMEBER_PASSWORD", 0);	
				startServerListIntent.putExtra("ID_RECORD_ID", -1);
				startServerListIntent.putExtra("INPUT_ID_USER_REMEBER_PATTERN", 0);
				startServerListIntent.putExtra("INPUT_ID_USER_PATTERN", "");
				startServerListIntent.putExtra("INPUT_ID_USER_DOMAIN", "");
				startServerListIntent.putExtra("INPUT_ID_USER_IGNORECERT", 1) ;
			
				startActivityForResult(startServerListIntent,R.id.ServerList_action_copy_server);
			}
	 }


	
	 /**
	  * Sends the row's values by column index (0 id, 1 name, 2 URL, 3 user, 4 password, 5 remember
	  * password, 7 remember pattern, 8 pattern, 9 domain, 10 ignore cert) with edit flag 0; column
	  * 6 is not sent. These indexes must match the column order of fetchAllData.
	  */
	 final void openEditServerDialog(int position)
	 { 

    		Cursor curCursor = 	(Cursor)m_ListView.getItemAtPosition(position);
			if(curCursor != null)
			{
				Intent startServerListIntent = new Intent(this, EditServerListActivity.class);
				startServerListIntent.putExtra("ID_RECORD_ID", curCursor.getInt(0));
				startServerListIntent.putExtra("INPUT_ID_EDIT_FLAG", (long) 0);
				startServerListIntent.putExtra("INPUT_ID_SERVER_NAME", curCursor.getString(1));
				startServerListIntent.putExtra("INPUT_ID_SERVER_URL", curCursor.getString(2));
				startServerListIntent.putExtra("INPUT_ID_USER_NAME", curCursor.getString(3));
				startServerListIntent.putExtra("INPUT_ID_USER_PWD", curCursor.getString(4));
				startServerListIntent.putExtra("INPUT_ID_USER_REMEBER_PASSWORD", curCursor.getInt(5));		
				startServerListIntent.putExtra("INPUT_ID_USER_REMEBER_PATTERN", curCursor.getInt(7));
				startServerListIntent.putExtra("INPUT_ID_USER_PATTERN", curCursor.getString(8));
				startServerListIntent.putExtra("INPUT_ID_USER_DOMAIN", curCursor.getString(9));
				startServerListIntent.putExtra("INPUT_ID_USER_IGNORECERT", curCursor.getInt(10)) ;
			
				startActivityForResult(startServerListIntent,R.id.ServerList_action_edit_server);
			}
	 }

	@Override
	protected void onDestroy() {	
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Releases the adapter built by updataAdapter; it is still null if no adapter has been
		// built.
		if(adapter != null)
			adapter.release();
		super.onPause();
	}
	
	/**
	 * Opens an empty form with record id -1 and edit flag 1, so its result goes through
	 * AddServerResult. The ignore-cert default comes from the UserConfigs.ini asset.
	 */
	final void openAddServerDialog()
	{
		Intent startServerListIntent = new Intent(this, EditServerListActivity.class);
		
		startServerListIntent.putExtra("INPUT_ID_EDIT_FLAG", (long) 1);
		startServerListIntent.putExtra("INPUT_ID_SERVER_NAME", "");
		startServerListIntent.putExtra("INPUT_ID_SERVER_URL", "");
		startServerListIntent.putExtra("ID_RECORD_ID", -1);
		startServerListIntent.putExtra("INPUT_ID_USER_REMEBER_PASSWORD", 0);
		startServerListIntent.putExtra("INPUT_ID_USER_REMEBER_PATTERN", 0);
		startServerListIntent.putExtra("INPUT_ID_USER_PATTERN", "");
		startServerListIntent.putExtra("INPUT_ID_USER_DOMAIN", "");
		int ignoreValue = 0;
		// the eighth line of the config holds the default for ignoring certificates
		String content = getFromAssets("UserConfigs.ini");
		// The match is exact and case-sensitive: only a value of "Yes" after the first "=" on that
		// CRLF-separated line sets the flag; anything else, or a missing line, leaves it 0.
		String[] lines = content.split("\r\n");
		if(lines.length > 7 && "Yes".equals(lines[7].split("=")[1]))
			ignoreValue = 1;
		startServerListIntent.putExtra("INPUT_ID_USER_IGNORECERT", ignoreValue);
		startActivityForResult(startServerListIntent,R.id.ServerList_action_add_server);
	}
	
	/**
	 * Thin wrapper over CredentialCodec.decode, used to show a stored URL in the context menu
	 * header.
	 */
	private String decrypt(String password)
	{
		return CredentialCodec.decode(password);
	}
	
	
	
	/**
	 * Remeasures the visible frame and lays out list padding, the divider line, the add bar, its
	 * icon and its text. Widths use the shorter side and heights the longer; for 1080x1920 the
	 * list padding is 45 px, the bar 141 px tall with a 92 px bottom margin and 240 px side
	 * margins, and the icon 49 px wide with an 18 px right margin.
	 */
	final void updateUI()
	{
		Rect rect = new Rect();
		if (rect != null)
		{
			this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			visible_width = rect.width();
			visible_height = rect.height();
			
			// svisible_width is the shorter side, svisible_height the longer one
			float svisible_width, svisible_height;
			if(visible_width > visible_height)
			{
				svisible_width = visible_height;
				svisible_height = visible_width;
			}
			else
			{
				svisible_width = visible_width;
				svisible_height = visible_height;
			}
			
			if(adapter != null)
			{
				// Passes the same shorter and longer sides to the adapter so its rows scale with
				// this layout.
				adapter.setVisibleSize(svisible_width,svisible_height);
			}
			
			if(m_ListView!=null){
				m_ListView.setPadding((int) (svisible_width * listViewPadding), 0, (int) (svisible_width * listViewPadding),0);
			}

			View serverlistBelowline01 = (View) findViewById(R.id.serverlistBelowLine);
			if(serverlistBelowline01 != null){
				// The divider is 4 px tall, sits below the list and keeps the same side margins as
				// the list padding.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,4);
		    	layoutParams.rightMargin = (int) (svisible_width * listViewPadding);
		    	layoutParams.leftMargin = (int) (svisible_width * listViewPadding);
		    	layoutParams.addRule(RelativeLayout.BELOW,R.id.serverlistView);
		        serverlistBelowline01.setLayoutParams(layoutParams);
			}
			
			final RelativeLayout layout = (RelativeLayout) findViewById(R.id.add_user_button);
			if(layout != null){
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int) (svisible_height * btn_adduserHeight));
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.bottomMargin = (int) (svisible_height * btn_adduserButtom);
				lp.rightMargin = (int) (svisible_height * btn_adduserLeft);
				lp.leftMargin = (int) (svisible_height * btn_adduserLeft);
				layout.setLayoutParams(lp);
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openAddServerDialog();
					}
				});
				// The bar's original background is captured before the touch listener is set so
				// the release can restore it after the green pressed color; setBackground is used
				// from API 16 and setBackgroundDrawable below that.
				final Drawable layout_background = layout.getBackground();
				// Returns true, consuming the gesture; the add form opens on release.
				layout.setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("NewApi")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							layout.setBackgroundColor(Color.parseColor("#42d519"));
						}
						if(MotionEvent.ACTION_UP == event.getAction()){
							if(Build.VERSION.SDK_INT >= 16){
								layout.setBackground(layout_background);
							}else{
								layout.setBackgroundDrawable(layout_background);
							}
							openAddServerDialog();
						}
						return true;
					}
				});
			}
			
		
		    //add button
			ImageView add = (ImageView) findViewById(R.id.add_button);
			if(add != null){
				RelativeLayout.LayoutParams lp_btn = new RelativeLayout.LayoutParams((int) (svisible_width * btn_addserButtonWidth),(int) (svisible_height * btn_adduserHeight));
				lp_btn.rightMargin = (int) (svisible_width * btn_addserButtonMarginRight);
				add.setLayoutParams(lp_btn);
			}
			
			//add_user_text
			TextView addtext = (TextView) findViewById(R.id.add_user_text);
			if(addtext != null){
				ViewGroup.LayoutParams text_lp = addtext.getLayoutParams();
				text_lp.height = (int)(svisible_height * btn_adduserHeight);
				Locale locale = Locale.getDefault();
				String language = locale.getLanguage();
				// Text size is 7% of the shorter side for French and Portuguese and 6% for German,
				// e.g. 1080 * 0.07 = 75.6 px; other languages keep the size from the layout.
				if("fr".equals(language) || "pt".equals(language)){
					addtext.setTextSize(TypedValue.COMPLEX_UNIT_PX,svisible_width * 0.07f);
				}else if("de".equals(language)){
					addtext.setTextSize(TypedValue.COMPLEX_UNIT_PX,svisible_width * 0.06f);
				}
				

				addtext.setLayoutParams(text_lp);
			}
			
		}
	}
	
	/**
	 * Fetches all rows and sets a new CursorListAdapter that maps "listtitile" and "serverurl" to
	 * the two text views of each row. Returns true only when at least one row exists. If
	 * fetchAllData returns null, it returns false and the list keeps its old adapter; any
	 * exception is printed and also yields false.
	 */
	public boolean updataAdapter() 
	{
		boolean bRes = false;
		
		try
		{
						
			if(m_DataBaseAdapter == null)
				m_DataBaseAdapter = new ServerListAdapter(this);
			
			m_DataBaseAdapter.open();
			
			Cursor curCursor = m_DataBaseAdapter.fetchAllData();
			if(curCursor == null)
			{
				m_DataBaseAdapter.close();
				return bRes;
			}
			
			// An empty cursor is replaced by null, so the new adapter shows no rows and the method
			// returns false.
			if(curCursor.getCount() <= 0)
			 	curCursor = null;
			
			Intent inentent = getIntent();
			if(inentent == null)
				return bRes;
			
			Bundle bundle = inentent.getExtras();			
			if(bundle != null)
				bundle.getInt("_id");
			
			
			adapter = new CursorListAdapter(this,
					R.layout.userlist_list, curCursor, new String[] { "listtitile", "serverurl" },
					new int[] { R.id.user_list_text1, R.id.user_list_text2 });
			m_ListView.setAdapter(adapter);
			
			bRes = true;
			if(curCursor == null)
				bRes = false;
	
			m_DataBaseAdapter.close();
		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
		
		return bRes;
	}

	/**
	 * Receives row requests from CursorListAdapter, with the list position in arg1: 1 edits, 2
	 * copies and 3 deletes that row. It is created in onCreate, so the no-argument constructor
	 * binds it to the main thread's looper and every request runs on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	class MyHandler extends Handler {

		MyHandler(){
			super();
		}
		
		@Override
		public void handleMessage(Message msg) {
			if(msg == null){
				return;
			}
			switch (msg.what) {
				case 0: // notify change, then falls through to the edit case
					if(adapter != null){
						adapter.notifyDataSetChanged();
						updateUI();
					}
				case 1: // edit
					openEditServerDialog(msg.arg1);
					break;
				case 2: // copy
					openCopyServerDialog(msg.arg1);
					break;
				case 3: // del
					try
		        	{
		        		// Deletes, then rebuilds and relays the list only on success, the same
		        		// path as the context menu.
		        		boolean ret = DelServer(msg.arg1);
		        		if(ret)
		        		{
		        			updataAdapter();
		        			updateUI();
		        		}
		        	}
		        	catch(Exception ex)
					{
						ex.printStackTrace();
					}
					break;
				default:
					break;
			}
		}
		
	}
}

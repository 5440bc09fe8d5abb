/*
 * Shows the saved server entries from the database as a list and lets the user pick one, returning
 * its id to the caller as CURID with RESULT_OK. Add, edit, copy and delete requests come from the
 * context menu, the add button and messages that SimpleCursorListViewAdapter posts to MyHandler,
 * with the list position in arg1. Add, edit and copy open EditServerListActivity for a result, and
 * onActivityResult writes the returned extras to the database. Each database step opens
 * serverListAdapter and closes it when done. After a change, reloadServerList rebuilds the cursor
 * adapter and then updateLayout re-sizes the views, in that order, because updateLayout passes
 * sizes to the new adapter.
 */
package com.huawei.ahdp.impl.wi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.utils.SimpleCursorListViewAdapter;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.EditServerListActivity;

import java.util.Locale;

/**
 * 显示服务器
 */
public class ServerListActivity extends BaseActivity
{
    /**
     * The list view, the database helper and the cursor-backed adapter; cursorAdapter is
     * package-visible so MyHandler can reach it, and it is replaced by every reloadServerList
     * call.
     */
    private ListView                  serverListView       = null;
    private ServerListAdapter         serverListAdapter    = null;
    SimpleCursorListViewAdapter       cursorAdapter        = null;

    /**
     * Layout ratios: the horizontal ones are multiplied by the screen's short side and the
     * vertical ones by its long side in updateLayout.
     */
    private float                     horizontalPaddingRatio = 0.04167F;
    private float                     itemHeightRatio      = 0.0737F;
    private float                     bottomMarginRatio    = 0.047917F;
    private float                     buttonMarginRatio    = 0.125F;
    private float                     addButtonWidthRatio  = 0.0458F;
    private float                     addButtonMarginRatio = 0.0167F;
    /**
     * Handles the actions the row adapter posts through the static handler set in onCreate;
     * msg.arg1 is always read as a ListView position and passed to getItemAtPosition.
     */
    @SuppressLint("HandlerLeak")
    class MyHandler extends Handler {

        @Override
		public void handleMessage(Message msg) {
            if( msg == null )
            {
                return;
            }

            switch (msg.what)
            {
            // UPDATE_ADAPTER refreshes the rows before opening the editor for the same position.
            case SimpleCursorListViewAdapter.UPDATE_ADAPTER:
                if (cursorAdapter != null) {
                    cursorAdapter.notifyDataSetChanged();
                    updateLayout();
                }
                // Runs even when cursorAdapter is null; openEditServerScreen returns quietly if
                // the position has no row.
                openEditServerScreen(msg.arg1);
                break;
            case SimpleCursorListViewAdapter.SERVERLIST_EDIT:
                openEditServerScreen(msg.arg1);
                break;
            case SimpleCursorListViewAdapter.SERVERLIST_COPY:
                openCopyServerScreen(msg.arg1);
                break;
            // SERVERLIST_DELETE deletes the row at that position and reloads the list only if the
            // delete succeeded.
            case SimpleCursorListViewAdapter.SERVERLIST_DELETE:
                try
                {
                    // The list is rebuilt only after a real delete, so a failed delete leaves the
                    // current rows and layout untouched.
                    if( deleteServer(msg.arg1) )
                    {
                        reloadServerList();
                        updateLayout();
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before findViewById, or the list lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);
        
        // Registers this activity with the application's activity tracking.
        AhdpApplication.getInstance().addActivity(this);

        serverListView = (ListView) findViewById(R.id.serverlistView);

        if (serverListView == null) {
            finish();
        }

        // Tapping a row picks that server: the first column of the cursor row is returned as CURID
        // and the screen closes.
        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) serverListView.getItemAtPosition(position);
                if( cursor == null )
                {
                    return;
                }

                int curID = cursor.getInt(0);

                Intent intent = new Intent();
                intent.putExtra("CURID", curID);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        // Long-pressing a row now calls onCreateContextMenu with that row's position.
        registerForContextMenu(serverListView);
        
        // Loading comes before updateLayout so the new cursorAdapter gets its unit size; with no
        // saved servers the add screen opens at once.
        if(reloadServerList() == false) {
            openAddServerScreen();
        }
        updateLayout();
        
        // Rows send their edit, copy, delete and update actions to this handler, so it must be set
        // for those buttons to reach this activity.
        SimpleCursorListViewAdapter.setHandler(new MyHandler());
    }

	@Override
	protected void attachBaseContext(Context newBase) {
     	// Wraps the base context with LocaleHelper so resources load in the app's chosen language.
     	super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}
    /**
     * 从数据库重新加载服务器信息
     */
    public boolean reloadServerList() {
        // Returns true only when the query returned at least one row; a null cursor, an empty
        // table, a missing intent or an exception gives false.
        boolean ret = false;

        try
        {
            if (serverListAdapter == null) {
                serverListAdapter = new ServerListAdapter(this);
            }
            // The database is opened for the query and closed at the end of each successful path.
            serverListAdapter.openDatabase();
            Cursor serverInfoList = serverListAdapter.getAllServers();

            if (serverInfoList == null) {
                ret = false;
                serverListAdapter.close();
                return ret;
            }


            // An empty result is turned into a null cursor, so the adapter is built with no data
            // and the method reports false.
            if (serverInfoList.getCount() <= 0) {
                serverInfoList = null;
            }

            Intent intent = getIntent();

            if (intent == null) {
                ret = false;
                return ret;
            }

            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                int id = bundle.getInt("_id");
            }

            // servername and username both map to user_list_text1, and serverurl maps to
            // user_list_text2.
            cursorAdapter = new SimpleCursorListViewAdapter(this, R.layout.userlist_list, serverInfoList, new String[] { "servername", "username", "serverurl" }, new int[] {R.id.user_list_text1, R.id.user_list_text1, R.id.user_list_text2});
            serverListView.setAdapter(cursorAdapter);

            ret = (serverInfoList!=null);
            serverListAdapter.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Request codes are the menu item ids used in startActivityForResult, so add and copy share
     * one branch, since both create a new record.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case R.id.ServerList_action_add_server:
            case R.id.ServerList_action_copy_server:
                if (resultCode == Activity.RESULT_OK) {
                    try
                    {
                        boolean ret = addServerFromIntent(data);

                        if( ret )
                        {
                            reloadServerList();
                            updateLayout();
                        }
                        else
                        {
                            // A RESULT_OK reply whose extras fail validation or the database write
                            // shows a toast.
                            Toast.makeText(this, R.string.update_datebase_fail,Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                } else {
                    try
                    {
                        // RESULT_FIRST_USER from the editor only reloads the list; updateLayout
                        // runs only if rows remain.
                        if (resultCode == Activity.RESULT_FIRST_USER) {
                            if( reloadServerList() )
                            {
                                updateLayout();
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                break;

            case R.id.ServerList_action_edit_server:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        boolean ret = editServerFromIntent(data);
                        if( ret )
                        {
                            reloadServerList();
                            updateLayout();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.update_datebase_fail,Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * 编辑服务器
     */
    private boolean editServerFromIntent(Intent data) {
        // Checks the editor's reply and updates the existing record; returns true only when the
        // record update reports 0 and the pattern update is then done.
        boolean ret = false;
        String title = null;
        String url = null;
        String user = null;
        String password = null;
        int keep_password = 0;
        String domain = null;
        int ignorecert = 0;
        int id = -1;

        Bundle b = data.getExtras();

        if (b == null) {
            ret = false;
            return ret;
        }

        // The id was sent out by openEditServerScreen; -1, the value the add and copy screens
        // send, is rejected here.
        id = b.getInt("ID_RECORD_ID");

        if(id<0) {
            ret = false;
            return ret;
        }

        title = b.getString("OUTPUT_ID_SERVER_NAME");

        // Server name and URL are required; an empty or absent value stops the update before the
        // database is touched.
        if (title == null || title.length() <= 0) {
            ret = false;
            return ret;
        }

        url = b.getString("OUTPUT_ID_SERVER_URL");

        if (url == null || url.length() <= 0) {
            ret = false;
            return ret;
        }

        user = b.getString("OUTPUT_ID_USER_NAME");

        // Absent user name and password become empty strings so the database call never gets null
        // for them.
        if (user == null) {
            user = "";
        }

        password = b.getString("OUTPUT_ID_USER_PASSWORD");

        if (password == null) {
            password = "";
        }

        keep_password = b.getInt("OUTPUT_ID_USER_REMEBER_PASSWORD");

        // Only a value of exactly 1 keeps the password; for example 0 or 2 stores an empty
        // password.
        if (keep_password != 1) {
            password = "";
        }

        domain = b.getString("OUTPUT_ID_USER_DOMAIN");

        // Bundle.getInt gives 0 when the key is absent, so a missing ignore-cert flag is stored as
        // 0.
        ignorecert = b.getInt("OUTPUT_ID_USER_IGNORECERT");

        try
        {
            if (serverListAdapter == null) {
                serverListAdapter = new ServerListAdapter(this);
            }
            serverListAdapter.openDatabase();
            // A return of 0 counts as success; any other value only logs and leaves ret false,
            // skipping the pattern update.
            if (serverListAdapter.updateServer(id, title, url, user, password, keep_password, domain, ignorecert, null)==0) {
                // Pattern settings are saved in a second call, and only after the main fields were
                // written.
                serverListAdapter.updatePattern(id, b.getInt("OUTPUT_ID_USER_REMEBER_PATTERN"), b.getString("OUTPUT_ID_USER_PATTERN"));
                ret = true;
            } else {
                Log.v("Debug", "EditServer ERROR  " + title + " " + url);
            }
            serverListAdapter.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * 增加服务器
     */
    private boolean addServerFromIntent(Intent data) {
        // Same checks as editServerFromIntent, but inserts a new record instead of updating one
        // and needs no record id.
        boolean ret = false;
        String title = null;
        String url = null;
        String user = null;
        String password = null;
        int keep_password = 0;
        String domain = null;
        int ignorecert = 0;
        Bundle b = data.getExtras();

        if (b == null) {
            ret = false;
            return ret;
        }

        title = b.getString("OUTPUT_ID_SERVER_NAME");

        if (title == null || title.length() <= 0) {
            ret = false;
            return ret;
        }

        url = b.getString("OUTPUT_ID_SERVER_URL");

        if (url == null || url.length() <= 0) {
            ret = false;
            return ret;
        }

        user = b.getString("OUTPUT_ID_USER_NAME");

        if (user == null) {
            user = "";
        }

        password = b.getString("OUTPUT_ID_USER_PASSWORD");

        if (password == null) {
            password = "";
        }

        keep_password = b.getInt("OUTPUT_ID_USER_REMEBER_PASSWORD");

        if (keep_password != 1) {
            password = "";
        }

        domain = b.getString("OUTPUT_ID_USER_DOMAIN");

        ignorecert = b.getInt("OUTPUT_ID_USER_IGNORECERT");

        try
        {
            if (serverListAdapter == null) {
                serverListAdapter = new ServerListAdapter(this);
            }
            serverListAdapter.openDatabase();
            // addServer returns the new row id, or a negative value on failure; that id then keys
            // the pattern update.
            int newId = serverListAdapter.addServer(title, url, user, password, keep_password, domain, ignorecert, null);
            if (newId<0) {
                Log.v("Debug", "AddServer ERROR " + title);
            } else {
                serverListAdapter.updatePattern(newId, b.getInt("OUTPUT_ID_USER_REMEBER_PATTERN"), b.getString("OUTPUT_ID_USER_PATTERN"));
                ret = true;
                Log.v("Debug", "AddServer OK " + title);
            }
            serverListAdapter.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Sizes the list padding, divider line, add button and its label from the window size; it can
     * run many times and replaces each view's layout params each time.
     */
    private void updateLayout() {
        Rect rect= new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        visible_width = getWindow().getDecorView().getWidth();
        visible_height = getWindow().getDecorView().getHeight();

        // Before the decor view is laid out, as during onCreate, its size is 0, so the visible
        // display frame is used instead.
        if (0.0f == visible_width || 0.0f == visible_height) {
            visible_width   = rect.width();
            visible_height  = rect.height();
        }
        float width = visible_width;
        float height = visible_height;

        // width becomes the short side and height the long side in either orientation; for example
        // 1280x720 gives width 720 and height 1280, and 720x1280 gives the same.
        if (visible_width > visible_height) {
            width = visible_height;
        }

        if (visible_width > visible_height) {
            height = visible_width;
        }

        if (cursorAdapter != null) {
            cursorAdapter.setUnitSize(width, height);
        }

        if (serverListView != null) {
            // With width 720 the side padding is (int)(720*0.04167) = 30 px.
            serverListView.setPadding((int)(width*horizontalPaddingRatio),0,(int)(width*horizontalPaddingRatio),0);
        }

        View serverlistBelowLine = (View) findViewById(R.id.serverlistBelowLine);
        if(serverlistBelowLine!= null) {
            // A 4-pixel divider below the list, inset by the same side margin as the list padding.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,4);
            params.rightMargin = (int)(width*horizontalPaddingRatio);
            params.leftMargin = (int)(width*horizontalPaddingRatio);
            params.addRule(RelativeLayout.BELOW, R.id.serverlistView);
            serverlistBelowLine.setLayoutParams(params);
        }

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.add_user_button);
        if(layout != null)
        {
            // The add-button row is as tall as a list item; with height 1280 that is
            // (int)(1280*0.0737) = 94 px, pinned to the bottom with a 61 px bottom margin and 160
            // px side margins.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(height*itemHeightRatio));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.bottomMargin = (int)(height*bottomMarginRatio);
            params.rightMargin = (int)(height*buttonMarginRatio);
            params.leftMargin = (int)(height*buttonMarginRatio);
            layout.setLayoutParams(params);

            // The click listener is set again on every call; the last one set replaces the earlier
            // ones.
            layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openAddServerScreen();
                }
            });

            // When the setting forbids changes the button is made INVISIBLE, so it keeps its space
            // in the layout but cannot be seen.
            boolean canModify = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_CANMODIFY_WIADDR)!=0;
            if(!canModify){
                layout.setVisibility(View.INVISIBLE);
            }
        }
        ImageView image = (ImageView) findViewById(R.id.add_button);
        if(image != null) {
            // The plus icon's width comes from the short side and its height from the long side,
            // so it matches the row height.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(width * addButtonWidthRatio), (int)(height * itemHeightRatio));
            params.rightMargin = (int)(width * addButtonMarginRatio);
            image.setLayoutParams(params);
        }
        TextView text = (TextView) findViewById(R.id.add_user_text);
        if(text != null) {
            ViewGroup.LayoutParams params = text.getLayoutParams();
            params.height = (int)(height*itemHeightRatio);
            String language = Locale.getDefault().getLanguage();
            // French and Portuguese labels get 7% of the short side in pixels, German 6%; with
            // width 720 that is 50.4 px and 43.2 px, and other languages keep the size from the
            // layout.
            if("fr".equals(language) || "pt".equals(language)){
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,width * 0.07F);
            } else if("de".equals(language)){
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,width * 0.06F);
            }
            text.setLayoutParams(params);
        }
    }

    /**
     * 删除服务器
     */
    private boolean deleteServer(int listviewItemPosition) {
        // Reads the row's first column as the record id and deletes that record; returns false for
        // an empty position or when the delete fails or throws.
        int id = -1;
        boolean ret = false;
        Cursor serverInfo = (Cursor) serverListView.getItemAtPosition(listviewItemPosition);

        if( serverInfo == null )
        {
            return ret;
        }

        id = serverInfo.getInt(0);

        try
        {
            if (serverListAdapter == null) {
                serverListAdapter = new ServerListAdapter(this);
            }
            serverListAdapter.openDatabase();
            ret = serverListAdapter.deleteServer(id);
            serverListAdapter.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * 增加服务器
     */
    private void openAddServerScreen() {
        // Opens the editor in create mode: edit flag 1L, record id -1 and empty name, URL and
        // domain.
        Intent intent = new Intent(this, EditServerListActivity.class);
        intent.putExtra("INPUT_ID_EDIT_FLAG", 1L);
        intent.putExtra("INPUT_ID_SERVER_NAME", "");
        intent.putExtra("INPUT_ID_SERVER_URL", "");
        intent.putExtra("ID_RECORD_ID", -1);
        intent.putExtra("INPUT_ID_USER_REMEBER_PASSWORD", 0);
        intent.putExtra("INPUT_ID_USER_DOMAIN", "");

        // The default ignore-certificate value comes from UserConfigs.ini; any nonzero value
        // becomes 1, for example 5 or -1 become 1, and 0 stays 0.
        int ignorecert = HDPSettings.Assets.getInt(this, "UserConfigs.ini", "Ignore_certificate");

        ignorecert = (ignorecert!=0)?1:ignorecert;
        intent.putExtra("INPUT_ID_USER_IGNORECERT", ignorecert);

        startActivityForResult(intent, R.id.ServerList_action_add_server);
    }
    
    /**
     * 编辑服务器
     */
    private void openEditServerScreen(int curPos) {
        // Passes every stored field of the row, including password and pattern, so the editor
        // opens pre-filled in edit mode (flag 0L).
        Cursor serverInfo = (Cursor) serverListView.getItemAtPosition(curPos);

        if( serverInfo == null )
        {
            return;
        }
        Intent intent = new Intent(this, EditServerListActivity.class);
        // The record id is read by column name here; the result comes back as ID_RECORD_ID for
        // editServerFromIntent.
        int id = serverInfo.getInt(serverInfo.getColumnIndex("_id"));
        
        intent.putExtra("ID_RECORD_ID", id);
        intent.putExtra("INPUT_ID_EDIT_FLAG", 0L);
        intent.putExtra("INPUT_ID_SERVER_NAME", serverInfo.getString(serverInfo.getColumnIndex("servername")));
        intent.putExtra("INPUT_ID_SERVER_URL", serverInfo.getString(serverInfo.getColumnIndex("serverurl")));
        intent.putExtra("INPUT_ID_USER_NAME", serverInfo.getString(serverInfo.getColumnIndex("username")));
        intent.putExtra("INPUT_ID_USER_PWD", serverInfo.getString(serverInfo.getColumnIndex("userpassword")));
        intent.putExtra("INPUT_ID_USER_REMEBER_PASSWORD", serverInfo.getInt(serverInfo.getColumnIndex("userrememberpassword")));
        intent.putExtra("INPUT_ID_USER_DOMAIN", serverInfo.getString(serverInfo.getColumnIndex("domain")));
        intent.putExtra("INPUT_ID_USER_IGNORECERT", serverInfo.getInt(serverInfo.getColumnIndex("ignorecert")));
        intent.putExtra("INPUT_ID_USER_REMEBER_PATTERN", serverInfo.getInt(serverInfo.getColumnIndex("userrememberpattern")));
        intent.putExtra("INPUT_ID_USER_PATTERN", serverInfo.getString(serverInfo.getColumnIndex("pattern")));

        startActivityForResult(intent, R.id.ServerList_action_edit_server);
    }

    /**
     * 复制服务器
     */
    private void openCopyServerScreen(int curPos) {
        // Copy opens the editor in create mode with only the name and URL from the source row;
        // user, password and domain start empty, and the certificate flag comes from the asset
        // config, not the source row.
        Cursor serverInfo = (Cursor) serverListView.getItemAtPosition(curPos);

        if( serverInfo == null )
        {
            return;
        }
        Intent intent = new Intent(this, EditServerListActivity.class);
        
        intent.putExtra("INPUT_ID_EDIT_FLAG", 1L);
        intent.putExtra("INPUT_ID_SERVER_NAME", serverInfo.getString(serverInfo.getColumnIndex("servername")));
        intent.putExtra("INPUT_ID_SERVER_URL", serverInfo.getString(serverInfo.getColumnIndex("serverurl")));
        intent.putExtra("INPUT_ID_USER_REMEBER_PASSWORD", 0);
        intent.putExtra("ID_RECORD_ID", -1);
        intent.putExtra("INPUT_ID_USER_DOMAIN", "");

        int ignorecert = HDPSettings.Assets.getInt(this, "UserConfigs.ini", "Ignore_certificate");
        ignorecert = (ignorecert!=0)?1:ignorecert;

        intent.putExtra("INPUT_ID_USER_IGNORECERT", ignorecert);

        startActivityForResult(intent, R.id.ServerList_action_copy_server);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes from the long-pressed row; edit and copy open the editor, and delete
        // works as in MyHandler.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.ServerList_action_edit_server:
                openEditServerScreen(info.position);
            break;
            case R.id.ServerList_action_copy_server:
                openCopyServerScreen(info.position);
            break;
            case R.id.ServerList_action_del_server:
                try
                {
                    boolean ret = deleteServer(info.position);
                    if( ret )
                    {
                        reloadServerList();
                        updateLayout();
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                break;
            default:
                // Items not handled here go to the superclass, and only handled ones return true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header always shows the row's name and URL, but the edit, copy and delete items are
        // added only when the modify setting is nonzero.
        super.onCreateContextMenu(menu, v, menuInfo);

        if( menuInfo == null )
        {
            return;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor serverInfo = (Cursor) serverListView.getItemAtPosition(info.position);
        if( serverInfo == null )
        {
            return;
        }

        boolean canModify = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_CANMODIFY_WIADDR)!=0;
        if(canModify){
            MenuInflater inflator = getMenuInflater();
            inflator.inflate(R.menu.menu_server_list_item, menu);
        }

        // Columns 1 and 2 are read as the server name and URL; a URL stored encrypted is decrypted
        // only for this header.
        String serverTile = serverInfo.getString(1);
        String serverUrl = serverInfo.getString(2);

        if( KmcEncrypter.IsEncrypted(serverUrl) )
        {
            serverUrl = KmcEncrypter.decrypt(serverUrl);
        }

        menu.setHeaderTitle(serverTile+"-"+serverUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Builds the shared options menu first, since user_menu_text is set up there, then
        // relabels it for this screen.
        boolean ret =  CreateHDPOptionsMenu(menu);

        user_menu_text.setText(R.string.action_manage_users);
        return ret;
    }

    @Override
    protected void onPause() {
        // Any row selection is cleared before leaving, so it is not shown when the screen comes
        // back.
        if ( cursorAdapter != null ){
            cursorAdapter.clearSelection();
        }
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

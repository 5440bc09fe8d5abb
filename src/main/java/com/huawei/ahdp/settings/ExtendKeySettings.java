/*
 * A list screen of 35 extended-key checkboxes whose checked states are stored through
 * HDPSettings.ExtendKey. Each row's checkbox id is set to its position, and the activity listens
 * to every checkbox, so a change is written back under that index. onStart loads the stored list
 * and onPause saves it. When the application reports isFa, it binds the memory-cache service,
 * copies the cached message into an empty clipboard on connect, clears that message from the
 * clipboard on pause and resume, and unbinds on destroy.
 */
package com.huawei.ahdp.settings;

import android.app.ListActivity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.huawei.ahdp.AhdpCoreApplication;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.wi.IMemCacheService;
import com.huawei.ahdp.wi.MemCacheService;

import java.util.List;

public class ExtendKeySettings extends ListActivity implements CheckBox.OnCheckedChangeListener {
    /**
     * Holds one row's views so that recycled rows skip findViewById.
     */
    public final class ExtendKeyCellHolder {
        public TextView title = null;
        public CheckBox checkBox = null;
    }

    /**
     * Adapter over a fixed number of rows indexed by position; the rows carry no item objects or
     * ids of their own.
     */
    public class ExtendKeySettingsAdapter extends BaseAdapter {

        public LayoutInflater inflater;

        public CompoundButton.OnCheckedChangeListener checkedListener;

        public ExtendKeySettingsAdapter(Context context) {

            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {

            // The row count is fixed at 35, and each position is also the key index passed to
            // HDPSettings.ExtendKey.getName and put.
            return 35;
        }

        public Object getItem(int position) {

            return null;
        }

        public long getItemId(int position) {

            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ExtendKeyCellHolder holder;

            if (convertView == null) {
                holder = new ExtendKeyCellHolder();
                convertView = inflater.inflate(R.layout.settings_extendkey_cell, null);
                holder.title = (TextView) convertView.findViewById(R.id.settings_extendkey_cell_title);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.settings_extendkey_cell_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ExtendKeyCellHolder) convertView.getTag();
            }

            holder.title.setText(HDPSettings.ExtendKey.getName(position));
            // The id carries the position to onCheckedChanged. setChecked below runs after the
            // listener is attached and may fire it, which writes back the value just read for this
            // same position.
            holder.checkBox.setId(position);
            holder.checkBox.setOnCheckedChangeListener(this.checkedListener);
            Boolean checked = false;
            // The stored list is fetched and scanned for every row, and a row is checked only when
            // its position appears in it; for example, the list [2, 7] checks rows 2 and 7.
            List<Integer> checklist = HDPSettings.ExtendKey.get(ExtendKeySettings.this);
            for (Integer key : checklist) {
                if (key == position) {
                    checked = true;
                    break;
                }
            }
            holder.checkBox.setChecked(checked);

            return convertView;
        }
    }

    private boolean serviceBound;
    protected IMemCacheService cacheService;
    private ClipboardManager clipboard;
    protected AhdpCoreApplication app;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // buttonView.getId() is the row position set in getView.
        HDPSettings.ExtendKey.put(this, buttonView.getId(), isChecked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ExtendKeySettingsAdapter mAdapter = new ExtendKeySettingsAdapter(this);
        // The activity is the checkbox listener, so adapter rows report their changes to
        // onCheckedChanged.
        mAdapter.checkedListener = this;
        this.setListAdapter(mAdapter);
        this.setTitle(R.string.extendkeysettings_title);

        app = (AhdpCoreApplication) this.getApplication();
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (app.isFa()) {
            Intent intent = new Intent(ExtendKeySettings.this, MemCacheService.class);
            intent.setAction(IMemCacheService.class.getName());
            serviceBound = bindService(intent, mCacheMemConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Unbinds only if bindService reported success, so a failed bind is never unbound.
        if (app.isFa() && serviceBound == true) {
            unbindService(mCacheMemConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves the key choices on every pause, before the clipboard check.
        HDPSettings.ExtendKey.save(this);

        if (app.isFa()) {
            CharSequence cs = clipboard.getText();
            if (cs != null && cs.equals(app.getClipboardMessage(cacheService))) {
                clipboard.setText(null);
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (app.isFa()) {
            CharSequence cs = clipboard.getText();
            if (cs != null && cs.equals(app.getClipboardMessage(cacheService))) {
                clipboard.setText(null);
            }
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Loads the stored list at each start; the returned list is not used here.
        HDPSettings.ExtendKey.get(this);
    }

    private ServiceConnection mCacheMemConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            String classname = className.getClassName();
            // Callbacks for any other component are ignored, which leaves cacheService unset.
            if (!classname.equals("com.huawei.ahdp.wi.MemCacheService")) {
                return;
            }

            cacheService = IMemCacheService.Stub.asInterface(service);
            // Fills the clipboard with the cached message only when the clipboard is empty.
            if (TextUtils.isEmpty(clipboard.getText())) {
                CharSequence cs = app.getClipboardMessage(cacheService);
                clipboard.setText(cs);
            }

            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
}

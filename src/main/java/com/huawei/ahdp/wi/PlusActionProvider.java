/*
 * Adds an action-bar item whose submenu holds one password-change entry; clicking that entry posts
 * message 51 to a static Handler that every instance shares.
 */
package com.huawei.ahdp.wi;

import android.content.Context;
import android.os.Handler;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.huawei.ahdp.R;

@SuppressWarnings("deprecation")
public class PlusActionProvider extends ActionProvider {

    /**
     * Static, so one handler serves every provider instance, and setHandler replaces it for all of
     * them.
     */
    static Handler mHandler = new Handler();
    private Context context;

    public PlusActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    public static void setHandler(Handler mHandler) {
        PlusActionProvider.mHandler = mHandler;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public View onCreateActionView() {
        // No custom view; because hasSubMenu returns true, the item opens the submenu built below.
        return null;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Cleared on each prepare so that repeated openings don't stack duplicate entries.
        subMenu.clear();

        MenuItem item = subMenu.add(context.getString(R.string.modify_pwd_menu));
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuitem) {
                if (mHandler != null) {
                    // message code that asks the handler to show the password change screen
                    mHandler.sendEmptyMessage(51);
                }
                // Returns true to mark the click handled, even when no handler is set.
                return true;
            }
        });
    }
}

/*
 * Action provider that has no view of its own and supplies a submenu with a single password-change
 * entry. Choosing it sends CHANGE_PWD_ACTIVITY to a static handler that any screen can swap in
 * with setHandler; a null handler makes the choice do nothing.
 */
package com.huawei.ahdp.impl.wi;

import android.content.Context;
import android.os.Handler;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.Constants;

public class PlusActionProvider extends ActionProvider {
  private Context context = null;

  /**
   * Shared by all instances; the default Handler binds to the looper of the thread that loads the
   * class.
   */
  static Handler sharedHandler = new Handler();

  public PlusActionProvider(Context context) {
    super(context);
    this.context = context;
  }

  public View onCreateActionView() {
    return null;
  }

  public boolean hasSubMenu() {
    return true;
  }

  public static void setHandler(Handler handler) {
    sharedHandler = handler;
  }

  public void onPrepareSubMenu(SubMenu subMenu) {
    // The submenu is cleared first so repeated preparation does not add duplicate entries.
    subMenu.clear();
    MenuItem logoutItem = subMenu.add(this.context.getString(R.string.modify_pwd_menu));
    logoutItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem item) {
            Handler handler = PlusActionProvider.sharedHandler;
            if (handler != null)
              handler.sendEmptyMessage(Constants.CHANGE_PWD_ACTIVITY); 
            return true;
          }
        });
  }
}

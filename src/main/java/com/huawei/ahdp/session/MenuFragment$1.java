package com.huawei.ahdp.session;

import android.view.View;
import android.widget.AdapterView;

import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.wi.cs.App;

class MenuFragment$1 implements AdapterView.OnItemClickListener {
  final MenuFragment fragment;

  MenuFragment$1(final MenuFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    // Rows come from runningAppAdapter, so the position indexes runningApps. getAppinfo must not
    // be null here, as it is dereferenced without a check.
    final App app = (App) this.fragment.runningAppAdapter.getItem(position);
    if (app != null) {
      SessionState.getInstance().setRailWindowActive(app.getAppinfo().getAppWindowsId());
    }
  }
}

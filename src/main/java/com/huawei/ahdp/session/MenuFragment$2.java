package com.huawei.ahdp.session;

import android.view.MotionEvent;
import android.view.View;

class MenuFragment$2 implements View.OnTouchListener {
  final MenuFragment fragment;

  MenuFragment$2(final MenuFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public boolean onTouch(final View v, final MotionEvent event) {
    // 1 is MotionEvent.ACTION_UP
    if (1 != event.getAction()) {
      return true;
    }
    this.fragment.menuCallback.onMainPageClick();
    return true;
  }
}

package com.huawei.ahdp.impl.wi.view;

import android.widget.PopupWindow;

class DomainSpinner$1 implements PopupWindow.OnDismissListener {
  final DomainSpinner this$0;


  
  DomainSpinner$1(DomainSpinner p0) {
    super();
    this.this$0 = p0;
  }
  
  
  @Override
  public void onDismiss() {
    if (!(this.this$0.fixedArrow)) {
      this.this$0.animateArrow(false);
    }
  }
}

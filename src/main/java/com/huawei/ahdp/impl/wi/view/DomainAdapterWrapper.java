/*
 * A DomainAdapter subclass constructed with a null context and list, whose getItem, getRawItem and
 * getCount overrides each end in throw null, which raises NullPointerException.
 */
package com.huawei.ahdp.impl.wi.view;

public class DomainAdapterWrapper extends  DomainAdapter{
    @Override
    public Object getItem(int position) {
        int selectedPosition = this.selectedPosition;
        throw null;
    }

    @Override
    public Object getRawItem(int position) {
        throw null;
    }

    @Override
    public int getCount() {
        throw null;
    }

    protected DomainAdapterWrapper() {
        super(null, null);
    }
}

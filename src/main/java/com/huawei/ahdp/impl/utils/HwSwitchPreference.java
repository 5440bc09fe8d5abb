/*
 * Binds a preference switch found by the id custom_switch_style and routes its toggles through the
 * preference's change listener. onBindView first strips checked-change listeners from Switch views
 * in the row and lets SwitchPreference bind. It then sets the custom view's state with no listener
 * attached and reattaches Listener afterwards, so restoring state is not reported as a user
 * toggle. Listener asks callChangeListener and either stores the new value or flips the button
 * back.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.huawei.ahdp.R;

public class HwSwitchPreference extends SwitchPreference {
    /**
     * One instance is shared across rebinds, so the same listener is attached each time.
     */
    private final Listener checkedChangeListener = new Listener();

    private class Listener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A false answer from the change listener rejects the toggle, and the button returns
            // to its previous state.
            if (!callChangeListener(isChecked)) {
                buttonView.setChecked(!isChecked);
                return;
            }
            setChecked(isChecked);
        }
    }

    public HwSwitchPreference(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HwSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwSwitchPreference(Context context) {
        super(context, null);
    }

    /**
     * Searches depth-first. Within one group it stops at the first Switch child, but an enclosing
     * group keeps scanning its remaining children.
     */
    private void clearSwitchListeners(ViewGroup parent) {
        if (parent == null) {
            return;
        }
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            final View childView = parent.getChildAt(i);
            if (childView instanceof Switch) {
                ((Switch)childView).setOnCheckedChangeListener(null);
                return;
            } else if (childView instanceof ViewGroup) {
                clearSwitchListeners((ViewGroup)childView);
            }
        }
    }

    @Override
    protected void onBindView(View view) {
        // Runs before the superclass binds, so setting state on a reused row cannot fire a
        // listener left from an earlier binding.
        clearSwitchListeners((ViewGroup) view);
        super.onBindView(view);
        final View checkableView = view.findViewById(R.id.custom_switch_style);
        if (checkableView != null && checkableView instanceof Checkable) {
            boolean isSwitch = (checkableView instanceof Switch);
            if (isSwitch) {
                ((Switch)checkableView).setOnCheckedChangeListener(null);
            }
            ((Checkable)checkableView).setChecked(isChecked());
            if (isSwitch) {
                ((Switch)checkableView).setOnCheckedChangeListener(checkedChangeListener);
            }
        }
    }

}

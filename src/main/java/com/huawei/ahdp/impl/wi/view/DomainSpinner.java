/*
 * A TextView that acts as a dropdown: each ACTION_UP toggles a modal ListPopupWindow anchored to
 * it, which lists entries through a DomainAdapter that hides the current choice. Items come from
 * the entries attribute or from setItems. A click maps the popup position back to a full-list
 * index, then updates the text, the adapter and the listener before dismissing. The arrow drawable
 * is rebuilt in onVisibilityChanged, and its level is animated on open and close unless fixedArrow
 * is set. animateArrow targets arrowDrawable, which is only assigned in onVisibilityChanged.
 */
package com.huawei.ahdp.impl.wi.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.huawei.ahdp.R;

import java.util.Arrays;
import java.util.List;

/**
 * Domain dropdown spin field control
 */
public class DomainSpinner extends AppCompatTextView {
    private DomainAdapter adapter;
    private @Nullable ObjectAnimator arrowAnimator = null;

    /**
     * An index into the full item list, not a position in the popup.
     */
    private int selectedPosition;

    private OnSpinnerItemSelectedListener listener;

    private @DrawableRes int leftIconResId;
    private @DrawableRes int arrowResId;

    private int textColor;
    private int tintColor;
    private Drawable arrowDrawable;

    private ListPopupWindow popupWindow;
    /**
     * When true, the arrow is neither drawn nor animated.
     */
    boolean fixedArrow;

    public DomainSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DomainSpinner);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setClickable(true);
        textColor = typedArray.getColor(R.styleable.DomainSpinner_spinnerTextColor, 0xFFFFFFFF);
        setTextColor(textColor);
        popupWindow = new ListPopupWindow(context);
        popupWindow.setOnItemClickListener(this::onItemClick);
        popupWindow.setModal(true);
        // Resets the arrow whenever the popup closes, including dismissals this class does not
        // start itself.
        popupWindow.setOnDismissListener(new ArrowResetOnDismiss(this));

        fixedArrow = typedArray.getBoolean(R.styleable.DomainSpinner_fixedArrow, false);
        tintColor = typedArray.getColor(R.styleable.DomainSpinner_arrowColor, getResources().getColor(android.R.color.black));
        arrowResId = typedArray.getResourceId(R.styleable.DomainSpinner_arrowIcon, R.drawable.domain_spinner_arrow);
        leftIconResId = typedArray.getResourceId(R.styleable.DomainSpinner_leftIcon, 0);

        CharSequence[] optionsArray = typedArray.getTextArray(R.styleable.DomainSpinner_entries);
        if (optionsArray != null) {
            setItems(Arrays.asList(optionsArray));
        }
        typedArray.recycle();
    }


    final void animateArrow(boolean shouldRotateUp) {
        // Animates the drawable level across its 0 to 10000 range, upward when opening; how the
        // level looks is decided by the arrow resource.
        int start = shouldRotateUp ? 0 : 10000;
        int end = shouldRotateUp ? 10000 : 0;

        arrowAnimator = ObjectAnimator.ofInt(arrowDrawable, "level", start, end);
        arrowAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        arrowAnimator.start();
    }

    /**
     * Replaces the adapter and shows the first item as the text. An empty list gives getCount -1,
     * which skips this block. A single item gives 0, so it is shown, but onTouchEvent never opens
     * the popup.
     */
    public <T> void setItems(@NonNull List<T> items) {
        if(items == null) return;
        adapter = new DomainAdapter<>(getContext(), items);
        if (adapter.getCount() >= 0) {
            selectedPosition = 0;
            this.popupWindow.setAdapter(adapter);
            this.setText(adapter.getRawItem(selectedPosition).toString());
        }
    }

    public void dismissPopup() {
        if(!fixedArrow) {
            animateArrow(false);
        }
        popupWindow.dismiss();
    }

    public void onItemClick(AdapterView adapterView, View itemView, int position, long id) {
        // Converts a popup position to a full-list index. For example, with items [A, B, C] and B
        // selected (1), the popup shows A and C; clicking position 1 gives 2 (C), while clicking
        // position 0 stays 0 (A).
        if(position >= selectedPosition && position < adapter.getCount()) position++;
        selectedPosition = position;
        if (listener != null) {
            listener.onItemSelected(this, itemView, position, id);
        }
        // Tells the adapter about the new choice so that the next popup hides it.
        adapter.selectedPosition = position;
        this.setText(adapter.getRawItem(position).toString());
        dismissPopup();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }

        // Only ACTION_UP toggles: it opens the popup when it is closed and there is more than one
        // item, and closes it otherwise.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!popupWindow.isShowing() && adapter != null && adapter.getCount() > 0) {
                if(!fixedArrow) {
                    animateArrow(true);
                }
                popupWindow.setAnchorView(this);
                popupWindow.show();
                // The ListView only exists after show(), so it is restyled after every show.
                ListView listView = popupWindow.getListView();
                listView.setDivider(null);
                listView.setBackgroundResource(R.drawable.bg_server_list_spinner);
                listView.setVerticalScrollBarEnabled(false);
                listView.setHorizontalScrollBarEnabled(false);
                listView.setVerticalFadingEdgeEnabled(false);
                listView.setHorizontalFadingEdgeEnabled(false);
            } else {
                if(!fixedArrow)
                    animateArrow(false);
                popupWindow.dismiss();
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Drawable leftIcon = null, rightIcon = null;

        int compoundTintColor = tintColor;
        // Rebuilt on every visibility change; mutate keeps the tint from affecting other users of
        // the same drawable resource.
        rightIcon = arrowResId == 0 ? null : ContextCompat.getDrawable(getContext(), arrowResId);
        if (rightIcon != null) {
            rightIcon = DrawableCompat.wrap(rightIcon).mutate();
            // A tint color of 0 or 0x7FFFFFFF leaves the arrow untinted.
            if (compoundTintColor != 0x7FFFFFFF && compoundTintColor != 0) {
                DrawableCompat.setTint(rightIcon, compoundTintColor);
            }
        }
        arrowDrawable = rightIcon;

        if (leftIconResId != 0) {
            leftIcon = ContextCompat.getDrawable(getContext(), leftIconResId);
        }

        this.setCompoundDrawablesWithIntrinsicBounds(
            leftIcon,
            null,
            fixedArrow ? null : rightIcon,
            null
        );
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener onSpinnerItemSelectedListener) {
        this.listener = onSpinnerItemSelectedListener;
    }

    public interface OnSpinnerItemSelectedListener {
        void onItemSelected(DomainSpinner spinner, View itemView, int position, long id);
    }

    private class ArrowResetOnDismiss implements PopupWindow.OnDismissListener {
        final DomainSpinner spinner;



        ArrowResetOnDismiss(DomainSpinner spinner) {
            super();
            this.spinner = spinner;
        }


        @Override
        public void onDismiss() {
            if (!(this.spinner.fixedArrow)) {
                this.spinner.animateArrow(false);
            }
        }
    }
}

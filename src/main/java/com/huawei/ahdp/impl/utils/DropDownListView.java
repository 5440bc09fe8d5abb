/*
 * Provides a drop-down chooser: a text field with an arrow image that opens a PopupWindow list
 * below it, plus a login button that is hidden while the list is open. Every size is a ratio of
 * the display width or height supplied by the caller, with one set of ratios for uiMode 2 and
 * another for all other modes. Callers should call setItems, then setupListAdapter, then
 * layoutViews. layoutViews sets the popup ratios and installs the click handler that opens the
 * list. Until it runs, those ratios are 0.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ahdp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * DropDownListView implemented for login Activity.
 */
public class DropDownListView extends LinearLayout {
    private RelativeLayout listContainer = null;
    private ListView listView = null;
    private TextView chooseText;
    private ImageView maskImage;
    private PopupWindow popupWindow = null;
    private Button loginButton;
    private LinearLayout maskLayout = null;
    private List<String> items = new ArrayList<>();

    private float textWidthRatio;
    private float textSizeRatio;

    /**
     * listHeightRatio is written by both setupListAdapter and layoutViews, so its value is
     * whichever ran last.
     */
    private float listHeightRatio;
    private float popupWidthRatio;
    private float groupHeightRatio;
    private float popupHeightRatio;
    private float itemHeightRatio;


    public DropDownListView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View userViewLink = layoutInflater.inflate(R.layout.dropdownlist_view, this, true);
        chooseText = userViewLink.findViewById(R.id.choose_text);
        maskImage = userViewLink.findViewById(R.id.mask);
        listContainer = userViewLink.findViewById(R.id.relative_list);
        loginButton=userViewLink.findViewById(R.id.user_login_main);
        maskLayout=userViewLink.findViewById(R.id.mask_layout);
        // The popup layout is inflated separately, with no root, so that its list can serve as the
        // PopupWindow content.
        userViewLink
                = ((LayoutInflater) getContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dropdownlist_popupwindow, null);
        listView=userViewLink.findViewById(R.id.pop_up_lv);
        // The list is detached from its inflated parent because a view that still has a parent
        // cannot be placed in another window.
        if(listView.getParent()!=null){
            ((ViewGroup)(listView.getParent())).removeView(listView);
        }
    }

    public void dismissPopupWindow(){
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            // The field is cleared so the next click on the container builds a fresh popup instead
            // of toggling a stale one.
            popupWindow = null;
        }
    }

    public TextView getChooseText(){
        return chooseText;
    }

    public ListView getListView(){
        return listView;
    }

    public Button getLoginButton(){
        return loginButton;
    }

    public void setSelectedPosition(int position){
        listView.setSelection(position);
    }

    /**
     * Only the reference is stored; the list takes effect when setupListAdapter next builds an
     * adapter from it.
     */
    public void setItems(List<String> items){
        this.items = items;
    }

    public void setChooseText(String str){
        chooseText.setText(str);
    }

    /**
     * The popup is width*popupWidthRatio wide and one row of height*popupHeightRatio per item. For
     * example, with uiMode 2, 1280x800 and 3 items, it is (int)642.99=642 by (int)217.5=217.
     */
    public void showPopupWindow(float width, float height, int itemNum) {
        popupWindow = new PopupWindow(listView, (int) (width * popupWidthRatio), (int) (height * popupHeightRatio * itemNum));
        // Undoes the open state on any dismissal, including a touch outside the popup: the arrow
        // rotates back to 0 and the login button is shown again.
        popupWindow.setOnDismissListener(() -> {
            maskImage.animate().setDuration(0).rotation(0).start();
            loginButton.setVisibility(VISIBLE);
        });
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_popupwindow));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        // A zero duration makes the arrow flip to 180 degrees at once, marking the list as open.
        maskImage.animate().setDuration(0).rotation(180).start();
        popupWindow.showAsDropDown(listContainer, 0,0);
        // The login button is hidden because the drop-down opens over the area where it sits.
        loginButton.setVisibility(INVISIBLE);
    }

    /**
     * Sets the row heights as fractions of implDisplayHeight and installs a new adapter over the
     * current items. With uiMode 2 and a height of 800, the list height is 72.5 and each item is
     * 33.5.
     */
    public void setupListAdapter(int uiMode, float implDisplayHeight) {
        if (uiMode == 2) {
            listHeightRatio = 0.090625f;
            itemHeightRatio = 0.041875f;
        } else {
            listHeightRatio = 0.05664f;
            itemHeightRatio = 0.023828f;
        }
        ListViewAdapter adapter = new ListViewAdapter(getContext(), R.layout.activity_main_list, R.id.ItemConnect, items);
        adapter.setItemSize(listHeightRatio * implDisplayHeight, itemHeightRatio * implDisplayHeight);
        listView.setDivider(null);
        listView.setAdapter(adapter);
    }

    /**
     * Sizes the mask, container and text from the display size and sets the ratios that
     * showPopupWindow uses. It then wires the container click to toggle the popup and closes any
     * popup that is already open.
     */
    public void layoutViews(int uiMode, float implDisplayWidth, float implDisplayHeight, int itemNumbers) {
        if (uiMode == 2) {
            textWidthRatio = 0.605625f;
            textSizeRatio = 0.041875f;
            listHeightRatio = 0.0875f;
            popupWidthRatio = 0.50234f;
            groupHeightRatio = 0.20703f;
            popupHeightRatio = 0.090625f;
        } else {
            textWidthRatio = 0.605625f;
            textSizeRatio = 0.023828f;
            listHeightRatio = 0.0546875f;
            popupWidthRatio = 0.7275f;
            groupHeightRatio = 0.15527f;
            popupHeightRatio = 0.05664f;
        }

        /* List mask includes listview and listcontainer */
        if(maskLayout != null) {
            ViewGroup.LayoutParams maskLayoutParams = maskLayout.getLayoutParams();
            if (maskLayoutParams != null) {
                maskLayoutParams.width = (int)(implDisplayWidth * popupWidthRatio);
                maskLayoutParams.height = (int)(implDisplayHeight * groupHeightRatio);
                maskLayout.setLayoutParams(maskLayoutParams);
            }
        }

        if (listContainer != null) {
            ViewGroup.LayoutParams listContainerParams = listContainer.getLayoutParams();
            if (listContainerParams != null) {
                listContainerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                listContainerParams.height = (int)(implDisplayHeight * listHeightRatio);
                listContainer.setLayoutParams(listContainerParams);
            }
        }

        if (chooseText != null) {
            RelativeLayout.LayoutParams chooseTextParams = new RelativeLayout.LayoutParams((int) (implDisplayWidth * textWidthRatio), ViewGroup.LayoutParams.MATCH_PARENT);
            chooseText.setLayoutParams(chooseTextParams);
            chooseText.setTextSize(TypedValue.COMPLEX_UNIT_PX, implDisplayHeight * textSizeRatio);
            chooseText.setGravity(Gravity.CENTER_VERTICAL);
        }

        if(maskImage != null)
        {
            if (listContainer != null) {
                // The listener captures this call's width, height and item count. A later
                // layoutViews call replaces it, so the popup always opens with the latest sizes.
                listContainer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        } else {
                            /* Press user list button, open the user list */
                            showPopupWindow(implDisplayWidth, implDisplayHeight, itemNumbers);
                        }
                    }
                });
            }
        }

        // A popup that is already open was sized with the old dimensions, so it is closed. The
        // next click reopens it at the new size.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // This runs after listHeightRatio is set above, so the button takes the same height as the
        // list container.
        adjustLoginButtonMargin(uiMode, implDisplayHeight);
    }


    /**
     * The button height is listHeightRatio*height, plus a top margin that depends on the mode. For
     * example, in uiMode 2 at height 800 this gives 70 px high with a 26 px margin, provided
     * layoutViews set the ratio last.
     */
    public void adjustLoginButtonMargin(int uiMode, float height){
        if (loginButton != null) {
            LayoutParams loginButtonParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (listHeightRatio * height));
            if (uiMode == 2) {
                loginButtonParams.setMargins(0, (int) (height * 0.032552F), 0, 0);
            } else {
                loginButtonParams.setMargins(0, (int) (height * 0.024414F), 0, 0);
            }
            loginButton.setLayoutParams(loginButtonParams);
        }
    }
}

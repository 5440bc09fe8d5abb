package com.huawei.ahdp.session;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.widget.FrameLayout;

/**
 * SrFrameLayout is the main frame layout for viewer activity that holds main view and touch pad related views.
 * It consumes mouse touch events so that they are not passed to the view beneath in z order.
 */
public class SrFrameLayout extends FrameLayout
{
	/**
	 * Set if handling touch pad events.
	 */
	public static final int EVENT_TOUCHPAD = 1;
	
	/**
	 * Set if mouse was attached to device.
	 */
	public static final int EVENT_MOUSE_ATTACHED = 2;
	
	/**
	 * Set if menu action is to be processed, therefore we should not hide mouse
	 */
	public static final int EVENT_MENU = 4;
	
	/**
	 * Set if submenu action is to be processed. If set we should not hide mouse.
	 */
	public static final int EVENT_SBC_MENU = 8;
	
	/**
	 * Bit set of the EVENT_ constants above; changed only through addEventFlag and
	 * removeEventFlag.
	 */
	private int eventFlags;
	
	public SrFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void addEventFlag(int flag) {
		eventFlags |= flag;
	}
	
	public void removeEventFlag(int flag) {
		eventFlags &= ~flag;		
	}

	/**
	 * Clears an overlay flag (EVENT_MENU, EVENT_SBC_MENU) once the session view is touched again,
	 * so the pointer is hidden over it.
	 */
	public void setOverlayVisibility(int flag) {
		removeEventFlag(flag);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent me)
	{
		// Intercept mouse press events so they are handled by this layout.
		if ((me.getAction() == MotionEvent.ACTION_DOWN) && 
			((me.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE)) {

			// Taking mouse down events here keeps child views from receiving them; onTouchEvent
			// then consumes the whole gesture.
			return true;
		}

		return super.onInterceptTouchEvent(me);
	}

	@Override
	public PointerIcon onResolvePointerIcon(MotionEvent me, int pointerIndex)
	{
		// While either menu flag is set the default pointer is kept so the menu stays usable.
		if ((eventFlags & (EVENT_MENU | EVENT_SBC_MENU)) != 0) {
			// A menu is shown, so we should not hide mouse
			return super.onResolvePointerIcon(me, pointerIndex);
		}

		// hide mouse cursor over this view as otherwise
		// default icon will be applied
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// TYPE_NULL hides the system pointer; a separately drawn cursor is expected in its
			// place. Before API 24 this method is not used by the platform.
			return PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_NULL);
		}

		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		if ((me.getAction() == MotionEvent.ACTION_DOWN) && 
			((me.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE)) {

			return true;
		}

		// All other mouse touch events are consumed too, so none reach the view beneath.
		if ((me.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
			// just consume mouse touch events
			return true;
		}
		return super.onTouchEvent(me);
	}
	
	@Override
	public boolean onHoverEvent(MotionEvent me) {
		// Hover events are always consumed and always intercepted, so children never get hover.
		return true;
	}

	@Override
	public boolean onInterceptHoverEvent(MotionEvent me)
	{
		return true;
	}
}

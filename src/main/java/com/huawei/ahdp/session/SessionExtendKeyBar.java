/*
 * Shows a hidden bar of extra keys for a session viewer and reports key presses to a single
 * listener. The constructor inflates the layout, wires the settings and pin buttons, and starts
 * the bar as GONE. loadKeys rebuilds one button per configured key, using the key code as the view
 * id. Every click goes to onClick, which picks an action by id: -2 toggles pinning, -1 asks the
 * listener to release all keys, and any other id reports that key with the button's highlight
 * state. Buttons with state 1 act as latching toggles.
 */
package com.huawei.ahdp.session;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;

/**
 * Viewer extend key bar.
 */
public class SessionExtendKeyBar extends RelativeLayout implements View.OnClickListener
{
	private LinearLayout keyLayout;
	private ExtendKeyBarListener listener;
	private boolean pinned = false;
	private ImageButton pinButton;
	
	public interface ExtendKeyBarListener {
		void onKeyToggled(int keyCode, boolean active);
		void onReleaseAll();
		void onPinChanged(boolean keepVisible);
	}

	/* (non-Javadoc)
	 * @see android.widget.RelativeLayout#RelativeLayout(android.content.Context)
	 */
	public SessionExtendKeyBar(Context context)
	{
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.session_extendkeybar, this, true);
		this.keyLayout = (LinearLayout) this.findViewById(R.id.extendkeybar_keylayout);
		ImageButton b = (ImageButton) this.findViewById(R.id.extendkeybar_settings);
		if (b != null) {
			b.setOnClickListener(this);
			// Ids -1 and -2 are reassigned so onClick can tell these two buttons apart from key
			// buttons, whose ids are key codes.
			b.setId(-1);
		}
		pinButton = (ImageButton) this.findViewById(R.id.extendkeybar_pin);
		if (pinButton != null) {
			pinButton.setOnClickListener(this);
			pinButton.setId(-2);
		}
		this.setVisibility(View.GONE);
	}

	/**
	 * Reports keys 0, 2 and 3 as released, the same codes that loadKeys makes latching. Their
	 * highlights are left unchanged, and nothing is sent when no listener is set.
	 */
	private void releaseModifiers() {
		if (listener != null) {
			listener.onKeyToggled(0, false);
			listener.onKeyToggled(2, false);
			listener.onKeyToggled(3, false);
		}
	}

	/**
	 * Release currently pressed keys
	 */
	public void releaseAllKeys() {
		// Clears only the highlight of state 1 buttons and sends no per-key events. Every child is
		// cast to ExtendKeyButton, which holds because loadKeys adds only that type.
		for (int i = 0; i < keyLayout.getChildCount(); i++) {
			ExtendKeyButton b = (ExtendKeyButton) keyLayout.getChildAt(i);
			if (b == null) {
				continue;
			}
			if (b.state == 1) {
				b.setHighlighted(false);
			}
		}
		releaseModifiers();
	}

	public boolean isPinned() {
		return pinned;
	}

	private String ctrlAltDelName = "Ctrl+Alt+Del";
	
	/**
	 * Loads extend keys.
	 * @param skipAltCtrlDel if true ctrl+alt+del won't be added to keys list.
	 */
	public void loadKeys(boolean skipAltCtrlDel) {
		if (keyLayout == null) {
			return;
		}
		keyLayout.removeAllViews();
		// Releases the modifiers before the old buttons are discarded, so no remote modifier stays
		// held without a button to release it.
		this.releaseModifiers();
		
		// The name comparison ignores case, so a key named "CTRL+ALT+DEL" is skipped as well.
		for (final int key : HDPSettings.ExtendKey.get(this.getContext())) {
			
			/* skip ctrl+alt+del button if hidden */
			if (skipAltCtrlDel && HDPSettings.ExtendKey.getName(key).equalsIgnoreCase(ctrlAltDelName)) {
				continue;
			}

			final ExtendKeyButton b = new ExtendKeyButton(this.getContext());
			/* set key id to special value of the key */
			b.setId(key);
			b.setText(HDPSettings.ExtendKey.getName(key));
			b.setOnClickListener(this);
			// Key 1 is held rather than latched. A long press highlights it and reports code 36 as
			// true, and lifting or cancelling the touch reports 36 as false. The touch listener
			// returns false, so normal click handling still runs. A short tap arrives through
			// onClick as id 1 with highlight false.
			if (key == 1) {
				b.setOnLongClickListener(new OnLongClickListener() {
					public boolean onLongClick(View v) {
						if (listener == null) {
							return true;
						}
						b.state = 1;
						b.setHighlighted(true);
						listener.onKeyToggled(
								36,
								((ExtendKeyButton)v).isHighlighted());
						return true;
					}
				});
				b.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent me) {
						if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
							if(b.state==1){
								b.setHighlighted(false);
								b.state = 0;
								listener.onKeyToggled(
										36,
										((ExtendKeyButton)v).isHighlighted());
								
							}
						}
						return false;
					}
				});
				
				
			}
			// State 1 makes handleClick flip the highlight on each click. For example, the first
			// click on key 0 reports true and the second reports false.
			if (key == 0 
					|| key == 3
					|| key == 2) {
				b.state = 1;
			}
			keyLayout.addView(b);
		}
	}

	/**
	 * Sets listener for key events.
	 * @param l listener to notify
	 */
	public void setListener(ExtendKeyBarListener l) {
		this.listener = l;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case -2: {
			pinned = ! pinned;
			pinButton.setImageResource(
					pinned ? R.drawable.keyboard_toolbar_pin_selected : R.drawable.keyboard_toolbar_pin);
			if (this.listener != null) {
				this.listener.onPinChanged(pinned);
			}
			break;
		}
		case -1: {
			if (this.listener != null) {
				this.listener.onReleaseAll();
			}
			break;
		}
		default: {
			if (this.listener != null) {
				listener.onKeyToggled(v.getId(), ((ExtendKeyButton)v).isHighlighted());
			}
		}
		}
	}

	/**
	 * Clickable button with special modifier palette
	 */
	private class ExtendKeyButton extends Button implements View.OnClickListener, View.OnGenericMotionListener {

		/**
		 * State of extend key button (pressed or released)
		 */
		public int state = 0;
		private boolean highlighted = false;
		
		/**
		 * The highlight color is (0x16, 0x7e, 0xff).
		 */
		private final int highlightColor = Color.rgb(0x16, 0x7e, 0xff); 
		
		private View.OnClickListener clickListener;

		private Drawable defaultBackground = null;
		
		public ExtendKeyButton(Context context) {
			super(context);
			// Registers the button itself with the base class. The overridden setOnClickListener
			// only stores the bar's listener, so handleClick changes the highlight before the bar
			// reads isHighlighted.
			super.setOnClickListener(this);
			super.setOnGenericMotionListener(this);
			this.defaultBackground = this.getBackground();
		}

		private void handleClick(View v) {
			if (v == null) {
				return;
			}
			if (state == 1) {
				setHighlighted(! highlighted);
			}
			if (this.clickListener != null) {
				this.clickListener.onClick(this);
			}
		}

		/**
		 * Checks if button is highlighted.
		 * @return true if pressed
		 */
		public boolean isHighlighted() {
			return this.highlighted;
		}

		public void setHighlighted(boolean hl) {
			this.highlighted = hl;
			this.setBackgroundColor(hl ? this.highlightColor : Color.TRANSPARENT);
			if (!this.highlighted) {
				// Restores the background captured in the constructor, replacing the transparent
				// color set just above.
				setBackgroundDrawable(this.defaultBackground);
			}
		}
		
		@Override
		public void onClick(View v) {
			this.handleClick(v);
		}

		@Override
		public boolean onGenericMotion(View v, MotionEvent me) {
			// A primary mouse button press counts as a click here, because onTouchEvent rejects
			// mouse-source events. All generic motion events are consumed.
			if (me.getButtonState() == MotionEvent.BUTTON_PRIMARY
				&& me.getAction() == MotionEvent.ACTION_BUTTON_PRESS) {
				
				this.handleClick(v);
			}
			
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// do not process mouse events
			if (event.getSource() == InputDevice.SOURCE_MOUSE) {
				return false;
			}
			return super.onTouchEvent(event);
		}

		@Override
		public void setOnClickListener(View.OnClickListener l) {
			this.clickListener = l;
		}
		
	}
}

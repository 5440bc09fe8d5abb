package com.huawei.ahdp.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.huawei.ahdp.core.R;

/**
 * TouchPadView view is drawn over session view and draws its own cursor bitmap at the session
 * pointer position.
 */
public class TouchPadView extends View {

	/**
	 * These flag values differ from SrFrameLayout's (menu bits 4 and 0x20 here), so the two sets
	 * must not be mixed.
	 */
	public static final int EVENT_TOUCHPAD = 1;

	public static final int EVENT_MOUSE_ATTACHED = 2;

	/** Set if menu action is to be processed; the cursor is not drawn then */
	public static final int EVENT_MENU = 4;

	/**
	 * Set while waiting for the screen view to be ready; the cursor is not drawn then.
	 */
	public static final int EVENT_WAIT_FOR_READY = 8;

	public static final int EVENT_CAPTURE_MOUSE = 0x10;

	public static final int EVENT_SBC_MENU = 0x20;

	/**
	 * Current dp size. Needed to scale hotspot.
	 */
	private static float density;
	
	private int flags;
	
	private int cursorX;
	private int cursorY;

	private boolean cursorVisible = true;
	private boolean useAltCursor;
	
	private CursorInfo normalCursor;
	private CursorInfo altCursor;
	
	/**
	 * Matrix used for drawing the cursor bitmap with the programmed scaling.
	 */
	private Matrix matrix;
	private Paint paint;
	
	/**
	 * Blue outline paint.
	 */
	private Paint outlinePaint;

	private class CursorInfo {
		/**
		 * Cursor bitmap may exist despite it is not visible!
		 */
		Bitmap bitmap;
		boolean visible;
		int hotX;
		int hotY;
		
		float scaleFactor = 1;
		/** Session resolution to view scale factor. */
		float scaleX = 1;
		float scaleY = 1;
		
		public void setBitmap(Bitmap bitmap, int hotX, int hotY, boolean visible) {
			if (this.bitmap != null) {
				if (this.bitmap != bitmap && bitmap != null) {
					// The previous bitmap is recycled only when a different non-null bitmap
					// replaces it; a null argument keeps it and just changes visibility.
					this.bitmap.recycle();
				}
			}
			if (bitmap == null) { // just update visible flag
				this.visible = visible;
				return;
			}
			this.bitmap = bitmap;
			this.hotX = hotX;
			this.hotY = hotY;
			this.visible = visible;
		}
	}
	
	public TouchPadView(Context context) {
		super(context, null);
		
		// Static and overwritten by each instance; used to scale the arrow hotspot.
		TouchPadView.density = context.getResources().getDisplayMetrics().density;

		normalCursor = new CursorInfo();
		altCursor = new CursorInfo();
		matrix = new Matrix();
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		// apply standard arrow cursor
		BitmapDrawable arrowBitmap = (BitmapDrawable)context.getResources().getDrawable(R.drawable.pointer_arrow);
		Bitmap arrowBmp = arrowBitmap.getBitmap();
		// The arrow hotspot is 5 dp on both axes, e.g. 10 px at density 2.
		int hotX = (int)(density * 5);
		normalCursor.setBitmap(arrowBmp, hotX, hotX, true);

		this.outlinePaint = new Paint();
		this.outlinePaint.setColor(Color.BLUE);
		this.outlinePaint.setStyle(Style.STROKE);
		this.outlinePaint.setStrokeWidth(1);

		this.setWillNotDraw(false);
	}
	
	public void addFlags(int flags)
	{
		// Returns if any of the given bits is already set, so passing several flags where one is
		// set adds none of them.
		if (0 != (this.flags & flags)) {
			return;
		}
		this.flags |= flags;
		
		invalidate();
	}
	
	public int getCursorX() {
		return cursorX;
	}

	public int getCursorY() {
		return cursorY;
	}

	public int getCursorScreenX() {
		CursorInfo ci = useAltCursor ? altCursor : normalCursor;
		// Hotspot offset in view pixels plus the view position, e.g. hotX 4, scaleX 2, scaleFactor
		// 1.5, getX 100 gives 112.
		return (int) (ci.hotX * ci.scaleX * ci.scaleFactor + getX());
	}

	public int getCursorScreenY() {
		CursorInfo ci = useAltCursor ? altCursor : normalCursor;
		return (int) (ci.hotY * ci.scaleY * ci.scaleFactor + getY());
	}
	
	public void moveCursorBy(int dx, int dy, int sessionWidth, int sessionHeight)
	{
		cursorX += dx;
		cursorY += dy;

		if (cursorX < 0) {
			cursorX = 0;
		}
		// A session width of 0 leaves cursorX at -1; sizes are expected to be positive.
		if (cursorX >= sessionWidth) {
			cursorX = sessionWidth - 1;
		}
		if (cursorY < 0) {
			cursorY = 0;
		}
		if (cursorY >= sessionHeight) {
			cursorY = sessionHeight - 1;
		}

		setCursorPosition(cursorX, cursorY);
	}

	/**
	 * Set session cursor position.
	 * 
	 * @param cursorX session pointer x position
	 * @param cursorY session pointer y position
	 */
	public void setCursorPosition(int cursorX, int cursorY)
	{
		this.cursorX = cursorX;
		this.cursorY = cursorY;
		CursorInfo ci = useAltCursor ? altCursor : normalCursor;
		// Shifts the view so the scaled hotspot sits on the session point: cursorX 200, hotX 4,
		// scale 2 puts the view at 192.
		setTranslationX(this.cursorX - ci.hotX * ci.scaleX * ci.scaleFactor);
		setTranslationY(this.cursorY - ci.hotY * ci.scaleY * ci.scaleFactor);
		invalidate();
	}
	
	public void removeFlags(int flags)
	{
		// Returns only when none of the bits are set; otherwise all given bits are cleared.
		if (0 == (this.flags & flags)) {
			return;
		}
		this.flags &= ~flags;
		
		invalidate();
	}
	
	/**
	 * Set to use bitmap as new alternate cursor.
	 * @param bmp bitmap with cursor image
	 * @param hotX x coordinate of cursor point
	 * @param hotY y coordinate of cursor point
	 */
	public void setCursorBitmap(Bitmap bmp, int hotX, int hotY, boolean visible) {
		if (bmp != null && altCursor.bitmap != null) {
			if (bmp.getWidth() != altCursor.bitmap.getWidth()
					|| bmp.getHeight() != altCursor.bitmap.getHeight()) {
				// A size change needs a new measure, since onMeasure sizes the view to the bitmap.
				requestLayout();
			}
		} else if (bmp == null ^ altCursor.bitmap == null) {
			// Switching between no bitmap and a bitmap also changes the measured size.
			requestLayout();
		}
		
		altCursor.setBitmap(bmp, hotX, hotY, visible);
		invalidate();
		// Hotspot may have changed, so translation is recomputed.
		setCursorPosition(cursorX, cursorY); // this will update translation
	}

	public void setCursorVisible(boolean visible) {
		this.cursorVisible = visible;
	}

	/**
	 * Server cursor update: the bitmap becomes the alternate cursor with its hotspot.
	 */
	public void updateCursor(Bitmap bmp, int hotX, int hotY, boolean visible) {
		setCursorBitmap(bmp, hotX, hotY, visible);
	}

	/**
	 * A finger draws the cursor; a stylus points by itself, so the cursor is hidden for it.
	 */
	public void setTouchMode(boolean touch) {
		setCursorVisible(touch);
		invalidate();
	}

	public void setMouseMode(boolean mouse) {
		if (mouse) {
			addFlags(EVENT_MOUSE_ATTACHED);
		} else {
			removeFlags(EVENT_MOUSE_ATTACHED);
		}
	}

	public void setInputMode(int flag) {
		addFlags(flag);
	}

	/**
	 * Clears a flag that keeps the cursor from being drawn (EVENT_MENU, EVENT_WAIT_FOR_READY).
	 */
	public void updateFlag(int flag) {
		removeFlags(flag);
	}

	public void updateVisibility(int flag) {
		removeFlags(flag);
	}

	/**
	 * Zoom of the session view, applied to the alternate cursor like the density scale.
	 */
	public void setZoom(float zoom) {
		setDensityScale(zoom);
	}
	
	/**
	 * Sets scaling for alternate cursor.
	 * @param scaleX horizontal scale factor
	 * @param scaleY vertical scale factor
	 */
	public void setCursorScale(float scaleX, float scaleY) {
		altCursor.scaleX = scaleX;
		altCursor.scaleY = scaleY;
		requestLayout();
		invalidate();
		setCursorPosition(cursorX, cursorY);
	}

	/**
	 * Sets additional scale factor for alternate cursor.
	 * @param scaleFactor current scale factor value
	 */
	public void setDensityScale(float scaleFactor) {
		altCursor.scaleFactor = scaleFactor;
		requestLayout();
		invalidate();
		setCursorPosition(cursorX, cursorY);
	}

	/**
	 * Selects between using alternate cursor (updated on setCursorBitmap()) or normal one
	 * @param alternate true to use alternate cursor
	 */
	public void setAltCursorEnabled(boolean alternate)
	{
		useAltCursor = alternate;
		requestLayout();
		invalidate();
		setCursorPosition(cursorX, cursorY);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The cursor is drawn only with a touchpad or mouse active, and never during a menu or
		// while waiting for readiness.
		if ((this.flags & (EVENT_MOUSE_ATTACHED | EVENT_TOUCHPAD)) == 0) {
			return;
		}
		if ((this.flags & (EVENT_MENU | EVENT_WAIT_FOR_READY)) != 0) {
			return;
		}

		CursorInfo cursor = useAltCursor ? altCursor : normalCursor;
		
		if (cursor.bitmap != null && cursor.visible && cursorVisible) {
			matrix.setScale(cursor.scaleX * cursor.scaleFactor, cursor.scaleY * cursor.scaleFactor);
			canvas.drawBitmap(cursor.bitmap, matrix, paint);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		CursorInfo ci = useAltCursor ? altCursor : normalCursor;
		if (ci.bitmap == null) {
			// Without a bitmap the view keeps a fixed 32x32 px size.
			setMeasuredDimension(32, 32);
			return;
		}
		// Rounds the scaled bitmap size, e.g. 32 x 1.5 x 1.0 + 0.5 gives 48.
		setMeasuredDimension((int) (
				ci.bitmap.getWidth() * ci.scaleX * ci.scaleFactor + 0.5f),
				(int) (ci.bitmap.getHeight() * ci.scaleY * ci.scaleFactor + 0.5f));

		// Re-applies translation because the scale used for the hotspot may have changed with the
		// cursor choice.
		setCursorPosition(cursorX, cursorY);
	}

}

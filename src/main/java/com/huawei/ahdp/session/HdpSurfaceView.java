/*
 * Shows the remote desktop on a fixed-size surface and turns touches into calls on one
 * SessionViewGestureListener. Each detector gets a proxy listener that checks isServerGestureMode
 * on every event, so the same detectors stay wired while the mode changes. In that mode raw
 * pointers go to the server gesture detector and most local callbacks are suppressed.
 * surfaceCreated hands the surface to native code (VmWindow hosts) or to SessionState, starts the
 * MediaCodec decoder if pending, and posts onSurfaceReady. surfaceDestroyed stops the decoder and
 * releases the surface, optionally capturing a frame first.
 */
package com.huawei.ahdp.session;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.session.codec.MediaCodecProxy;
import com.huawei.ahdp.session.gesture.DoubleGestureDetector;
import com.huawei.ahdp.session.gesture.PointerInfo;
import com.huawei.ahdp.session.gesture.ServerGestureDetector;
import com.huawei.ahdp.session.gesture.SingleGestureDetector;
import com.huawei.ahdp.session.gesture.TouchPadGestureDetector;
import com.huawei.ahdp.session.gesture.TripleGestureDetector;
import com.huawei.ahdp.utils.Log;

import java.util.List;

public class HdpSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private Handler handler;

    private SessionViewGestureListener gestureListener;

    private SingleGestureDetector singleGestureDetector;

    private DoubleGestureDetector doubleGestureDetector;

    private TripleGestureDetector tripleGestureDetector;

    private TouchPadGestureDetector touchPadGestureDetector;

    private ServerGestureDetector serverGestureDetector;

    /**
     * Pixel size of the surface buffer, set with setFixedSize. onMeasure scales it for layout,
     * while the wait picture, decoder and capture use it unscaled.
     */
    private int width;

    private int height;

    /**
     * scaleX/scaleY and zoom multiply together in onMeasure; each setter calls requestLayout so
     * the new size is applied.
     */
    private float scaleX = 1;

    private float scaleY = 1;

    private float zoom = 1;

    /**
     * Only the first surfaceCreated shows the waiting picture; later recreations of the surface
     * skip it.
     */
    private boolean firstSurface = true;

    private boolean mediaCodecEnabled = false;

    private boolean serverGestureEnabled;

    private boolean touchPadEnabled;

    private boolean tripleGestureEnabled;

    /**
     * True until surfaceCreated has configured and started the decoder, then cleared.
     * setCodecPending can raise it again to force another start on the next surface.
     */
    private boolean codecPending = true;

    private Activity activity;

    /**
     * captureScreen returns null unless this is set. It becomes true after surfaceCreated or
     * fixSurfaceSize and false after surfaceDestroyed.
     */
    private boolean surfaceReady;

    /**
     * 1 when hosted in a VmWindow, otherwise 0. It picks native surface calls over SessionState
     * calls in the surface callbacks.
     */
    private int hdpType;

    public interface SessionViewGestureListener {
        void onGestureStart();

        void onSurfaceReady();

        void onSingleTap(float x, float y);

        void onDoubleTap2(float x, float y);

        void onDoubleFingerTap(float x, float y);

        void onLongPressStart(float x, float y);

        void onLongPressScroll(float x, float y, float distanceX, float distanceY);

        void onGestureFinish(float x, float y);

        void onGestureRelease();

        void onDown2();

        void onDoubleTouchEnd();

        void onTouchpadMove(int dX, int dY, long duration);

        void onDoubleGestureScroll(float x1, float y1, float distanceY);

        void onTripleTap();

        void onTripleSwipe(int iDirection);

        void onServerGesture(List<PointerInfo> pointers, int action);

        boolean shouldHandleServerGesture();

        boolean shouldCaptureOnDestroy();
    }

    public HdpSurfaceView(Context context, int width, int height, SessionViewGestureListener gestureListener) {
        super(context);

        Log.i("HdpSurfaceView", "HdpSurfaceView initialize, width: " + width + ", height: " + height);

        // The context must be an Activity; otherwise the cast throws ClassCastException.
        activity = ((Activity) context);
        if (activity instanceof VmWindow) {
            hdpType = 1;
        }

        // Bound to the constructing thread's looper. surfaceCreated posts onSurfaceReady through
        // it, so the callback runs after surfaceCreated has returned.
        handler = new Handler();

        this.width = width;
        this.height = height;
        this.gestureListener = gestureListener;

        // Make it an opaque surface
        getHolder().setFormat(PixelFormat.RGBX_8888);

        // Register the callback to create/release the main surface
        getHolder().addCallback(this);

        getHolder().setFixedSize(this.width, this.height);

        // Every detector gets a proxy rather than the plain listener, so the server-mode check
        // happens on each event.
        singleGestureDetector = new SingleGestureDetector(context, new SessionGestureListenerProxy(), null, true);
        doubleGestureDetector = new DoubleGestureDetector(context, null, new SessionDoubleGestureListenerProxy());
        tripleGestureDetector = new TripleGestureDetector(new SessionTripleGestureListenerProxy(), getContext());
        touchPadGestureDetector = new TouchPadGestureDetector(new SessionTouchpadGestureListener());
        serverGestureDetector = new ServerGestureDetector(new SessionServerGestureListenerProxy());
    }

    /**
     * Acts only when server gestures are enabled; touchpad state is not consulted here.
     */
    public void cancelServerGesture() {
        if (serverGestureEnabled) {
            serverGestureDetector.cancelAll();
        }
    }

    /**
     * Also sets surfaceReady, so captureScreen captures from then on even if no new surfaceCreated
     * follows.
     */
    public void fixSurfaceSize(int width, int height) {
        Log.i("HdpSurfaceView", "fixSurfaceSize, width: " + width + ", height: " + height);
        this.width = width;
        this.height = height;
        getHolder().setFixedSize(this.width, this.height);

        surfaceReady = true;
    }

    /**
     * Asks SessionState to capture at the unscaled surface size, then reads back its cached
     * bitmap. Returns null while the surface is not ready.
     */
    public Bitmap captureScreen() {
        Bitmap bitmap = null;
        if (surfaceReady) {
            SessionState.getInstance().hdp_capture_screen(width, height);
            bitmap = SessionState.getInstance().get_cache_bitmap();
        }
        return bitmap;
    }

    public void setServerGestureEnabled(boolean serverGestureEnabled) {
        this.serverGestureEnabled = serverGestureEnabled;
    }

    public void setMediaCodecEnabled(boolean mediaCodecEnabled) {
        this.mediaCodecEnabled = mediaCodecEnabled;
    }

    public void setTripleGestureEnabled(boolean tripleGestureEnabled) {
        this.tripleGestureEnabled = tripleGestureEnabled;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.requestLayout();
    }

    public void onScaleGesture(ScaleGestureDetector scaleDetector) {
        this.doubleGestureDetector.setScaleGestureDetector(scaleDetector);
    }

    public void setTouchPadEnabled(boolean touchPadEnabled) {
        this.touchPadEnabled = touchPadEnabled;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        this.requestLayout();
    }

    public void setCodecPending(boolean codecPending) {
        this.codecPending = codecPending;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces whatever super.onMeasure chose. Example: width 1000, scaleX 0.6667, zoom 1
        // gives 666.7, and +0.5 rounds it to 667 instead of truncating to 666.
        setMeasuredDimension((int) (width * scaleX * zoom + 0.5f), (int) (height * scaleY * zoom + 0.5f));
    }

    /**
     * Touchpad mode wins: with the touchpad enabled, server gestures are off even if their flag is
     * set.
     */
    private boolean isServerGestureMode() {
        return serverGestureEnabled && !touchPadEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In server mode the double and triple detectors see events only with triple gestures
        // enabled, so three-finger gestures still reach the proxies, and the event is always
        // consumed. Otherwise each enabled detector sees every event, since |= evaluates its right
        // side, and the result is whether any handled it.
        if (isServerGestureMode()) {
            if (tripleGestureEnabled) {
                doubleGestureDetector.handleTouch(event);
                tripleGestureDetector.handleTouch(event);
            }

            serverGestureDetector.handleTouch(event);
            return true;
        } else {
            boolean isHandled = singleGestureDetector.handleTouch(event);

            isHandled |= doubleGestureDetector.handleTouch(event);

            if (tripleGestureEnabled) {
                isHandled |= tripleGestureDetector.handleTouch(event);
            }

            if (touchPadEnabled) {
                isHandled |= touchPadGestureDetector.handleTouch(event);
            }

            return isHandled;
        }
    }

    /**
     * Null-checks the session listener. In the shown code only its isGestureBlocked is used,
     * through the proxy.
     */
    private class SessionServerGestureListener implements ServerGestureDetector.ServerGestureListener {
        @Override
        public void onPointersChanged(List pointers, int action) {
            if (gestureListener != null) {
                gestureListener.onServerGesture(pointers, action);
            }
        }

        @Override
        public boolean isGestureBlocked() {
            // Blocked when the session listener says it should handle server gestures; false when
            // no listener is set.
            return gestureListener != null ? gestureListener.shouldHandleServerGesture() : false;
        }
    }

    private class SessionServerGestureListenerProxy implements ServerGestureDetector.ServerGestureListener {
        private SessionServerGestureListener serverListener = new SessionServerGestureListener();

        /**
         * Forwards pointers only in server mode, calling the session listener directly instead of
         * the wrapped listener.
         */
        @Override
        public void onPointersChanged(List pointers, int action) {
            if (isServerGestureMode()) {
                gestureListener.onServerGesture(pointers, action);
            }
        }

        @Override
        public boolean isGestureBlocked() {
            return isServerGestureMode() ? serverListener.isGestureBlocked() : false;
        }
    }

    /**
     * Turns consecutive move events into relative deltas. Despite its name, hasLastPosition true
     * means no previous point is stored yet.
     */
    private class SessionTouchpadGestureListener implements TouchPadGestureDetector.OnTouchPadGestureListener {
        private boolean hasLastPosition = true;

        private int lastX;

        private int lastY;

        private long lastTime;

        @Override
        public boolean onTouchDown(MotionEvent e) {
            // A new touch-down discards the old point, so the first move after it only records a
            // position.
            hasLastPosition = true;
            return false;
        }

        @Override
        public boolean onTouchMove(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();

            // the first move after a down has no previous position to compare with
            if (!(hasLastPosition)) {
                // Example: a move to (100,50) at t=10 is recorded; a move to (104,47) at t=26
                // reports dX=4, dY=-3, duration=16.
                int dX = x - lastX;
                int dY = y - lastY;
                long duration = e.getEventTime() - lastTime;
                if (gestureListener != null) {
                    gestureListener.onTouchpadMove(dX, dY, duration);
                }
            }

            hasLastPosition = false;
            lastTime = e.getEventTime();
            lastX = x;
            lastY = y;

            return false;
        }
    }

    private class SessionTripleGestureListener implements TripleGestureDetector.OnTripleGestureListener {
        @Override
        public boolean onTripleTap(MotionEvent e) {
            // three fingers tap
            Log.v("HdpSurfaceView", "triple tap");
            if (gestureListener != null) {
                gestureListener.onTripleTap();
            }

            return true;
        }

        /**
         * Left empty; swipes are reported by the proxy directly to the session listener.
         */
        @Override
        public void onTripleSwipe(int iDirection) {
        }
    }

    private class SessionTripleGestureListenerProxy implements TripleGestureDetector.OnTripleGestureListener {
        private SessionTripleGestureListener tripleListener = new SessionTripleGestureListener();

        @Override
        public boolean onTripleTap(MotionEvent e) {
            // The condition reduces to "triple gestures enabled or not in server mode"; the tap is
            // then passed to the plain listener.
            if ((isServerGestureMode() && tripleGestureEnabled) || !isServerGestureMode()) {
                tripleListener.onTripleTap(e);
                return true;
            }
            return false;
        }

        @Override
        public void onTripleSwipe(int iDirection) {
            // Swipes are reported only outside server mode and with triple gestures enabled.
            if (isServerGestureMode() || !tripleGestureEnabled) {
                return;
            }
            gestureListener.onTripleSwipe(iDirection);
        }
    }

    /**
     * The proxy delegates only onDoubleDrag and onSecondFingerUp to this class and handles the
     * other callbacks itself.
     */
    private class SessionDoubleGestureListener implements DoubleGestureDetector.OnDoubleGestureListener {
        @Override
        public boolean onTwoFingerDown(MotionEvent event) {
            if (gestureListener != null) {
                gestureListener.onGestureStart();
            }

            return true;
        }

        @Override
        public boolean onDoubleDrag(MotionEvent e1, MotionEvent e2) {
            // distanceY is e1's y minus e2's y, so 300 and 260 give 40; the position reported is
            // e1's.
            float distanceY = e1.getY() - e2.getY();
            if (gestureListener != null) {
                gestureListener.onDoubleGestureScroll(e1.getX(), e1.getY(), distanceY);
            }

            return true;
        }

        @Override
        public boolean onDoubleTap3(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onDoubleTouchEnd();
            }

            return true;
        }

        @Override
        public boolean onTwoFingerUp(MotionEvent event) {
            if (gestureListener != null) {
                gestureListener.onGestureRelease();
            }
            return true;
        }

        @Override
        public boolean onSecondFingerUp(MotionEvent event) {
            if (gestureListener != null) {
                gestureListener.onDoubleFingerTap(event.getX(), event.getY());
            }
            return true;
        }
    }

    private class SessionDoubleGestureListenerProxy implements DoubleGestureDetector.OnDoubleGestureListener {
        private SessionDoubleGestureListener doubleListener = new SessionDoubleGestureListener();

        @Override
        public boolean onTwoFingerDown(MotionEvent event) {
            if (isServerGestureMode()) {
                return false;
            }

            if (gestureListener != null) {
                gestureListener.onGestureStart();
            }

            return true;
        }

        @Override
        public boolean onDoubleDrag(MotionEvent e1, MotionEvent e2) {
            if (isServerGestureMode()) {
                return false;
            }

            doubleListener.onDoubleDrag(e1, e2);

            return true;
        }

        /**
         * Not gated by server mode, so it fires in both modes. In server mode the double detector
         * only receives events while triple gestures are enabled.
         */
        @Override
        public boolean onDoubleTap3(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onDoubleTouchEnd();
            }

            return true;
        }

        @Override
        public boolean onTwoFingerUp(MotionEvent event) {
            if (isServerGestureMode()) {
                return false;
            }

            if (gestureListener != null) {
                gestureListener.onGestureRelease();
            }
            return true;
        }

        @Override
        public boolean onSecondFingerUp(MotionEvent event) {
            if (isServerGestureMode()) {
                return false;
            }

            doubleListener.onSecondFingerUp(event);

            return true;
        }
    }

    private class SessionGestureListener extends SingleGestureDetector.SimpleOnGestureListener {
        /**
         * Set between onLongPress and its release. While set, scrolls become onLongPressScroll
         * moves; otherwise onScroll does nothing.
         */
        boolean longPressActive = false;

        @Override
        public boolean onUp(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onGestureRelease();
            }

            // Release is always reported, but finish is reported only after a long press. The flag
            // is cleared only when a listener exists.
            if (longPressActive) {
                if (gestureListener != null) {
                    gestureListener.onGestureFinish(e.getX(), e.getY());
                    longPressActive = false;
                }
            }

            return true;
        }

        @Override
        public void onLongPressUp(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onGestureRelease();
                gestureListener.onGestureFinish(e.getX(), e.getY());
            }

            longPressActive = false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onDoubleTap2(e.getX(), e.getY());
            }

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onDown2();
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onGestureStart();
                gestureListener.onLongPressStart(e.getX(), e.getY());
            }

            longPressActive = true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (longPressActive) {
                if (gestureListener != null) {
                    gestureListener.onLongPressScroll(e2.getX(), e2.getY(),
                        distanceX, distanceY);
                }
            }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onSingleTap(e.getX(), e.getY());
            }

            return true;
        }
    }

    /**
     * Each callback does nothing or returns false in server mode, else it delegates. The field
     * gestureListener shadows the outer field, hence the HdpSurfaceView.this qualifier in onDown.
     */
    private class SessionGestureListenerProxy extends SingleGestureDetector.SimpleOnGestureListener {
        private SessionGestureListener gestureListener = new SessionGestureListener();

        @Override
        public boolean onUp(MotionEvent e) {
            if (isServerGestureMode()) {
                return false;
            }

            gestureListener.onUp(e);

            return true;
        }

        @Override
        public void onLongPressUp(MotionEvent e) {
            if (isServerGestureMode()) {
                return;
            }

            gestureListener.onLongPressUp(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (isServerGestureMode()) {
                return false;
            }

            gestureListener.onDoubleTap(e);

            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (isServerGestureMode()) {
                return false;
            }

            if (HdpSurfaceView.this.gestureListener != null) {
                HdpSurfaceView.this.gestureListener.onDown2();
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (isServerGestureMode()) {
                return;
            }

            gestureListener.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (isServerGestureMode()) {
                return false;
            }

            gestureListener.onScroll(e1, e2, distanceX, distanceY);

            // Always returns false, even after delegating, matching the inner onScroll.
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (isServerGestureMode()) {
                return false;
            }

            gestureListener.onSingleTapUp(e);

            return true;
        }
    }

    /**
     * Draws the connecting background stretched over the whole surface, then centres the loading
     * text on it. Only surfaceCreated calls it, while the surface can be locked.
     */
    private void showWaitPicture(SurfaceHolder holder) {
        if (activity == null) {
            Log.w("HdpSurfaceView", "activity is null , can't show Wait Pic, hdpType:" + hdpType);
            return;
        }
        Log.i("HdpSurfaceView", "Begin show Wait Pic, hdpType:" + hdpType);
        Canvas canvas = holder.lockCanvas();
        canvas.drawBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.vm_connecting_backgroud),
            null, new RectF(0, 0, width, height),null);
        RectF rectBackground = new RectF(0, 0, width, height);

        Paint paintText = new Paint();
        paintText.setStyle(Paint.Style.FILL);
        paintText.setStrokeWidth(8);
        paintText.setTextSize(40);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setColor(Color.WHITE);
        String text = activity.getString(R.string.vm_loading);
        // Draw the text
        Paint.FontMetrics fm = paintText.getFontMetrics();
        // Shifts the baseline so the text's vertical middle lands on the centre. Example: top −40,
        // bottom 10 gives 25 − 10 = 15, so the text spans centre−25 to centre+25.
        float offy = (fm.bottom - fm.top) / 2 - fm.bottom;
        float y = rectBackground.centerY() + offy;
        canvas.drawText(text, rectBackground.centerX(), y, paintText);
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v("HdpSurfaceView", "change: width: " + width + ", height: " + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("HdpSurfaceView", "Begin surfaceCreated, hdpType:" + hdpType);
        Log.i("HdpSurfaceView", "surfaceCreated mWidth:" + width + ", mHeight:" + height);
        // Only on the first creation: hides the activity's waiting layout (VmWindow) or overlay
        // frame (VmActivity with mUiStyle 1), then paints the wait picture onto the surface.
        if (firstSurface) {
            firstSurface = false;
            if (activity != null) {
                if (activity instanceof VmWindow) {
                    VmWindow vmWindow = (VmWindow) activity;
                    vmWindow.hideWaitLayout();
                    showWaitPicture(holder);
                } else if (activity instanceof VmActivity) {
                    VmActivity vmActivity = (VmActivity) activity;
                    if (vmActivity.mUiStyle == 1)
                    {
                        vmActivity.hideOverlayFrame();
                        showWaitPicture(holder);
                    }
                }
            }
        }
        final Surface mainSurface = holder.getSurface();
        // VmWindow hosts hand the surface to native code. Others give it to SessionState together
        // with the codecPending state.
        if (hdpType == 1) {
            HdpNatives.nHdpCreateMainSurface(mainSurface);
        } else {
            SessionState.getInstance().setMainSurface(mainSurface, codecPending);
        }

        // An invalid surface is only logged; configuration proceeds anyway. The decoder is
        // configured at the fixed size, registered as SessionState's codec listener, started and
        // given the UI listener. Clearing codecPending stops recreated surfaces from starting it
        // again.
        if (mediaCodecEnabled && codecPending) {
            if (!getHolder().getSurface().isValid()) {
                Log.e("HdpSurfaceView", "media surface is invalid");
            }
            MediaCodecProxy.getInstance().configureDecoder(getHolder().getSurface(), width, height);
            SessionState.getInstance().setCodecListener(MediaCodecProxy.getInstance());
            MediaCodecProxy.getInstance().startDecoder();
            MediaCodecProxy.getInstance().setUiEventListener(SessionState.getInstance().getUIListener());

            codecPending = false;
        }
        Log.i("HdpSurfaceView", "after startMediaCodec");

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gestureListener != null) {
                    gestureListener.onSurfaceReady();
                }
            }
        });
        // Set after the readiness callback is posted but before it runs, since the post runs later
        // on the handler's thread.
        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v("HdpSurfaceView", "surfaceDestroyed");
        surfaceReady = false;
        // Stopped whenever the codec is enabled, but surfaceCreated restarts it only if
        // codecPending has been raised again.
        if (mediaCodecEnabled) {
            MediaCodecProxy.getInstance().stopDecoder();
        }

        if(hdpType == 1) {
            HdpNatives.nHdpReleaseMainSurface();
        } else {
            // The optional capture runs before releaseMainSurface, at the unscaled size; VmWindow
            // hosts skip it and release through native code.
            if (gestureListener != null && gestureListener.shouldCaptureOnDestroy()) {
                SessionState.getInstance().hdp_capture_screen(width, height);
            }

            SessionState.getInstance().releaseMainSurface();
        }
    }
}

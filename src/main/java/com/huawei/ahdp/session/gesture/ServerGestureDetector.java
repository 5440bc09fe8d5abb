/*
 * Turns Android touch events into PointerInfo records and hands each snapshot to a
 * ServerGestureListener, with a status code chosen per event kind. pointers maps each pointer to
 * its latest state, and every change copies its values into pointerList before the listener is
 * called. onTimeOut, the TimerHandler callback, resends that same list with status 5. A pointer
 * going down starts the hold timer for its slot, and a move or lift clears the slot; the shared
 * timer stops once no slot is set. Cancel reports all 16 slots at once with status 6.
 */
package com.huawei.ahdp.session.gesture;

import android.annotation.SuppressLint;
import android.view.MotionEvent;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.TimerHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerGestureDetector implements TimerHandler.OnTimerListener {
    /**
     * Bits combined into PointerInfo.pointFlag: down and move states are sent with pressed and
     * tracking set, and up is sent alone.
     */
    int flagNone = 0;
    int flagPressed = 0x00000002;
    int flagTracking = 0x00000004;
    int flagDown = 0x00010000;
    int flagMove = 0x00020000;
    int flagUp = 0x00040000;

    /**
     * Number of timer slots, indexed by pointer id; also the number of records cancelAll reports.
     */
    int maxPointers = 16;

    /**
     * Interval in ms passed to TimerHandler for the hold timer.
     */
    int holdTimeout = 200;

    /**
     * One timer shared by all slots; it is created lazily with the interval and index of the first
     * pointer that starts it.
     */
    TimerHandler timer = null;

    /**
     * One entry per pointer id, 1 while a hold timer is wanted; the single shared timer runs
     * while any entry is 1.
     */
    int[] pointerTimerState = new int[maxPointers];

    @SuppressLint("UseSparseArrays")
    Map<Integer, PointerInfo> pointers = new HashMap<Integer, PointerInfo>();

    /**
     * Last snapshot sent to the listener; onTimeOut sends it again.
     */
    List pointerList = null;

    private ServerGestureListener listener = null;

    public ServerGestureDetector(ServerGestureListener listener) {
        this.listener = listener;
        for (int i = 0; i < maxPointers; i++) {
            pointerTimerState[i] = 0;
        }
    }

    /**
     * The index is a pointer id here. Ids outside 0..15 get no timer, and nothing starts while the
     * listener reports gestures blocked.
     */
    private void startPointerTimer(int index, int intervalTime) {
        if (index < 0 || index >= maxPointers) {
            return;
        }
        if (listener != null && listener.isGestureBlocked()) {
            return;
        }
        pointerTimerState[index] = 1;

        // Only the first call fixes the interval and index; later calls restart the same timer if
        // it has stopped.
        if (null == timer) {
            timer = new TimerHandler(this, intervalTime, index);
            timer.startTimer(true);
        } else if (!timer.isInTimer()) {
            timer.startTimer(true);
        }
    }

    private void clearPointerTimer(int index) {
        if (index < 0 || index >= maxPointers) {
            return;
        }
        pointerTimerState[index] = 0;

        // The timer keeps running while any other slot still wants it.
        for (int i = 0; i < maxPointers; i++) {
            if (pointerTimerState[i] == 1) {
                return;
            }
        }
        if (timer != null && timer.isInTimer()) {
            timer.stopTimer();
        }
    }

    private void resetPointerTimers() {
        for (int i = 0; i < maxPointers; i++) {
            pointerTimerState[i] = 0;
        }
        if (timer != null && timer.isInTimer()) {
            timer.stopTimer();
        }
    }

    /**
     * Builds 16 fresh move-flag records, one per id, with zero pressure and position, instead of
     * reading the tracked pointers.
     */
    public void cancelAll() {
        List<PointerInfo> pointers = new ArrayList<PointerInfo>();

        for (int i = 0; i < maxPointers; i++) {
            // pointer type 2: touch
            PointerInfo pointer = new PointerInfo(i, flagMove, 0, 2, 0, 0);
            pointers.add(pointer);
        }
        resetPointerTimers();

        if (listener != null) {
            listener.onPointersChanged(pointers, 6);
        }
    }

    public boolean handleTouch(MotionEvent e) {
        int action = e.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        // action >> 8 is the pointer index, because ACTION_POINTER_INDEX_SHIFT is 8; for
        // ACTION_DOWN and ACTION_MOVE it is 0.
        int pointerIndex = action >> 8;
        int pointerType;

        // The type is taken from the first pointer only: stylus (3) when the server supports pens,
        // otherwise touch (2).
        if (LibHDP.getServerPenSupport() && (android.view.MotionEvent.TOOL_TYPE_STYLUS == e.getToolType(0))) {
            pointerType = 3; // stylus
        } else {
            pointerType = 2; // touch
        }
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                int pointerFlag = flagDown | flagPressed | flagTracking;
                // A new gesture drops any pointers left over from the last one.
                if (this.pointers != null && this.pointers.size() > 0) {
                    this.pointers.clear();
                }

                PointerInfo pointer = new PointerInfo(e.getPointerId(0), pointerFlag, (int) (e.getPressure() * 1000), pointerType, (int) e.getX(0), (int) e.getY(0));

                this.pointers.put(pointerIndex, pointer);

                if (listener != null) {
                    this.pointerList = new ArrayList(this.pointers.values());
                    // pointerList holds the same object, so after the flag change below, onTimeOut
                    // resends this pointer as moving rather than down.
                    listener.onPointersChanged(pointerList, 0);
                }
                pointerFlag = flagMove | flagPressed | flagTracking;
                pointer.pointFlag = pointerFlag;
                this.pointers.put(pointerIndex, pointer);

                startPointerTimer(pointerIndex, holdTimeout);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerFlag = flagDown | flagPressed | flagTracking;
                pointer = new PointerInfo(e.getPointerId(pointerIndex), pointerFlag, (int) (e.getPressure() * 1000), pointerType, (int) e.getX(pointerIndex),
                    (int) e.getY(pointerIndex));
                this.pointers.put(e.getPointerId(pointerIndex), pointer);
                // The hold timer slot is the pointer id, not its index in the event.
                startPointerTimer(e.getPointerId(pointerIndex), holdTimeout);

                if (listener != null) {
                    this.pointerList = new ArrayList(this.pointers.values());
                    listener.onPointersChanged(pointerList, 2);
                }
                pointerFlag = flagMove | flagPressed | flagTracking;
                pointer.pointFlag = pointerFlag;
                pointer.x = (int) e.getX(pointerIndex);
                pointer.y = (int) e.getY(pointerIndex);
                this.pointers.put(e.getPointerId(pointerIndex), pointer);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are skipped when the pointer at index 0 is not tracked.
                if (this.pointers.get(e.getPointerId(pointerIndex)) == null) {
                    break;
                }
                pointerFlag = flagMove | flagPressed | flagTracking;
                for (int i = 0; i < e.getPointerCount(); i++) {
                    // Every current pointer is rebuilt from this event with its own pressure, and
                    // each one's hold timer is cleared.
                    pointer = new PointerInfo(e.getPointerId(i), pointerFlag, (int) (e.getPressure(i) * 1000), pointerType, (int) e.getX(i), (int) e.getY(i));

                    this.pointers.put(e.getPointerId(i), pointer);
                    clearPointerTimer(e.getPointerId(i));
                }
                if (listener != null) {
                    this.pointerList = new ArrayList(this.pointers.values());
                    listener.onPointersChanged(pointerList, 3);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (this.pointers.get(e.getPointerId(pointerIndex)) == null) {
                    break;
                }
                // The lifted pointer is reported with the up flag alone, then removed so later
                // snapshots leave it out.
                pointerFlag = flagUp;
                pointer = new PointerInfo(e.getPointerId(pointerIndex), pointerFlag, (int) (e.getPressure() * 1000), pointerType, (int) e.getX(pointerIndex),
                    (int) e.getY(pointerIndex));
                this.pointers.put(e.getPointerId(pointerIndex), pointer);
                clearPointerTimer(e.getPointerId(pointerIndex));
                if (listener != null) {
                    this.pointerList = new ArrayList(this.pointers.values());
                    listener.onPointersChanged(pointerList, 1);
                }
                this.pointers.remove(e.getPointerId(pointerIndex));
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    this.pointerList = new ArrayList(this.pointers.values());
                    // Marks every remaining pointer as up; the list shares objects with pointers,
                    // which is cleared right after.
                    Iterator iterator = pointerList.iterator();
                    while (iterator.hasNext()) {
                        pointer = (PointerInfo) iterator.next();
                        pointer.pointFlag = flagUp;
                    }
                    listener.onPointersChanged(pointerList, 4);
                }
                this.pointers.clear();
                resetPointerTimers();
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the pointers and timers and tells the listener every pointer is
                // cancelled.
                cancelAll();
                this.pointers.clear();
                break;
            default:
                break;
        }
        // The event is always reported as consumed.
        return true;
    }

    @Override
    public void onTimeOut(int index) {
        if (listener != null && pointerList != null) {
            listener.onPointersChanged(pointerList, 5);
        }
    }

    /**
     * isGestureBlocked only gates the starting of hold timers.
     */
    public interface ServerGestureListener {
        boolean isGestureBlocked();

        void onPointersChanged(List pointers, int status);
    }
}

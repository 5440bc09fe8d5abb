/*
 * Runs a one-shot or repeating timeout and delivers it to a listener on the thread that created
 * the object. A java.util.Timer background thread posts message 1 to a Handler made in the
 * constructor, and that Handler calls onTimeOut with the timer id. inTimer tracks whether a
 * timeout is still pending.
 */
package com.huawei.ahdp.utils;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.Keep;

import java.util.Timer;
import java.util.TimerTask;

@Keep
public class TimerHandler
{
    /**
     * 超时器回调接口
     */
    @Keep
    public interface OnTimerListener
    {
        /**
		 * 定时器超时后外部接口
         * @param id 定时器ID
         */
        void onTimeOut(int id);
    }
    
    private int id;
    private OnTimerListener mListener = null;
    private Timer timer;
    private long outTime = -1;
    private boolean inTimer = false;
    private boolean bLoop = false;
    private Handler handler;

    /**
     * 定时器回调
     *
     * @param listener 定时器listener
     * @param outTime  定时器超时时间(单位: ms)
     * @param id       定时器ID
     */
    public TimerHandler(OnTimerListener listener, long outTime, int id)
    {
        mListener = listener;
        this.outTime = outTime;
        this.id = id;
        // Handler() with no Looper binds to the constructing thread's looper, so this must be
        // built on a thread that has one, and callbacks run there.
        initHandler();
    }


    private void initHandler()
    {
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                        if (mListener != null)
                        {
                            Log.e("HDPTimer", "TimeOut[" + id + "]");
                            mListener.onTimeOut(id);
                        }
                        
                        // A one-shot timer is done after its single delivery, so inTimer is
                        // cleared; a looping one stays active until stopTimer.
                        if (!bLoop)
                        {
                            inTimer = false;
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * 判断当前定时器状态
     *
     * @return true--定时器正在运行, false--定时器没有激活
     */
    public boolean isInTimer()
    {
        return inTimer;
    }

    /**
     * 超时功能动作
     *
     * @param Loop 是否循环
     */
    public void startTimer(boolean Loop)
    {
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        };
        // A daemon Timer thread, which does not keep the process alive; each start makes a new
        // Timer, and the field keeps only the latest one.
        timer = new Timer(true);
        if (!Loop)
        {
            timer.schedule(timerTask, outTime);
            bLoop = false;
        }
        else
        {
            // Fixed-delay repetition: the first firing comes after outTime ms and each later one
            // outTime ms after the previous. Example: outTime 500 fires near 500, 1000 and 1500
            // ms.
            timer.schedule(timerTask, outTime, outTime);
            bLoop = true;
        }
        inTimer = true;
        Log.i("HDPTimer", "startTimer[" + id + "]");
    }

    /**
     * 取消定时器回调
     */
    public void stopTimer()
    {
        // Cancel happens only while inTimer is set; once a one-shot has fired there is nothing
        // left to cancel.
        if (inTimer)
        {
            timer.cancel();
        }
        inTimer = false;
        Log.i("HDPTimer", "stopTimer[" + id + "]");
    }
}

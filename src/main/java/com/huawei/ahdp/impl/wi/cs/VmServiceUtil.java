/*
 * Starts and binds to VmService, keeps its IVmService binder, and uses it to launch and terminate
 * VMs, relaying VM state changes to a VmServiceUtilListener through a registered callback. The
 * constructor starts a hardware-decode check on API 24+, creates a handler thread, starts the
 * service, and calls deathRecipient.binderDied() directly, so the first bind uses the same retry
 * thread as a rebind after the service dies. That thread calls bindService until
 * onServiceConnected sets reVmBound. launchVm waits up to 2 s on bindLock for that bind, then
 * posts the launch to the handler thread. serviceLock pairs the setup in onServiceConnected with
 * binderDied.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.ImageFormat;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.IVmCallback;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.session.VmService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VmServiceUtil {
    /**
     * Assigned in onServiceConnected and cleared in onServiceDisconnected; null means no
     * connection, and launchVm and termVm check it before calling the service.
     */
    protected IVmService vmService;
    /**
     * Set to 1000 by termVm, only after vmTerm returns without throwing.
     */
    protected int exitCode;
    protected boolean vmInstanceActive;
    /* hardware decode usable; handed to launchVm */
    public boolean launchParam = false;
    private Context context = null;
    VmServiceUtilListener listener = null;
    /**
     * Holds the local-time stamp written by launchVm in yyyy-MM-dd HH:mm:ss form, so two launches
     * within the same second get the same id.
     */
    public String instanceId = "";

    public interface VmServiceUtilListener {
        void onVmParamReady(HwCloudParam param);

        void onVmStateChanged(HwCloudParam cloudParam, int result, int errorCode, int errorDetail);
    }

    /**
     * Registered with the service in onServiceConnected; reGetAccessToken is accepted but does
     * nothing.
     */
    protected IVmCallback.Stub vmCallback = new IVmCallback.Stub() {
        // VM state callback from VmService, forwarded to the listener
        @Override
        public void vmStateChanged(HwCloudParam cloudParams, int newState, int reason, int detail) {
            // The listener stays null until init is called, and state changes that arrive before
            // then are dropped.
            if (listener != null) {
                listener.onVmStateChanged(cloudParams, newState, reason, detail);
            }
        }

        @Override
        public void reGetAccessToken() {
        }
    };

    /**
     * serviceLock serialises linking the death recipient and assigning vmService against
     * binderDied; bindLock is the monitor that launchVm waits on and onServiceConnected notifies.
     */
    private final Object serviceLock = new Object();
    private final Object bindLock = new Object();
    /**
     * reVmBound is true between a successful connect and a disconnect, death or termVm. The bind
     * retry thread polls it to know when to stop.
     */
    private boolean reVmBound = false;
    /**
     * Set by launchVm before it waits, so onServiceConnected only notifies once a waiter may
     * exist.
     */
    private boolean waitingForBind = false;

    /**
     * The decode check runs asynchronously, so launchParam stays false until the background
     * task finishes.
     */
    public VmServiceUtil(Context context) {
        // check HW decode capability
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The result is written to launchParam on the main thread by onPostExecute; below API
            // 24 launchParam keeps its false default.
            new HwDecodeCheckTask().execute();
        }

        this.context = context;
        // The handler must exist before launchVm runs, because launchVm posts its parsing and
        // vmLaunch call to this thread rather than running them on the caller's thread.
        HandlerThread thread = new HandlerThread("trmp-aui");
        thread.start();
        handler = new Handler(thread.getLooper());
        // The service is started as well as bound, so it keeps running when the bindings are
        // dropped.
        this.context.startService(new Intent(this.context, VmService.class));
        // Reuses the reconnect path for the first bind: it clears reVmBound and starts the
        // bindService retry thread.
        deathRecipient.binderDied();
    }

    public void init(VmServiceUtilListener listener) {
        this.listener = listener;
    }

    /**
     * The base version returns null; launchVm reads it only for on-demand VMs.
     */
    protected String getSignKey() {
        return null;
    }

    private Handler handler;

    protected class ReVmServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("TrampolineAui", "onServiceConnected begin.");

            // Only the VmService component is handled, and binders for other class names are
            // ignored.
            if (className.getClassName().equals("com.huawei.ahdp.session.VmService")) {
                synchronized (serviceLock) {
                    try {
                        // Linking to death makes deathRecipient rebind if the service process
                        // dies; if linking fails, the error is printed and setup still continues.
                        service.linkToDeath(deathRecipient, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    vmService = IVmService.Stub.asInterface(service);
                    try {
                        vmService.registerCallback(vmCallback);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Setting this flag ends the retry loop in binderDied at its next 200 ms check.
                reVmBound = true;
                if (waitingForBind) {
                    synchronized (bindLock) {
                        bindLock.notify();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            vmService = null;
            reVmBound = false;
        }

        /**
         * If the service is not bound yet, blocks the calling thread for up to 2 s; after a
         * timeout it goes ahead anyway, and the posted task then returns silently if vmService is
         * still null.
         */
        public void launchVm(final String vminfo, final String address, final String mac, final boolean hwDecodeEnabled, final String openId, final String userId, final String accessToken) {
            Log.i("TrampolineAui", "vmlaunch begin... mIsReVmBound: " + reVmBound);
            if (!reVmBound) {
                synchronized (bindLock) {
                    try {
                        waitingForBind = true;
                        bindLock.wait(2000);
                    } catch (InterruptedException e) {
                        Log.w("TrampolineAui", "InterruptedException: " + e.getMessage());
                    }
                }
            }
            // Everything below runs on the handler thread; it quietly stops if the VM info cannot
            // be parsed or no service is connected.
            handler.post(() -> {
                final HwCloudParam param = HwCloudParam.parse(vminfo, address);
                if (param == null) return;
                if (param.onDemandVm)
                    param.setSignKey(getSignKey());
                if (vmService == null) {
                    return;
                }

                try {
                    {
                        // The instance id is a fresh timestamp for each launch and is also kept in
                        // the instanceId field.
                        Date date = new Date();
                        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        instanceId = simple.format(date);
                        param.setInstanceID(instanceId);
                        Log.i("TrampolineAui", "Before mReVmService.vmLaunch. mInstanceID:" + instanceId);
                    }
                    param.setMac(mac);
                    param.setUseHwDecode(hwDecodeEnabled);
                    param.setOpenId(openId);
                    param.setUserId(userId);
                    param.setAccessToken(accessToken);
                    vmService.vmLaunch(param);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            });
        }

        /**
         * Marks the instance inactive, reports that to the service, clears reVmBound and asks the
         * service to terminate. Because reVmBound stays false unless the service reconnects, a
         * later launchVm waits the full 2 s first.
         */
        public void termVm() {
            if (vmService != null) {
                try {
                    vmInstanceActive = false;
                    if (vmService != null) {
                        try {
                            // A failure here is printed but does not stop the vmTerm call that
                            // follows.
                            vmService.setVmInstanceStatus(false);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.v("TrampolineAui", "setVmInstanceStatus mReVmService is null");
                    }
                    reVmBound = false;
                    vmService.vmTerm();
                    exitCode = 1000;
                } catch (RemoteException e) {
                    Log.w("TrampolineAui", "Force HDPClient Quit: " + e.getMessage());
                }
            } else {
                Log.i("TrampolineAui", "vmTerm failed! mReVmService is null.");
            }
        }
    }

    /**
     * Handles both a real binder death and the initial bind that the constructor triggers.
     */
    protected class ReVmDeathRecipient implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            synchronized (serviceLock) {
                Log.i("TrampolineAui", "binderDied, need bindservice.");
                reVmBound = false;
                // Calls bindService up to 10 times, 200 ms apart, stopping once reVmBound turns
                // true. retry++ < 10 passes for retry values 0 to 9, so at most 10 binds occur,
                // logged as retry 1 to 10, over about 2 s.
                new Thread(() -> {
                    int retry = 0;
                    try {
                        while (true) {
                            if (!reVmBound) {
                                if (retry++ < 10) {
                                    Intent intent = new Intent(context, VmService.class);
                                    intent.setAction(IVmService.class.getName());
                                    Log.i("TrampolineAui", "Begin bind VmService, retry: " + retry);
                                    context.bindService(intent, connection, context.BIND_AUTO_CREATE);
                                    Thread.sleep(200);
                                } else {
                                    return;
                                }
                            } else {
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.w("TrampolineAui", "Bind server exception: " + e.getMessage());
                    }
                }).start();
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so both objects exist when the
     * constructor calls binderDied.
     */
    public ReVmDeathRecipient deathRecipient = new ReVmDeathRecipient();
    public ReVmServiceConnection connection = new ReVmServiceConnection();

    public class HwDecodeCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return isHwDecodeSupported();
        }

        @Override
        protected void onPostExecute(Boolean hwDecodeCheckResult) {
            launchParam = hwDecodeCheckResult;
        }

        /**
         * Returns true only if the named AVC decoder can be created, does not explicitly lack
         * adaptive playback, configures onto a 16x16 surface, and reports the rdy key as 1 in its
         * output format. Each early exit releases what was created up to that point.
         */
        protected Boolean isHwDecodeSupported() {
            MediaCodec codec;
            try {
                // A fixed component name is used; any exception, such as the codec not being
                // present on the device, gives false.
                codec = MediaCodec.createByCodecName("OMX.hisi.video.decoder.avc");
            } catch (Exception e) {
                return false;
            }
            if (codec == null) {
                return false;
            }

            MediaCodecInfo codecInfo = codec.getCodecInfo();
            // If codecInfo or the capabilities are null, the adaptive-playback check is skipped
            // rather than treated as a failure.
            if (codecInfo != null) {
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");
                if (capabilities != null && !capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback)) {
                    // unsupport dynamic resolution change
                    Log.w("TrampolineAui", "MediaCodec doesn't support adaptive playback");
                    codec.release();
                    return false;
                }
            }

            // A minimal 16x16 AVC format that carries two vendor keys: req is set to 1 and rdy to
            // -1, and only an output rdy of 1 counts as support.
            MediaFormat format = new MediaFormat();
            format.setInteger(MediaFormat.KEY_WIDTH, 16);
            format.setInteger(MediaFormat.KEY_HEIGHT, 16);
            format.setString(MediaFormat.KEY_MIME, "video/avc");
            format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-req", 1);
            format.setInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy", -1);
            // The ImageReader exists only to supply an output surface for configure; 16x16,
            // YUV_420_888, with up to 2 images.
            ImageReader reader = ImageReader.newInstance(16, 16, ImageFormat.YUV_420_888, 2);
            if (reader == null) {
                codec.release();
                return false;
            }
            Surface mCodecSurface = reader.getSurface();
            if (mCodecSurface == null) {
                codec.release();
                reader.close();
                return false;
            }

            // configure can throw here, and in that case the codec and reader are released.
            try {
                codec.configure(format, mCodecSurface, null, 0);
            } catch (Exception e) {
                codec.release();
                reader.close();
                return false;
            }
            MediaFormat resultFormat = codec.getOutputFormat();
            // Defaults to 0, so a missing output format or a missing key gives false.
            int rdy = 0;
            if (resultFormat != null && resultFormat.containsKey("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy")) {
                rdy = resultFormat.getInteger("vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy");
            }
            codec.release();
            reader.close();
            return rdy == 1;
        }
    }
}

package com.huawei.ahdp.impl;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.MainActivity;
import com.huawei.ahdp.cam.HDPCameraService;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.session.FdRedirProxy;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.utils.SSLSocketFactoryEx;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.engine.ShadowHdpNatives;
import stubs.engine.ShadowHdpPluginNatives;
import stubs.engine.ShadowHwUc;
import stubs.engine.ShadowLibHDP;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device the tests run on: what a device gives the app and Robolectric leaves unset, and what
 * a device does when the app's processes end. The session process (":vm": VmService, the session
 * screens and the engine) ends when the desktop list ends a session and, like the main process,
 * at the end of a test: its service, the engine's sessions and its statics go with it.
 */
public final class TestDevice {
    /**
     * A fixed value, so tests know exactly what the app reads as the device id.
     */
    public static final String ANDROID_ID = "5f2b9c0a7d1e4c36";

    /**
     * Screens started since setUp. They are destroyed newest first at tearDown.
     */
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();
    /**
     * The application setUp last ran for. A different application means a new test has begun.
     */
    private static Application setUpFor;
    private static VmService vmService;

    private TestDevice() {
    }

    /**
     * Every device has an ANDROID_ID. The app reads it through Settings.System, which a device
     * forwards to Settings.Secure and Robolectric keeps apart, so it is put in both.
     */
    public static void androidId() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, ANDROID_ID);
        Settings.System.putString(resolver, Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /**
     * What the launcher, login, desktop and session screens are given on a device: its id, the
     * app's task in front, the services they bind (the clipboard cache; VmService, one service
     * under both of its actions) and the video decoder the desktop list checks for hardware
     * decoding (here one without adaptive playback, so hardware decoding stays off). Once a test;
     * returns VmService.
     */
    public static VmService setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs first, so state left by an earlier test's application cannot make the check below
        // return that test's service.
        forgetEarlierTest();
        // A second call in the same test returns the same service and adds no second codec or
        // binding.
        if (setUpFor == app) {
            return vmService;
        }
        setUpFor = app;
        androidId();
        // the app's task is in front while its screens are shown
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        AppServices.memCache();
        startVmService();
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.hisi.video.decoder.avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        return vmService;
    }

    private static void startVmService() {
        Application app = RuntimeEnvironment.getApplication();
        // One service instance answers bindings under both actions.
        vmService = Robolectric.setupService(VmService.class);
        // A binding is matched on its action as well, so each action is registered separately.
        for (String action : new String[]{IVmService.class.getName(), VmService.class.getName()}) {
            Intent intent = new Intent(app, VmService.class).setAction(action);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, VmService.class), vmService.onBind(intent));
        }
    }

    /** The device trusts this certificate as its only CA (one the user installed) until tearDown. */
    public static void trusts(X509Certificate ca) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with nulls gives an empty store that holds only the entry added next.
        store.load(null, null);
        store.setCertificateEntry("ca", ca);
        File file = File.createTempFile("cacerts", ".p12");
        // The file goes when the JVM exits. tearDown only clears the properties that point to it.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // This password must match trustStorePassword below.
            store.store(out, "changeit".toCharArray());
        }
        // Only trust managers built from the defaults after this point see the new store.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** A screen the test started: it is destroyed when it is closed or at the test's end. */
    public static <T extends Activity> ActivityController<T> started(ActivityController<T> screen) {
        // Clears an earlier test's screens first, so they are not destroyed together with this
        // test's.
        forgetEarlierTest();
        STARTED.add(screen);
        return screen;
    }

    /** The platform destroys a screen that has finished. */
    public static void close(Activity screen) {
        // The loop walks backwards, so removing by index skips no entry. Every controller of that
        // activity is removed.
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            if (STARTED.get(i).get() == screen) {
                STARTED.remove(i).close();
            }
        }
    }

    /**
     * VmService has killed its process: the platform tells the one linked to the old service and
     * starts the service again at the next binding. Returns the new service.
     */
    public static VmService vmProcessKilled(IBinder.DeathRecipient linked) {
        // The old process ends before the new service is registered, so the new one starts with
        // fresh statics. binderDied comes last, so a rebinding from it reaches the new service.
        endVmProcess();
        startVmService();
        linked.binderDied();
        return vmService;
    }

    /** The test's end: the screens it started are destroyed and the processes end. */
    public static void tearDown() {
        forgetEarlierTest();
        // The list is copied and cleared before closing, so nothing changes it while it is walked.
        List<ActivityController<?>> screens = new ArrayList<>(STARTED);
        STARTED.clear();
        // Makes the next setUp run in full.
        setUpFor = null;
        try {
            // Newest first, the way a back stack unwinds.
            for (int i = screens.size() - 1; i >= 0; i--) {
                screens.get(i).close();
            }
            // Destroyed screens may have started bind retries. They must end before the process
            // does.
            awaitBindRetries();
        } finally {
            // Runs even when closing a screen throws, so the next test never inherits the process
            // or the trust store.
            endVmProcess();
            // the main process's WI connections go with it, and the CA the test had the device trust
            SSLSocketFactoryEx.destroy();
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }

    /**
     * The screens' retries to bind VmService (a thread each, started by binderDied: at most ten
     * tries 200 ms apart) end, so none binds in the next test.
     */
    private static void awaitBindRetries() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // Retry threads are recognised by a frame of a lambda in binderDied on their
                // stack.
                if (frame.getMethodName().startsWith("lambda$binderDied")) {
                    try {
                        // Ten tries 200 ms apart take about 2000 ms; 3000 ms leaves room over
                        // that.
                        thread.getKey().join(3000);
                    } catch (InterruptedException e) {
                        // An interruption fails the test instead of being swallowed.
                        throw new IllegalStateException(e);
                    }
                    // One join per thread is enough.
                    break;
                }
            }
        }
    }

    /**
     * The screens of an earlier test that did not end them (its application is gone) are left as
     * they are; its session process ends.
     */
    private static void forgetEarlierTest() {
        // These statics outlive a test's application. A different application means the earlier
        // test never reached tearDown.
        if (setUpFor != null && setUpFor != RuntimeEnvironment.getApplication()) {
            // Its controllers are dropped, not closed: their application is gone.
            STARTED.clear();
            setUpFor = null;
            endVmProcess();
        }
    }

    /**
     * What the session process had already been asked to do runs; then it is gone: the engine
     * stand-ins forget their sessions, and the statics are those of a new process.
     */
    private static void endVmProcess() {
        if (vmService != null) {
            Looper worker = vmService.getHandler().getLooper();
            // quitSafely lets messages already queued run, then ends the loop. join waits up to 5
            // s for that.
            worker.quitSafely();
            try {
                worker.getThread().join(5000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            vmService = null;
        }
        ShadowLibHDP.reset();
        ShadowHdpNatives.reset();
        ShadowHdpPluginNatives.reset();
        ShadowHwUc.reset();
        ShadowProcess.clearKilledProcesses();
        // The singletons are set back to null by reflection, so the next access builds new ones.
        ReflectionHelpers.setStaticField(SessionState.class, "sessionInstance", null);
        ReflectionHelpers.setStaticField(FdRedirProxy.class, "instance", null);
        LibHDP.isCloseDone = true;
        SessionType.setSessionTypeApp(false);
        SessionType.setSessionType(0);
        VmService.runningApps.clear();
        VmService.sessionFlag = false;
        HDPCameraService.activeCameraIndex = -1;
    }
}

package stubs.print;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PrintJobInfo;

import com.huawei.print.FileType;
import com.huawei.print.HwPrintAttributes;
import com.huawei.print.HwPrintJob;
import com.huawei.print.HwPrinterCapabilitiesInfo;
import com.huawei.print.HwPrinterId;
import com.huawei.print.HwPrinterInfo;
import com.huawei.print.IHwPrintDiscoveryCallback;
import com.huawei.print.IHwPrintJobAdapter;
import com.huawei.print.IHwPrintJobChangeCallback;
import com.huawei.print.IHwPrintManager;
import com.huawei.print.ITrackedDeviceInfoChange;
import com.huawei.print.TrackedDeviceInfoChange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's print service app (package com.huawei.printservice, bound with action
 * com.huawei.print.PRINT_MANAGER_SERVICE). Installed into Robolectric, it answers the client's
 * service query and bindService like another process would (every call arrives as a parcel); it
 * reports the printers it was given to discovery, tells a tracked printer's capabilities, and
 * records each job it receives with the document the client writes into the pipe it hands over.
 * Its callbacks reach the client on the main looper.
 */
public class PrintServiceStandIn extends IHwPrintManager.Stub {
    public static final String ACTION = "com.huawei.print.PRINT_MANAGER_SERVICE";
    public static final String PACKAGE = "com.huawei.printservice";
    private final ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".HwPrintManagerService");
    private final Map<HwPrinterInfo, HwPrinterCapabilitiesInfo> printers = new LinkedHashMap<>();
    private final List<IHwPrintDiscoveryCallback> discoveries = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Job> jobs = new ArrayList<>();

    /** A job as the service received it, with the bytes read from the client. */
    public static class Job {
        public HwPrintJob job;
        public HwPrinterInfo printer;
        public volatile byte[] document;
    }

    /** A printer that takes the given paper sizes; its defaults are the first size, colour, one-sided. */
    public HwPrinterInfo addPrinter(String localId, String name, HwPrintAttributes.MediaSize... sizes) {
        HwPrinterInfo printer = new HwPrinterInfo(new HwPrinterId(component, localId), name, "HP",
                Arrays.asList(FileType.PDF, FileType.JPEG));
        HwPrintAttributes defaults = new HwPrintAttributes();
        defaults.setMediaSize(sizes[0]);
        defaults.setColorMode(2);
        defaults.setDuplexMode(1);
        printers.put(printer, new HwPrinterCapabilitiesInfo(Arrays.asList(sizes), defaults, "600x600"));
        return printer;
    }

    /** The printer goes out of reach: discovery is told it was lost. */
    public void lose(final HwPrinterInfo printer) {
        printers.remove(printer);
        for (final IHwPrintDiscoveryCallback callback : new ArrayList<>(discoveries)) {
            post(() -> callback.onPrinterStatusChange(1, printer));
        }
    }

    public List<Job> jobs() {
        return jobs;
    }

    /** Makes the service findable (with the cloud-PC print ability in its meta-data) and bindable. */
    public PrintServiceStandIn install(Application app) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = component.getPackageName();
        resolveInfo.serviceInfo.name = component.getClassName();
        resolveInfo.serviceInfo.metaData = new Bundle();
        resolveInfo.serviceInfo.metaData.putString("support_app_release_cloudpc", "cloudPC");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION), resolveInfo);
        Intent bind = new Intent(ACTION).setClassName(component.getPackageName(), component.getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return PrintServiceStandIn.this.onTransact(code, data, reply, flags);
            }
        });
        return this;
    }

    @Override
    public void startDiscovery(final IHwPrintDiscoveryCallback callback) {
        discoveries.add(callback);
        for (final HwPrinterInfo printer : new ArrayList<>(printers.keySet())) {
            post(() -> {
                if (discoveries.contains(callback)) {
                    callback.onPrinterStatusChange(0, printer);
                }
            });
        }
    }

    @Override
    public void stopDiscovery(IHwPrintDiscoveryCallback callback) {
        discoveries.remove(callback);
    }

    @Override
    public void startTrackDevice(HwPrinterInfo printer, long interval, final ITrackedDeviceInfoChange callback) {
        HwPrinterCapabilitiesInfo capabilities = printers.get(printer);
        if (capabilities == null) {
            post(() -> callback.onDeviceInfoChange(TrackedDeviceInfoChange.RESULT_ERROR_CODE_CONNECT_FAIL, printer));
            return;
        }
        final HwPrinterInfo tracked = new HwPrinterInfo(printer.getId(), printer.getName(), printer.getPrinterType(),
                printer.getSupportFileType());
        tracked.setHwCapabilitiesInfo(capabilities);
        post(() -> callback.onDeviceInfoChange(TrackedDeviceInfoChange.RESULT_CONNECTED, tracked));
        post(() -> callback.onDeviceInfoChange(TrackedDeviceInfoChange.RESULT_GET_CAPABILITY, tracked));
    }

    @Override
    public void stopTrackDevice(HwPrinterInfo printer, ITrackedDeviceInfoChange callback) {
    }

    @Override
    public void print(final HwPrintJob job, HwPrinterInfo printer, IHwPrintJobAdapter adapter,
                      final IHwPrintJobChangeCallback callback) throws RemoteException {
        final Job received = new Job();
        received.job = job;
        received.printer = printer;
        jobs.add(received);
        final ParcelFileDescriptor[] pipe;
        try {
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
        adapter.transferFileContent(job.getFileInfos().get(0), pipe[1]);
        new Thread(() -> {
            // Robolectric's pipe is a file: reading ends at its end, not at the writer's close,
            // so the document is read once the app has closed its end
            long end = System.currentTimeMillis() + 5000;
            ByteArrayOutputStream document = new ByteArrayOutputStream();
            try {
                while (pipe[1].getFileDescriptor().valid() && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                return;
            }
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pipe[0])) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    document.write(buffer, 0, n);
                }
            } catch (IOException e) {
                return;
            }
            received.document = document.toByteArray();
            post(() -> callback.onStatus(PrintJobInfo.STATE_COMPLETED, job));
        }).start();
    }

    private interface Call {
        void run() throws RemoteException;
    }

    private void post(final Call call) {
        main.post(() -> {
            try {
                call.run();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}

/*
 * Links a session's print requests to a print service bound through serviceInfo, in two phases
 * picked by the enumerating flag. While listing, each printer the discovery callback reports is
 * kept in printers and sent to the session as a key=value string. Once startPrintTask queues a job
 * in printTasks, a connect of the head task's printer switches from discovery to tracking that
 * device. A capabilities report opens a settings dialog whose confirm submits the head task. Job
 * completion, failure, cancellation or a track error removes the task, and discovery restarts for
 * the next one.
 */
package com.huawei.ahdp.printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.print.PrintJobInfo;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.hdp.print.IHwPrint;
import com.hdp.print.PrintJobDataEntry;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.printer.entry.PrinterAndJopEntry;
import com.huawei.ahdp.settings.PrinterSettingView;
import com.huawei.ahdp.utils.Log;
import com.huawei.print.Common;
import com.huawei.print.FileInfo;
import com.huawei.print.HwPrintAttributes;
import com.huawei.print.HwPrintJob;
import com.huawei.print.HwPrinterInfo;
import com.huawei.print.IHwPrintDiscoveryCallback;
import com.huawei.print.IHwPrintJobChangeCallback;
import com.huawei.print.IHwPrintManager;
import com.huawei.print.ITrackedDeviceInfoChange;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class HwPrinterManager implements IHwPrint {

	private static final String TAG = "HwPrinterManager";

	/**
	 * 30 000 ms, passed to startTrackDevice along with the printer to track.
	 */
	private static final long TIME_INTERNAL = 30 * 1000;

	private Context context;

	/**
	 * Printers found while listing, in arrival order; startPrintTask falls back to element 0 when
	 * no display name matches.
	 */
	private List<HwPrinterInfo> printers;

    private PrintCallBack printCallBack;

	/**
	 * True after startEnumPrinterList and false from the first valid startPrintTask on; decides
	 * whether a connect event grows the printer list or starts tracking.
	 */
	private boolean enumerating;

	/**
	 * Set by startEnumPrinterList; while it is null, startBindPrintService returns without
	 * binding, so discovery cannot start.
	 */
	private ServiceInfo serviceInfo;

	/**
	 * Remote proxy; null until the service connects, and reset to null on disconnect or destroy.
	 */
	private IHwPrintManager printManager;

	private Timer timer;

	private ITrackedDeviceInfoChange deviceInfoCallback;

	/**
	 * Set when tracking starts and cleared only when the task queue empties; while true,
	 * startPrintTask only queues and leaves restarting discovery to removePrintTaskAt.
	 */
	private boolean tracking = false;

	private IHwPrintJobChangeCallback jobChangeCallback;

	/**
	 * FIFO queue of pending jobs; element 0 is the one tracked, shown in the dialog and printed.
	 */
	private ArrayList<PrinterAndJopEntry> printTasks;

	/**
	 * Receives reports about the printer being tracked; reason 2 opens the settings dialog,
	 * reasons 3 to 9 end the matching task, and other reasons are ignored.
	 */
	private class TrackedDeviceInfoChangeCallback extends ITrackedDeviceInfoChange.Stub {

		@Override
		public void onDeviceInfoChange(int reason, HwPrinterInfo info) {
			Log.d(TAG, "onDeviceInfoChange, reason = " + reason + " info = " + info);
			switch (reason) {
			case 2:
				// Printer capabilities changed
				updatePrinterCapabilities(HwPrinterManager.this, info);
                // The dialog is only shown when a queued task targets this printer by exact local
                // id; the entry's printer info came from the printers list in startPrintTask.
                if (!printTasks.isEmpty()) {
				    int index = indexOfPrinterTask(HwPrinterManager.this, info);
                    if (-1 != index) {
				        info.getHwCapabilitiesInfo();
				        printTasks.get(index).getJobDataEntry();
                        showPrintSettings(printTasks.get(index));
                    } else {
                        Log.d(TAG, "onDeviceInfoChange, this printer has not jop! ");
                    }
                }
                break;
            // printCallBack is used without a null check, so setPrintCallBack must be called
            // before any track error can arrive.
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Track errors
                printCallBack.onTrackError(reason,info);
                Log.i(TAG, "onDeviceInfoChange: track error: " + reason);
                // If no task matches, pos is -1 and removePrintTaskAt removes nothing, but it
                // still restarts discovery while tasks remain.
                int pos = indexOfPrinterTask(HwPrinterManager.this, info);
                removePrintTaskAt(pos);
                break;
			default:
				break;
			}
		}
	}

	/**
	 * Only the three terminal job states remove the job's task; every other status is logged and
	 * ignored.
	 */
	private class HwPrintJobChangeCallback extends IHwPrintJobChangeCallback.Stub {

		@Override
		public void onStatus(int status, HwPrintJob job) {
			Log.d(TAG, "HwPrintJobChangeCallback onStatus: " + status);
			switch (status) {
			case PrintJobInfo.STATE_COMPLETED:
                removeTaskByJob(HwPrinterManager.this, job);
                Log.i(TAG, "HwPrintJobChangeCallback STATE_COMPLETED");
				break;
			case PrintJobInfo.STATE_FAILED:
                removeTaskByJob(HwPrinterManager.this, job);
                Log.i(TAG, "HwPrintJobChangeCallback STATE_FAILED");
				break;
			case PrintJobInfo.STATE_CANCELED:
                removeTaskByJob(HwPrinterManager.this, job);
                Log.i(TAG, "HwPrintJobChangeCallback STATE_CANCELED");
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Binding is what starts the first discovery: once the service connects, discovery begins here
	 * with the shared discovery callback.
	 */
	private ServiceConnection printServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			printManager = IHwPrintManager.Stub.asInterface(binder);
			Log.i(TAG, "onPrintServiceConnected " + name.getPackageName() + " " + name.getClassName() + ",mBinder = "
					+ printManager);
			try {
				printManager.startDiscovery(discoveryCallback);
			} catch (RemoteException e) {
				Log.e(TAG, "startDiscovery print" + e.getLocalizedMessage());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "onPrintServiceDisconnected " + name.getPackageName() + " " + name.getClassName());
			printManager = null;
		}
	};

	/**
	 * Handles change 0 as a printer connect and change 1 as a disconnect; other codes are only
	 * logged. A printer counts as known when its local id contains the local id of a listed
	 * printer.
	 */
	IHwPrintDiscoveryCallback discoveryCallback = new IHwPrintDiscoveryCallback.Stub() {
		@Override
		public void onPrinterStatusChange(int change, HwPrinterInfo printerDeviceInfo) {
			Log.i(TAG, "onPrinterStatusChange begin...");

			boolean isExist = false;
			String id = printerDeviceInfo.getId().getLocalId();
			for (HwPrinterInfo object : printers) {
				if (object != null && id != null && id.contains(object.getId().getLocalId())) {
					isExist = true;
					break;
				}
			}
			// Display name: type, last six id characters, a space, then the name; e.g. type T, id
			// "printer-A1B2C3", name "Office" gives "TA1B2C3 Office". startPrintTask builds the
			// same string to match entry.printerName, so the two must stay identical.
			StringBuffer buffer = new StringBuffer();
			if (id.length() > 6) {
				buffer.append(printerDeviceInfo.getPrinterType()).append(id.substring(id.length() - 6)).append(" ")
						.append(printerDeviceInfo.getName());
			} else {
				buffer.append(printerDeviceInfo.getPrinterType()).append(" ").append(printerDeviceInfo.getName());
			}
			String pn = buffer.toString().trim();

			if (change == 0) {
				Log.i(TAG, "Connect one printer device.");
				// Listing phase: new printers are reported and stored, and already known ones are
				// skipped.
				if (enumerating) {
					if (isExist) {
						return;
					}
					// Sent as
					// "actionType=0;printerID=...;printerName=...;supportFileType=...;printerType=..."
					// with action code 0; the disconnect branch uses the same layout with 1.
					StringBuffer sbStr = new StringBuffer();
					sbStr.append("actionType=0");
					sbStr.append(";printerID=");
					sbStr.append(id);
					sbStr.append(";printerName=");
					sbStr.append(pn);
					sbStr.append(";supportFileType=");
					sbStr.append(printerDeviceInfo.getSupportFileType());
					sbStr.append(";printerType=");
					sbStr.append(printerDeviceInfo.getPrinterType());
					SessionState.getInstance().sendPrinterList(0, sbStr.toString());
					printers.add(printerDeviceInfo);
					Log.i(TAG, "printerDeviceInfo:" + sbStr.toString());

				} else {
					Log.i(TAG, "Begin print task.");
					// Printing phase: tracking starts only when the connected printer's local id
					// equals the head task's exactly, and later tasks wait their turn.
					if (!printTasks.isEmpty()) {
						String firstLocalId = printTasks.get(0).getPrinterInfo().getId().getLocalId();
						if (firstLocalId.equals(id)) {
							startTrackPrinter(HwPrinterManager.this, printerDeviceInfo);
						}
					}
				}

			} else if (change == 1) {
				Log.i(TAG, "Disconnect one printer device.");
				// Disconnects are reported only for printers the list already knows.
				if (!isExist) {
					return;
				}
				StringBuffer sbStr = new StringBuffer();
				sbStr.append("actionType=1");
				sbStr.append(";printerID=");
				sbStr.append(id);
				sbStr.append(";printerName=");
				sbStr.append(pn);
				sbStr.append(";supportFileType=");
				sbStr.append(printerDeviceInfo.getSupportFileType());
				sbStr.append(";printerType=");
				sbStr.append(printerDeviceInfo.getPrinterType());
				SessionState.getInstance().sendPrinterList(1, sbStr.toString());
				printers.remove(printerDeviceInfo);
				Log.i(TAG, "printerDeviceInfo:" + sbStr.toString());

			} else if (change == 2) {
				Log.w(TAG, "status unHandle");
			} else if (change == 3) {
				Log.w(TAG, "status unHandle");
			} else {
				Log.w(TAG, "status unHandle");
			}
		}
	};

	/**
	 * The context must be an Activity, because showPrintSettings casts it to reach runOnUiThread.
	 */
	public HwPrinterManager(Activity activity) {
		deviceInfoCallback = new TrackedDeviceInfoChangeCallback();
		jobChangeCallback = new HwPrintJobChangeCallback();
		printTasks = new ArrayList<PrinterAndJopEntry>();
		printers = new ArrayList<HwPrinterInfo>();
		context = activity;
	}

	/**
	 * Pairs a spinner value with its label; ArrayAdapter shows items through toString, so the
	 * label is what the user sees.
	 */
	static final class SpinnerItem<T> {
		T value;
		CharSequence label;

		SpinnerItem(T value, CharSequence label) {
			this.value = value;
			this.label = label;
		}

		@Override
		public String toString() {
			return label.toString();
		}
	}
    /**
     * Finds the first task whose job equals the given job; when none matches, index stays -1,
     * nothing is removed, and discovery still restarts if tasks remain.
     */
    static void removeTaskByJob(HwPrinterManager hwPrinterManager, HwPrintJob job) {
        int index = -1;
        for (int i = 0; i < hwPrinterManager.printTasks.size(); i++) {
            if (hwPrinterManager.printTasks.get(i).getPrintJob().equals(job)) {
                index = i;
                break;
            }
        }
        hwPrinterManager.removePrintTaskAt(index);
    }

	/**
	 * Copies new capabilities onto the first stored printer with the same local id; with no match,
	 * nothing changes.
	 */
	static void updatePrinterCapabilities(HwPrinterManager hwPrinterManager, HwPrinterInfo printerInfo) {
		for (int i = 0; i < hwPrinterManager.printers.size(); i++) {
			HwPrinterInfo tmp = hwPrinterManager.printers.get(i);
			if (tmp.getId().getLocalId().equals(printerInfo.getId().getLocalId())) {
				tmp.setHwCapabilitiesInfo(printerInfo.getHwCapabilitiesInfo());
				break;
			}
		}
	}

	/**
	 * Returns the index of the first task whose printer has the same local id as printerInfo, or
	 * -1 when the queue is empty or nothing matches.
	 */
	static int indexOfPrinterTask(HwPrinterManager task, HwPrinterInfo printerInfo) {
		int index = -1;
		if (task.printTasks != null && !task.printTasks.isEmpty()) {
			for (int i = 0; i < task.printTasks.size(); i++) {
				if (task.printTasks.get(i).getPrinterInfo().getId().getLocalId().equals(printerInfo.getId().getLocalId())) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

    /**
     * When not yet connected, it binds instead, and the connection callback then starts discovery;
     * otherwise it restarts discovery on the live proxy.
     */
    private void startDiscoveryPrinter() {
        Log.i(TAG, "startDiscoveryPrinter begin.");
        if (printManager == null) {
            Log.d(TAG, "printService is null, start bind");
            startBindPrintService();
        } else {
            try {
                printManager.startDiscovery(discoveryCallback);
            } catch (RemoteException e) {
                Log.e(TAG, "startDiscovery printer exception: " + e.getMessage());
            }
        }
    }

    /**
     * Uses an intent with the print manager action, aimed at the component named by serviceInfo;
     * returns quietly without a context or serviceInfo.
     */
    private void startBindPrintService() {
        if (context == null) {
            return;
        }
        Log.d(TAG, "startBindPrintService");
        if (serviceInfo == null) {
            Log.i(TAG, "startBindService: mServiceInfo is null");
            return;
        }
        Intent intent = new Intent("com.huawei.print.PRINT_MANAGER_SERVICE");
        intent.setClassName(serviceInfo.packageName, serviceInfo.name);
        context.bindService(intent, printServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Every exception is caught and logged, so callers such as startTrackPrinter carry on to
     * tracking even if stopping fails.
     */
    private void stopDiscoveryPrinter() {
        Log.i(TAG, "stopDiscoveryPrinter begin.");
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (printManager != null) {
                printManager.stopDiscovery(discoveryCallback);
            }

        } catch (RemoteException e) {
            Log.e(TAG, "stopDiscovery printer exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "stopDiscovery printer exception: " + e.getMessage());
        }
        Log.i(TAG, "stopDiscoveryPrinter end.");
    }

    /**
     * Order matters: discovery stops first, and any tracking of this printer with the shared
     * callback is stopped before it is started again. tracking is set before the remote call, so
     * it stays true even if that call throws.
     */
    static void startTrackPrinter(HwPrinterManager hwPrinterManager, HwPrinterInfo printerInfo) {
        Log.i(TAG, "Begin start track printer.");
        hwPrinterManager.stopDiscoveryPrinter();
        hwPrinterManager.stopTrackPrinter(printerInfo);
        try {
            hwPrinterManager.tracking = true;
            hwPrinterManager.printManager.startTrackDevice(printerInfo, TIME_INTERNAL, hwPrinterManager.deviceInfoCallback);
        } catch (RemoteException e) {
            Log.e(TAG, "start track printer" + e.getLocalizedMessage());
        }
    }

    /**
     * Needs a connected printManager; only RemoteException is caught.
     */
    private void stopTrackPrinter(HwPrinterInfo printerInfo) {
        try {
            printManager.stopTrackDevice(printerInfo, deviceInfoCallback);
        } catch (RemoteException e) {
            Log.e(TAG, "stop track printer" + e.getLocalizedMessage());
        }
    }

	/**
	 * Acts only while connected: it stops discovery, unbinds and drops the proxy, while the
	 * printer list and task queue are left as they are.
	 */
	public void destroy() {
		Log.i(TAG, "onHandleDestroy begin...");
		if (printManager != null) {
			stopDiscoveryPrinter();
			if (context != null) {
				context.unbindService(printServiceConnection);
			}
			printManager = null;
		}
	}

	/**
	 * Cancel path for the head task; needs a non-empty queue, as get(0) throws on an empty list.
	 * It stops tracking that task's printer, then removes it, which restarts discovery if more
	 * tasks remain.
	 */
	public void removePrintTask() {
		Log.i(TAG, "removePrintTask: ");
		stopTrackPrinter(printTasks.get(0).getPrinterInfo());
		removePrintTaskAt(0);
	}

    static void printEntry(HwPrinterManager hwPrinterManager, PrinterAndJopEntry printerAndJopEntry) {
        hwPrinterManager.submitPrintJob(printerAndJopEntry,null);
    }

	/**
	 * Called from the dialog's confirm with the user's attributes; a copy count of 0 or less is
	 * raised to 1 by submitPrintJob.
	 */
	public void printWithAttributes(HwPrintAttributes attributes,int copies) {
        if (printTasks == null || printTasks.isEmpty()) {
            return;
        }
        PrinterAndJopEntry printerAndJopEntry = printTasks.get(0);
        printerAndJopEntry.getPrintJob().setCopies(copies);
        submitPrintJob(printerAndJopEntry,attributes);
	}

    /**
     * Does nothing while disconnected. When no attributes are given, they are built from the
     * printer's capabilities, and that can yield null. The task stays queued until the job
     * callback reports a terminal state.
     */
    private void submitPrintJob(PrinterAndJopEntry entry,HwPrintAttributes printAttributes) {
        if (printManager != null) {
            try {
                HwPrinterInfo printerInfo = entry.getPrinterInfo();
                MyPrintJobAdapter printJobAdapter = new MyPrintJobAdapter(context,entry.getData(), entry.getData().length);
                HwPrintJob printJob = entry.getPrintJob();
                if (printAttributes == null) {
                    printAttributes = buildPrintAttributes(entry);
                }
                printJob.setPrintAttributes(printAttributes);
                if (printJob.getCopies() <= 0) {
                    printJob.setCopies(1);
                }

                printManager.print(printJob,printerInfo,printJobAdapter,jobChangeCallback);
                // Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one, such as the UI thread the confirm button runs on; tracking stops
                // 300 ms after submission.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopTrackPrinter(printerInfo);
                    }
                },300);
            } catch (RemoteException e) {
                Log.e(TAG, "printWithNoPreview " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * An index of -1 or one past the end removes nothing. If tasks remain, discovery restarts so
     * the next head's printer is caught on connect; if the queue is empty, tracking is cleared so
     * the next startPrintTask starts discovery itself.
     */
    private void removePrintTaskAt(int pos) {
        if (-1 != pos && printTasks.size() > pos) {
            printTasks.remove(pos);
        }
        if (!printTasks.isEmpty()) {
            startDiscoveryPrinter();
        } else {
            tracking = false;
            Log.d(TAG, "finish all task");
        }
    }

    /**
     * Returns null when the printer or its capabilities are unknown. Otherwise it starts from the
     * capabilities' default attributes and overrides pixels, colour, duplex and paper size from
     * the job data.
     */
    @NonNull
    private HwPrintAttributes buildPrintAttributes(PrinterAndJopEntry entry) {
        if (entry.getPrinterInfo() == null || entry.getPrinterInfo().getHwCapabilitiesInfo() == null) {
            Log.i(TAG, "CapabilitiesInfo is null");
            return null;
        } else {
            HwPrintAttributes hwPrintAttributes = entry.getPrinterInfo().getHwCapabilitiesInfo().getDefaults();
            if (entry.getPrinterInfo().getHwCapabilitiesInfo().getDefaultPixels() != null) {
                hwPrintAttributes.setPixels(entry.getPrinterInfo().getHwCapabilitiesInfo().getDefaultPixels());
            }
        /*
		 * color mode
		 */
            if (entry.getJobDataEntry().colorMode == 2) {
                hwPrintAttributes.setColorMode(2);
            } else {
                hwPrintAttributes.setColorMode(1);
            }
        /*
		 * Duplex mode
		 */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (entry.getJobDataEntry().duplexMode == 2) {
                    hwPrintAttributes.setDuplexMode(2);
                } else if (entry.getJobDataEntry().duplexMode == 3) {
                    hwPrintAttributes.setDuplexMode(4);
                } else {
                    hwPrintAttributes.setDuplexMode(1);
                }
            }
		/*
		 * Paper size
		 */
            boolean mediaFind = false;
            // The converted paper id is looked up among the supported sizes, unless the conversion
            // yields the UNKNOWN_PORTRAIT id, which skips the lookup.
            String mediaSizeId = MediaSizeCovertUtil.getInstance(context).toMediaSizeId(entry.getJobDataEntry().paperSize);
            if (!mediaSizeId.equals(HwPrintAttributes.MediaSize.UNKNOWN_PORTRAIT.getId())) {
                List<HwPrintAttributes.MediaSize> list = new ArrayList<>(entry.getPrinterInfo().getHwCapabilitiesInfo().getMediaSizes());
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getId().equals(mediaSizeId)) {
                        hwPrintAttributes.setMediaSize(list.get(i));
                        mediaFind = true;
                        break;
                    }
                }
            }
            if (!mediaFind) {
                // Pick the supported media size closest to the requested paper dimensions
                int printWidth = entry.getJobDataEntry().paperWidth;
                int printHeight = entry.getJobDataEntry().paperHeight;
                List<HwPrintAttributes.MediaSize> list = new ArrayList<>(entry.getPrinterInfo().getHwCapabilitiesInfo().getMediaSizes());
                int count = list.size();
                int matchItemId = 0;
                int distance = 0;
                for (int i = 0; i < count; i++) {
                    HwPrintAttributes.MediaSize mediaSize = list.get(i);
                    int tempDistance = (mediaSize.getWidthMils() - printWidth) * (mediaSize.getWidthMils() - printWidth)
                            + (mediaSize.getHeightMils() - printHeight) * (mediaSize.getHeightMils() - printHeight);
                    Log.e(TAG, "i = " + i + "; tempDistance = " + tempDistance);
                    if (i == 0 || tempDistance < distance) {
                        distance = tempDistance;
                        matchItemId = i;
                    }
                }
                Log.e(TAG, "matchItemId = " + matchItemId + list.get(matchItemId).toString());
                hwPrintAttributes.setMediaSize(list.get(matchItemId));
            }
            return hwPrintAttributes;
        }
	}

    /**
     * Lets the user change the paper size, colour, two-sided mode and copies of the job before it
     * is printed; the choices start from the job's own settings and the printer's paper sizes.
     * Confirm prints the head task with them, cancel drops it.
     */
    private void showPrintSettings(final PrinterAndJopEntry entry) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One attributes object is shared by all three spinner listeners and the confirm
                // listener, so each selection changes it in place and confirm submits it.
                HwPrintAttributes attributes = buildPrintAttributes(entry);
                View view = LayoutInflater.from(context).inflate(R.layout.dialog_print_settings, null);
                AlertDialog dialog = new AlertDialog.Builder(context).setTitle(entry.getPrinterInfo().getName())
                        .setView(view).create();

                List<SpinnerItem> sizes = new ArrayList<>();
                for (HwPrintAttributes.MediaSize size : entry.getPrinterInfo().getHwCapabilitiesInfo().getMediaSizes()) {
                    sizes.add(new SpinnerItem<>(size, size.getLabel()));
                }
                MediaSizeSelectedListener sizeListener = new MediaSizeSelectedListener();
                sizeListener.attributes = attributes;
                // Each spinner starts on the entry matching the built attributes and then writes
                // any new choice back into them.
                sizeListener.adapter = bindSpinner(view, R.id.print_media_size, sizes, attributes.getMediaSize(), sizeListener);

                List<SpinnerItem> colorModes = new ArrayList<>();
                colorModes.add(new SpinnerItem<>(1, context.getString(R.string.print_color_mono)));
                colorModes.add(new SpinnerItem<>(2, context.getString(R.string.print_color_color)));
                ColorModeSelectedListener colorListener = new ColorModeSelectedListener();
                colorListener.attributes = attributes;
                colorListener.adapter = bindSpinner(view, R.id.print_color_mode, colorModes, attributes.getColorMode(), colorListener);

                List<SpinnerItem> duplexModes = new ArrayList<>();
                duplexModes.add(new SpinnerItem<>(1, context.getString(R.string.print_duplex_none)));
                duplexModes.add(new SpinnerItem<>(2, context.getString(R.string.print_duplex_long)));
                duplexModes.add(new SpinnerItem<>(4, context.getString(R.string.print_duplex_short)));
                DuplexModeSelectedListener duplexListener = new DuplexModeSelectedListener();
                duplexListener.attributes = attributes;
                duplexListener.adapter = bindSpinner(view, R.id.print_duplex_mode, duplexModes, attributes.getDuplexMode(), duplexListener);

                PrintConfirmClickListener confirmListener = new PrintConfirmClickListener();
                confirmListener.dialog = dialog;
                confirmListener.attributes = attributes;
                confirmListener.settingView = (PrinterSettingView) view.findViewById(R.id.print_copies);
                confirmListener.manager = HwPrinterManager.this;
                view.findViewById(R.id.print_confirm).setOnClickListener(confirmListener);
                // Cancel drops the head task through removePrintTask.
                CancelPrintClickListener cancelListener = new CancelPrintClickListener();
                cancelListener.dialog = dialog;
                cancelListener.manager = HwPrinterManager.this;
                view.findViewById(R.id.print_cancel).setOnClickListener(cancelListener);
                dialog.show();
            }
        });
    }

    /**
     * Preselection compares each item's value with selected using equals, so Integer modes match
     * boxed mode values, and the last match wins. With no match, the spinner stays on its first
     * item.
     */
    private ArrayAdapter<SpinnerItem> bindSpinner(View view, int spinnerId, List<SpinnerItem> items, Object selected,
                                                  AdapterView.OnItemSelectedListener listener) {
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        Spinner spinner = (Spinner) view.findViewById(spinnerId);
        spinner.setAdapter(adapter);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value.equals(selected)) {
                spinner.setSelection(i);
            }
        }
        spinner.setOnItemSelectedListener(listener);
        return adapter;
    }

    /**
     * Stores the service info before discovery, because binding needs it, and enters the listing
     * phase.
     */
    @Override
	public void startEnumPrinterList(ServiceInfo serverInfo) {
		serviceInfo = serverInfo;
		enumerating = true;
		startDiscoveryPrinter();
	}

    /**
     * Rejects null data, a length mismatch and an empty printer list, so the printing phase can
     * only begin after at least one printer was found.
     */
    @Override
    public void startPrintTask(byte[] data, int dataLength, PrintJobDataEntry entry) {
        Log.i(TAG, "startPrintTask: Begin start a print task..");
        if (data == null) {
            Log.e(TAG, "printBuffer is null!");
            return;
        } else if (data.length != dataLength) {
            Log.e(TAG, "Data and data length do not match!");
            return;
        } else if (printers.isEmpty()) {
            Log.e(TAG, "No printer discovered!");
            return;
        }

        // Leaves the listing phase, so later connect events drive printing instead of growing the
        // list.
        enumerating = false;
        boolean isExist = false;
        HwPrinterInfo printerInfo = printers.get(0);
        // Picks the printer whose display name, built as in the discovery callback, equals
        // entry.printerName, and falls back to the first discovered printer.
        for (HwPrinterInfo object : printers) {
            String printerName = null;
            String id = object.getId().getLocalId();
            StringBuffer buffer = new StringBuffer();
            if (id.length() > 6) {
                buffer.append(object.getPrinterType()).append(id.substring(id.length() - 6)).append(" ").append(object.getName());
            } else {
                buffer.append(object.getPrinterType()).append(" ").append(object.getName());
            }
            printerName = buffer.toString().trim();
            if (printerName.equals(entry.printerName)) {
                printerInfo = object;
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            printerInfo = printers.get(0);
        }
        // The job holds a single file entry, named by entry.fileName and sized by the data length.
        ArrayList<FileInfo> jobFiles = new ArrayList<FileInfo>();
        FileInfo fileInfo = Common.newFileInfo(entry.fileName, data.length);
        jobFiles.add(fileInfo);
        HwPrintJob printJob = HwPrintJob.create(jobFiles, printerInfo.getId(), entry.jobName);
        printJob.setForcePrint(false);
        PrinterAndJopEntry printerAndJopEntry = new PrinterAndJopEntry(printJob,printerInfo,data,entry);
        // New tasks join the tail. While another task is being tracked, this one waits until
        // removePrintTaskAt restarts discovery.
        printTasks.add(printerAndJopEntry);
        if (!tracking) {
            startDiscoveryPrinter();
        }
    }

    /**
     * Gets the track error reason, from 3 to 9, and the printer it concerns.
     */
    public interface PrintCallBack{
        void onTrackError(int error,HwPrinterInfo printerInfo);
    }

    public void setPrintCallBack(PrintCallBack printCallBack) {
        this.printCallBack = printCallBack;
    }
}

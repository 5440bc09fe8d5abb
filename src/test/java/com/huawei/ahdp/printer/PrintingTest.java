/*
 * Tests printing in two ways. HwPrinterManager enumerates the printers of a PrintServiceStandIn
 * that is installed in the application, opens the print settings dialog for a job, and hands the
 * confirmed job to that service. HwPrinterUtil sends image jobs to the print SDK's PrintUtil.
 * setUp registers two printers, Office with A4 and Letter and Lab with A4 and A3, installs the
 * service before it builds the activity, and starts a WiStandIn server for the session test. The
 * main looper is idled by hand, so work posted by enumeration, the dialog and the copy buttons
 * runs only when a test calls idle or waitFor.
 */
package com.huawei.ahdp.printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.print.PrintAttributes;
import android.widget.Spinner;

import com.hdp.print.PrintJobDataEntry;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.wi.cs.Sessions;
import com.hp.mss.hpprint.model.ImagePrintItem;
import com.hp.mss.hpprint.model.PrintJobData;
import com.hp.mss.hpprint.model.asset.ImageAsset;
import com.hp.mss.hpprint.util.PrintUtil;
import com.huawei.ahdp.core.R;
import com.huawei.print.HwPrintAttributes;
import com.huawei.print.HwPrintAttributes.MediaSize;
import com.huawei.print.HwPrinterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.engine.EngineSession;
import stubs.engine.ShadowLibHDP;
import stubs.print.PrintServiceStandIn;
import stubs.wi.WiStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    /**
     * Each media size has an id, a label and two dimensions; the custom-size test compares these
     * dimensions.
     */
    private static final MediaSize A4 = new MediaSize("ISO_A4", "A4", 8270, 11690);
    private static final MediaSize LETTER = new MediaSize("NA_LETTER", "Letter", 8500, 11000);
    private static final MediaSize A3 = new MediaSize("ISO_A3", "A3", 11690, 16540);

    private Activity activity;
    private WiStandIn wi;
    private PrintServiceStandIn service;
    private HwPrinterInfo office;
    private HwPrinterInfo lab;

    @Before
    public void setUp() throws Exception {
        service = new PrintServiceStandIn();
        office = service.addPrinter("PRN-0001-OFFICE", "Office", A4, LETTER);
        lab = service.addPrinter("PRN-0002-LAB001", "Lab", A4, A3);
        service.install(RuntimeEnvironment.getApplication());
        // A bare Activity gives the manager and its dialogs a context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wi = new WiStandIn().start();
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
        wi.stop();
    }

    /**
     * Job: the desktop's printing. In a session opened from the start, the desktop asks for the
     * printers: the session reports the print service's printers (and one that goes away); the
     * desktop prints on one, the user adjusts the job in the print settings and the service
     * receives it.
     */
    @Test
    public void desktopJobPrintsWithTheSettingsChosenInTheDialog() {
        // Logs bob in and opens his only desktop; ShadowLibHDP.last() is that session's engine.
        Sessions.desktopFromStart(wi);
        EngineSession engine = ShadowLibHDP.last();
        ShadowLibHDP.requestPrinters();
        // The first request reports the two printers with actionType=0; losing Office adds a third
        // entry with actionType=1 and the same printer id.
        Sessions.waitFor(() -> engine.printers.size() == 2);
        service.lose(office);
        Sessions.waitFor(() -> engine.printers.size() == 3);
        // The expected names put the id's last segment after "HP" and then the printer name, e.g.
        // PRN-0002-LAB001 and Lab give "HPLAB001 Lab".
        assertTrue(engine.printers.get(0).startsWith("actionType=0;printerID=PRN-0001-OFFICE;printerName=HPOFFICE Office;"));
        assertTrue(engine.printers.get(1).startsWith("actionType=0;printerID=PRN-0002-LAB001;printerName=HPLAB001 Lab;"));
        assertTrue(engine.printers.get(2).startsWith("actionType=1;printerID=PRN-0001-OFFICE;"));

        byte[] document = "%PDF-1.4 desktop job".getBytes(StandardCharsets.US_ASCII);
        // A4 (9), colour, long edge, portrait
        ShadowLibHDP.desktopPrints("report.pdf", "HPLAB001 Lab", 9, 2, 2, 1, 0, 0, document);
        Sessions.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.print_media_size) != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner sizes = dialog.findViewById(R.id.print_media_size);
        // The defaults come from the job: A4 is selected, and A3 is the second entry because Lab
        // takes A4 and A3.
        assertEquals("A4", sizes.getSelectedItem().toString());
        assertEquals("A3", sizes.getAdapter().getItem(1).toString());
        assertEquals(activity.getString(R.string.print_color_color),
                ((Spinner) dialog.findViewById(R.id.print_color_mode)).getSelectedItem().toString());
        // A3, colour position 0, duplex position 2, and two taps on plus raise the copies from 1
        // to 3; the colour and duplex positions come back as attribute values 1 and 4.
        sizes.setSelection(1);
        ((Spinner) dialog.findViewById(R.id.print_color_mode)).setSelection(0);
        ((Spinner) dialog.findViewById(R.id.print_duplex_mode)).setSelection(2);
        dialog.findViewById(R.id.ic_plus).performClick();
        dialog.findViewById(R.id.ic_plus).performClick();
        // Lets the posted copy-count updates run before confirm reads the dialog.
        idle();
        dialog.findViewById(R.id.print_confirm).performClick();

        PrintServiceStandIn.Job printed = awaitJob(0);
        assertEquals(lab, printed.printer);
        HwPrintAttributes attributes = printed.job.getPrintAttributes();
        assertEquals("ISO_A3", attributes.getMediaSize().getId());
        assertEquals(1, attributes.getColorMode());
        assertEquals(4, attributes.getDuplexMode());
        assertEquals(3, printed.job.getCopies());
        // The service receives the document bytes unchanged.
        assertArrayEquals(document, printed.document);
    }

    /** The job's own settings, mapped onto what the printer takes, are the dialog's defaults. */
    @Test
    public void jobSettingsMapToPrinterAttributes() {
        MediaSizeCovertUtil sizes = MediaSizeCovertUtil.getInstance(activity);
        // Job paper codes map to media ids: 9 to ISO_A4, 1 to NA_LETTER, and code 256 to the
        // platform's unknown-portrait id.
        assertEquals("ISO_A4", sizes.toMediaSizeId(9));
        assertEquals("NA_LETTER", sizes.toMediaSizeId(1));
        assertEquals(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT.getId(), sizes.toMediaSizeId(256));

        HwPrinterManager manager = new HwPrinterManager(activity);
        // Enumeration must run, with the looper idled, before a task; otherwise the job is
        // dropped, as the jobBeforeAnyPrinterIsFoundIsDropped test shows.
        manager.startEnumPrinterList(HwPrinterUtil.findCloudPrintServiceInfo(activity));
        idle();
        byte[] document = {1};
        // a custom paper size closest to Letter, monochrome, short edge
        PrintJobDataEntry custom = job("HP-OFFICE Office", 256, 1, 3);
        // The custom size 8400×11100 differs from Letter (8500×11000) by 100+100 = 200 and from A4
        // (8270×11690) by 130+590 = 720, so Letter is chosen.
        custom.paperWidth = 8400;
        custom.paperHeight = 11100;
        manager.startPrintTask(document, 1, custom);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Letter", ((Spinner) dialog.findViewById(R.id.print_media_size)).getSelectedItem().toString());
        assertEquals(activity.getString(R.string.print_color_mono),
                ((Spinner) dialog.findViewById(R.id.print_color_mode)).getSelectedItem().toString());
        assertEquals(activity.getString(R.string.print_duplex_short),
                ((Spinner) dialog.findViewById(R.id.print_duplex_mode)).getSelectedItem().toString());
        // Cancelling leaves the service without jobs.
        dialog.findViewById(R.id.print_cancel).performClick();
        idle();
        assertTrue(service.jobs().isEmpty());
    }

    /** A job that comes before any printer is found is dropped. */
    @Test
    public void jobBeforeAnyPrinterIsFoundIsDropped() {
        // No enumeration has run, so no printer is known and nothing reaches the service.
        new HwPrinterManager(activity).startPrintTask(new byte[]{1}, 1, job("HPOFFICE Office", 9, 2, 1));
        idle();
        assertTrue(service.jobs().isEmpty());
    }

    @Test
    public void imageJobGoesToThePrintSdk() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // 100×80 = 8000 pixels is over 5000, so each side is halved and the width becomes 50.
        Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Paper 8 with orientation 2 comes out as landscape ISO A3, colour 2 as colour, and duplex
        // 1 as none.
        PrintJobDataEntry entry = job("", 8, 2, 1);
        entry.fileName = "scan.png";
        entry.orientation = 2;
        new HwPrinterUtil(activity).startPrintTask(png.toByteArray(), png.size(), entry);

        List<PrintJobData> jobs = PrintUtil.getPrintedJobs();
        // The newest entry in the printed list is the job this test sent.
        PrintJobData printed = jobs.get(jobs.size() - 1);
        assertEquals("scan.png", printed.getJobName());
        // images over 5000 pixels are halved on each side
        ImageAsset image = (ImageAsset) ((ImagePrintItem) printed.getPrintItems().get(0)).getAsset();
        assertEquals(50, image.getBitmap().getWidth());
        PrintAttributes attributes = printed.getPrintAttributes();
        assertEquals(PrintAttributes.MediaSize.ISO_A3.asLandscape(), attributes.getMediaSize());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, attributes.getColorMode());
        assertEquals(PrintAttributes.DUPLEX_MODE_NONE, attributes.getDuplexMode());
    }

    /** A document that comes without its job's settings is not printed. */
    @Test
    public void documentWithoutJobSettingsIsNotPrinted() {
        // The count taken before the call shows that a null entry adds no job.
        int printed = PrintUtil.getPrintedJobs().size();
        byte[] document = "%PDF-1.4 desktop job".getBytes(StandardCharsets.US_ASCII);
        new HwPrinterUtil(activity).startPrintTask(document, document.length, null);
        assertEquals(printed, PrintUtil.getPrintedJobs().size());
    }

    /**
     * Builds a job with portrait orientation 1, file name report.pdf and job name report, plus the
     * given printer, paper, colour and duplex.
     */
    private static PrintJobDataEntry job(String printerName, int paperSize, int colorMode, int duplexMode) {
        PrintJobDataEntry entry = new PrintJobDataEntry();
        entry.printerName = printerName;
        entry.paperSize = paperSize;
        entry.colorMode = colorMode;
        entry.duplexMode = duplexMode;
        entry.orientation = 1;
        entry.fileName = "report.pdf";
        entry.jobName = "report";
        return entry;
    }

    /**
     * Polls for up to 5 s and idles the looper on each pass; a job counts only once its document
     * has been set.
     */
    private PrintServiceStandIn.Job awaitJob(int index) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (service.jobs().size() > index && service.jobs().get(index).document != null) {
                return service.jobs().get(index);
            }
            Thread.yield();
        }
        throw new AssertionError("no print job reached the service");
    }

    /**
     * Runs all tasks due on the main looper, including work posted by the manager and the dialog.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

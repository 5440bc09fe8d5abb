/*
 * Turns a print request from the remote session into an Android print job.
 * findCloudPrintServiceInfo picks an installed print service that declares the required metadata.
 * startEnumPrinterList reports one fixed printer back through SessionState. startPrintTask stores
 * the received bytes, builds PrintAttributes from the job entry, wraps the bytes as an image or
 * PDF asset in a PrintJobData, and hands that to PrintUtil to open printing. fileName,
 * printAttributes, scaleType and margins live in fields and persist from one task to the next.
 */
package com.huawei.ahdp.printer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintAttributes.Margins;
import android.print.PrintAttributes.MediaSize;
import android.util.DisplayMetrics;

import com.hdp.print.IHwPrint;
import com.hdp.print.PrintJobDataEntry;
import com.hp.mss.hpprint.model.ImagePrintItem;
import com.hp.mss.hpprint.model.PDFPrintItem;
import com.hp.mss.hpprint.model.PrintItem;
import com.hp.mss.hpprint.model.PrintItem.ScaleType;
import com.hp.mss.hpprint.model.PrintJobData;
import com.hp.mss.hpprint.model.asset.ImageAsset;
import com.hp.mss.hpprint.model.asset.PDFAsset;
import com.hp.mss.hpprint.util.PrintUtil;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.utils.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HwPrinterUtil implements IHwPrint {
    /**
     * A service qualifies only if its metadata holds this key with exactly this value, compared
     * with equals.
     */
    public static final String PRINT_ABILITY_KEY = "support_app_release_cloudpc";
    public static final String PRINT_ABILITY_VALUE = "cloudPC";
    public static final String PRINT_SERVICE_ACTION = "com.huawei.print.PRINT_MANAGER_SERVICE";
    /**
     * Consulted only to break a tie when two or more services qualify.
     */
    public static final String PRINT_SERVICE_PACKAGE_NAME = "com.huawei.printservice";

    private String fileName;
    private int bufferSize;
    private byte[] buffer;

    private ScaleType scaleType;
    private MediaSize mediaSize;
    private PrintJobData printJobData = null;
    private Margins margins;
    private PrintAttributes printAttributes = null;
    /**
     * Set to true only when PrintUtil.print is called; nothing in this class sets it back to
     * false.
     */
    private boolean printStarted = false;

    private Activity activity = null;

    /**
     * The mediaSize field set here (5 x 7 inches, given in mils) is the size the image and PDF
     * items in startPrintTask read. The size picked from the job entry is a local that only goes
     * into printAttributes. The image path overwrites scaleType and margins, so these defaults
     * hold only until the first image task.
     */
    public HwPrinterUtil(Activity activity) {
        this.activity = activity;

        scaleType = PrintItem.ScaleType.FIT;
        mediaSize = new MediaSize("na_5x7_5x7in", "5 x 7", 5000, 7000);
        margins = new Margins(0, 0, 0, 0);
    }

    /**
     * Returns null when context is null, when no service answers the action, or when none declares
     * the key and value. Exactly one match is returned whatever its package. With two or more,
     * only the one whose package equals PRINT_SERVICE_PACKAGE_NAME is returned. For example, two
     * matches from other packages give null.
     */
    public static ServiceInfo findCloudPrintServiceInfo(Context context) {
        if (context == null) {
            return null;
        }
        ArrayList<ServiceInfo> serviceInfoList = new ArrayList<ServiceInfo>();
        Intent intentQuery = new Intent();
        intentQuery.setAction(PRINT_SERVICE_ACTION);
        // GET_META_DATA is needed for serviceInfo.metaData to be filled in; without it every
        // service would be skipped at the null check.
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(intentQuery, PackageManager.GET_META_DATA);
        if (resolveInfos == null || resolveInfos.isEmpty()) {
            return null;
        }

        for (ResolveInfo resolveInfo : resolveInfos) {
            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            Bundle metaData = serviceInfo.metaData;
            if (metaData != null) {
                String ability = metaData.getString(PRINT_ABILITY_KEY);
                if (PRINT_ABILITY_VALUE.equals(ability)) {
                    serviceInfoList.add(serviceInfo);
                }
            }
        }

        if (serviceInfoList.isEmpty()) {
            return null;
        }

        ServiceInfo serviceInfo;
        if (serviceInfoList.size() == 1) {
            serviceInfo = serviceInfoList.get(0);
        } else {
            serviceInfo = null;
            for (ServiceInfo info : serviceInfoList) {
                if (PRINT_SERVICE_PACKAGE_NAME.equals(info.packageName)) {
                    serviceInfo = info;
                    break;
                }
            }
        }
        return serviceInfo;
    }

    public boolean isPrintStarted() {
        return printStarted;
    }

    @Override
    public void startEnumPrinterList(ServiceInfo serviceInfo) {
        // The session is always told about this one fixed printer, described as
        // semicolon-separated key=value pairs; the serviceInfo argument is not read.
        String printerDeviceInfo = "actionType=0;printerID=A6A283BB-66A6-4466-A5F7-6C10D640271E;printerName=Huawei Redirect Printer;supportFileType=[PDF, JPEG, PNG, BMP, WEBP, WBMP, HEIC, GIF, DNG];printerType=Huawei";
        SessionState.getInstance().sendPrinterList(0, printerDeviceInfo);
        Log.i("HwPrinterUtil", "printerDeviceInfo:" + printerDeviceInfo);
    }

    /**
     * Returns early, without printing, if building the image item throws. It skips printing when
     * the file name yields no segment. Otherwise it sets printStarted and calls PrintUtil.print.
     */
    @Override
    public void startPrintTask(byte[] buffer, int bufferSize, PrintJobDataEntry printJobDataEntry) {
        Log.i("HwPrinterUtil", "Begin setPrintBufferInfo.. bufferSize=" + bufferSize);
        this.bufferSize = bufferSize;
        this.buffer = buffer;
        boolean bPrint = true;

        Log.i("HwPrinterUtil", "setPrintJobInfo begin.");
        // A null entry skips this block, so fileName and printAttributes keep their values from
        // the previous task, or stay null on the first one.
        if (null != printJobDataEntry) {
            PrintAttributes.Builder builder = new PrintAttributes.Builder()
                    .setResolution(new PrintAttributes.Resolution("resolution-300-dpi", "300", 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS);

            fileName = printJobDataEntry.fileName;

            // set color mode
            if (printJobDataEntry.colorMode == 2) {
                builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR);
            } else {
                builder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME);
            }


            // set duplexmode
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(printJobDataEntry.duplexMode == 2){
                    builder.setDuplexMode(PrintAttributes.DUPLEX_MODE_LONG_EDGE);
                }else if(printJobDataEntry.duplexMode == 3){
                    builder.setDuplexMode(PrintAttributes.DUPLEX_MODE_SHORT_EDGE);
                }else{
                    builder.setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE);
                }
            }
            // set mediasize and orientation
            MediaSize mediaSize;
            // An unmatched paper code comes back as the UNKNOWN_PORTRAIT id, which matches none of
            // the branches below and ends in A4.
            String mediaSizeId = MediaSizeCovertUtil.getInstance(activity).toMediaSizeId(printJobDataEntry.paperSize);
            if (MediaSize.ISO_A3.getId().equals(mediaSizeId)) {
                mediaSize = MediaSize.ISO_A3;
            } else if (MediaSize.ISO_A5.getId().equals(mediaSizeId)) {
                mediaSize = MediaSize.ISO_A5;
            } else if (MediaSize.JIS_B4.getId().equals(mediaSizeId)) {
                mediaSize = MediaSize.JIS_B4;
            } else if (MediaSize.JIS_B5.getId().equals(mediaSizeId)) {
                mediaSize = MediaSize.JIS_B5;
            } else if (MediaSize.NA_LETTER.getId().equals(mediaSizeId)) {
                mediaSize = MediaSize.NA_LETTER;
            } else if (MediaSize.NA_LEGAL.getId().equals(mediaSizeId)) {
                mediaSize = MediaSize.NA_LEGAL;
            } else if (MediaSize.NA_LEDGER.getId().equals(mediaSizeId)) {
                mediaSize = MediaSize.NA_LEDGER;
            }else {
                mediaSize = MediaSize.ISO_A4;
            }

            // Only orientation 1 gives portrait; every other value gives landscape.
            if (printJobDataEntry.orientation == 1) {
                builder.setMediaSize(mediaSize.asPortrait());
            } else {
                builder.setMediaSize(mediaSize.asLandscape());
            }

            printAttributes = builder.build();
        }

        Log.i("HwPrinterUtil", "Begin start a print task..");
        Log.i("HwPrinterUtil", "Begin createPrintJobData...");
        // The extension is the last dot-separated piece. A null name, or one made only of dots,
        // gives no pieces and no printing. "report.JPG" gives "jpg", and a name without dots is
        // used whole.
        String[] arr = fileName == null ? new String[0] : fileName.split("[.]");
        if(0 == arr.length){
            bPrint = false;
        }else{
            String name = arr[arr.length - 1].toLowerCase(Locale.ROOT);
            // This is a substring test on the whole list, so "png" and "tif" pass, but so do
            // fragments such as "pg". "tiff" and "pdf" fail and take the PDF path.
            if( ".jpg;.jpeg;.bmp;.png;.gif;.tif".contains(name)){
                Log.i("HwPrinterUtil", "Begin createImagePrintJobData..." );
                try {
                    // decodeStream returns null for undecodable data. The catch then absorbs the
                    // NullPointerException and the task ends without printing.
                    Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(buffer));
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // Each side is halved once when the pixel count exceeds 5000. For example,
                    // 4000 x 3000 becomes 2000 x 1500, and 60 x 60 (3600) is kept.
                    if(width * height > 5000){
                        bitmap =  Bitmap.createScaledBitmap(bitmap, width/2, height/2, true);
                        width = width/2;
                        height = height/2;
                    }
                    DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                    // The pixel counts are converted to inches using the display density.
                    float widthInch = width / displayMetrics.xdpi;
                    float heightInch = height / displayMetrics.ydpi;
                    ImageAsset imageAsset = new ImageAsset(activity, bitmap, ImageAsset.MeasurementUnits.INCHES, widthInch, heightInch);
                    // These writes change the shared fields, so later PDF tasks also use
                    // CENTER_TOP and 500-mil (half-inch) margins.
                    scaleType = ScaleType.CENTER_TOP;
                    margins = new Margins(500, 500, 500, 500);
                    // There are three items for the same asset: 4x6 index card, Letter, and the
                    // mediaSize field. The first one goes to the constructor.
                    ImagePrintItem printItem1 = new ImagePrintItem(MediaSize.NA_INDEX_4X6, margins, scaleType, imageAsset);
                    ImagePrintItem printItem2 = new ImagePrintItem(MediaSize.NA_LETTER, margins, scaleType, imageAsset);
                    ImagePrintItem printItem3 = new ImagePrintItem(mediaSize, margins, scaleType, imageAsset);
                    printJobData = new PrintJobData(activity, printItem1);
                    printJobData.a(printItem2);
                    printJobData.a(printItem3);
                }catch (Exception e){
                    e.printStackTrace();
                    return;
                }


            }else{
                Log.i("HwPrinterUtil", "Begin createPDFPrintJobData..." );
                // The asset is built from the raw buffer and its stated size, and uses whatever
                // scaleType and margins the fields hold at this point.
                PDFAsset pdfAsset = new PDFAsset(bufferSize, buffer);
                PDFPrintItem printItem1 = new PDFPrintItem(MediaSize.NA_INDEX_4X6, margins, scaleType, pdfAsset);
                PDFPrintItem printItem2 = new PDFPrintItem(mediaSize, margins, scaleType, pdfAsset);
                PDFPrintItem printItem3 = new PDFPrintItem(MediaSize.NA_LETTER, margins, scaleType, pdfAsset);
                printJobData = new PrintJobData(activity, printItem1);
                printJobData.a(printItem3);
                printJobData.a(printItem2);
            }

            printJobData.f(fileName);

            // This fallback applies only when no entry has supplied attributes in this or any
            // earlier task.
            if (null == printAttributes) {
                printAttributes = new PrintAttributes.Builder()
                        .setMediaSize(MediaSize.ISO_A4)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();
            }
            printJobData.g(printAttributes);
            PrintUtil.setPrintJobData(printJobData);
        }
        // bPrint is false only when no name segment was found; a failed image decode has already
        // returned.
        if (bPrint) {
            PrintUtil.f = true;
            printStarted = true;
            PrintUtil.print(activity);
        }
    }


}

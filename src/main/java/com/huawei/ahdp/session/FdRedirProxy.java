package com.huawei.ahdp.session;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import app.util.text.StringLogUtils;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding the Application context passed to the first getInstance call. The dialog,
 * redirecting flag and cancel token are shared by the receiver, the grant dialog and the classify
 * thread.
 */
public class FdRedirProxy
{
    private static final String TAG = "FdRedirProxy";
    
    private static final String EXTERNAL_DOCUMENT_AUTHORITY = 
            "content://com.android.externalstorage.documents/tree/";

    /**
     * Cancel update class.
     */
    public class OnCancelUpdate
    {
        /**
         * Starts false and is set once by cancel; nothing resets it, so each classify run needs a
         * fresh instance.
         */
        private boolean cancelled;

        public OnCancelUpdate()
        {
            cancelled = false;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public void cancel()
        {
            cancelled = true;
        }
    }

    /**
     * Holds the context given to registerMediaReceiver, and that context hosts the grant dialog.
     * The dialog's confirm button casts it to Activity, so a non-Activity context makes the picker
     * launch fail inside its catch.
     */
    private class FdRedirReceiver extends BroadcastReceiver
    {
        private Context context;

        public FdRedirReceiver(Context context)
        {
            this.context = context;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent)
        {            
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action))
            {
                String path = intent.getDataString();
                if (TextUtils.isEmpty(path))
                {
                    Log.w(TAG, "FdRedir: Empty path on Media Mount event");
                    return;
                }

                Log.v(TAG, "FdRedir: Media Mounted: " + path);
                boolean permissionExist = false;
                List<UriPermission> permList;

                // Only grants taken earlier with takePersistableUriPermission appear here, as
                // verifyPermission does after the picker returns.
                permList = context.getContentResolver().getPersistedUriPermissions();   
                if (null == permList)
                {
                    return;
                }

                // Print permission list
                for (UriPermission perm : permList)
                {
                    Log.v(TAG, "FdRedir: PERM: " + perm);
                }

                // Judge the item mount event is new or not.
                File file = new File(path);
                String name = file.getName();
                if (TextUtils.isEmpty(name))
                {
                    Log.w(TAG, "FdRedir: Failed to find volume name on Media Mount event: " + path);
                    return;
                }

                // Rebuilds the root tree URI in the same form verifyPermission compares against,
                // so a match here means that volume's root was granted before. Exact string
                // equality is needed; a grant on a subfolder has more text after "%3A" and does
                // not count.
                String target = StringLogUtils.concatThreeStrings(EXTERNAL_DOCUMENT_AUTHORITY, name, "%3A");
                for (int i = 0; i < permList.size(); i++)
                {
                    UriPermission perm = permList.get(i);
                    if (perm == null)
                    {
                        continue;
                    }
                    else if (target.equals(perm.getUri().toString()))
                    {
                        permissionExist = true;
                        break;
                    }
                }

                // The volume is already granted, so no prompt is shown.
                if (permissionExist)
                {
                    return;
                }

                // Show Grant Permission Dialog
                if (dialog == null)
                {
                    // The picker result comes back to the hosting Activity with request code 3.
                    dialog = showGrantDialog(this.context, 3);
                }
            }

            // A broadcast carries one action, so this block and the mount block never both run.
            if (Intent.ACTION_MEDIA_EJECT.equals(action))
            {
                String path = intent.getDataString();
                Log.v(TAG, "FdRedir: Media Eject: " + path);
                // Only file-scheme data is handled. This matches the data scheme the receiver
                // registers with.
                if (!path.startsWith("file://"))
                {
                    return;
                }

                // The volume is gone, so any grant prompt pending for it is closed.
                if (dialog != null)
                {
                    dialog.dismiss();
                    dialog = null;
                }
                
                String ejectPath = path.substring("file://".length());
                LibHDP.hdpSendUnMountPathInfo(ejectPath);
            }
        }
    }

    /**
     * Scans one file synchronously. The constructor connects and then blocks the calling thread,
     * polling every 10 ms until the completion callback sets scanned, a callback sets failed, or
     * 500 polls (about 5 seconds) pass.
     */
    public static class SingleMediaScanner implements
            MediaScannerConnection.MediaScannerConnectionClient
    {

        private MediaScannerConnection connection;
        private File file;
        /**
         * Set by the scanner callbacks and read by the constructor's polling loop.
         */
        private boolean scanned;
        private boolean failed;

        public SingleMediaScanner(Context context, File file)
        {
            this.file = file;
            try
            {
                connection = new MediaScannerConnection(context, this);
                connection.connect();
                int sleepCount = 0;
                // If the timeout ends the loop, scanned stays false and isScanned reports false.
                while (!scanned && !failed)
                {
                    Thread.sleep(10);
                    if (sleepCount++ >= 500)  // give up after about 5 seconds.
                    {
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                StringLogUtils.logErrorToBuilder(e, new StringBuilder("Exception: "), "SingleMediaScanner");
                failed = true;
            }
        }

        public boolean isScanned()
        {
            return scanned;
        }

        @Override
        public void onMediaScannerConnected()
        {
            try
            {
                // A null MIME type lets the scanner infer the type from the file extension.
                connection.scanFile(file.getCanonicalPath(), null);
            }
            catch (Exception e)
            {
                StringLogUtils.logErrorToBuilder(e, new StringBuilder(
                        "Media scanner: scan file exception: "), "SingleMediaScanner");
                failed = true;
            }
        }

        @Override
        public void onScanCompleted(String path, Uri uri)
        {
            try
            {
                // The connection serves this one file only, so it is closed as soon as that scan
                // completes, before the success flag is set.
                connection.disconnect();
                scanned = true;
            }
            catch (Exception e)
            {
                StringLogUtils.logErrorToBuilder(e, new StringBuilder(
                        "Media scanner: scan completed exception: "), "SingleMediaScanner");
                failed = true;
            }
        }
    }
    
    private static FdRedirProxy instance;
    /**
     * The Application context from getInstance, used for content resolver queries and string
     * resources.
     */
    private Context context;
    private BroadcastReceiver receiver;
    
    /**
     * True from the moment the grant dialog's confirm button launches the tree picker until
     * clearRedirecting runs or the launch throws.
     */
    private boolean redirecting;
    /**
     * The grant prompt currently on screen, or null.
     */
    private Dialog dialog;
    
    /**
     * Guards every read and swap of cancelUpdate in startClassify and cancelClassify.
     */
    private final Object lock = new Object();
    /**
     * Token of the latest classify run. It is replaced by startClassify and set to null by
     * cancelClassify.
     */
    private OnCancelUpdate cancelUpdate;

    private FdRedirProxy(Application context)
    {
        this.context = context;
    }

    /**
     * Only the first call's Application is kept; later arguments are ignored.
     */
    public static synchronized FdRedirProxy getInstance(Application context)
    {
        if (instance == null)
        {
            instance = new FdRedirProxy(context);
        }

        return instance;
    }

    /**
     * Reads the DATA column of one MediaStore collection and sends each path to LibHDP, prefixed
     * with the localized type name. surfix is only checked for being non-empty; which files appear
     * depends only on the collection uri.
     */
    private void sendFilesOfType(Uri uri,
            int type,
            String[] surfix,
            boolean noCheckPath,
            OnCancelUpdate cancelUpdate)
    {
        if (uri == null)
        {
            return;
        }
        else if (surfix.length == 0)
        {
            Log.e(TAG, "FdRedir: Get uri data error on file surfix");
            for (String string : surfix)
            {
                Log.e(TAG, "FdRedir: Get uri data error on file surfix: " + string);
            }
            
            return;
        }

        String typeName = null;
        // Type codes 0, 1 and 2 select the picture, media and video names. Any other code logs and
        // returns before the query runs.
        if (type == 0)
        {
            typeName = context.getString(R.string.classifiedFileType_picture);
        }
        else if (type == 1)
        {
            typeName = context.getString(R.string.classifiedFileType_media);
        }
        else if (type == 2)
        {
            typeName = context.getString(R.string.classifiedFileType_video);
        }
        else
        {
            Log.e(TAG, "FdRedir: unknown file type: " + type);
            return;
        }

        // DATA holds the absolute file path of each row.
        String[] projection = new String[]{MediaStore.Images.ImageColumns.DATA};  

        Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
        if (c != null && c.moveToFirst())
        {
            do
            {
                // The token is checked before every row, so a cancel stops mid-cursor. The cursor
                // is still closed below.
                if (null != cancelUpdate && cancelUpdate.isCancelled())
                {
                    break;
                }

                int index = c.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (index < 0)
                {
                    // Inside a do-while, continue jumps to the moveToNext condition, so only this
                    // row is skipped.
                    continue;
                }

                String fullPath = c.getString(index);
                if (TextUtils.isEmpty(fullPath))
                {
                    continue;
                }

                // With noCheckPath false, paths under any secondary volume root are skipped.
                // startClassify always passes true, so its runs send those paths too.
                if (!noCheckPath && !noCheckPath &&
                    !TextUtils.isEmpty(fullPath) &&
                    checkPathRuleExcludeMedia(fullPath, true))
                {
                    continue;
                }

                // The result has the form "<type name>_<full path>", e.g. type name T and
                // /storage/emulated/0/DCIM/a.jpg give "T_/storage/emulated/0/DCIM/a.jpg".
                LibHDP.sendClassifyFile(typeName + "_" + fullPath, true);
            }
            while (c.moveToNext());
        }

        if (c != null)
        {
            c.close();
        }
    }

    /**
     * Returns true when scanSD is set and path starts with one of the secondary volume roots from
     * collectExternalRoots. An empty path or no secondary volumes gives false.
     */
    private boolean checkPathRuleExcludeMedia(String path, boolean scanSD)
    {
        boolean exclude = false;
        if (!TextUtils.isEmpty(path))
        {
            ArrayList<String> externalRoot = new ArrayList<String>();
            collectExternalRoots(true, externalRoot);
            for (int i = 0; i < externalRoot.size(); i++)
            {
                String sdcardPath = externalRoot.get(i);
                if (TextUtils.isEmpty(sdcardPath))
                {
                    continue;
                }

                if (path.startsWith(sdcardPath) && scanSD)
                {
                    exclude = true;
                    break;
                }
            }
        }

        return exclude;
    }
    
    /**
     * Finds the secondary volume holding fileAbsolutePath and returns the document URI of that
     * volume's root, writing the root path without a trailing slash into volumeRootHolder[0].
     * Example: the app dir /storage/ABCD-1234/Android/data/<pkg>/files/external gives root
     * /storage/ABCD-1234 and volume name ABCD-1234. Callers append an encoded relative path to the
     * returned URI to reach a child document. The result is null when the path lies on primary
     * storage or on no known volume.
     */
    private Uri findVolumeUri(String fileAbsolutePath, String[] volumeRootHolder)
    {
        // One entry per mounted volume, with the primary volume first. An entry can be null while
        // its volume is unavailable.
        File[] sdCards = context.getExternalFilesDirs("external");
        if (null == sdCards || 0 == sdCards.length)
        {
            Log.w(TAG, "Delete File: can not find external storage.");
            return null;
        }

        final String primaryExternalStoragePath = Environment.getExternalStorageDirectory().getPath();
        for (int i = 0; i < sdCards.length; i++)
        {
            File sdCard = sdCards[i];
            if (null == sdCard)
            {
                continue;
            }

            String sdCardPath = sdCard.getPath();

            if (TextUtils.isEmpty(sdCardPath))
            {
                continue;
            }

            // Everything from "/Android/data/" onward is app-specific; an index of 0 or -1 means
            // the path is not in that form.
            int index = sdCardPath.lastIndexOf("/Android/data/");

            // Strip the application specific part to get the volume root
            if (index > 0)
            {
                sdCardPath = sdCardPath.substring(0, index);
            }
            else
            {
                continue;
            }

            // Primary storage is skipped; only secondary volumes go through the documents
            // provider.
            if (sdCardPath.equals(primaryExternalStoragePath))
            {
                continue;
            }

            // The added slash stops a sibling such as /storage/ABCD-12345 from matching root
            // /storage/ABCD-1234. It also means the bare root path without a slash does not match.
            if (!fileAbsolutePath.startsWith(sdCardPath + "/"))
            {
                continue;
            }

            index = sdCardPath.lastIndexOf("/");
            if (index == -1)
            {
                Log.w(TAG, "Failed to get volume name: " + sdCardPath);
                continue;
            }

            String volumeName = sdCardPath.substring(index + 1);
            
            Uri root;
            try
            {
                root = Uri.parse(EXTERNAL_DOCUMENT_AUTHORITY + volumeName + "%3A");
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
                return null;
            }

            // Callers cut this prefix plus "/" off the path to get the relative part.
            volumeRootHolder[0] = sdCardPath;
            return DocumentsContract.buildDocumentUriUsingTree(root,
                    DocumentsContract.getTreeDocumentId(root));
        }

        return null;
    }

    /**
     * Turns an absolute path into the URI of its document. Example: /storage/ABCD-1234/My Docs/a
     * b.txt leaves "My Docs/a b.txt", which is encoded to My%20Docs%2Fa%20b.txt and appended after
     * the root's document id. Returns null if no volume matches or the encoding fails.
     */
    private Uri toDocumentUri(String sourcePath)
    {
        String[] out = new String[1];
        Uri uri = findVolumeUri(sourcePath, out);
        if (null == uri)
        {
            return null;
        }
        
        try
        {
            // findVolumeUri already confirmed the path starts with the root plus "/", so this cut
            // is in range.
            String subPath = sourcePath.substring((out[0] + "/").length());
            // URLEncoder uses form encoding, where a space becomes "+" and a literal "+" becomes
            // "%2B". Replacing "+" with "%20" therefore only changes spaces. "/" becomes "%2F",
            // which keeps the whole relative path inside one document id.
            String encodeTailUri = URLEncoder.encode(subPath, "UTF-8").replaceAll("\\+", "%20");
            uri = Uri.parse(uri.toString() + encodeTailUri);
        }
        catch (Exception e)
        {
            Log.e(TAG, "FdRedir: Failed to find target file uri: " + sourcePath);
            e.printStackTrace();
            uri = null;
        }

        return uri;
    }

    /**
     * The confirm button opens an ACTION_OPEN_DOCUMENT_TREE chooser from the given context, cast
     * to Activity, with requestCode. The cancel button just closes the dialog.
     */
    private Dialog showGrantDialog(Context context, final int requestCode)
    {
        CustomAlertDialog nullView = new CustomAlertDialog.DefaultDialog(context)
                .setTitle(context.getString(R.string.hdp_commons_prompt))
                .setMessage(context.getString(R.string.grantPermisionToExternalSDCard_TipsMsg))
                .setPositiveButton(context.getString(R.string.hdp_commons_confirm), 
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View paramView)
                    {
                        // Set before launching so that isRedirecting is already true while the
                        // picker takes the foreground. The catch below resets it if the launch
                        // fails.
                        redirecting = true;                        
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            ((Activity)context).startActivityForResult(
                                    Intent.createChooser(intent, "Kittens!"), requestCode);
                        }
                        catch (Exception e)
                        {
                            Log.w(TAG, "FdRedir: Failed to start open document app");
                            redirecting = false;
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(context.getString(R.string.hdp_commons_cancel), null).create();

        // Touches outside the dialog do not close it; it closes only through a button or dismiss.
        nullView.setCanceledOnTouchOutside(false);
        // Clears the outer dialog field however the dialog closes, which lets the mount handler
        // prompt again.
        nullView.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                FdRedirProxy.this.dialog = null;
            }
        });
        nullView.show();

        return nullView;
    }
    
    /**
     * Each call replaces the receiver field, and unregisterMediaReceiver removes only the latest
     * one.
     */
    public void registerMediaReceiver(Context context)
    {
        IntentFilter volumeMountIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        volumeMountIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        volumeMountIntentFilter.setPriority(1000);
        // Media mount and eject intents carry a file URI. A filter with no data scheme matches
        // only intents without data, so these broadcasts would not arrive without this line.
        volumeMountIntentFilter.addDataScheme("file");

        receiver = new FdRedirReceiver(context);
        context.registerReceiver(receiver, volumeMountIntentFilter);
    }
    
    /**
     * Appends the root of each volume to rootsHolder, using the same cut as findVolumeUri, e.g.
     * /storage/ABCD-1234 from /storage/ABCD-1234/Android/data/<pkg>/files/external. With
     * excludePrimary set, the primary external storage root is left out. The list is not cleared
     * first, and paths in any other form are skipped.
     */
    public void collectExternalRoots(boolean excludePrimary, ArrayList<String> rootsHolder)
    {
        File[] sdCards = context.getExternalFilesDirs("external");
        if (null == sdCards)
        {
            return;
        }
        
        String primaryExternalStoragePath = Environment.getExternalStorageDirectory().getPath();
        for (int i = 0; i < sdCards.length; i++)
        {
            if (sdCards[i] != null)
            {
                String sdCardPath = sdCards[i].getPath();
                int index = sdCardPath.lastIndexOf("/Android/data/");
                
                if (index <= 0)
                {
                    continue;
                }
    
                sdCardPath = sdCardPath.substring(0, index);
                if (excludePrimary)
                {
                    if (!sdCardPath.equals(primaryExternalStoragePath))
                    {
                        rootsHolder.add(sdCardPath);
                    }
                }
                else
                {
                    rootsHolder.add(sdCardPath);
                }
            }
        }
    }

    public boolean isRedirecting()
    {
        return redirecting;
    }
    
    /**
     * isFileOrDir must be "file" or "dir"; any other value returns false. A trailing slash marks a
     * directory path, and "file" with such a path is rejected. Only the last name is created, in a
     * parent that must already exist. Returns true only when the provider returns a new document
     * URI, or when the path is the volume root itself.
     */
    @SuppressWarnings("deprecation")
    public boolean createFile(String path, String isFileOrDir)
    {
        if (TextUtils.isEmpty(path))
        {
            return false;
        }

        String[] pathPrefix = new String[1];
        Uri uri = findVolumeUri(path, pathPrefix);
        if (null == uri)
        {
            return false;
        }

        String fileName = null;
        String dirName = null;
        int indexOfNameSeparator;
        String prefix = pathPrefix[0] + "/";
        // The volume root already exists, so asking for it succeeds without a provider call.
        if (path.equals(prefix))
        {
            Log.w(TAG, "FdRedir: Create File: create root directory.");    // No need to create
            return true;
        }
        else if (path.endsWith("/"))
        {
            if ("file".equals(isFileOrDir))
            {
                Log.w(TAG, "FdRedir: Create File: expect file path, actual type is directory: " + path);
                return false;
            }
            
            // Searching from length - 2 skips the trailing slash. Example: root /storage/X and
            // path /storage/X/docs/new/ give dirName "/docs" and fileName "new".
            indexOfNameSeparator = path.lastIndexOf('/', path.length() - 2);
            if (indexOfNameSeparator == -1)
            {
                Log.w(TAG, "FdRedir: Create File: Failed to determine filename: " + path);
                return false;
            }
            
            // dirName keeps its leading slash. For a name directly under the root, e.g.
            // /storage/X/new/, dirName is empty and the volume root document stays the parent.
            dirName = path.substring(pathPrefix[0].length(), indexOfNameSeparator);
            fileName = path.substring(indexOfNameSeparator + 1, path.length() - 1);
        }
        else
        {
            indexOfNameSeparator = path.lastIndexOf('/');
            if (indexOfNameSeparator == -1)
            {
                Log.w(TAG, "FdRedir: Create File: Failed to determine filename: " + path);
                return false;
            }
            
            // Example: root /storage/X and path /storage/X/docs/a.txt give dirName "/docs" and
            // fileName "a.txt".
            dirName = path.substring(pathPrefix[0].length(), indexOfNameSeparator);
            fileName = path.substring(indexOfNameSeparator + 1);
        }

        // Append the parent directory to the volume uri
        if (!TextUtils.isEmpty(dirName))
        {
            try
            {
                String encodeTailUri = URLEncoder.encode(dirName, "UTF-8").replaceAll("\\+", "%20");
                uri = Uri.parse(uri.toString() + encodeTailUri);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                return false;
            }
        }

        boolean isFile = "file".equals(isFileOrDir);
        if (isFile)
        {
            try
            {
                ContentResolver contentResolver = context.getContentResolver();
                // A null result means the provider created nothing.
                if (DocumentsContract.createDocument(contentResolver, uri, "*/*", fileName) == null)
                {
                    return false;
                }

                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
        else if ("dir".equals(isFileOrDir))
        {
            try
            {
                ContentResolver contentResolver = context.getContentResolver();
                if (DocumentsContract.createDocument(
                        contentResolver, 
                        uri,
                        DocumentsContract.Document.MIME_TYPE_DIR,
                        fileName) == null)
                {
                    return false;
                }

                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }

        // Reached only when isFileOrDir is neither "file" nor "dir".
        return false;
    }

    /**
     * Returns false when the path is on no secondary volume, the provider reports failure, or the
     * document is not found. Only FileNotFoundException is mapped to false here.
     */
    public boolean deleteFile(String path)
    { 
        Uri targetUri = toDocumentUri(path);
        if (targetUri == null)
        {
            return false;
        }

        ContentResolver contentResolver = context.getContentResolver();
        try
        {
            if (!DocumentsContract.deleteDocument(contentResolver, targetUri))
            {
                return false;
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }

    /**
     * Always returns true; whether the scan actually started is not reported. The internal storage
     * name goes to LibHDP before the permission check, so it is sent even when no scan follows.
     */
    public boolean startClassify()
    {
        String internalStorageName = context.getString(R.string.internalStorageName);
        if (TextUtils.isEmpty(internalStorageName))
        {
            Log.w(TAG, "FdRedir: empty internal storage name.");
            // An empty resource string stops everything, including the name send and the scan.
            return true;
        }
        
        LibHDP.hdpSendInternalStorageName(internalStorageName);
        
        // Reading the media store requires the storage read permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            Log.w(TAG, "FdRedir: obtain classify file info: no read permission.");
            return true;
        }

        synchronized (lock)
        {
            // Any earlier run stops at its next cancellation check, so two runs do not keep
            // sending at the same time.
            if (cancelUpdate != null)
            {
                cancelUpdate.cancel();
            }

            cancelUpdate = new OnCancelUpdate();
            new Thread(new Runnable()
            {
                // Captured when the Runnable is built, inside the lock. The thread keeps its own
                // token even after the field is replaced or set to null.
                OnCancelUpdate update = cancelUpdate;

                @SuppressWarnings("unused")
                @Override
                public void run()
                {
                    try
                    {
                        // true turns off the secondary volume exclusion in sendFilesOfType.
                        boolean noCheckPath = true;
                        classifyFiles(FdRedirProxy.this, noCheckPath, update);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "FdRedir: Failed to get classified files info.");
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        
        return true;
    }
    
    /**
     * Sends, in order: the type list, the classified folder name, then documents, apks and
     * archives from the Files collection, then pictures, audio and video. It checks the token
     * between phases and returns false on every path, whether the run finishes, is cancelled or
     * lacks data.
     */
    static boolean classifyFiles(
            FdRedirProxy proxy,
            boolean noCheckPath,
            OnCancelUpdate cancelUpdate)
    {
        Context context = proxy.context;

        // Find a classified folder name that is not an existing directory
        String folder = context.getString(R.string.firstPathOfClassifiedPath);
        // Suffixes build up on each attempt. If "F" is an existing directory the next try is
        // "F_0", then "F_0_1" if that also exists. The loop stops at the first name that is empty
        // or not a directory.
        int idx = 0;
        for (; idx < 1000; ++idx)
        {
            if (!(!TextUtils.isEmpty(folder) && new File(folder).isDirectory()))
            {
                break;
            }
            
            folder = folder + "_" + idx;
        }

        // not found
        if (idx == 1000)
        {
            folder = context.getString(R.string.firstPathOfClassifiedPath);
        }

        // Each entry has the form "<key>_<localized name>", e.g. "picture_" plus the picture
        // string. Types with an empty localized name are left out.
        ArrayList<String> typeList = new ArrayList<String>();
        String type = context.getString(R.string.classifiedFileType_picture);
        if (!TextUtils.isEmpty(type))
        {
            typeList.add("picture" + "_" + type);
        }

        type = context.getString(R.string.classifiedFileType_media);
        if (!TextUtils.isEmpty(type))
        {
            typeList.add("media" + "_" + type);
        }

        type = context.getString(R.string.classifiedFileType_video);
        if (!TextUtils.isEmpty(type))
        {
            typeList.add("video" + "_" + type);
        }

        type = context.getString(R.string.classifiedFileType_doc);
        if (!TextUtils.isEmpty(type))
        {
            typeList.add("doc" + "_" + type);
        }

        type = context.getString(R.string.classifiedFileType_zip);
        if (!TextUtils.isEmpty(type))
        {
            typeList.add("zip" + "_" + type);
        }

        type = context.getString(R.string.classifiedFileType_apk);
        if (!TextUtils.isEmpty(type))
        {
            typeList.add("apk" + "_" + type);
        }

        if (typeList.isEmpty())
        {
            return false;
        }

        LibHDP.sendClassifyTypeList(typeList); // first operate: send classify type array

        // The flag is false for the folder entry and true for every file entry sent later.
        LibHDP.sendClassifyFile(folder, false);

        String externalStorageDir = Environment.getExternalStorageDirectory().getPath();
        if (TextUtils.isEmpty(externalStorageDir))
        {
            return false;
        }

        // Path prefixes on primary storage whose files are excluded from the Files query below.
        String checkPath = StringLogUtils.concatStrings(
                externalStorageDir, "/Android/data/");

        String checkPath1 = StringLogUtils.concatStrings(
                externalStorageDir, "/DCIM/.thumbnails/");

        String checkPath2 = StringLogUtils.concatStrings(
                externalStorageDir, "/Huawei/Sns/msg/");

        String checkPath3 = StringLogUtils.concatStrings(
                externalStorageDir, "/Huawei/Themes/.cache/");

        String checkPath4 = StringLogUtils.concatStrings(
                externalStorageDir, "/news_article/");

        String checkPath5 = StringLogUtils.concatStrings(
                externalStorageDir, "/Recordings/");
        
        // match document, package and archive files outside the directories that need no scan
        String selection = "(";
        // Builds "(_data LIKE '%.doc' or _data LIKE '%.docx' or ... _data LIKE '%.gz'  ) ". SQLite
        // LIKE ignores ASCII case, so ".DOC" also matches.
        String[] fileSuffix = new String[]{".doc",".docx",".xls",".xlsx",".ppt",
                ".pptx",".apk",".zip",".rar",".tar",".gz"};
        for (int i=0; i<fileSuffix.length; i++)
        {
            selection += "_data LIKE '%" + fileSuffix[i] + "' ";
            if (i + 1 < fileSuffix.length)
            {
                selection += "or ";
            }
            else
            {
                selection += " ) ";
            }
        }

        // Each prefix adds "and _data not LIKE '<prefix>%' ", so rows under any of the six
        // directories drop out.
        String[] checkPaths = new String[]{checkPath,checkPath1,checkPath2,
                checkPath3,checkPath4,checkPath5};
        for (String path : checkPaths)
        {
           selection = StringLogUtils.appendTwoAndBuild(new StringBuilder(
                    selection).append("and _data not LIKE '"), path, "%' ");
        }

        // Selection arguments are null because every value is already written into the selection
        // string.
        Cursor c = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"), 
                new String[] {"_data"}, selection, null, null); 

        if (c != null)
        {
            // The token is checked before every row, so a cancel stops mid-cursor and the cursor
            // is then closed below.
            for (boolean result = c.moveToFirst(); result; result = c.moveToNext())
            {
                if (null != cancelUpdate && cancelUpdate.isCancelled())
                {
                    break;
                }

                String tempFullPath = c.getString(c.getColumnIndex("_data"));
                String fullPath = new String(tempFullPath.getBytes(StandardCharsets.UTF_8));
                
                if (TextUtils.isEmpty(fullPath))
                {
                    continue;
                }
                
                // Codes: 3 for the office suffixes in res0, 4 for ".apk", 5 for the archive
                // suffixes in res1, with the path lowercased first. Example: /x/Report.DOCX ends
                // with ".docx", giving 3 and the doc type name. A.tar.gz ends with ".gz", giving
                // 5.
                int type1 = -1;
                int file = -1;
                String[] res0 = new String[]{".doc",".docx",".xls",".xlsx",".ppt",".pptx"};
                String[] res1 = new String[]{".zip", ".rar",".tar",".gz"};

                if (!TextUtils.isEmpty(fullPath))
                {
                    String fullPathToCheck = fullPath.toLowerCase();
                    for (int i = 0; i < res0.length; i++)
                    {
                        if (fullPathToCheck.endsWith(res0[i]))
                        {
                            type1 = file = 3;
                            break;
                        }
                    }

                    if (type1 == -1 && fullPathToCheck.endsWith(".apk"))
                    {
                        type1 = file = 4;
                    }

                    if (type1 == -1)
                    {
                        for (int j = 0; j < res1.length; j++)
                        {
                            if (fullPathToCheck.endsWith(res1[j]))
                            {
                                type1 = file = 5;
                                break;
                            }
                        }
                    }
                }

                // Reset so that a row with no matching suffix sends nothing.
                type = null;
                switch (file)
                {
                    case 3:
                        type = context.getString(R.string.classifiedFileType_doc);
                        break;

                    case 4:
                        type = context.getString(R.string.classifiedFileType_apk);
                        break;

                    case 5:
                        type = context.getString(R.string.classifiedFileType_zip);
                        break;

                    default:
                        Log.v(TAG, "Unsupport file type: " + fullPath);
                }

                if (!TextUtils.isEmpty(type))
                {
                    // Same "<type name>_<path>" form as sendFilesOfType.
                    LibHDP.sendClassifyFile(type + "_" + fullPath, true);
                }
            }
        }

        if (c != null)
        {
            c.close();
        }

        // The token is checked between phases, so a cancel during the Files query skips all three
        // MediaStore collections.
        if (null != cancelUpdate && cancelUpdate.isCancelled())
        {
            Log.w(TAG, "FdRedir: Obtain classify file canceled at others.");
            return false;
        }
        
        String[] picExt = {".bmp", ".jpg", ".jpeg", ".png", ".gif"};
        // Codes 0, 1 and 2 select picture, media and video. The extension arrays only need to be
        // non-empty.
        proxy.sendFilesOfType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 0, picExt, noCheckPath, cancelUpdate);
        
        if (null != cancelUpdate && cancelUpdate.isCancelled())
        {
            Log.w(TAG, "FdRedir: Obtain classify file canceled at picture.");
            return false;
        }

        String[] mediaExt = {".wav", ".aif", ".aiff", ".au", ".mp1", ".mp2", ".mp3",
                ".ra", ".rm", ".ram", ".mid", ".rmi", ".mod", ".s3m", ".xm", ".mtm", ".far", ".kar", ".it",
                ".flac"
        };
        proxy.sendFilesOfType(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1, mediaExt, noCheckPath, cancelUpdate);

        if (null != cancelUpdate && cancelUpdate.isCancelled())
        {
            Log.w(TAG, "FdRedir: Obtain classify file canceled at media.");
            return false;
        }

        String[] videoExt = {".mp4", ".3gp", ".avi", ".mkv", ".wmv", ".mpg",
                ".vob", ".flv", ".swf", ".mov", ".xv", ".rmvb" };
        proxy.sendFilesOfType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2, videoExt, noCheckPath, cancelUpdate);

        return false;
    }

    /**
     * Opens the document for output and writes the first pos bytes of buffer, counted from the
     * start of buffer. pos is a byte count cast to int, not a file offset. Returns false for an
     * empty path, a path on no secondary volume, or an IOException while opening or writing.
     */
    public boolean writeFile(String file, byte[] buffer, long pos)
    {
        if (TextUtils.isEmpty(file))
        {
            return false;
        }

        Uri targetUri = toDocumentUri(file);
        if (targetUri == null)
        {
            Log.e(TAG, "FdRedir: Failed to open file to write data: " + file);
            return false;
        }

        ContentResolver contentResolver = context.getContentResolver();
        OutputStream output = null;
        try
        {
            output = contentResolver.openOutputStream(targetUri);
            output.write(buffer, 0, (int)pos);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // The stream is closed even after a failed write. An error while closing is only
            // logged and does not change the result.
            if (null != output)
            {
                try
                {
                    output.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }
    
    /**
     * Opens the document in "rw" mode and returns its raw descriptor, or -1 on failure. detachFd
     * gives ownership to the caller, who must close the fd; the ParcelFileDescriptor no longer
     * closes it.
     */
    public int openFileDescriptorFd(String file)
    {
        if (TextUtils.isEmpty(file))
        {
            return -1;
        }

        Uri targetUri = toDocumentUri(file);
        if (targetUri == null)
        {
            Log.e(TAG, "FdRedir: Failed to get file descriptor: " + file);
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();
        ParcelFileDescriptor descriptor;
        try
        {
            descriptor = contentResolver.openFileDescriptor(targetUri, "rw");
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return -1;
        }
        
        return descriptor.detachFd();
    }
    
    /**
     * Renames in place when both paths share a parent directory; otherwise moves between
     * directories on the same volume. A trailing slash on either path is skipped when looking for
     * its name separator.
     */
    public boolean renameFile(String fileA, String fileB)
    {
        if (TextUtils.isEmpty(fileA) || TextUtils.isEmpty(fileB))
        {
            return false;
        }
        
        int indexOfNameSeparator = fileA.lastIndexOf('/',
                fileA.endsWith("/") ? fileA.length() - 2 : fileA.length() - 1);
        if (indexOfNameSeparator == -1)
        {
            return false;
        }
        
        String pathNameA = fileA.substring(0, indexOfNameSeparator);
        indexOfNameSeparator = fileB.lastIndexOf('/', 
                fileB.endsWith("/") ? fileB.length() - 2 : fileB.length() - 1);
        if (indexOfNameSeparator == -1)
        {
            return false;
        }
        
        String pathNameB = fileB.substring(0, indexOfNameSeparator);
        // moveDocument exists only from API 24, so cross-directory changes fail on older versions.
        if (!pathNameA.equals(pathNameB))
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                return false;
            }
            
            String[] outA = new String[1];
            Uri uriA = findVolumeUri(fileA, outA);
            if (null == uriA)
            {
                return false;
            }

            String[] outB = new String[1];
            Uri uriB =  findVolumeUri(fileB, outB);
            
            // Both paths must resolve to the same volume root; a move across volumes is rejected.
            if (!outA[0].equals(outB[0]))
            {
                Log.w(TAG, " Failed rename file: A: " + fileA + "(" + outA[0] + "), B: " + fileB + "(" + outB[0] + ")");
                return false;
            }

            try
            {
                // Example: root /storage/X, fileA /storage/X/a/old.txt and fileB
                // /storage/X/b/new.txt give source "a/old.txt" and parents "a" and "b". Only
                // fileB's parent is used, so the moved document keeps its source name.
                fileA = fileA.substring(outA[0].length() + 1);
                fileB = fileB.substring(outB[0].length() + 1);
                String encodeTailUriA = URLEncoder.encode(fileA, "UTF-8").replaceAll("\\+", "%20");
                Uri sourceDocumentUri = Uri.parse(uriA.toString() + encodeTailUriA);

                // A file directly under the root has no slash left, so max(-1, 0) yields "" and
                // the root document becomes the parent.
                fileA = fileA.substring(0, Math.max(fileA.lastIndexOf('/'), 0));
                fileB = fileB.substring(0, Math.max(fileB.lastIndexOf('/'), 0));
                String encodeTailUriB = URLEncoder.encode(fileA, "UTF-8").replaceAll("\\+", "%20");
                Uri sourceParentDocumentUri = Uri.parse(uriA.toString() + encodeTailUriB);

                String encodeTailUriC = URLEncoder.encode(fileB, "UTF-8").replaceAll("\\+", "%20");
                Uri targetParentDocumentUri = Uri.parse(uriB.toString() + encodeTailUriC);
                ContentResolver contentResolver = context.getContentResolver();
                return DocumentsContract.moveDocument(
                        contentResolver,
                        sourceDocumentUri,
                        sourceParentDocumentUri,
                        targetParentDocumentUri) != null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
        
        // Same parent: the document is renamed in place. indexOfNameSeparator still holds fileB's
        // separator here.
        Uri targetUri = toDocumentUri(fileA);
        if (targetUri == null)
        {
            return false;
        }

        // Example: fileB /storage/X/a/new.txt gives the new display name "new.txt".
        String name = fileB.substring(indexOfNameSeparator + 1);
        ContentResolver contentResolver = context.getContentResolver();
        try
        {
            return DocumentsContract.renameDocument(contentResolver, targetUri, name) != null;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Blocks the caller for up to about 5 seconds while SingleMediaScanner waits. Returns true
     * only if the completion callback arrived in time.
     */
    public boolean scanMediaFile(String filePath)
    {
        if (TextUtils.isEmpty(filePath))
        {
            return false;
        }

        try
        {
            File file = new File(filePath);
            SingleMediaScanner scanner = new SingleMediaScanner(context, file);
            return scanner.isScanned();
        }
        catch (Exception e)
        {
            StringLogUtils.logErrorToBuilder(e, new StringBuilder("FdRedir: Req Media Scanner Failed: "), TAG);
        }

        return false;
    }

    /**
     * Removes the receiver from the latest registerMediaReceiver call.
     */
    public void unregisterMediaReceiver(Context context)
    {
        context.unregisterReceiver(receiver);
    }
    
    public void clearRedirecting()
    {
        redirecting = false;
    }
    
    /**
     * Signals the running thread, which stops at its next token check. The field is set to null so
     * that the next startClassify starts clean.
     */
    public void cancelClassify()
    {        
        synchronized (lock)
        {
            if (cancelUpdate != null)
            {
                Log.v(TAG, "FdRedir: Req cancel classify file redirection");
                cancelUpdate.cancel();
            }

            cancelUpdate = null;
        }
    }

    /**
     * Persists the tree grant returned by the picker when it is exactly the root of a secondary
     * volume, which lets later mount events find it in the persisted list. It returns silently
     * when there are no secondary volumes or no result data; in all other cases a failure dialog
     * is shown.
     */
    public void verifyPermission(Context context, Intent data)
    {
        // Verify external storage permission
        ArrayList<String> folderList = new ArrayList<String>();
        collectExternalRoots(true, folderList);
        if (folderList.isEmpty())
        {
            return;
        }

        if (data == null)
        {
            return;
        }
        
        Uri uri = data.getData();
        if (uri == null)
        {
            Log.e(TAG, "FdRedir: can not get granted uri");
            return;
        }

        for (int i = 0; i < folderList.size(); i++)
        {
            String path = folderList.get(i);
            if (!path.contains("/"))
            {
                continue;
            }
            
            File file = new File(path);
            String name = file.getName();
            if (TextUtils.isEmpty(name))
            {
                Log.w(TAG, "FdRedir: Failed to find volume name on verify permission: " + path);
                continue;
            }
            
            String target = StringLogUtils.concatThreeStrings(
                    EXTERNAL_DOCUMENT_AUTHORITY, name, "%3A");
            // An exact match is required. Picking a subfolder gives a URI with more text after
            // "%3A" and falls through to the failure dialog.
            if (target.equals(uri.toString()))
            {
                ContentResolver rs = this.context.getContentResolver();
                
                try
                {
                    // Persisting works only for flags the picker result actually granted; any
                    // other flag throws SecurityException.
                    rs.takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                catch (SecurityException e)
                {
                    Log.e(TAG, "FdRedir: Failed to grant write uri permission on: " + path);
                    e.printStackTrace();
                }

                try
                {
                    rs.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                catch (SecurityException e)
                {
                    Log.e(TAG, "FdRedir: Failed to grant write uri permission on: " + path);
                    e.printStackTrace();
                    rs.releasePersistableUriPermission(uri, 2);
                    // A failed read grant leaves the loop and falls through to the failure dialog.
                    break;
                }

                // Success skips the failure dialog.
                return;
            }
        }

        // Granted uri matches no external storage or could not be persisted
        CustomAlertDialog nullView = new CustomAlertDialog.DefaultDialog(context)
                .setTitle(context.getString(R.string.hdp_commons_prompt))
                .setMessage(context.getString(R.string.grantPermisionToExternalSDCard_TipsFaidedMsg))
                .setPositiveButton(context.getString(R.string.hdp_commons_ok), null).create();

        // The failure dialog uses the context argument, not the stored Application context, and
        // can be closed only with its button.
        nullView.setCanceledOnTouchOutside(false);
        nullView.show();
    }
}

/*
 * Serves native file-redirection callbacks for files on removable storage volumes by turning each
 * absolute path into a Storage Access Framework document URI and acting on it through the content
 * resolver. findTargetFileRootUri finds which non-primary volume a path lies on and builds that
 * volume's root document URI; the create, delete, open and rename handlers extend it with the
 * URL-encoded relative path. Access needs a persisted tree grant: checkPermission queues ungranted
 * paths in mReqPermPath, a Handler message shows a dialog that opens the tree picker, and
 * grantPermission takes the picked grant before dropPendingRequest moves to the next path. init
 * must run before any callback, since they all use mContext.
 */
package com.huawei.ahdp.fdredir;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;

import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.model.HdpPluginNativeCall;
import com.huawei.ahdp.model.IHdpPlugin;
import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

@Keep
public class HdpFdRedirPlugin implements IHdpPlugin, HdpPluginNativeCall.FdRedirListener {
    private static final String TAG = "HdpFdRedirPlugin";
    /**
     * Status codes returned to the native caller; onOpenFileDescriptor returns a raw descriptor
     * instead of FDREDIR_SUCCESS when it succeeds.
     */
    private static final int FDREDIR_SUCCESS = 1;
    private static final int FDREDIR_ERROR = -1;
    /**
     * Request code under which the document tree picker is started, so its activity result can be
     * told apart from others.
     */
    public static final int REQ_STORAGE_PERM = 3;
    /**
     * Message.what that tells mHandler to show the grant dialog.
     */
    private static final int REQUEST_STORAGE_PERM_CODE = 1;
    private Context mContext = null;
    private Handler mHandler = null;
    /**
     * FIFO queue of paths waiting for a grant; index 0 is the path the open dialog or picker is
     * asking about, and grantPermission compares the picked tree against it.
     */
    private List<String> mReqPermPath = new ArrayList<>();

    /**
     * Registers with the native call singleton so native file operations arrive at the
     * FdRedirListener methods.
     */
    public HdpFdRedirPlugin() {
        HdpPluginNativeCall.getInstance().SetFdRedirListener(this);
    }

    public void init(Context context) {
        mContext = context;

        // The no-argument Handler binds to the looper of the thread calling init, so
        // checkPermission may run on another thread and the dialog is still built on this one.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == REQUEST_STORAGE_PERM_CODE) {
                    launchReqPermUi(mContext, REQ_STORAGE_PERM);
                }
            }
        };
    }

    /**
     * Removing queued messages keeps a grant dialog from appearing after teardown, and emptying
     * the queue lets a later session start with no pending request.
     */
    public void UnInit() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mReqPermPath.size() != 0) {
            mReqPermPath.clear();
        }
        mContext = null;
    }

    /**
     * Prompts for the head of mReqPermPath; confirming opens the system tree picker, cancelling
     * drops that path and prompts for the next. The picker is started through context as an
     * Activity; any other context throws ClassCastException, which the catch only logs.
     */
    private void launchReqPermUi(final Context context,
                                 final int requestCode) {
        CustomAlertDialog dialog = new CustomAlertDialog.DefaultDialog(context)
                .setTitle(context.getString(R.string.hdp_commons_prompt))
                .setMessage(context.getString(R.string.fdredir_grant_permision_tips))
                .setPositiveButton(context.getString(R.string.hdp_commons_confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                                    ((Activity) context).startActivityForResult(
                                            Intent.createChooser(intent, "GrandPermision"),
                                            requestCode);
                                } catch (Exception e) {
                                    Log.w(TAG, "Failed to start open document app");
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(context.getString(R.string.hdp_commons_cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dropPendingRequest(context);
                            }
                        })
                .create();
        // Outside taps cannot dismiss the dialog, so the user must choose a button and the queue
        // moves on through one of the two handlers.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Removes the finished head path, then prompts for the next queued one; with one path queued
     * the queue ends empty and no dialog shows.
     */
    private void dropPendingRequest(Context context) {
        if (mReqPermPath.size() != 0) {
            mReqPermPath.remove(0);
        }
        if (mReqPermPath.size() != 0) {
            launchReqPermUi(context, REQ_STORAGE_PERM);
        }
    }

    private void launchReqPermFailedUi(Context context) {
        if (context == null) {
            return;
        }
        CustomAlertDialog dialog = new CustomAlertDialog.DefaultDialog(context)
                .setTitle(context.getString(R.string.hdp_commons_prompt))
                .setMessage(context.getString(R.string.fdredir_grant_permision_fail_tips))
                .setPositiveButton(context.getString(R.string.hdp_commons_confirm), null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Returns true when the volume already has a persisted tree grant; otherwise queues filePath
     * and returns false at once, the grant arriving later through the dialog.
     */
    public boolean checkPermission(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            Log.w(TAG, "Empty path to check permission.");
            return false;
        }

        // Only this exact string is exempt; it is reported granted without looking at persisted
        // permissions.
        if (filePath.equals("/sdcard")) {
            Log.w(TAG, "Internal storage don't need to check permission.");
            return true;
        }

        Log.v(TAG, "Check permission: " + filePath);

        List<UriPermission> chkResult = mContext.getContentResolver().getPersistedUriPermissions();
        if (chkResult == null) {
            return false;
        }
        for (UriPermission permission : chkResult) {
            Log.v(TAG, "Has permission: " + permission);
        }
        // Tree uri of the volume; substring(9) strips the "/storage/" prefix
        String uriPath = "content://com.android.externalstorage.documents/tree/"
                + filePath.substring(9) + "%3A";
        // Matches only when filePath is the volume root itself: "/storage/VOL" expects
        // ".../tree/VOL%3A", while "/storage/VOL/dir" would yield ".../tree/VOL/dir%3A" and never
        // match.
        for (int i = 0; i < chkResult.size(); i++) {
            UriPermission uriPermission = chkResult.get(i);
            if (uriPermission != null) {
                if (uriPath.equals(uriPermission.getUri().toString())) {
                    Log.v(TAG, "Check has permission: " + filePath);
                    return true;
                }
            }
        }

        // Only one grant dialog at a time; further paths wait in the queue
        if (mReqPermPath.size() == 0) {
            Log.v(TAG,"Begin to grant permission: "+ filePath);
            mReqPermPath.add(filePath);
            Message msg = Message.obtain();
            msg.what = REQUEST_STORAGE_PERM_CODE;
            mHandler.sendMessage(msg);
        } else {
            Log.v(TAG,"Delay to grant permission: "+ filePath);
            mReqPermPath.add(filePath);
        }
        // False is returned for a newly queued path too, so a false result does not mean the grant
        // was refused.
        return false;
    }

    /**
     * Handles the picker result for the head of mReqPermPath, which must not be empty here. A null
     * Intent means the picker returned no choice, so the head is dropped and the next path
     * prompted.
     */
    public void grantPermission(Context context, Intent data) {
        if (context == null) {
            return;
        }
        if (data == null) {
            dropPendingRequest(context);
            return;
        }
        Uri treeUri = data.getData();
        if (treeUri == null) {
            Log.e(TAG, "Can not get granted uri");
            return;
        }

        String[] path = new String[1];
        path[0] = mReqPermPath.get(0);
        // Same expected tree URI as in checkPermission; the grant is taken only if the user picked
        // exactly that volume's root, so choosing a subfolder or another volume takes nothing.
        String uriPath = "content://com.android.externalstorage.documents/tree/"
                + path[0].substring(9) + "%3A";

        // The do/while(false) is a block each failure leaves with break, so dropPendingRequest
        // below runs on every route past this point.
        do {
            if (!uriPath.equals(treeUri.toString())) {
                break;
            }

            final ContentResolver resolver = mContext.getContentResolver();

            // Write is taken first and released if read then fails; checkPermission matches a
            // persisted grant by URI alone, so keeping only write would make the volume look
            // granted.
            try {
                resolver.takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                Log.e(TAG, "Failed to grant write uri permission on: " + path[0]);
                e.printStackTrace();
                break;
            }

            try {
                resolver.takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Log.e(TAG, "Success to grant write uri permission on: " + path[0]);
            } catch (SecurityException e) {
                Log.e(TAG, "Failed to grant read uri permission on: " + path[0]);
                e.printStackTrace();
                resolver.releasePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                break;
            }
        } while (false);

        // Whether or not the grant was taken, the head is removed so the next queued path gets its
        // dialog.
        dropPendingRequest(context);
    }

    /**
     * Builds a file's document URI: "/storage/VOL/dir/a b.txt" with root "/storage/VOL" gives
     * relative "dir/a b.txt", encoded to "dir%2Fa%20b.txt" and appended after the root document
     * id. Returns null when no volume matches or encoding fails.
     */
    private Uri findTargetFileUri(String filePath) {
        String[] path = new String[1];
        Uri rootUri = findTargetFileRootUri(filePath, path);
        if (rootUri == null) {
            return null;
        }

        Uri docUri = null;
        try {
            String subPath = filePath.substring((path[0] + "/").length());
            subPath = URLEncoder.encode(subPath, "UTF-8");
            // URLEncoder uses form encoding and writes spaces as '+', which a URI would keep as a
            // literal plus; a real '+' was already encoded as %2B, so this replace only touches
            // spaces.
            subPath = subPath.replaceAll("\\+", "%20");
            docUri = Uri.parse(rootUri.toString() + subPath);
        } catch (Exception e) {
            Log.e(TAG, "FdRedir: Failed to find target file uri: "
                    + filePath);
            e.printStackTrace();
        }

        return docUri;
    }

    /**
     * Returns FDREDIR_SUCCESS only when createDocument returns a URI, or when the path is the
     * volume root, which already exists; a fileType other than "file" or "dir" fails.
     */
    @Override
    public int onCreateFile(String filePath, String fileType) {
        int errCode = FDREDIR_ERROR;

        do {
            if (TextUtils.isEmpty(filePath)) {
                break;
            }

            int lastRemPos;
            String[] path = new String[1];
            Uri rootUri = findTargetFileRootUri(filePath, path);
            if (rootUri == null) {
                break;
            }

            // For "/storage/VOL/" with root "/storage/VOL", subPath is "/", the volume root.
            String subPath = filePath.substring(path[0].length());
            if (subPath.equals("/")) { // if root
                Log.w(TAG, "FdRedir: Create File: create root directory.");
                errCode = FDREDIR_SUCCESS;
                break;
            }

            if (filePath.endsWith("/")) {
                if ("file".equals(fileType)) {
                    Log.w(TAG,
                            "FdRedir: Create File: expect file path, actual type is directory: "
                                    + filePath);
                    break;
                }
                // Starting the search one before the end skips the trailing slash, so for
                // "<root>/a/b/" it finds the slash before "b".
                lastRemPos = filePath.lastIndexOf('/', filePath.length() - 2);
            } else {
                lastRemPos = filePath.lastIndexOf('/');
            }

            if (lastRemPos == -1) {
                Log.w(TAG, "FdRedir: Create File: Failed to determine filename: "
                        + filePath);
                break;
            }
            // subPath is the parent directory relative to the volume, e.g. "/a/b" for
            // "<root>/a/b/c"; fileName drops any trailing slash given for a directory.
            subPath = filePath.substring(path[0].length(), lastRemPos);
            String fileName = filePath.substring(lastRemPos + 1,
                    filePath.endsWith("/") ? filePath.length() - 1 : filePath.length());

            try {
                Uri docUri = rootUri;
                // An empty subPath means the parent is the volume root: for "/storage/VOL/c"
                // lastRemPos is the slash after VOL, so the document is created directly under
                // rootUri.
                if (!TextUtils.isEmpty(subPath)) {
                    String subPathParam = URLEncoder.encode(subPath, "UTF-8");
                    subPathParam = subPathParam.replaceAll("\\+", "%20");
                    docUri = Uri.parse(rootUri.toString() + subPathParam);
                }

                if ("file".equals(fileType)) {
                    Uri fileUri = DocumentsContract.createDocument(
                            mContext.getContentResolver(), docUri, "*/*", fileName);
                    if (fileUri != null) {
                        errCode = FDREDIR_SUCCESS;
                    }
                } else if ("dir".equals(fileType)) {
                    Uri fileUri = DocumentsContract.createDocument(
                            mContext.getContentResolver(), docUri,
                            DocumentsContract.Document.MIME_TYPE_DIR, fileName);
                    if (fileUri != null) {
                        errCode = FDREDIR_SUCCESS;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }

        } while (false);

        return errCode;
    }

    @Override
    public int onDeleteFile(String filePath) {
        // FDREDIR_ERROR when the path lies on no matching volume or the provider cannot find or
        // delete the document.
        Uri fileUri = findTargetFileUri(filePath);
        if (fileUri == null) {
            return FDREDIR_ERROR;
        }

        boolean result;
        try {
            result = DocumentsContract.deleteDocument(mContext.getContentResolver(),
                    fileUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return FDREDIR_ERROR;
        }

        return result ? FDREDIR_SUCCESS : FDREDIR_ERROR;
    }

    /**
     * Opens in "rw" mode; detachFd hands the raw descriptor to the native caller, which then owns
     * it, since the ParcelFileDescriptor no longer closes it.
     */
    @Override
    public int onOpenFileDescriptor(String filePath, String openFlag) {
        if (TextUtils.isEmpty(filePath)) {
            return FDREDIR_ERROR;
        }

        Uri docUri = findTargetFileUri(filePath);
        if (docUri == null) {
            Log.e(TAG, "FdRedir: Failed to get file descriptor: " + filePath);
            return FDREDIR_ERROR;
        }

        ParcelFileDescriptor pfd;
        try {
            pfd = mContext.getContentResolver()
                    .openFileDescriptor(docUri, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return FDREDIR_ERROR;
        }

        return pfd.detachFd();
    }

    /**
     * Renames in place when both paths share a parent directory, otherwise moves between
     * directories of one volume; FDREDIR_SUCCESS only when the provider returns a URI.
     */
    @Override
    public int onRenameFile(String srcPath, String destPath) {
        int errCode = FDREDIR_ERROR;

        do {
            if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(destPath)) {
                break;
            }

            // Finds the slash before the last component, ignoring a trailing one:
            // "/storage/VOL/a/x" gives the parent "/storage/VOL/a".
            int secLastAPos = srcPath.lastIndexOf('/', (srcPath.endsWith("/")) ? srcPath
                    .length() - 2 : srcPath.length() - 1);
            if (secLastAPos == -1) {
                break;
            }
            String secLastSubPathA = srcPath.substring(0, secLastAPos);

            int secLastRemAPos = destPath.lastIndexOf('/', (destPath.endsWith("/")) ? destPath
                    .length() - 2 : destPath.length() - 1);
            if (secLastRemAPos == -1) {
                break;
            }

            if (secLastSubPathA.equals(destPath.substring(0, secLastRemAPos))) {
                // Same parent directory: a plain rename is enough
                Uri docUri = findTargetFileUri(srcPath);
                if (docUri == null) {
                    break;
                }
                try {
                    // The new display name is everything in destPath after its parent's slash.
                    Uri renamedUri = DocumentsContract.renameDocument(mContext.getContentResolver(),
                            docUri, destPath.substring(secLastRemAPos + 1));
                    if (renamedUri != null) {
                        errCode = FDREDIR_SUCCESS;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }

            // Moving between directories needs DocumentsContract.moveDocument
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                break;
            }

            String[] pathA = new String[1];
            Uri rootUriA = findTargetFileRootUri(srcPath, pathA);
            if (rootUriA == null) {
                break;
            }
            // rootUriB is null when destPath lies on no matching volume; pathB[0] then stays null
            // and the equals check below fails, so nothing moves across volumes.
            String[] pathB = new String[1];
            Uri rootUriB = findTargetFileRootUri(destPath, pathB);

            if (!pathA[0].equals(pathB[0])) {
                Log.w(TAG, " Failed rename file: "
                        + "A: " + srcPath + "(" + pathA[0] + ")" + ", "
                        + "B: " + destPath + "(" + pathB[0] + ")");
                break;
            }

            try {
                // For src "/storage/VOL/a/x" and dest "/storage/VOL/b/x" the relative paths are
                // "a/x" and "b/x", whose parents "a" and "b" become the source and target parent
                // documents.
                String filenameA = srcPath.substring(pathA[0].length() + 1);
                String filenameB = destPath.substring(pathB[0].length() + 1);
                Uri docUriA = Uri.parse(rootUriA.toString()
                        + URLEncoder.encode(filenameA, "UTF-8").replaceAll("\\+", "%20"));

                // parent directories of source and destination
                filenameA = filenameA.substring(0, filenameA.lastIndexOf('/'));
                filenameB = filenameB.substring(0, filenameB.lastIndexOf('/'));
                Uri parentUriA = Uri.parse(rootUriA.toString()
                        + URLEncoder.encode(filenameA, "UTF-8").replaceAll("\\+", "%20"));
                Uri parentUriB = Uri.parse(rootUriB.toString()
                        + URLEncoder.encode(filenameB, "UTF-8").replaceAll("\\+", "%20"));

                Uri docA = DocumentsContract.moveDocument(mContext.getContentResolver(),
                        docUriA, parentUriA, parentUriB);
                if (docA != null) {
                    errCode = FDREDIR_SUCCESS;
                }
            } catch (Exception e) {
                // Any parse, encoding or provider failure ends here with errCode still
                // FDREDIR_ERROR.
                e.printStackTrace();
                return errCode;
            }
        } while (false);
        return errCode;
    }

    /**
     * Maps checkPermission's result to the native status codes; FDREDIR_ERROR may only mean the
     * request was queued.
     */
    @Override
    public int onRequestStoragePermission(String filePath) {
        boolean result = checkPermission(filePath);
        if (result) {
            return FDREDIR_SUCCESS;
        } else {
            return FDREDIR_ERROR;
        }
    }

    /**
     * Finds the removable volume holding filePath, stores its root in path[0] and returns its root
     * document URI, or null. getExternalFilesDirs gives one app directory per volume, e.g.
     * "/storage/VOL/Android/data/<package>/files/external"; cutting at "/Android/data/" leaves the
     * volume root.
     */
    private Uri findTargetFileRootUri(String filePath, String[] path) {
        File[] files = mContext.getExternalFilesDirs("external");
        if (files == null || files.length == 0) {
            Log.w(TAG, "Delete File: can not find external storage.");
            return null;
        }

        String sharedDir = Environment.getExternalStorageDirectory().getPath();

        int documentIndex = -1;
        String tempPath = null;
        for (int i = 0; i < files.length; i++) {
            // Entries are null for volumes that are not currently available.
            if (files[i] == null) {
                continue;
            }
            tempPath = files[i].getPath();
            if (TextUtils.isEmpty(tempPath)) {
                continue;
            }
            documentIndex = tempPath.lastIndexOf("/Android/data/");
            // An index of 0 would leave an empty root, so it is treated like no match.
            if (documentIndex <= 0) {
                continue;
            }
            // Volume root; the primary shared storage is skipped
            String externalFilePath = tempPath.substring(0, documentIndex);
            if (externalFilePath.equals(sharedDir)) {
                continue;
            }

            // Appending "/" keeps root "/storage/VOL" from matching a path on "/storage/VOL2".
            if (!filePath.startsWith(externalFilePath + "/")) {
                continue;
            }

            int volIndex = externalFilePath.lastIndexOf("/");
            if (volIndex == -1) {
                Log.w(TAG, "Failed to get volume name: " + externalFilePath);
                continue;
            }

            String volName = externalFilePath.substring(volIndex + 1);
            Uri treeUri;
            try {
                treeUri = Uri.parse("content://com.android.externalstorage.documents/tree/"
                        + volName + "%3A");
            } catch (NullPointerException e) {
                e.printStackTrace();
                return null;
            }

            path[0] = externalFilePath;

            // Yields ".../tree/VOL%3A/document/VOL%3A", whose document id "VOL:" callers extend
            // with an encoded relative path.
            return DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri));
        }
        return null;
    }
}

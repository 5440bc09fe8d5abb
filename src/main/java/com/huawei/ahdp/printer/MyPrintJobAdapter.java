/*
 * Serves a print service's request for file content by writing a held byte buffer into the file
 * descriptor that the service supplies. transferFileContent compares the buffer length with the
 * declared length. When they agree, it starts a WriteTask on the thread-pool executor and returns
 * before the write ends. The task writes every byte, flushes, and then closes the stream and the
 * descriptor.
 */
package com.huawei.ahdp.printer;

import android.content.Context;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.huawei.ahdp.utils.Log;
import com.huawei.print.FileInfo;
import com.huawei.print.IHwPrintJobAdapter;

import java.io.FileOutputStream;
import java.io.IOException;

public class MyPrintJobAdapter extends IHwPrintJobAdapter.Stub {
    private static final String logTag = MyPrintJobAdapter.class.getSimpleName();

    private Context context;
    private byte[] data;

    private int dataLength;

    /**
     * The application context is kept instead of the given one. If context is null the field stays
     * null, and every WriteTask then skips the write but still closes the descriptor.
     */
    public MyPrintJobAdapter(Context context, byte[] printBuffer, int dataLength) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
        this.data = printBuffer;
        this.dataLength = dataLength;
    }

    @Override
    public void transferFileContent(FileInfo fileInfo, ParcelFileDescriptor destination) {
        Log.d(logTag, "transferFileContent: fileInfo = " + fileInfo.toString());
        // On a mismatch the method returns without writing and without closing destination.
        if (data.length != dataLength) {
            Log.e(logTag, "Data and data length do not match!");
            return;
        }

        // THREAD_POOL_EXECUTOR lets several writes run in parallel instead of queuing on the
        // default serial executor. fileInfo is passed in but not kept by the task.
        new WriteTask(context, fileInfo, destination, data)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    static class WriteTask extends AsyncTask<Void, Void, Void> {
        private final ParcelFileDescriptor descriptor;
        private final Context context;
        private byte[] data;

        WriteTask(Context context, FileInfo fileInfo, ParcelFileDescriptor descriptor, byte[] data){
            this.context = context;
            this.descriptor = descriptor;
            this.data = data;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i(logTag, "[BEGIN WRITE]");
            FileOutputStream fout = null;
            try {
                if (context == null) {
                    Log.i(logTag, "context == null");
                    return null;
                } else {
                    fout = new FileOutputStream(descriptor.getFileDescriptor());
                    fout.write(data);
                    fout.flush();
                }
            } catch(IOException ioe){
                Log.e(logTag, "Error writing print job data!" + ioe.getLocalizedMessage());
            } finally{
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException ioe) {
                        Log.e(logTag, ioe.getLocalizedMessage());
                    }
                }
                try {
                    descriptor.close();
                } catch (IOException ioe) {
                    Log.e(logTag, ioe.getLocalizedMessage());
                }
            }
            Log.i(logTag, "[END WRITE]");
            return null;
        }
    }
}

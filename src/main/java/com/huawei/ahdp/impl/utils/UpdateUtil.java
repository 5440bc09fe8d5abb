/*
 * Downloads an update package on a background thread and starts the system installer for it.
 * startDownload allows one download at a time across all instances through a static flag guarded
 * by lock. downloadApk checks free external storage, streams the HTTP body into a fixed file while
 * sending percentages to the handler, and calls installApk only when the file length equals the
 * reported length. installApk hands the file to the package installer, finishes the activity and
 * kills the process. The caller learns results only through handler messages, and each return from
 * downloadApk is preceded by a DIALOG_UPLOADCLOSE message.
 */
package com.huawei.ahdp.impl.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.huawei.ahdp.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * UpdateUtil
 */
public class UpdateUtil {

	/**
	 * 版本更新APK文件名
	 */
	public static String APK_NAME  = "aHDP.apk";
	/**
	 * Static, so the single-download rule covers every UpdateUtil instance.
	 */
	private static final Object lock = new Object();

	private static boolean downloading = false;

	private Activity activity = null;

	/**
	 * UpdateUtil
	 * @param activity Activity
	 */
	public UpdateUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Runs on the thread started by startDownload and reports progress and outcome only through
	 * handler messages.
	 */
	private void downloadApk(Handler handler, String updateUrl, Cancellation cancellation) {
		URL url = null;

		// Stays -1 when external storage is not mounted, which fails the space check below.
		long availableSize = -1;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSizeLong();
			long availableBlocks = stat.getAvailableBlocksLong();
			availableSize = blockSize * availableBlocks;
		}

		// Needs at least 50 MiB (52,428,800 bytes) free; otherwise the dialog is closed and a
		// storage warning is sent.
		if (availableSize < 50 * 1024 * 1024) {
			handler.sendEmptyMessage(Constants.DIALOG_UPLOADCLOSE);
			handler.sendEmptyMessage(Constants.PHONE_STORINDICATION);
			return;
		}

		HttpURLConnection conn = null;
		
		// The same directory and file name are rebuilt in installApk, so the two must change
		// together.
		String updatePath = Environment.getExternalStorageDirectory() + "/FusionAccess";
		String updateFilePath = updatePath + "/" + "aHDP.apk";
		File tmpDirFd = new File(updatePath);
		if (!tmpDirFd.exists()) {
		    tmpDirFd.mkdirs();
		}

		try {
			url = new URL(updateUrl);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			Log.e("UpdateUtil", "Failed to download app: malformed url.");
			handler.sendEmptyMessage(Constants.DIALOG_UPLOADCLOSE);
			return;
		}

		InputStream inputStream = null;
		FileOutputStream outStream = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Connection", "close");
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(50000);
			conn.setReadTimeout(50000);
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			// Sends the request so the headers, including the content length, can be read.
			conn.getResponseCode();

			// getContentLength returns -1 when the length is unknown; the loop then never runs,
			// and the length check reports DOWNLOAD_NOTFINISH.
			int totalCount = conn.getContentLength();
			if (totalCount >= (1024 * 1024 * 1024)) {
				Log.e("UpdateUtil", "Download failed: real size("
						+ totalCount + ") bigger than allowed(" + (1024 * 1024 * 1024) + ")");
				// Sizes of 1 GiB or more stop here with only the DIALOG_UPLOADCLOSE sent by
				// finally.
				return;
			}

			Log.v("UpdateUtil", "Got download size: "
					+ totalCount + ", type: " + conn.getContentType());
			int durlength = 0;
			int percentage = 0;
			int percentageTmp = 0;
			int bufferSize = 40960;
			int size = 0;
			byte[] temp = new byte[bufferSize];

			File tFile = new File(updateFilePath);
			try {
				outStream = new FileOutputStream(tFile);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("UpdateUtil", "Failed to create local file.");
				return;
			}
			inputStream = conn.getInputStream();

			// Cancellation is checked once per chunk, so a cancel takes effect after the current
			// read returns.
			while ((durlength < totalCount) && !cancellation.cancel()) {
				// Caps each read so no more than totalCount bytes are ever written.
				int nByte = Math.min(totalCount - durlength, bufferSize);
				size = inputStream.read(temp, 0, nByte);
				// 连接提前结束
				if (size < 0) {
					break;
				}

				outStream.write(temp, 0, size);
				durlength += size;
				// A message goes out only when the whole percentage changes: 20,480,000 of
				// 40,960,000 bytes gives 50, so there are at most about 100 progress messages.
				percentageTmp = (int) ((durlength / (float) totalCount) * 100);
				if (percentage != percentageTmp) {
					handler.obtainMessage(Constants.DOWNLOAD_PROGRESS, percentageTmp).sendToTarget();
					percentage = percentageTmp;
				}
			}

			try {
				outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.v("UpdateUtil", "Failed to close output stream: IOException");
			}

			// Only an exact length match installs; a cancel or an early end leaves a shorter file
			// and sends DOWNLOAD_NOTFINISH.
			if ((tFile.exists()) && (tFile.length() == totalCount)) {
				Log.v("UpdateUtil", "Download finished(" + totalCount + "), ready to install.");
				installApk();
				return;
			}

			Log.w("UpdateUtil", "Cancel install: file exists: " + tFile.exists() + ", len: " + tFile.length() + "/" + totalCount);
			handler.sendEmptyMessage(Constants.DOWNLOAD_NOTFINISH);
		} catch (IOException e) {
			Log.w("UpdateUtil", "Download apk exception: " + e.getMessage());
			handler.sendEmptyMessage(Constants.DOWNLOAD_NOTFINISH);
		} finally {
			if (conn != null) {
				try {
					// Closing the response stream releases the connection on every path through
					// the try.
					conn.getInputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			handler.sendEmptyMessage(Constants.DIALOG_UPLOADCLOSE);
		}
	}

	/** 安装apk. */
	private void installApk() {
		// Without an activity there is no context to start the installer from, so nothing happens.
		if (this.activity == null) {
			return;
		}

		String fileDir = Environment.getExternalStorageDirectory() + "/FusionAccess";
		String apkShouldUpdatePath = fileDir + "/" + "aHDP.apk";
		File apkFile = new File(apkShouldUpdatePath);
		if (!apkFile.exists()) {
			return;
		}

		Log.v("UpdateUtil", "Android Version:" + Build.VERSION.SDK_INT);
		// From Android N a file URI cannot be passed to another app, so a FileProvider content URI
		// with authority <package>.fileprovider and a read grant is used; a provider with that
		// authority must be declared for the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			String fileProvider  = this.activity.getPackageName() + ".fileprovider";
			Log.i("UpdateUtil", "fileProvider:" + fileProvider);
			Uri apkUri = FileProvider.getUriForFile(this.activity, fileProvider, apkFile);
			Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			// The action given to the constructor is replaced, so the installer is reached through
			// ACTION_VIEW with the package-archive type.
			installIntent.setAction(Intent.ACTION_VIEW);

			installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			// The activity is finished and the process is killed right after the installer is
			// launched.
			this.activity.finish();
			this.activity.startActivity(installIntent);
			android.os.Process.killProcess(android.os.Process.myPid());			
		}
		else {
		    Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		    installIntent.setAction(Intent.ACTION_VIEW);
		    installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		    this.activity.finish();
		    this.activity.startActivity(installIntent);
		    android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * 开始下载升级包
	 * 
	 * @param handler 更新升级结果返回
	 * @param updateUrl 获取下载URL
	 */
	public void startDownload(final Handler handler, final String updateUrl, @NonNull final Cancellation cancellation) {
		// The check and the set happen together under lock, so two concurrent calls cannot both
		// start a thread; a call made while a download runs returns without any message.
		synchronized (lock) {
			if (downloading) {
				return;
			}

			downloading = true;
		}

		new Thread(() -> {
			try {
				downloadApk(handler, updateUrl, cancellation);
			} finally {
				synchronized (lock) {
					downloading = false;
				}
			}
		}).start();
	}

	/**
	 * Checked between chunks of the download; returning true stops it, and the shorter file is
	 * then reported as DOWNLOAD_NOTFINISH.
	 */
	public interface Cancellation {

		boolean cancel();
	}
}

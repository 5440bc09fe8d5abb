/*
 * Holds one process-wide key string in a static field and passes each input, together with that
 * key, through an AES_CBC Crypter from the briteria library. init must run first. It makes a conf
 * directory under the work path, points the beetle.application.home.path system property at it,
 * and, under an exclusive file lock, writes a default application.properties and a generated key
 * file if either is missing. It then reads the key file's first line into the static field.
 * decrypt and decryptPassWord return null while that field is unset, for null input, or when the
 * crypter throws; IsEncrypted treats any non-null decryptPassWord result as encrypted.
 */
package com.huawei.ahdp.impl.utils;

import android.text.TextUtils;

import com.huawei.ahdp.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.briteria.crypt.Crypter;
import org.briteria.crypt.CrypterFactory;
import org.briteria.framework.AppRuntimeException;

/**
 * 文件描述：主要是wcc加密解密数据
 */
public class WccEncrypter
{
	/**
	 * 日志tag
	 */
	private final static String TAG = "WccEnCry";

	/**
	 * 生成的salt的长度
	 */
	public static final int WCC_LEN = 128;

	/**
	 * 储存密钥
	 */
	private static String businessKey = null;

	/**
	 * 判断是否已经加密过了
	 * 
	 * @param dataVal
	 *            密码
	 * @return true 已加密，false 未加密
	 */
	public static boolean IsEncrypted(String dataVal)
	{
		boolean encryptedFlag = false;
		if (null == dataVal)
		{
			Log.e(TAG, "The data to IsEncrypted is null.");
			return false;
		}
		// A null also comes back when no key is loaded or the crypter throws, so before a
		// successful init every value is reported as not encrypted.
		if (null != decryptPassWord(dataVal))
		{
			encryptedFlag = true;
		}
		return encryptedFlag;
	}

	/**
	 * 根据传入的数据，用对应的业务秘钥解密数据
	 * 
	 * @param dataVal
	 *            需要解密的数据
	 * @return 返回解密出来的数据
	 */
	public static String decrypt(String dataVal)
	{
		// Stays null until init reads a non-empty first line from the key file.
		if (null == businessKey)
		{
			Log.e(TAG, "The business key is null.");
			return null;
		}

		if (null == dataVal)
		{
			Log.e(TAG, "The data to be decrypted is null.");
			return null;
		}

		String deEncryData = null;
		try
		{
			Crypter crypter = CrypterFactory.getCrypter("AES_CBC");
			// The key string is first passed to crypter.e, and that result goes with the input to
			// crypter.b; decryptPassWord makes the same two calls.
			deEncryData = crypter.b(dataVal, crypter.e(businessKey));
		}
		catch (Exception ex)
		{
			// Only a fixed message is logged, and the exception is swallowed, so callers see
			// nothing but a null result.
			Log.e(TAG, "WCC decrypt data error.");
		}

		return deEncryData;
	}

	/**
	 * 解密方式等同于上面的方法，结果以字符数组返回
	 * 
	 * @param dataVal
	 *            需要解密的数据
	 * @return 解密出来的数据
	 */
	public static char[] decryptPassWord(String dataVal)
	{
		if (null == businessKey)
		{
			Log.e(TAG, "The business key is null.");
			return null;
		}

		if (null == dataVal)
		{
			Log.e(TAG, "The data to be decrypted is null.");
			return null;
		}

		char[] deEncryData = null;
		try
		{
			Crypter crypter = CrypterFactory.getCrypter("AES_CBC");
			String salt = crypter.e(businessKey);
			// When the crypter returns null, the result stays null rather than becoming an empty
			// array.
			if (crypter.b(dataVal, salt) != null)
			{
				deEncryData = crypter.b(dataVal, salt).toCharArray();
			}

		}
		catch (Exception ex)
		{
			Log.e(TAG, "WCC decrypt password data error.");
		}

		return deEncryData;
	}

	/**
	 * 生成随机salt
	 * 
	 * @param length
	 *            长度(类型 int), 要获得的salt的长度
	 * @return 返回值(类型 String):生成的salt
	 */
	public static String generateSalt(int length)
	{
		// Each character is picked uniformly from this string by SecureRandom.nextInt; a length of
		// zero or less skips the loop and yields an empty string.
		final String saltSymbles = "abcdefghijklmn|:'<>?,./;[]-=\\opqrstuvwxyz0123ABCDEF456789GHIJKLMNOPQRSTUVWXYZ~!@#$%^&*()_+{}";

		SecureRandom rn = new SecureRandom();
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < length; i++)
		{
			sb.append(saltSymbles.charAt(rn.nextInt(saltSymbles.length())));
		}
		return sb.toString();
	}

	/**
	 * wcc初始化调用方法
	 * 
	 * @param workPath
	 *            工作路径(类型 String): 代表当前客户端工作的路径
	 */
	public static void init(String workPath)
	{
		/*
		 * Step 0. Initialize the application-home path.
		 */
		String app_home_path = workPath + File.separator + "conf";
		// The property is set even if the directory cannot be created.
		System.setProperty("beetle.application.home.path", app_home_path);
		File home = new File(app_home_path);
		if (false == home.exists())
		{
			try
			{
				// Also creates any missing parent directories of the work path.
				home.mkdirs();
			}
			catch (SecurityException ex)
			{
				Log.w(TAG, "Create " + app_home_path + " exception: " + ex.getMessage());
			}
		}

		/*
		 * Step 1. Initialize pseudo-random property if not exists.
		 */
		Log.i(TAG, "Init Wcc cryption libraries ...");

		/*
		 * Lock the below steps for multi-process mode.
		 */
		FileOutputStream fout = null;
		try
		{
			// The lock file is inside conf, so if the directory could not be made, this open fails
			// and init returns without loading a key.
			fout = new FileOutputStream(new File(app_home_path, ".lock.sync"));
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Failed to open lock file: " + ex.getMessage());
			return;
		}
		FileChannel channel = fout.getChannel();
		FileLock lock;
		try
		{
			// Blocks until no other process holds a lock on this file, so processes that call init
			// together run the file checks below one at a time.
			lock = channel.lock();
		}
		catch (IOException ex)
		{
			Log.e(TAG, "Failed to lock channel for further opts.");
			try
			{
				channel.close();
				fout.close();
			}
			catch (IOException ioex)
			{
				ex.printStackTrace();
			}
			return;
		}

		// Check and create properties file if not exists.
		File prop = new File(app_home_path, "application.properties");
		if (false == prop.exists())
		{
			StringBuilder defProp = new StringBuilder();
			// These defaults are written only when the file is missing; an existing file is kept
			// even if its values differ.
			defProp.append("crypt_keygen_rootkey_components=ROOTKEY1;ROOTKEY2;ROOTKEY3;ROOTKEY4").append(System.getProperty("line.separator"));
			defProp.append("crypt_aes_cbc_key_length=128").append(System.getProperty("line.separator"));
			defProp.append("crypt_keygen_iteration_count=500").append(System.getProperty("line.separator"));
			defProp.append("crypt_lock_dir=").append(app_home_path);

			// Written under a temporary name and then renamed, so application.properties never
			// appears half-written under its real name.
			File defPropFile = new File(app_home_path, ".tmp.application.properties");
			FileOutputStream propFout = null;
			boolean propWritten = false;
			try
			{
				propFout = new FileOutputStream(defPropFile);
				propFout.write(defProp.toString().getBytes(StandardCharsets.UTF_8));
				propWritten = true;
			}
			catch (IOException ex)
			{
				Log.e(TAG, "Failed to write prop file: " + ex.getMessage());
			}
			finally
			{
				if (null != propFout)
				{
					try
					{
						propFout.close();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			// Only replace the properties file when the temporary file was written.
			if (propWritten)
			{
				// If the write failed, no rename happens and application.properties is still
				// missing, so the next init tries again.
				File appPropFile = new File(app_home_path, "application.properties");
				try
				{
					defPropFile.renameTo(appPropFile);
				}
				catch (SecurityException se)
				{
					Log.e(TAG, "Failed to update prop file(se): " + se.getMessage());
				}
				catch (NullPointerException npe)
				{
					Log.e(TAG, "Failed to update prop file(npe): " + npe.getMessage());
				}
			}
		}

		/*
		 * step 1.1 Initialize randen binary key file.
		 */
		File rkey_path = new File(workPath, "HiCILzy2");
		// The key file lives in workPath itself, not in conf; it is created once and reused by
		// every later init.
		if (false == rkey_path.exists())
		{
			// WCC_LEN is 128, so 128 random characters go through crypter.j, and the characters it
			// returns become the file's single line.
			String wccVal = generateSalt(WCC_LEN);
			Crypter crypter = CrypterFactory.getCrypter("AES_CBC");
			if (wccVal == null)
			{
				throw new AppRuntimeException("Param should not be null");
			}
			char[] randenKeyChars = crypter.j(wccVal.toCharArray());

			StringBuilder strValBuilder = new StringBuilder();
			strValBuilder.append(String.valueOf(randenKeyChars));
			// readLine drops this line separator again when the key is read back in step 2.
			strValBuilder.append(System.getProperty("line.separator"));

			File tmpPath = new File(workPath, ".tmp.HiCILzy2");
			FileOutputStream fos = null;
			boolean keyWritten = false;
			try
			{
				fos = new FileOutputStream(tmpPath);
				fos.write(strValBuilder.toString().getBytes(StandardCharsets.UTF_8));
				keyWritten = true;
			}
			catch (IOException ex)
			{
				Log.e(TAG, "Failed to write key file: " + ex.getMessage());
			}
			finally
			{
				if (null != fos)
				{
					try
					{
						fos.close();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			// Only replace the key file when the temporary file was written.
			if (keyWritten)
			{
				File randenKeyFile = new File(workPath, "HiCILzy2");
				try
				{
					tmpPath.renameTo(randenKeyFile);
				}
				catch (SecurityException se)
				{
					Log.e(TAG, "Failed to update key file(se): " + se.getMessage());
				}
				catch (NullPointerException npe)
				{
					Log.e(TAG, "Failed to update key file(npe): " + npe.getMessage());
				}
			}
		}

		/*
		 * Step 2. Read business key from key file.
		 */
		BufferedReader read = null;
		String businessKey = null;
		try
		{
			// If the key file was never created, this open throws FileNotFoundException, which is
			// an IOException, and the static key keeps its previous value.
			read = new BufferedReader(new InputStreamReader(new FileInputStream(rkey_path), StandardCharsets.UTF_8));
			businessKey = read.readLine();
		}
		catch (final IOException ex)
		{
			Log.e(TAG, "Failed to read business key: " + ex.getMessage());
		}
		finally
		{
			if (null != read)
			{
				try
				{
					read.close();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		// An empty or missing line leaves the static key unchanged: an earlier successful init
		// stays in effect, while a first failed init leaves decrypt returning null.
		if (TextUtils.isEmpty(businessKey))
		{
			Log.e(TAG, "Failed to init Wcc cryption library.");
		}
		else
		{
			// Save business key to memory.
			WccEncrypter.businessKey = businessKey;
		}

		/*
		 * Unlock utils to close process.
		 */
		try
		{
			// Released only after the key has been read, so a process waiting in lock() finds both
			// files complete.
			lock.release();
		}
		catch (IOException ioex)
		{
			Log.e(TAG, "Failed to release lock: " + ioex.getMessage());
		}
		try
		{
			channel.close();
			fout.close();
		}
		catch (IOException ioex)
		{
			Log.e(TAG, "Failed to close channel: " + ioex.getMessage());
		}

		Log.i(TAG, "Init Wcc cryption libraries DONE");
	}

}

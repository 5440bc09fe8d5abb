/*
 * File, encoding and hex helpers. copyFile uses the cp command through /bin/sh on Linux and NIO
 * channel transfers elsewhere, retrying when an interruption closes the channel and restoring the
 * thread's interrupt flag at the end. Every shell command is built from arguments passed through
 * escapeShellArg. close and threadUnlock keep going past failures so that every resource gets
 * released. unlock releases process lockers before the thread lock.
 */
package org.briteria.crypt;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

import org.briteria.framework.AppRuntimeException;

/**
 * 加密工具类
 */
public class EncryptHelper {
	/**
	 * 对命令中部分参数的过滤
	 * - 数字 大小写字母 不处理 其他符号添加'\'
	 * @param src where xxxx is source parameter,convert to "\x\x\x\x"
	 * @return  the converted results
	 */
	protected static String escapeShellArg(String src) {
		// A null input returns null. Every character other than an ASCII letter, a digit or '-'
		// gets a backslash before it, e.g. "/tmp/a b" becomes "\/tmp\/a\ b", so the shell reads it
		// literally.
		if(src == null) return null;
		StringBuffer txtBuffer = new StringBuffer();
		char[] txtChars = src.toCharArray();
		for (char ch : txtChars) {
			if (!((ch == '-')||(ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z')
					|| (ch >= 'A'&&ch <= 'Z'))) {
				txtBuffer.append("\\" + ch);
			} else {
				txtBuffer.append(ch);
			}
		}
		return txtBuffer.toString();
	}
	/**
	 * 关闭IO流和文件IO的通道
	 * @param closeable 可关闭对象
	 */
	public static void close(Closeable... closeable) {
		// A null array returns at once. Each element is closed on its own and its error is only
		// printed, so later elements are still closed.
		if (closeable == null) return;
		for(Closeable tmp:closeable) {
			if(tmp == null)continue;
				try {
					tmp.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * 文件复制
	 * 支持异常时再次尝试
	 */
	public static void copyFile(File fromFile, File toFile) {
		if (fromFile == null || toFile == null) {
			throw new AppRuntimeException("Error: param is null");
		}
		if (!fromFile.exists()) {
			throw new AppRuntimeException("Error: src file not found");
		}
		if (toFile.exists() && toFile.isDirectory()) {
			throw new AppRuntimeException("Error: dest file is a directory");
		}
		//linux
		boolean isLinux = false;
		String osName = System.getProperty("os.name");
		if (osName != null && osName.toLowerCase(Locale.ENGLISH).contains("linux")) {
			isLinux = true;
		}
		//copy
		boolean needRetry = false;
		int retry_number = 0;
		boolean isInterrupted = false;
		do {
			needRetry = false;
			// The post-increment lets the counts 0 to 3 pass and throws on 4, so there are at most
			// four copy attempts.
			if(retry_number++ > 3) {
				throw new AppRuntimeException("Error: Too many interruptions");
			}
			try{
				if (isLinux) {
					copyWithCp(fromFile, toFile);
				} else {
					copyWithStreams(fromFile, toFile);
				}
			} catch (Exception e) {
				if (e instanceof ClosedByInterruptException
						|| e instanceof ClosedChannelException
						|| e instanceof InterruptedException) {
					// Thread.interrupted() clears the flag so the next attempt is not cut short by
					// the same interrupt. The interrupt is remembered in isInterrupted so it can
					// be restored later.
					isInterrupted = Thread.interrupted() || e instanceof InterruptedException || isInterrupted;
					needRetry = true;
				} else {
					//还原中断状态后抛出
					if(isInterrupted) {
						// Restores the interrupt flag cleared by an earlier retry before the
						// failure leaves the method.
						Thread.currentThread().interrupt();
					}
					if (e instanceof RuntimeException) {
						throw (RuntimeException) e;
					}
					// Checked exceptions are rewrapped with their message only.
					throw new AppRuntimeException("Copy Error: " + e.getMessage());
				}
			}
		} while(needRetry);
		if(isInterrupted) {//最后还原中断状态
			Thread.currentThread().interrupt();
		}
	}

	//linux copy command
	private static void copyWithCp(File fromFile, File toFile) throws IOException, InterruptedException {
		// Canonical paths are absolute and have symbolic links resolved, so the shell gets no
		// relative or ambiguous path.
		String fromFileStr = fromFile.getCanonicalPath();
		String toFileStr = toFile.getCanonicalPath();
		//防止转义攻击
		fromFileStr = escapeShellArg(fromFileStr);
		toFileStr = escapeShellArg(toFileStr);
		//命令
		String cmdStr = "cp -p " + fromFileStr + " " + toFileStr;
		// The escaped string is parsed by sh. -p keeps the source file's mode, ownership and
		// timestamps.
		String[] cmd = new String[] { "/bin/sh", "-c", cmdStr };
		Process p = Runtime.getRuntime().exec(cmd);
		// Blocks until cp exits. An InterruptedException from here is caught by copyFile and
		// retried.
		int returnValue = p.waitFor();
		if (returnValue != 0) {
			throw new AppRuntimeException("Copy Error: retureValue = "+ returnValue);
		}
	}
	//Java copy
	private static void copyWithStreams(File fromFile, File toFile) throws IOException {
		FileInputStream in = null;
		FileOutputStream out = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			in = new FileInputStream(fromFile);
			out = new FileOutputStream(toFile);
			inChannel = in.getChannel();
			outChannel = out.getChannel();
			// transfer in chunks of at most 1MB
			int maxCount = 1024 * 1024;
			long dest_size = inChannel.size();
			long position = 0;
			while (position < dest_size) {
				long count = dest_size - position;
				if (count > maxCount) {
					count = maxCount;
				}
				// transferFrom can move fewer bytes than requested, so the position advances by
				// the bytes actually transferred.
				long transferred = outChannel.transferFrom(inChannel, position, count);
				position += transferred;
			}
			// Compares the final file lengths to detect a partial copy.
			if (fromFile.length() != toFile.length()) {
				throw new AppRuntimeException("Failed to copy full contents from src to dest");
			}
		} catch (FileNotFoundException e) {
			throw new AppRuntimeException("FileNotFound");
		} finally {
			// Channels are closed before their streams, and output before input.
			close(outChannel, out, inChannel, in);
		}
	}
	/**
	 *	创建文件
	 */
	public static void createFile(File file) throws AppRuntimeException {
		// A null file or a file that already exists is left as it is.
		if (file != null && !file.exists()) {
			try {
				// getAbsoluteFile gives a bare relative name the working directory as its parent.
				File parent = file.getAbsoluteFile().getParentFile();
				if (parent == null) {
					throw new AppRuntimeException("pathname does not name a parent");
				}
				if (parent != null && !parent.exists()) {
					if (!parent.mkdirs()) {
						throw new AppRuntimeException("mkdirs Error");
					}
				}
				// createNewFile returns false if the file appeared after the exists() check, and
				// that counts as an error.
				if (!file.createNewFile()) {
					throw new AppRuntimeException("createNewFile Error");
				}
			} catch (IOException e) {
				throw new AppRuntimeException("Exception when createNewFile");
			}
		}
	}

	protected static boolean isWindows() {
		String osName = System.getProperty("os.name");
		if (osName != null && osName.toLowerCase(Locale.ENGLISH).contains("windows")) {
			return true;
		}
		return false;
	}

	/**
	 * char[] --> byte[] (UTF-8格式)
	 */
	public static byte[] getBytesByUTF8(char[] chars) {
		// Charset.encode replaces characters that cannot be encoded instead of throwing. A
		// non-ASCII char such as 'é' becomes two bytes.
		CharBuffer buffer = CharBuffer.allocate(chars.length);
		buffer.put(chars);
		buffer.flip();
		ByteBuffer bytebuffer = Charset.forName("UTF-8").encode(buffer);
		byte[] byteSource = new byte[bytebuffer.remaining()];
		bytebuffer.get(byteSource);
		return byteSource;
	}
	/**
	 * byte[] --> char[] (UTF-8格式)
	 */
	public static char[] getCharsByUTF8(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
		buffer.put(bytes);
		buffer.flip();
		// Invalid UTF-8 sequences decode to the replacement character U+FFFD instead of failing.
		CharBuffer charbuffer = Charset.forName("UTF-8").decode(buffer);
		char[] charSource = new char[charbuffer.remaining()];
		charbuffer.get(charSource);
		return charSource;
	}
	public static char[] parseByte2HexChars(byte[] src) {
		LinkedList<Character> charList = new LinkedList<Character>();
		for (int i = 0; i < src.length; i++) {
			// & 0xff prevents sign extension, so (byte)-1 gives "ff" and not "ffffffff". Single
			// digits are padded, e.g. 0x0A gives "0A".
			String hex = Integer.toHexString(src[i] & 0xff);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			char[] hexCharArray = hex.toUpperCase(Locale.US).toCharArray();
			for(char chars:hexCharArray) {
				charList.add(chars);
			}
		}
		int size = charList.size();
		char result[] = new char[size];
		for(int i = 0 ; i < size; i++) {
			result[i] = charList.get(i).charValue();
		}
		return result;
	}
	/**
	 * Same encoding as parseByte2HexChars but returned as a String, e.g. {0x0A, (byte)0xFF} gives
	 * "0AFF".
	 */
	public static String parseByte2HexStr(byte[] src) {
		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < src.length; i++) {
			String hex = Integer.toHexString(src[i] & 0xff);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			strBuf.append(hex.toUpperCase(Locale.US));
		}
		return strBuf.toString();
	}
	/**
	 * Inverse of parseByte2HexStr, two characters per byte. A trailing odd character is ignored,
	 * and a non-hex character throws NumberFormatException.
	 */
	public static byte[] parseHexStr2Byte(String hexStr) {
		if (hexStr.length() < 1)
			return new byte[0];
		byte[] result = new byte[hexStr.length() / 2];
		for (int i = 0; i < hexStr.length() / 2; i++) {
			int high = Integer.parseInt(hexStr.substring(i * 2, i * 2 + 1), 16);
			int low = Integer.parseInt(hexStr.substring(i * 2 + 1, i * 2 + 2), 16);
			// high*16+low is between 0 and 255, and the cast wraps values above 127, e.g. "FF"
			// gives -1.
			result[i] = (byte) (high * 16 + low);
		}
		return result;
	}

	/**
	 * 数据存入文件
	 */
	public static void saveToFile(File file, String data) {
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bos = null;
		try {
			// The target file is overwritten, not appended to.
			fos = new FileOutputStream(file);
			osw = new OutputStreamWriter(fos, "UTF-8");
			bos = new BufferedWriter(osw);
			bos.write(data);
		} catch (FileNotFoundException e) {
			throw new AppRuntimeException("File not found");
		} catch (UnsupportedEncodingException e) {
			throw new AppRuntimeException("Unsupported Encoding of File");
		} catch (IOException e) {
			throw new AppRuntimeException("Write Error");
		} finally {
			// The writer is closed first so buffered text is flushed before the underlying stream
			// closes.
			close(bos, osw, fos);
		}
	}
	/**
	 * 	Set the file system permissions, owner and group of the file.<br/>
	 *	On Windows, this is a no-op.<br/>
	 *	On UNIX, this runs chmod/chown on the file.
	 */
	public static void setFilePermission(File file, String permissionString, String user, String group) throws IOException {
		if (file == null) {
			return;
		}
		if (isWindows()) {
			return;
		}
		//linux
		String txtFile = file.getCanonicalFile().getAbsolutePath();
		//防止转义攻击
		txtFile = escapeShellArg(txtFile);

		String txtChmod = "";
		if (permissionString!=null&&!permissionString.isEmpty()) {
			// Placeholders are filled with escaped values, e.g. "644" gives "chmod 644 <escaped
			// path>".
			txtChmod = "chmod PERMISSION FILE".replace("PERMISSION", escapeShellArg(permissionString)).replace("FILE", txtFile);
		}
		String txtChownUser = "";
		if (user != null && !user.isEmpty()) {
			txtChownUser = "chown USER FILE".replace("USER", escapeShellArg(user)).replace("FILE", txtFile);
		}
		String txtChownGroup = "";
		if (group != null && !group.isEmpty()) {
			txtChownGroup = "chown :GROUP FILE".replace("GROUP", escapeShellArg(group)).replace("FILE", txtFile);
		}
		// Non-empty commands are joined with && so each runs only if the previous one succeeded.
		// With only a permission and a group set, the result is "chmod ... && chown :group ...".
		if(txtChownUser.isEmpty()) txtChownUser = txtChmod;
		else if(!txtChmod.isEmpty()){
			txtChownUser = txtChmod + " && " +txtChownUser;
		}
		if(txtChownGroup.isEmpty()) txtChownGroup = txtChownUser;
		else if(!txtChownUser.isEmpty()) {
			txtChownGroup = txtChownUser + " && "  +txtChownGroup;
		}
		if (!txtChownGroup.isEmpty()) {
			String[] cmd = new String[] { "/bin/sh", "-c", txtChownGroup };
			// The process is started but not waited for, and its exit status is not read, so the
			// method can return before the commands finish.
			Runtime.getRuntime().exec(cmd);
		}
	}

	/**
	 * Each lock is unlocked on its own, for example a lock this thread does not hold, and errors
	 * are only printed, so the remaining locks are still released.
	 */
	public static void threadUnlock(Lock... lock) {
		if (lock == null) return;
		for (Lock tmp : lock) {
		if (null == tmp) continue;
		try {
			tmp.unlock();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}

	/**
	 * ProcessLocker Lock =>
	 * Thread Lock =>unLock()
	 */
	public static void unlock(Lock threadLock, ProcessLocker... lockers) {
		try{
			// Process lockers are released first, and the finally block releases the thread lock
			// even if that fails.
			ProcessLocker.unlock(lockers);
		} finally {
			threadUnlock(threadLock);
		}
	}
}

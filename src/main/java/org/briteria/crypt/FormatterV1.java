/*
 * Writes each array as uppercase hex followed by ';' after a marker, then Base64-encodes the UTF-8
 * text. parse reverses this and returns null for empty or unmarked input. A null array becomes an
 * empty field.
 */
package org.briteria.crypt;

import org.apache.commons.codec.binary.Base64;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import org.briteria.framework.AppRuntimeException;

/**
 * 默认格式化类
 */
class FormatterV1 extends Formatter {
	/**
	 * byte[] values --> string
	 */
	@Override
	public String format(List<byte[]> values) {
		if (values.isEmpty()) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		// "\1" is a single character, making the marker ten characters long; parse skips it with
		// substring(10).
		builder.append("wcc_crypt\1");//标识
		for (byte[] tmp : values) {
			if(tmp != null) {
				builder.append(EncryptHelper.parseByte2HexStr(tmp));
			}
			builder.append(";");//分隔符
		}
		String tmp;
		try {
			// The arguments mean no line chunking and the URL-safe alphabet. decodeBase64 in parse
			// accepts both alphabets.
			tmp = new String(Base64.encodeBase64(builder.toString().getBytes("UTF-8"), false, true), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AppRuntimeException(e);
		}
		return tmp;
	}
	/**
	 * string --> byte[] values
	 */
	@Override
	public List<byte[]> parse(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}
		String txt;
		try {
			txt = new String(Base64.decodeBase64(str), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AppRuntimeException(e);
		}
		// Only the nine-letter prefix is checked, not the character after it.
		if (txt.length() <= "wcc_crypt".length() || !txt.substring(0, "wcc_crypt".length()).equals("wcc_crypt")) {
			return null;
		}
		// split drops trailing empty strings, so trailing null entries are not returned. A null
		// comes back only when a later field is non-empty, e.g. "0A;;0B;" gives [0A, null, 0B].
		String[] values = txt.substring(10).split(";");
		List<byte[]> result = new LinkedList<byte[]>();
		for (String tmp : values) {
			if (tmp == null || tmp.isEmpty()) {
				result.add(null);
			} else {
				result.add(EncryptHelper.parseHexStr2Byte(tmp));
			}
		}
		return result;
	}
}

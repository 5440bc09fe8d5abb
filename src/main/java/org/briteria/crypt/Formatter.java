/*
 * Base type for turning a list of byte arrays into text and back; both methods throw unless a
 * subclass overrides them.
 */
package org.briteria.crypt;

import java.util.List;

import org.briteria.framework.AppRuntimeException;

/**
 * 格式化工具类(用于加密对象)
 */
public abstract class Formatter {
	/**
	 * byte[] values --> string
	 */
	public String format(List<byte[]> values) {
		throw new AppRuntimeException("Not Implemented");
	}
	/**
	 * string --> byte[] values
	 */
	public List<byte[]> parse(String txt) {
		throw new AppRuntimeException("Not Implemented");
	}
}

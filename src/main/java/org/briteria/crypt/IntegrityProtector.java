package org.briteria.crypt;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.briteria.framework.AppRuntimeException;

/**
 * 数字摘要工具
 */
public abstract class IntegrityProtector {
    /**
     * These indexes define the layout of the list built in computeStreamDigest and read back after
     * parsing.
     */
    protected static final int PARAM_INDEX_HASH = 0;         // data computed by hash algorithm
    protected static final int PARAM_INDEX_ALGORITHM = 1;    // algorithm
    protected static final int PARAM_INDEX_ID = 2;           // key id 
	
	protected static String getAlgorithm(List<byte[]> p) {
	    try {
            return new String(p.get(PARAM_INDEX_ALGORITHM),"UTF-8");
        }catch (UnsupportedEncodingException e){
            throw new AppRuntimeException(e);
        }
    }
    /**
     * Returns null when the string cannot be parsed; callers treat that as a failed check.
     */
    protected static List<byte[]> parseParams(String base64Param) {
        FormatterV1 fr = new FormatterV1();
        return fr.parse(base64Param);
    }
	/**
	 * 此函数是使用默认的数字摘要算法和默认的域进行摘要运算。
	 * @param is 输入流
	 * @return 返回格式化后的摘要
	 */
	public static String hashStream(InputStream is) throws AppRuntimeException {
	    IntegrityProtector ip = IntegrityProtectorFactory.get();
	    // The cast throws ClassCastException if the configured default algorithm maps to a
	    // different implementation.
	    return ((HMACIntegrityProtector)ip).computeStreamDigest(is,"WCC_CRYPT_DEFAULT_DOMAIN");
	}

	/**
	   * 此函数是使用默认的数字摘要算法和默认的域进行摘要运算。
	   * @param is 输入字符串
	   * @return 返回格式化后的摘要
	   */
	  public static String hashString(String is) throws AppRuntimeException {
	    IntegrityProtector ip = IntegrityProtectorFactory.get();
	    // Same cast as hashStream; the default domain is used so digests made here verify with
	    // isStringIntegrated.
	    return ((HMACIntegrityProtector)ip).computeStringDigest(is,"WCC_CRYPT_DEFAULT_DOMAIN");
	  }

	
	/**
	 * 此函数是使用参数中记录的数字摘要算法进行完整性校验。
	 * @param is 输入流
	 * @param base64Param 完整性验证参数
	 * @return 验证通过返回true；参数无法解析时返回false。
	 */
	public static boolean isStreamIntegrated(InputStream is, String base64Param) throws AppRuntimeException {
	    // Null inputs throw here, while an unparsable parameter only returns false.
	    if (is == null || base64Param ==null){
	        throw new AppRuntimeException("Wrong Param: null");
	    }
        List<byte[]> params = parseParams(base64Param);
        if (params == null){
            return false;
        }
        // The implementation is picked from the algorithm recorded in the parameter, not from the
        // configured default.
        IntegrityProtector ip = IntegrityProtectorFactory.get(getAlgorithm(params));
        return ip.verifyStream(is,base64Param);
	}

	/**
	 * 此函数是使用参数中记录的数字摘要算法对字符串进行完整性校验。
	 * @param is 输入字符串
	 * @param base64Param 完整性验证参数
	 * @return 验证通过返回true；参数无法解析时返回false。
	 */
	public static boolean isStringIntegrated(String is, String base64Param) throws AppRuntimeException {
	    if (is == null || base64Param ==null){
	        throw new AppRuntimeException("Wrong Param: null");
	    }
	    List<byte[]> params = parseParams(base64Param);
        if (params == null){
            return false;
        }
	    HMACIntegrityProtector ip = (HMACIntegrityProtector) IntegrityProtectorFactory.get(getAlgorithm(params));
	    boolean integrated = false;
	    // Empty parameters give false without reading the string.
	    if (!base64Param.isEmpty()){
	        ByteArrayInputStream stream = null;
	        try {
	            // The string is hashed as UTF-8, matching computeStringDigest, so a digest from
	            // hashString verifies here.
	            stream = new ByteArrayInputStream(is.getBytes("UTF-8"));
	            integrated = ip.verifyStream(stream, base64Param);
	        }catch (Exception e){
	            throw new AppRuntimeException(e);
	        }finally{
	            EncryptHelper.close(stream);
	        }
	    }
        return integrated;
	}
	
	/**
	 * 此函数是使用默认的数字摘要算法和指定的域进行数字摘要运算。
	 * @param is 输入流
	 * @param domain 工作密钥所属的域
	 * @return 返回格式化后的摘要
	 */
	public static String hashStream(InputStream is,String domain) throws AppRuntimeException{
		// Unlike the single-argument overload, no cast is needed because the abstract method is
		// called.
		return IntegrityProtectorFactory.get().computeStreamDigest(is, domain);
	}
	
	/**
	 * 此函数是使用默认的数字摘要算法和指定的域进行数字摘要运算。
	 * @param is 输入字符串
	 * @param domain 工作密钥所属的域
	 * @return 返回格式化后的摘要
	 */
	public static String hashString(String is,String domain) throws AppRuntimeException{
		return IntegrityProtectorFactory.get().computeStringDigest(is, domain);
	}
	

	/**
	 * 计算输入流对应的数字摘要。
	 * @param is 输入流，<strong>必须在外层关闭</strong>
	 * @param domain 工作密钥所属的域
	 * @return 返回经过计算的数字摘要
     * @see #computeStringDigest(String, String)
	 * @see KeyManager#obtainKey(String, int)
	 */
	public abstract String computeStreamDigest(InputStream is, String domain) throws AppRuntimeException;
	
	/**
	 * 以输入字符串的UTF-8编码作为输入，计算输入字符串的数字摘要。
     * @param cesu8Str 需要计算摘要的字符串
     * @param domain 工作密钥所属的域
     * @return 返回输入字符串对应的数字摘要。
     * @see #computeStreamDigest(InputStream, String)
     * @see KeyManager#obtainKey(String, int)
     */
	public abstract String computeStringDigest(String cesu8Str, String domain) throws AppRuntimeException;
	
	/**
	 * 验证输入流对应的数字摘要是否与输入的数字摘要参数相符合
	 * @param is 输入流，<strong>必须在外层关闭</strong>
	 * @param base64Param 通过{@link FormatterV1#format(List)}产生的参数
	 * @return 如果相符合返回true
	 */

	public abstract boolean verifyStream(InputStream is, String base64Param) throws AppRuntimeException;
}

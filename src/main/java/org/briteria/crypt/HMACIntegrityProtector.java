/*
 * Computes and checks HmacSHA256 digests of streams and strings, keyed by work keys from
 * KeyManager. computeStreamDigest obtains the domain's key, runs computeMac over the stream, and
 * then hands a list of three entries to FormatterV1: the digest, the algorithm name and the key
 * id. verifyStream parses such a string back, checks the algorithm, fetches the key by its id,
 * recomputes the MAC over the new stream and compares the two digests. computeStringDigest wraps a
 * string's UTF-8 bytes in a stream and delegates. The decrypted key chars exist only inside
 * computeMac and are erased in its finally block.
 */
package org.briteria.crypt;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.briteria.framework.AppRuntimeException;

/**
 * 使用HmacSHA256算法。HmacSHA256算法将密钥和任意长度的数据同时作为输入，
 * 对这两个输入进行计算并生成对应的摘要。
 * 密钥是采用工作密钥。
 * @see WorkKey
 */
class HMACIntegrityProtector extends IntegrityProtector  {
	/**
	 * 创建初始化好的Mac对象
	 * @param password 作为密钥的密码
	 * @return 返回初始化好的HmacSHA256的Mac对象
	 */
	private Mac createMac(char[] password){
		try {
			// The MAC key bytes are the UTF-8 encoding of the decrypted password chars. Any
			// provider or key error is rethrown as AppRuntimeException.
			SecretKeySpec sksSpec = new SecretKeySpec(EncryptHelper.getBytesByUTF8(password),"HmacSHA256");
			Mac mac = Mac.getInstance(sksSpec.getAlgorithm());
			mac.init(sksSpec);
			return mac;
		} catch (Exception e) {
			throw new AppRuntimeException(e);
		}
	}
	
	/**
	 * 使用工作密钥计算输入流对应的数字摘要。
	 * @param is 输入流，<strong>必须在外层关闭。</strong> 流中没有数据时抛出异常。
	 * @param workKey 工作密钥，为null时返回空数组
	 * @return 返回经过计算的数字摘要
	 */
    private byte[] computeMac(InputStream is, WorkKey workKey) {
		// A null key gives an empty array instead of an exception. computeStreamDigest turns that
		// into null, and verifyStream compares against it.
		if (workKey == null) {
			return new byte[0];
		}
		char[] password = null;
		try {
			password = workKey.decryptKey();
			Mac mac = createMac(password);
			byte[] buf = new byte[1024];
			// The first read is checked on its own so that an empty stream throws rather than
			// producing the MAC of zero bytes. This exception is caught below and wrapped in a
			// second AppRuntimeException.
			int cnt = is.read(buf,0,1024);
			if(cnt <= -1){
				throw new AppRuntimeException("read from InputStream error, readBytesNum = " + cnt);
			}
			// Reads in 1024-byte chunks until -1. A 2500-byte stream feeds updates of 1024, 1024
			// and 452 bytes.
			while (cnt > -1) {
				mac.update(buf, 0, cnt);
				cnt = is.read(buf,0,1024);
			}
			// For HmacSHA256, doFinal returns 32 bytes.
			return mac.doFinal();
		} catch (Exception e) {
			throw new AppRuntimeException(e);
		} finally {
			// 用完立即擦除明文密码
			Crypter.erase(password);
		}
	}

	/**
	 * 计算输入流对应的数字摘要。
	 * @param is 输入流，<strong>必须在外层关闭</strong>
	 * @param domain 工作密钥所属的域
	 * @return 返回经过格式化的数字摘要；参数无效时返回null
	 * @see #computeStringDigest(String, String)
	 * @see KeyManager#obtainKey(String, int)
	 */
	@Override
    public String computeStreamDigest(InputStream is, String domain) throws AppRuntimeException {
		if (is == null || domain == null || domain.isEmpty()){
		    return null;
		}
		// Mask 1 is passed as is. obtainKey may create or renew the domain's key before returning
		// it.
		WorkKey workKey = KeyManager.getInstance().obtainKey(domain, 1);
		byte[] digest = computeMac(is,workKey);
		
		if ((digest == null || digest.length == 0) || workKey == null) {
			return null;
		}
		// The insertion order must match PARAM_INDEX_HASH 0, PARAM_INDEX_ALGORITHM 1 and
		// PARAM_INDEX_ID 2, which verifyStream and getAlgorithm read by index.
		List<byte[]> p = new LinkedList<byte[]>();
		p.add(digest);
		try {
			p.add("HmacSHA256".getBytes("UTF-8"));
			String keyid = workKey.getKeyId();
			if (keyid == null){
				throw new AppRuntimeException("key id is null");
			}
			p.add(keyid.getBytes("UTF-8"));
		} catch ( UnsupportedEncodingException e) {
			throw new AppRuntimeException(e);
		}
		FormatterV1 fr = new FormatterV1();
		return fr.format(p);
	}

	/**
	 * 以输入字符串的UTF-8编码作为输入，计算输入字符串的数字摘要。
	 * @param cesu8Str 需要计算摘要的字符串
	 * @param domain 工作密钥所属的域
	 * @return 返回输入字符串对应的数字摘要。 参数无效时返回null，出错时抛出异常。
	 * @see #computeStreamDigest(InputStream, String)
	 * @see KeyManager#obtainKey(String, int)
	 */
	@Override
    public String computeStringDigest(String cesu8Str, String domain) throws AppRuntimeException {
	    // A null string returns null. An empty string passes this check, but computeMac then
	    // throws because the stream yields no bytes.
	    if (cesu8Str == null || domain== null || domain.isEmpty()){
            return null;
        }
	    ByteArrayInputStream is = null;
	    try {
			is = new ByteArrayInputStream(cesu8Str.getBytes("UTF-8"));
			// Any exception from the digest computation, including AppRuntimeException, is wrapped
			// once more. The byte stream is closed in finally.
			return computeStreamDigest(is, domain);
		}catch (Exception e){
			throw new AppRuntimeException(e);
		}finally{
			EncryptHelper.close(is);
		}
	}
	
	/**
	 * 验证输入流对应的数字摘要是否与输入的数字摘要参数相符合
	 * @param is 输入流，<strong>必须在外层关闭</strong>
	 * @param base64Param 通过{@link FormatterV1#format(List)}产生的参数
	 * @return 如果相符合返回true。参数为空、无法解析或者算法不匹配时返回false。
	 * @see #computeStreamDigest(InputStream, String)
	 * @see KeyManager#fetchKey(String)
	 */
	@Override
    public boolean verifyStream(InputStream is, String base64Param) throws AppRuntimeException {
	    //1.解析参数串
	    if (base64Param.isEmpty()){ //空字符串也是非法的，需要过滤掉。
	        return false;
	    }
        // A null result means the string could not be parsed, and it is reported as a failed
        // check.
        List<byte[]> params = IntegrityProtector.parseParams(base64Param);
        if (params== null){
            return false;
        }
        //  1.1 判断算法是否匹配
        String algorithm = IntegrityProtector.getAlgorithm(params);
        if (!"HmacSHA256".equals(algorithm)){
            // 算法不匹配
            return false;
        }
        //获取 keyId
        String keyId ;
        try {
            // The key id is stored at index 2 as UTF-8 bytes.
            keyId = new String(params.get(IntegrityProtector.PARAM_INDEX_ID),"UTF-8");
        }catch (UnsupportedEncodingException e){
            throw new AppRuntimeException(e);
        }
        // fetchKey throws when the id is still unknown after a reload, so an unknown id surfaces
        // as an exception, not as false.
        WorkKey key = KeyManager.getInstance().fetchKey(keyId);
        byte[] digest = computeMac(is, key);

        // MessageDigest.isEqual compares the stored digest with the recomputed one. Arrays of
        // different lengths are never equal.
        return MessageDigest.isEqual(params.get(IntegrityProtector.PARAM_INDEX_HASH), digest);
	}

}

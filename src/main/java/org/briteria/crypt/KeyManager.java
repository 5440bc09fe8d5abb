/*
 * Lazily created singleton that finds, creates, renews, exports and imports work keys in KeyStore.
 * fetchKey and obtainKey first look a key up without locking. Only when the key is missing or
 * expired do they take the thread lock and then the process lock, reload the store and re-check,
 * so a change made meanwhile by another thread or process is seen before anything is created or
 * renewed. The static exportKey and importKey can point the application home path at another
 * directory, reload configuration and store, and restore the original path in finally.
 */
package org.briteria.crypt;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.briteria.framework.AppProperties;
import org.briteria.framework.AppRuntimeException;

/**
 * 密钥管理器。<br>
 * 负责获取、更新、导出和导入工作密钥。密钥更新时同时使用线程锁和进程锁。
 */
final public class KeyManager {
	/**
	 * volatile is needed for the double-checked creation in getInstance.
	 */
	private static volatile KeyManager instance = null;
	private static ProcessLocker processLocker =null;
	/**
	 * The process lock and the write lock are static but assigned in the constructor. Instance
	 * methods can rely on them because getInstance has already run.
	 */
	private static Lock lock =null;
	private KeyManager() {
		// 初始化进程锁和线程锁
		processLocker =  ProcessLocker.getInstance(Util.getSecureHash("KeyManager")).open();
		lock = new ReentrantReadWriteLock().writeLock();
	}

	public static KeyManager getInstance() {
		if (instance == null) {
			synchronized (KeyManager.class) {
				if (instance == null) {
					instance = new KeyManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 根据密钥ID获取工作密钥，必要时更新过期的密钥。默认调用者不应该操作所得到的WorkKey。
	 * @param keyId 密钥ID
	 * @return 对应的工作密钥
	 */
	public WorkKey fetchKey(String keyId) throws AppRuntimeException{			//加载参数密钥
		KeyStore store = KeyStore.getInstance();	
		WorkKey key = null;
		
		key = store.findKeyById(keyId);
		// A miss triggers one reload and a second lookup. A second miss is treated as an invalid
		// id.
		if(key == null){						//如果找不到密钥，就重新加载密钥存储
			store.reload();
			key = store.findKeyById(keyId);
			if (key == null){
			  throw new AppRuntimeException("Invalid Key: no key. (id = " + keyId +")");			//说明keyId有问题。
			}
		}
		if (isExpired(key)){				//判断是否需要更新密钥
			// Reloading and re-checking under both locks means that only the first caller to win
			// the locks renews the key.
			try {
				lock.lock();				//加锁机制在这里
				processLocker.lock();
				
				store.reload();				//重新加载密钥存储
				WorkKey reloaded = store.findKeyById(keyId);
				if(isExpired(reloaded)){
					reloaded.renew();				//更新密钥
				}
			}finally{
			    EncryptHelper.unlock(lock,processLocker);
			}
		}
		return key;
	}

	/**
	 * 根据域和掩码获取工作密钥；不存在时创建新的密钥，过期时更新密钥。默认调用者不应该操作所得到的WorkKey。
	 * @param domain 应用名称
	 * @param mask 密钥用途的掩码
	 * @return 对应的工作密钥
	 */
	public WorkKey obtainKey(String domain, int mask){	
		//获取WorkKey的句柄在这里
		KeyStore store = KeyStore.getInstance();
		// This is the fast path for an existing, unexpired key, and it takes no lock.
		WorkKey  key = store.findKey(domain,mask);//返回对应domain的工作密钥
		// 只有在密钥不存在或者过期时才获取锁。
		if (key == null){ 
		    try{
		        lock.lock();
		        processLocker.lock();
		        // The store is reloaded before the re-check because another process may have
		        // created the key while this one waited. Without the reload, the domain could end
		        // up with duplicate keys.
		        store.reload(); //重新加载密钥存储
		        key = store.findKey(domain, mask);
		        if (key == null){
		            key = new WorkKey(domain,mask);
		            store.saveKey(key);
		        }
		    }catch(Exception e){
		        throw new AppRuntimeException(e);
		    }finally{
		        EncryptHelper.unlock(lock,processLocker);
		    }
		}else if (isExpired(key)){
			try{
		        lock.lock();
		        processLocker.lock();
		        store.reload();
                key = store.findKey(domain, mask);
                // The re-check after the reload skips renewal when another holder of the lock has
                // already renewed the key.
                if (isExpired(key)){
                    key.renew();
                }
			}finally{
			    EncryptHelper.unlock(lock,processLocker);
			}
		}
		return key;
	}
	
	/**
	 * Returns true only for a non-empty path. The caller must then restore the previous path with
	 * applyHomePath.
	 */
	private static boolean switchHomePath(String appHomePath){
		boolean needRevert = false;
		if (appHomePath!=null && !appHomePath.isEmpty()){
			needRevert = true;
			System.setProperty("beetle.application.home.path",appHomePath); //依赖于特定属性
			AppProperties.load(); //重新加载配置
			KeyStore.getInstance().reload(); 
		}
		return needRevert;
	}
	// 恢复原来的应用目录，并重新加载配置和密钥存储
	private static void applyHomePath(String appHomePath){
		// A null original path clears the property instead of setting it, so the previous state is
		// restored either way.
		if (appHomePath != null){
			System.setProperty("beetle.application.home.path",appHomePath);
		}else{
			System.clearProperty("beetle.application.home.path");	
		}
		AppProperties.load(); //重新加载配置
		KeyStore.getInstance().reload(); 
	}

	/**
	 * 把指定ID对应的工作密钥从密钥存储中导出到文件。
	 * @param filename 导出的文件
	 * @param password 用于加密密钥交换文件使用的密码，泄漏了密码等同于把整个密钥数据泄漏。
	 * @param workKeyIds  需要被导出的密钥列表
	 * @see #importKey(String, String, boolean)
	 */
	public static void exportKey(String filename, String password, List<String> workKeyIds){
		KeyManager.exportKey(filename, password, workKeyIds,null);
	}
	public static void exportKey(String filename, String password, List<String> workKeyIds, String appHomePath){

		if (filename == null || filename.isEmpty() || password == null ||  password.isEmpty() ||
				workKeyIds == null || workKeyIds.isEmpty()){
			throw new AppRuntimeException("Param error. null or empty");
		}
		StringBuffer b = new StringBuffer();
		for (String s:workKeyIds){
			b.append(s);
			b.append(',');
		}
		ByteArrayOutputStream ba = null;
		ObjectOutputStream os = null;
		boolean needRevert = false; 
		String originalHomePath = null;
		try {
			// The current home path is captured before switching so that finally can restore it.
			originalHomePath= System.getProperty("beetle.application.home.path");
			needRevert = KeyManager.switchHomePath(appHomePath);
			KeyStore s = KeyStore.getInstance();
			s.reload();
			LinkedList<WorkKey> keys = new LinkedList<WorkKey>();
			for(String id:workKeyIds){
				// One id may map to several keys. A null list is skipped, so unknown ids add
				// nothing.
				List<WorkKey> list = s.listKeysById(id);
				if (list == null) continue;
				keys.addAll(list);
			}
			// 用解密后的密钥替换存储的密钥，以便导出
			for(WorkKey key:keys){
				// The stored encrypted chars are replaced in memory with plaintext. The serialized
				// list therefore relies only on the password encryption below.
				key.setKeyChars(key.decryptKey());
			}
			//把密钥列表序列化为byte数据
			ba = new ByteArrayOutputStream();
			os = new ObjectOutputStream(ba);
			os.writeObject(keys);
			//使用AES加密进行密钥交换
			String keystoreData = new String(Base64.encodeBase64(ba.toByteArray(),false,true),"UTF-8");
			// Export encrypts with the AES_CBC crypter. Import decrypts with CrypterFactory's
			// default crypter.
			Crypter p = CrypterFactory.getCrypter("AES_CBC");
			String strData = p.encrypt(keystoreData,password);
			//把加密后的数据写入文件
			Util.writeFile(filename, strData);

		}catch(IOException e){
			throw new AppRuntimeException(e);
		}finally{
			// Streams are closed before the home path is restored, whether or not the export
			// succeeded.
			EncryptHelper.close(ba, os);

			if(needRevert){
				applyHomePath(originalHomePath);
			}
		}

	}
	/**
	 * 把filename中的工作密钥导入到系统的密钥存储中。
	 * @param filename 读取的文件
	 * @param password 用于加密密钥交换文件使用的密码，泄漏了密码等同于把整个密钥数据泄漏。
	 * @param saveHistory 如果等于true，保留当前系统的密钥；如果等于false，先清除当前系统的密钥
	 */
	public static void importKey(String filename, String password, boolean saveHistory){
		KeyManager.importKey(filename, password, saveHistory,null);
	}
	public static void importKey(String filename, String password, boolean saveHistory, String appHomePath){
		if (filename == null || filename.isEmpty() || password == null || password.isEmpty()){
			throw new AppRuntimeException("Param error. null or empty");
		}
		ByteArrayInputStream bi = null;
		ObjectInputStream i = null;
		boolean needRevert = false;
		String originalHomePath = null;
		
		try {
			originalHomePath= System.getProperty("beetle.application.home.path");
			needRevert = KeyManager.switchHomePath(appHomePath);
			String keystoreData = Util.readFile(filename);
			Crypter bd = CrypterFactory.getCrypter();
			byte[] exchangeFileData = Base64.decodeBase64(bd.decrypt(keystoreData,password));
			bi = new ByteArrayInputStream(exchangeFileData);
			// The restricted stream rejects classes outside the allowed packages before any object
			// is built.
			i = openKeyStream(bi);
			//readObject:读取之前写入的数据
			@SuppressWarnings("unchecked")
			List<WorkKey> keys = (List<WorkKey>)i.readObject();
			KeyStore ks = KeyStore.getInstance();
			//如果不保留现在的密钥，就删除现在的密钥
			if (!saveHistory) ks.clear(); //把之前的密钥从密钥存储中移除
			else ks.reload(); //重新加载本地的密钥
			for(WorkKey  o:keys){
				// Each imported key arrives as plaintext. It is re-encrypted with the default
				// crypter, the plaintext copy is erased, and the key is then saved.
				char[]dk = o.getKeyChars();
				char[]pwd = bd.encryptChars(dk);
				Crypter.erase(dk);
				//把加密后的密钥放入workKey中
				o.setKeyChars(pwd);
				//把修改后的密钥放入密钥存储中
				ks.saveKey(o);
			}
		}catch(Exception e){
			throw new AppRuntimeException(e);
		}finally{
			EncryptHelper.close(bi,i);
			if(needRevert){
				applyHomePath(originalHomePath);
			}
		}

	}

	// 只读取密钥交换文件中的密钥列表所用到的类
	private static ObjectInputStream openKeyStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Array descriptors are unwrapped. For example, "[[I" becomes "I", which has
				// length 1 and is a primitive array, so it is allowed. "[Ljava.lang.String;"
				// becomes "java.lang.String", which is then checked by package.
				String name = desc.getName();
				while (name.startsWith("[")) {
					name = name.substring(1);
				}
				boolean array = !name.equals(desc.getName());
				if (array && name.length() == 1) {
					return super.resolveClass(desc);
				}
				if (array && name.startsWith("L") && name.endsWith(";")) {
					name = name.substring(1, name.length() - 1);
				}
				// Only classes under java.lang., java.util. or org.briteria. resolve. Anything
				// else fails with InvalidClassException.
				if (!(name.startsWith("java.lang.") || name.startsWith("java.util.") || name.startsWith("org.briteria."))) {
					throw new InvalidClassException(desc.getName(), "class not allowed in key file");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	* 指定密钥是否需要更新
	* @param wkey 工作密钥
	* @return 需要更新返回true
	*/
	private boolean isExpired(WorkKey wkey){
	    // A null or non-expirable key never counts as expired.
	    if (wkey != null ){
	        if (wkey.isExpirable()) {
	            // 距离上次更新的时间超过了密钥的有效期
	            long t = wkey.getPolicy().getLifetimeMillis();
	            long last = wkey.getLastUpdateTime();
	            long cur = System.currentTimeMillis();
	            // The test is strict. With a lifetime of 1000 and a last update at 5000, the key
	            // is still valid at 6000 and expired at 6001.
	            if (cur - last > t) {
	                return true;
	            }
	        }
	    }
	    return false;
	}
	
}

/*
 * Re-encrypts every work key in the store. shouldUpdate must run before isUpdated: it snapshots
 * the key list and each key's plaintext, and isUpdated encrypts each plaintext with the current
 * default crypter and saves the matching key. The two lists are paired by position.
 */
package org.briteria.crypt;

import java.util.LinkedList;
import java.util.List;

import org.briteria.framework.AppRuntimeException;

/*
 * 根密钥更新处理器：更新前备份密钥存储中所有工作密钥的明文，
 * 更新后使用当前的根密钥重新加密这些工作密钥并保存到密钥存储中。
 */
class RKUpdateHandler implements RootKeyUpdateHandler {
	private List<WorkKey> keys = null;
	private List<char[]> rootKeyChars;
	RKUpdateHandler() {
		rootKeyChars = new LinkedList<char[]>();
	}

	@Override
	public boolean shouldUpdate() {
		// 获取密钥存储中的所有工作密钥
		keys = KeyStore.getInstance().listKeys();
		// 备份解密后的密钥
		for (WorkKey k : keys) {
			// Plaintexts are appended in the same order as keys. Calling shouldUpdate again
			// appends further entries.
			rootKeyChars.add(k.decryptKey());
		}
		return true;
	}

	@Override
	public boolean isUpdated() {
		try {
			KeyStore s = KeyStore.getInstance();
			Crypter p = CrypterFactory.getCrypter();
	
			int i = 0;
			for (char[] pwd : rootKeyChars) {
				// The counter i pairs each plaintext with keys.get(i), so both lists must keep the
				// order set in shouldUpdate.
				char[] curRKPwd = p.encryptChars(pwd);
			
				WorkKey wk = keys.get(i);
				wk.setKeyChars(curRKPwd);

				s.saveKey(wk);
				i++;
			}
			return true;
		}catch(Exception e){
			throw new AppRuntimeException(e);
		}
	}

}

package org.briteria.crypt;

/**
 * 密钥更新处理器
 */
public interface KeyUpdateHandler {
	/**
	 * 准备更新密钥。
	 * @return 提示调用者，准备是否已经完成
	 */
	public abstract boolean prepareUpdate(String domain);
	
	/**
	 * 更新密钥。需要返回是否更新完毕。
	 * @return 更新完毕
	 */
	public abstract boolean commitUpdate(String domain);
}

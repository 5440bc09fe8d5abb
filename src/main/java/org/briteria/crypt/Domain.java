/*
 * Builds one cached settings object per domain name, holding a key lifetime in milliseconds and an
 * optional key update handler. The constructor reads both from AppProperties, trying per-domain
 * keys before global ones. getByName is the only way to get an instance and creates each name at
 * most once until clearCache empties the cache, which forces the properties to be read again on
 * the next lookup.
 */
package org.briteria.crypt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.briteria.framework.AppProperties;
import org.briteria.framework.AppRuntimeException;

/**
 * 加密域
 */
public final class Domain implements Serializable {
	private static final long serialVersionUID = 6580841607387617176L;
	//默认域
	public static final String DEFAULT_DOMAIN = "WCC_CRYPT_DEFAULT_DOMAIN";
	/**
	 * Guarded by the class lock, because every method that touches it is static synchronized.
	 */
	private static Map<String, Domain> domainCache = new HashMap<String, Domain>();

	private String name;
	private long lifetimeMillis;
	/**
	 * Transient, so a deserialized Domain has a null handler, the same as when no handler is
	 * configured.
	 */
	private transient KeyUpdateHandler keyUpdateHandler = null;

	private Domain(String domainName) {
		//默认key有效时间:无穷
		name = domainName;
		String lifetimeSeconds = "crypt_key_lifetime_seconds_" + domainName;
		String lifetimeDays = "crypt_key_lifetime_days_" + domainName;
		String tempStr = AppProperties.get(lifetimeSeconds);
		long tempLong = -1;
		// Lookup order is per-domain seconds, per-domain days, global seconds, global days, and
		// the first non-empty value wins. For example, only crypt_key_lifetime_days_X = 2 gives 2
		// * 86400000 = 172800000 ms. A non-numeric value throws NumberFormatException.
		if(tempStr == null || tempStr.isEmpty()) {
			tempStr = AppProperties.get(lifetimeDays);
			if(tempStr == null || tempStr.isEmpty()) {
				tempStr = AppProperties.get("crypt_key_lifetime_seconds");
				if(tempStr == null || tempStr.isEmpty()) {
					tempStr = AppProperties.get("crypt_key_lifetime_days");
					if(tempStr == null || tempStr.isEmpty()) {
						// With no setting at all the lifetime is Long.MAX_VALUE, meaning the key
						// does not expire.
						tempLong = Long.MAX_VALUE;
					} else {
						tempLong = Long.parseLong(tempStr);
						tempLong = tempLong * (24 * 60 * 60 * 1000);//毫秒
					}
				} else {
					tempLong = Long.parseLong(tempStr);
					tempLong = tempLong * (1000);//毫秒
				}
			} else {
				tempLong = Long.parseLong(tempStr);
				tempLong = tempLong * (24 * 60 * 60 * 1000);//毫秒
			}
		} else {
			tempLong = Long.parseLong(tempStr);
			tempLong = tempLong * (1000);//毫秒
		}
		lifetimeMillis = tempLong;
		//key更新触发器
		String keyUpdatehandlerClass = "crypt_key_update_handler_" + domainName;
		tempStr = AppProperties.get(keyUpdatehandlerClass);
		// The handler class is looked up per domain first, then globally; if both are empty the
		// handler stays null.
		if(tempStr == null || tempStr.isEmpty()) {
			keyUpdatehandlerClass = "crypt_key_update_handler";
			tempStr = AppProperties.get(keyUpdatehandlerClass);
			if(tempStr == null || tempStr.isEmpty()) {
				return;
			}
		}
		try {
			// The class needs a public no-argument constructor. A missing class, a failed
			// constructor or a type that is not a KeyUpdateHandler is wrapped in
			// AppRuntimeException.
			keyUpdateHandler = (KeyUpdateHandler) Class.forName(tempStr).newInstance();
		} catch (Exception e) {
			throw new AppRuntimeException("Key Update Handler " + tempStr + " Not Found", e);
		}
	}
	/**
	 * 清除本地缓存
	 */
	public static synchronized void clearCache() {
		domainCache.clear();
	}
	public static synchronized Domain getByName(String domainName) {
		Domain domain = domainCache.get(domainName);
		if(domain != null) return domain;
		// The constructor runs while the class lock is held, so concurrent first lookups of one
		// name build only one Domain.
		domain = new Domain(domainName);
		domainCache.put(domainName, domain);
		return domain;
	}
	public long getLifetimeMillis() {
		return lifetimeMillis;
	}
	public String getName() {
		return name;
	}
	public KeyUpdateHandler getKeyUpdateHandler() {
		return keyUpdateHandler;
	}
}

/*
 * Plain public-field holder for one saved server account: name, URL, credentials, flags, domain
 * and id.
 */
package com.huawei.ahdp.impl.wi;

public class DBModel {
	public String serverName;
	public String serverUrl;
	public String userName;
	public String userPassword;
	public int rememberPassword;
	public int ignoreCert;
	public String domain;
	public int id;
}

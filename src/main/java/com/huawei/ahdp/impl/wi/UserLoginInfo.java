/*
 * Plain data holder for one server entry and the user's login input, filled in UserLoginActivity
 * and passed to LoginUtil.
 */
package com.huawei.ahdp.impl.wi;

/**
 * User information
 */
public class UserLoginInfo {
    public String serverName;

    public String serverUrl;

    /**
     * -1 while the entry has no stored row.
     */
    public int keyId;

    public String userName;

    public String password;

    public String apnSettings;

    public int rememberPassword;

    public int ignoreCert;

    public boolean autoLogin;

    public boolean multipleDomain;

    public String domainName;

    /**
     * Leaves out the user name, password and domain.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("key_id: ").append(keyId);

        sb.append(", ServerName: ").append(serverName);

        sb.append(", ServerURL: ").append(serverUrl);

        sb.append(", IgnoreCert: ").append(ignoreCert);

        sb.append(", ApnSetting: ").append(apnSettings);
        sb.append(", isMultipleDomain:").append(multipleDomain);

        return sb.toString();
    }
}

/*
 * Holds one saved server entry: a title, a name, a URL, a domain, a user name, a password, a login
 * pattern and three int flags. Every field is public, and each accessor reads or writes it
 * directly, so both paths see the same value. No accessor validates or converts its input.
 */
package com.huawei.ahdp.wi;

public class DBModel
{
    /**
     * Domain
     */
    public String domain;
    
    /**
     * ifIgnoreCheckSecurity
     */
    public int ignorecert;
    
    /**
     * The strings start null, so a getter called before its setter returns null.
     */
    public String list_title;
    
    public String server_name;
    
    public String server_url;
    
    /**
     * username
     */
    public String user_name;
    
    /**
     * password
     */
    public String user_password;
    
    /**
     * loginPattern
     */
    public String user_pattern;
    
    /**
     * ifRememberPassword
     */
    public int user_remember_password;
    
    /**
     * ifRememberLogonPattern
     */
    public int user_remember_pattern;
    
    public String getDomain()
    {
        return domain;
    }
    
    /**
     * Returns the raw int; nothing here limits it to 0 or 1, and it reads 0 until set.
     */
    public int getIgnorecert()
    {
        return ignorecert;
    }
    
    public String getList_title()
    {
        return list_title;
    }
    
    public String getServer_name()
    {
        return server_name;
    }
    
    public String getServer_url()
    {
        return server_url;
    }
    
    public String getUser_name()
    {
        return user_name;
    }
    
    public String getUser_password()
    {
        return user_password;
    }
    
    public String getUser_pattern()
    {
        return user_pattern;
    }
    
    /**
     * Same rule as ignorecert: a raw int that starts at 0.
     */
    public int getUser_remember_password()
    {
        return user_remember_password;
    }
    
    /**
     * Also a raw int that starts at 0; the code gives no meaning to other values.
     */
    public int getUser_remember_pattern()
    {
        return user_remember_pattern;
    }
    
    public void setDomain(String domain)
    {
        this.domain = domain;
    }
    
    public void setIgnorecert(int ignorecert)
    {
        this.ignorecert = ignorecert;
    }
    
    public void setList_title(String list_title)
    {
        this.list_title = list_title;
    }
    
    public void setServer_name(String server_name)
    {
        this.server_name = server_name;
    }
    
    public void setServer_url(String server_url)
    {
        this.server_url = server_url;
    }
    
    public void setUser_name(String user_name)
    {
        this.user_name = user_name;
    }
    
    public void setUser_password(String user_password)
    {
        this.user_password = user_password;
    }

    public void setUser_pattern(String user_pattern)
    {
        this.user_pattern = user_pattern;
    }
    
    public void setUser_remember_password(int user_remember_password)
    {
        this.user_remember_password = user_remember_password;
    }
    
    public void setUser_remember_pattern(int user_remember_pattern)
    {
        this.user_remember_pattern = user_remember_pattern;
    }
    
}

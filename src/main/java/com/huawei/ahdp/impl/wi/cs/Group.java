/*
 * A plain holder for one mutable name string.
 */
package com.huawei.ahdp.impl.wi.cs;

public class Group {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

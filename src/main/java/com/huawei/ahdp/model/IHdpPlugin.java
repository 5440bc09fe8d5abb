/*
 * Declares an empty interface with no methods, so implementing it adds no behavior.
 */
package com.huawei.ahdp.model;

public interface IHdpPlugin {
}

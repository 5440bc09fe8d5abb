package stubs.engine;

import com.huawei.ahdp.utils.RpcHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of utils/RpcHelper (part of the V1 engine): it takes the helper
 * and checks no module files, as there are none.
 */
@Implements(RpcHelper.class)
public class ShadowRpcHelper {
    @Implementation
    protected static void nNativeInit(RpcHelper rpcHelper) {
    }
}

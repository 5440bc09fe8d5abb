package stubs.engine;

import com.huawei.ahdp.utils.HwUc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the USB redirection library behind utils/HwUc (libHwUc), only as far as a session
 * needs it: the class loads without the library, and redirection reports as off.
 */
@Implements(HwUc.class)
public class ShadowHwUc {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean nEnabled(HwUc urm) {
        return false;
    }

    @Implementation
    protected static void nNativeInit(HwUc urm, boolean policyEnabled) {
    }
}

/*
 * Checks, under Robolectric so that android.os.Parcel runs on the JVM, that an array of two
 * UsbInfo objects written to a parcel and read back through UsbInfo.CREATOR keeps its fields. It
 * also checks that showFromState tells a shown state from a hidden one.
 */
package com.huawei.ahdptc.session;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UsbRulesTest {
    /** The desktop's device list crosses processes as parcels; empty ids come back as none. */
    @Test
    public void deviceListEncoding() {
        // This device fills every field. Its mPhyObj needs 37 bits, so a long cut down to an int
        // would fail the mPhyObj check below.
        UsbInfo named = new UsbInfo();
        named.mName = "USB Keyboard";
        named.mState = UsbInfo.DEV_FORBIDDEN_CHKBOX;
        named.mShared = true;
        named.mVid = 0x046d;
        named.mPid = 0xc31c;
        named.mPort = 3;
        named.mHubId = new byte[]{1, 2};
        named.mUuid = new byte[0];
        named.mPhyObj = 0x1234567890L;
        // Only the state is set here, so a null name is written.
        UsbInfo unnamed = new UsbInfo();
        unnamed.mState = UsbInfo.DEV_OCCUPIED;

        Parcel parcel = Parcel.obtain();
        parcel.writeTypedArray(new UsbInfo[]{named, unnamed}, 0);
        // After writing, the position sits at the end of the data, so reading without rewinding
        // would find nothing.
        parcel.setDataPosition(0);
        UsbInfo[] list = parcel.createTypedArray(UsbInfo.CREATOR);
        parcel.recycle();

        assertEquals(named.toString(), list[0].toString());
        assertArrayEquals(new byte[]{1, 2}, list[0].mHubId);
        // mUuid was written as a zero-length array, yet it must read back as null.
        assertNull(list[0].mUuid);
        assertEquals(0x1234567890L, list[0].mPhyObj);
        assertNull(list[1].mName);
        // only connected, read-only and check-box states are shown
        assertTrue(UsbInfo.showFromState(list[0].mState));
        // DEV_FORBIDDEN_CHKBOX is shown, while DEV_OCCUPIED is not.
        assertFalse(UsbInfo.showFromState(list[1].mState));
    }
}

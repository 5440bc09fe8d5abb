package stubs.storage;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;

/**
 * Stand-in for the platform's descriptor hand-over, which Robolectric lacks: detachFd gives the
 * open file's descriptor number to the caller (the native engine), and this side no longer owns or
 * closes it.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachFd extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        // Unlike the platform, this neither throws when already closed nor marks the object
        // closed.
        int fd = getFd();
        FileDescriptor descriptor = getFileDescriptor();
        ReflectionHelpers.callInstanceMethod(descriptor, "unregisterCleanup");
        ReflectionHelpers.setField(descriptor, "fd", -1);
        return fd;
    }
}

package stubs.storage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the device's removable storage volumes (Robolectric knows only the primary one):
 * each volume mounted with ExternalStorageStandIn also gives an app files folder
 * "/storage/<name>/Android/data/<package>/files/<type>", as an SD card does on a device.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowRemovableVolumes extends ShadowContextImpl {
    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File[] primary = super.getExternalFilesDirs(type);
        File[] dirs = Arrays.copyOf(primary, primary.length + ExternalStorageStandIn.VOLUMES.size());
        int i = primary.length;
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        for (String volume : ExternalStorageStandIn.VOLUMES.keySet()) {
            // A null type gives ".../files/null" here; the platform gives the files folder itself.
            dirs[i++] = new File("/storage/" + volume + "/Android/data/" + packageName + "/files/" + type);
        }
        return dirs;
    }
}

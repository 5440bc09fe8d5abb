package com.huawei.ahdp;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.huawei.ahdp.wi.IMemCacheService;
import com.huawei.ahdp.wi.MemCacheService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Answers bindService for the app's own services as the platform does: the service is created and
 * its binder reaches the connection under the service's component name.
 */
public final class AppServices {
    private AppServices() {
    }

    public static <T extends Service> T bind(Intent intent, Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created first, because the platform creates a service before calling
        // onBind.
        T service = Robolectric.setupService(serviceClass);
        // A later bindService with an equal intent gets this binder under the service's component
        // name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /** The clipboard cache every base activity binds. */
    public static MemCacheService memCache() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent names the service and the interface action, so it must match the intent the
        // activities bind with.
        return bind(new Intent(app, MemCacheService.class).setAction(IMemCacheService.class.getName()),
                MemCacheService.class);
    }
}

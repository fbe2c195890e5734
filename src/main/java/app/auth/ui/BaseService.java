/*
 * Reads this service's own manifest entry from the package manager, choosing the query flags by
 * platform release.
 */
package app.auth.ui;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

public abstract class BaseService extends Service {
    private abstract static class ServiceFlags {
        static int getFlags() {
            return 512;
        }
    }

    /**
     * Throws NameNotFoundException when no entry exists for BaseService under the caller's package
     * name, so callers must handle it.
     */
    public static ServiceInfo getServiceInfo(Context context) throws PackageManager.NameNotFoundException {
        // Metadata plus disabled components; 640 is the same combination for older releases
        int flags = Build.VERSION.SDK_INT >= 24 ? ServiceFlags.getFlags() | 0x80 : 640;
        return context.getPackageManager().getServiceInfo(new ComponentName(context, BaseService.class), flags);
    }
}

// Stand-in for Toothpick's Smoothie application module (toothpick smoothie / smoothie-androidx is
// not served here). Binds the application-wide Android objects the app's injections ask for.
package toothpick.smoothie.module;

import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import toothpick.config.Module;

public class SmoothieApplicationModule extends Module {
    public SmoothieApplicationModule(Application application) {
        bind(Application.class).toInstance(application);
        bind(SharedPreferences.class).toInstance(PreferenceManager.getDefaultSharedPreferences(application));
        bind(Resources.class).toInstance(application.getResources());
        bind(ContentResolver.class).toInstance(application.getContentResolver());
        bind(AssetManager.class).toInstance(application.getAssets());
        bind(PackageManager.class).toInstance(application.getPackageManager());
    }
}

/*
 * Keeps a static cache of version maps keyed by name.
 */
package app.auth.ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class PlayCoreUtils {
    private static final Set supportedTypes = new HashSet(Arrays.asList("app_update", "review"));
    private static final Set engineTypes = new HashSet(Arrays.asList("native", "unity"));
    private static final Map versionCache = new HashMap();
    private static final PlayLogger logger = new PlayLogger("PlayCoreVersion");

    /**
     * Synchronized, so the app_update entry, a map from java to a fixed number, is built once;
     * every call returns that same map object, and a caller's changes are seen by later callers.
     */
    public static synchronized Map getVersionMap(String str) {
        Map map = versionCache;
        if (!map.containsKey("app_update")) {
            HashMap versions = new HashMap();
            versions.put("java", 11004);
            map.put("app_update", versions);
        }
        return (Map) map.get("app_update");
    }
}

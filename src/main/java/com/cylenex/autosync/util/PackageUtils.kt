/*
 * Lists the package names of activities that answer the home intent, that is, installed launchers.
 */
package com.cylenex.autosync.util

import android.content.Intent
import android.content.pm.ResolveInfo

object PackageUtils {
    fun getLauncherPackageNames(): List<String?> {
        val packageManager = AppContext.context.packageManager
        // Only ACTION_MAIN activities in the home category count, so only launcher packages are
        // returned.
        val intAct = Intent(Intent.ACTION_MAIN)
        intAct.addCategory(Intent.CATEGORY_HOME)

        val packages: MutableList<String?> = ArrayList()
        val resolveInfos: MutableList<ResolveInfo> = packageManager.queryIntentActivities(intAct, 0)
        for (resolveInfo in resolveInfos) {
            // One package can offer several home activities, so names are collected first and then
            // deduplicated, keeping the order of first appearance.
            packages.add(resolveInfo.activityInfo.packageName)
        }
        val packagesWithoutDuplicates: MutableList<String?> = ArrayList<String?>()
        for (pkg in packages) {
            if (!packagesWithoutDuplicates.contains(pkg)) {
                packagesWithoutDuplicates.add(pkg)
            }
        }
        return packagesWithoutDuplicates
    }
}

/*
 * Wraps the app's default SharedPreferences in a lazily created singleton that exposes typed
 * getters and setters, each with a built-in default, for sync, passcode, appearance, notification
 * and log options. Every setter writes through apply(), which is asynchronous. SD card grants and
 * exclude patterns are stored as newline-delimited strings, and the passcode is stored as a SHA-1
 * hex digest. Charging state and battery level are pushed in through setters and held only in
 * memory. They are combined with connectivity type and Wi-Fi SSID lists to decide whether auto
 * sync may run. Local files are filtered by internal-file checks, hidden-file and wildcard
 * exclusions, and the upload size limit.
 */
package com.cylenex.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import common.tools.logging.AppLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provide convenience access to settings that this application defines.
 *
 */
public class SyncSettings {
	/**
	 * Matches one item at the start of the text: a double-quoted run (group 2), a single-quoted
	 * run (group 3), or a bare run without space, comma or newline; for `"My Net", Home` the first
	 * match is `"My Net"`.
	 */
	private static final Pattern itemPattern = Pattern.compile("^(\"([^\"]+)\"|'([^']+)'|[^ ,\n]+)");
	/**
	 * Matches the run of spaces, commas and newlines that parseSsidList strips between items.
	 */
	private static final Pattern separatorPattern = Pattern.compile("^[ ,\n]+");

	/**
	 * Shared by all callers, so battery and charging state set by one component is seen by every
	 * other.
	 */
	private static SyncSettings instance;

	/**
	 * getTheme maps the stored theme string onto these two values.
	 */
	public enum Theme {
		DARK_THEME,
		LIGHT_THEME
	}

	private SharedPreferences prefs;
	/**
	 * Not persisted: false and 0 until setCharging and setBatteryLevel are called, and a level of
	 * 0 lets isPowerConditionSatisfied allow sync.
	 */
	private boolean charging;
	private int batteryLevel;

	private SyncSettings() {
		// Needs the application context from AppContext, so that must be set up before the first
		// getInstance call.
		prefs = PreferenceManager.getDefaultSharedPreferences(com.cylenex.util.AppContext.get());
	}

	/**
	 * Creation is guarded by both the method lock and the class lock, so only one instance is ever
	 * built.
	 */
	public static synchronized SyncSettings getInstance() {
		if (instance == null) {
			synchronized (SyncSettings.class) {
				if (instance == null) {
					instance = new SyncSettings();
				}
			}
		}
		return instance;
	}

	public long getFirstInstalledAt() {
		// Returns -1 when the key was never written.
		return prefs.getLong("PREF_FIRST_INSTALLED_AT", -1);
	}

	public boolean isFirstTime() {
		return prefs.getBoolean("PREF_FIRST_TIME", true);
	}

	public void setFirstTime(boolean firstTime) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PREF_FIRST_TIME", firstTime);
		editor.apply();
	}

	/**
	 * Defaults to true, so isExcludedPath skips hidden files unless the user turns this off.
	 */
	boolean isUploadSkipHidden() {
		return prefs.getBoolean("PREF_UPLOAD_SKIP_HIDDEN", true);
	}

	public boolean isLogfileEnabled() {
		return prefs.getBoolean("PREF_LOGFILE_ENABLED", false);
	}

	/**
	 * Rewrites the whole key: each entry is the base path line, the URI line, then a blank line,
	 * e.g. "/mnt/sd/\n<uri>\n\n".
	 */
	private void saveSdCardAccess(Map<String, String> sdUris) {
		StringBuilder stringBuilder = new StringBuilder();
		for (String basePath : sdUris.keySet()) {
			String sdUri = sdUris.get(basePath);
			stringBuilder.append(basePath).append("\n");
			stringBuilder.append(sdUri).append("\n");
			stringBuilder.append("\n");
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("PREF_SD_CARD_ACCESS", stringBuilder.toString());
		editor.apply();
	}

	private Map<String, String> loadSdCardAccess() {
		Map<String, String> sdUris = new HashMap<>();
		final String sdUriStringList = prefs.getString("PREF_SD_CARD_ACCESS", "");
		// Splitting on blank lines recovers the entries; any chunk that is not exactly two lines,
		// such as the single empty chunk from an empty preference, is skipped.
		final String[] entries = sdUriStringList.split("\n\n");
		for (String entry : entries) {
			String[] lines = entry.split("\n");
			if (lines.length == 2) {
				sdUris.put(lines[0].trim(), lines[1].trim());
			}
		}
		return sdUris;
	}

	Uri getSdCardUri(final String basePath) {
		String path = basePath;
		// Normalising the trailing slash makes "/mnt/sd" and "/mnt/sd/" use the same key that
		// setSdCardUri stored.
		if (!path.endsWith("/"))
			path += "/";
		final Map<String, String> sdUris = loadSdCardAccess();
		final String uri = sdUris.get(path);
		return (uri != null ? Uri.parse(uri) : null);
	}

	public void setSdCardUri(final String basePath, final Uri sdCardUri) {
		String path = basePath;
		if (!path.endsWith("/"))
			path += "/";
		final Map<String, String> sdUris = loadSdCardAccess();
		// This is a read-modify-write, so an existing grant for the same path is replaced;
		// sdCardUri must be non-null for toString.
		sdUris.put(path, sdCardUri.toString());
		saveSdCardAccess(sdUris);
	}

	public List<String> getExcludePatterns() {
		final String excludePatternsStr = prefs.getString("PREF_EXCLUDE_PATTERNS", "");
		// Patterns are stored one per line; blank lines are dropped here, so the trailing newline
		// from setExcludePatterns never yields an empty pattern.
		final String[] excludePatterns = excludePatternsStr.split("\n");
		final List<String> list = new ArrayList<>();
		for (String s : excludePatterns) {
			s = s.trim();
			if (s.length() > 0) {
				list.add(s);
			}
		}
		return list;
	}

	public void setExcludePatterns(List<String> excludePatterns) {
		StringBuilder sb = new StringBuilder();
		for (String pattern : excludePatterns) {
			sb.append(pattern).append("\n");
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("PREF_EXCLUDE_PATTERNS", sb.toString());
		editor.apply();
	}

	public boolean isSmartChangeDetection() {
		return prefs.getBoolean("PREF_SMART_CHANGE_DETECTION", true);
	}

	public void setSmartChangeDetection(boolean smartChangeDetection) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PREF_SMART_CHANGE_DETECTION", smartChangeDetection);
		editor.apply();
	}

	/**
	 * Returns true only when the warning is enabled and a connected network is active that is
	 * neither Wi-Fi nor Ethernet, e.g. mobile data; with no active network it returns false.
	 */
	public boolean shouldWarnOn3g() {
		if (!prefs.getBoolean("PREF_MANUAL_SYNC_WARN_3G", true)) {
			return false;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) com.cylenex.util.AppContext.get().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo nfo = cm.getActiveNetworkInfo();
			if (nfo == null || !nfo.isConnectedOrConnecting()) {
				return false;

			} else if (nfo.getType() != ConnectivityManager.TYPE_WIFI && nfo.getType() != ConnectivityManager.TYPE_ETHERNET) {
				return true;

			} else {
				return false;
			}

		} catch (SecurityException ex) {
			return false; // connectivity manager cannot be accessed
		}
	}

	public void setManualSyncWarn3g(boolean warn3g) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PREF_MANUAL_SYNC_WARN_3G", warn3g);
		editor.apply();
	}

	public boolean isProtectSettings() {
		return prefs.getBoolean("PREF_PROTECT_SETTINGS", false);
	}

	public void setProtectSettings(boolean protectSettings) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PREF_PROTECT_SETTINGS", protectSettings);
		editor.apply();
	}

	public boolean checkPasscode(final String passcode) {
		final String savedHashedPasscode = prefs.getString("PREF_SETTINGS_PASSCODE", "");
		// True only when the input hashes to the same string that setPasscode stored.
		return savedHashedPasscode.equals(hashPasscode(passcode));
	}

	public void setPasscode(final String passcode) {
		SharedPreferences.Editor editor = prefs.edit();
		final String hashedPasscode = hashPasscode(passcode);
		editor.putString("PREF_SETTINGS_PASSCODE", hashedPasscode);
		editor.apply();
	}

	public long getPasscodeTimeout() {
		// Milliseconds.
		return prefs.getLong("PREF_SETTINGS_PASSCODE_TIMEOUT", 30 * 1000); // default to 30 seconds
	}

	public boolean isFingerprintUnlock() {
		return prefs.getBoolean("PREF_FINGERPRINT_UNLOCK", false);
	}

	public boolean isOnlyProtectAppSettings() {
		return prefs.getBoolean("PREF_ONLY_PROTECT_APP_SETTINGS", false);
	}

	/**
	 * Hashes the ISO-8859-1 bytes with SHA-1 and renders 20 bytes as 40 uppercase hex characters;
	 * if the algorithm or charset is unavailable, the input is returned unchanged, so setPasscode
	 * and checkPasscode still agree.
	 */
	private static String hashPasscode(final String plainPasscode) {
		String passwordHash = plainPasscode;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] field = plainPasscode.getBytes("iso-8859-1");
			digest.update(field, 0, field.length);
			byte[] hash = digest.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// Formatting a byte as %02X treats it as unsigned, so -1 becomes "FF" rather than
				// a sign-extended value.
				sb.append(String.format("%02X", b));
			}
			passwordHash = sb.toString();

		} catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored) {
		}
		return passwordHash;
	}

	boolean isLocalFsMonitorForeground() {
		return prefs.getBoolean("PREF_LOCAL_FS_MONITOR_FOREGROUND", false);
	}

	public boolean isAutosyncEnabled() {
		return prefs.getBoolean("PREF_AUTOSYNC_ENABLED", false);
	}

	public void setAutosyncEnabled(boolean flag) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PREF_AUTOSYNC_ENABLED", flag);
		editor.apply();
	}

	public boolean isAutosyncInstantUpload() {
		return prefs.getBoolean("PREF_AUTOSYNC_INSTANT_UPLOAD_ENABLED", false);
	}

	/**
	 * A non-empty whitelist takes priority and admits only listed SSIDs, otherwise the blacklist
	 * rejects listed ones. The quoted comparison is needed because Android reports SSIDs wrapped
	 * in quotes: entry Home matches "\"Home\"". A null SSID fails the whitelist but passes the
	 * blacklist.
	 */
	private boolean isSsidAllowed(String ssid) {
		if (ssid != null)
			ssid = ssid.trim();

		final List<String> whitelisted = parseSsidList(prefs.getString("PREF_AUTOSYNC_SSID_WHITELIST", ""));
		if (whitelisted.size() > 0) {
			for (String s : whitelisted) {
				if (s.equals(ssid) || ('"' + s + '"').equals(ssid)) {
					return true;
				}
			}
			return false;

		} else {
			final List<String> blacklisted = parseSsidList(prefs.getString("PREF_AUTOSYNC_SSID_BLACKLIST", ""));
			for (String s : blacklisted) {
				if (s.equals(ssid) || ('"' + s + '"').equals(ssid)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Trace for `Home, "My Net" 'Cafe'`: leading separators are stripped, then each pass takes one
	 * item, unwraps quotes, and strips the following separators, giving [Home, My Net, Cafe].
	 * Quotes allow commas or spaces inside a name. A null input gives an empty list.
	 */
	static List<String> parseSsidList(String ssidList) {
		if (ssidList == null)
			ssidList = "";
		else
			ssidList = ssidList.trim();

		final List<String> list = new LinkedList<>();
		Matcher m = separatorPattern.matcher(ssidList);
		if (m.find()) {
			ssidList = m.replaceFirst("");
		}

		while (ssidList.length() > 0) {
			m = itemPattern.matcher(ssidList);
			if (!m.find())
				break;

			String item = m.group().trim();
			// An unterminated quote such as `"abc` matches as a bare item, fails the endsWith test
			// and is kept with its quote.
			if (item.startsWith("\"") && item.endsWith("\"")) {
				item = m.group(2);
			} else if (item.startsWith("'") && item.endsWith("'")) {
				item = m.group(3);
			}
			list.add(item);

			ssidList = m.replaceFirst("");
			m = separatorPattern.matcher(ssidList);
			if (m.find())
				ssidList = m.replaceFirst("");
		}

		return list;
	}

	public boolean shouldAutoSync() {
		// A missing active network blocks sync here, whereas shouldAutoSyncWithoutNetwork accepts
		// it.
		return isAutosyncEnabled() && isPowerConditionSatisfied() && isNetworkConditionSatisfied2(false);
	}

	boolean shouldAutoSyncWithoutNetwork() {
		return isAutosyncEnabled() && isPowerConditionSatisfied() && isNetworkConditionSatisfied2(true);
	}

	/**
	 * Order of decisions: no network returns the flag, Ethernet is always accepted, and Wi-Fi is
	 * judged by the SSID lists. Any other type needs the networks preference set to "any" (the
	 * default "wifi" refuses it) plus roaming permission when roaming. Mobile on a 2G subtype is
	 * rejected first unless 2G is allowed.
	 */
	boolean isNetworkConditionSatisfied2(boolean nullNetworkIsOkay) {
		try {
			ConnectivityManager cm = (ConnectivityManager) com.cylenex.util.AppContext.get().getSystemService(
					Context.CONNECTIVITY_SERVICE);

			NetworkInfo nfo = null;
			try {
				nfo = cm.getActiveNetworkInfo();
			} catch (NullPointerException e) {
				AppLog.error("Unexpected exception", e);
			}
			if (nfo == null) {
				AppLog.debug("isNetworkConditionSatisfied: getActiveNetworkInfo() => null, (nullNetworkIsOkay = {})", nullNetworkIsOkay);
				return nullNetworkIsOkay;

			} else if (nfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
				return true;

			} else if (nfo.getType() == ConnectivityManager.TYPE_WIFI) {
				WifiManager wifiManager = (WifiManager) com.cylenex.util.AppContext.get().getSystemService(Context.WIFI_SERVICE);
				try {
					return isSsidAllowed(wifiManager.getConnectionInfo().getSSID());
				} catch (NullPointerException e) {
					AppLog.error("Unexpected exception", e);
				}
				// Reached only when the Wi-Fi connection info throws a NullPointerException; the
				// network is then accepted.
				return true;

			} else {
				// Example: mobile on EDGE with the 2G option off returns false; mobile on LTE,
				// networks "any", not roaming returns true.
				if (nfo.getType() == ConnectivityManager.TYPE_MOBILE && !isAbove2gSubtype(nfo.getSubtype()) && !prefs.getBoolean("PREF_AUTOSYNC_MOBILE_2G", false)) {
					return false;
				}
				return "any".equals(prefs.getString("PREF_AUTOSYNC_NETWORKS", "wifi")) && (prefs.getBoolean("PREF_AUTOSYNC_ROAMING_3G", false) || !nfo.isRoaming());
			}
		} catch (SecurityException ex) {
			AppLog.warn("isNetworkConditionSatisfied() cannot access network state, returns true", ex);
			// Lacking permission to read network state accepts the network instead of blocking
			// sync.
			return true; // connectivity manager cannot be accessed, return true
		}
	}

	/**
	 * Only the listed subtypes count as 2G; any other value, including an unknown one, is treated
	 * as faster.
	 */
	private static boolean isAbove2gSubtype(int type) {
		switch (type) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GSM:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return false;

			default:
				return true;
		}
	}

	boolean isPowerConditionSatisfied() {
		boolean powerAllowed = true;
		// Charging, or a battery level of 0 (never reported), bypasses both checks.
		if (!isCharging() && getBatteryLevel() != 0) {
			String powerSource = prefs.getString("PREF_AUTOSYNC_POWER_SOURCES", "any");
			if (!powerSource.equals("any")) {
				powerAllowed = false;
			} else {
				long minimumBatteryLevel = prefs.getLong("PREF_AUTOSYNC_BATTERY_MIN", 50);
				// The level must be strictly above the minimum: with the default 50, a level of 50
				// blocks sync and 51 allows it.
				if (getBatteryLevel() <= minimumBatteryLevel) {
					powerAllowed = false;
				}
			}
		}
		return powerAllowed;
	}

	boolean hasPowerRestrictions() {
		String powerSource = prefs.getString("PREF_AUTOSYNC_POWER_SOURCES", "any");
		// With nothing stored the minimum is taken as 85 here, so the method reports restrictions
		// by default.
		long minimumBatteryLevel = prefs.getLong("PREF_AUTOSYNC_BATTERY_MIN", 85);
		return (!powerSource.equals("any") || minimumBatteryLevel > 0);
	}

	void setCharging(boolean charging) {
		this.charging = charging;
	}

	private boolean isCharging() {
		return charging;
	}

	void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	private int getBatteryLevel() {
		return batteryLevel;
	}

	public long getAutosyncInterval() {
		return prefs.getLong("PREF_AUTOSYNC_INTERVAL", 3600 * 1000);    // default to 3600 seconds
	}

	long getAutosyncRetryInterval() {
		return prefs.getLong("PREF_AUTOSYNC_RETRY_INTERVAL", 600 * 1000);    // default to 600 seconds
	}

	public long getUploadMaxFileSize() {
		// 10 MiB, i.e. 10,485,760 bytes; shouldSyncLocalFile uses a strict less-than, so a file of
		// exactly this size is skipped.
		return prefs.getLong("PREF_UPLOAD_MAX_FILE_SIZE", 10 * 1024 * 1024);
	}

	public void setUploadMaxFileSize(long size) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("PREF_UPLOAD_MAX_FILE_SIZE", size);
		editor.apply();
	}

	public long getDownloadMaxFileSize() {
		// 999,999,999,999 bytes, just under 10^12, used as a practically unlimited default.
		return prefs.getLong("PREF_DOWNLOAD_MAX_FILE_SIZE", 999999999999L);
	}

	public void setDownloadMaxFileSize(long size) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("PREF_DOWNLOAD_MAX_FILE_SIZE", size);
		editor.apply();
	}

	// Appearance
	public Theme getTheme() {
		// Any value other than "dark", including a missing one, gives the light theme.
		if ("dark".equals(prefs.getString("PREF_UI_THEME", "light"))) {
			return Theme.DARK_THEME;
		} else {
			return Theme.LIGHT_THEME;
		}
	}

	public boolean isNotifyProgress() {
		return prefs.getBoolean("PREF_NOTIFY_PROGRESS", true);
	}

	public boolean isNotifyAboutChanges() {
		return prefs.getBoolean("PREF_NOTIFY_ABOUT_CHANGES", true);
	}

	public boolean isNotifyAboutSyncErrors() {
		return prefs.getBoolean("PREF_NOTIFY_ABOUT_SYNC_ERRORS", true);
	}

	public long getSyncLogMaxAge() {
		// 4 × 24 × 3600 × 1000 = 345,600,000 ms.
		return prefs.getLong("PREF_SYNC_LOG_MAX_AGE", 4 * 24 * 3600 * 1000L); // default to four days
	}

	public void setSyncLogHideFileExclusions(boolean hide) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PREF_SYNC_LOG_HIDE_FILE_EXCLUSIONS", hide);
		editor.apply();
	}

	public boolean isSyncLogHideFileExclusions() {
		return prefs.getBoolean("PREF_SYNC_LOG_HIDE_FILE_EXCLUSIONS", false);
	}

	/**
	 * Check if a file is an internal app file
	 */
	boolean isInternalAppFile(final File file) {
		String path = file.getAbsolutePath().toLowerCase(Locale.getDefault());
		final String name = file.getName().toLowerCase(Locale.getDefault());
		// Substring tests, so any file anywhere below the app folder, the storage folder or the
		// sync item database path counts as internal, as do names with the listed prefixes.
		return path.contains(AppPaths.getAppFolder().toLowerCase(Locale.getDefault()))
				|| path.contains(AppPaths.getDataDir() + "/files/syncitemdb")
				|| path.contains(AppPaths.getStorageFolder().toLowerCase(Locale.getDefault()))
				|| name.startsWith(".dropsync")
				|| name.startsWith(".drivesync")
				|| name.startsWith(".ttxfolder")
				|| name.startsWith(".#");
	}

	/**
	 * Check if the path is excluded
	 */
	boolean isExcludedPath(final String path) {
		// check for hidden files
		if (isUploadSkipHidden() && new File(path).isHidden()) {
			// On Android, File.isHidden is true for names starting with a dot.
			return true;
		}

		// check configured excluded patterns
		for (final String pattern : getExcludePatterns()) {
			// Patterns are reread from preferences on every call, and the first match excludes the
			// path.
			if (com.cylenex.util.WildcardMatcher.matches(pattern, path, false)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Internal files are never synced, and excluded paths are skipped with a debug log.
	 * Directories, and any path that is not a regular file including one that does not exist,
	 * pass. Regular files must be readable and below the upload size limit.
	 */
	boolean shouldSyncLocalFile(final File file) {
		boolean shouldSync = false;
		if (!isInternalAppFile(file)) {
			if (isExcludedPath(file.getAbsolutePath())) {
				AppLog.debug("Local file/folder {} matches exclude pattern, skip", file.getAbsolutePath());
			} else if (!file.isFile()) {
				shouldSync = true;
			} else {
				shouldSync = file.canRead() && file.length() < getUploadMaxFileSize();
			}
		}
		return shouldSync;
	}

}

/*
 * Keeps the app's settings in one private SharedPreferences file, reached through static get/set
 * pairs that each take a Context and hold no state of their own. Getters return a fixed default
 * when a key is absent, and setters commit each change synchronously. A few getters check or
 * repair values before returning them: stored directory paths are Base64-decoded and checked
 * against a root; the cache size is worked out from free space on first read and then stored; the
 * trial start time is kept both in the preferences and in a JVM system property and reconciled
 * between the two.
 */
package com.cylevex.reader.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class Prefs
{
	/**
	 * Public so code outside this class can open the same preferences file by name.
	 */
	public static final String PREFS_FILE_NAME = "com.cylevex.reader.app_preferences";

	/**
	 * Key strings are persisted on the device, so changing any value here makes existing saved
	 * settings unreachable and their getters fall back to defaults. Each key must always be
	 * written with the type its getter reads, because SharedPreferences throws ClassCastException
	 * on a mismatch. For example, KEY_CACHE_SIZE holds a number but is stored as a String. Public
	 * keys can be used outside this class; private ones are reached only through the accessors
	 * below.
	 */
	private static final String KEY_ACCEPTED_LICENSE = "cer_accepted_license";
	public static final String KEY_ACCOUNT_PREFIX = "cer_account_";
	private static final String KEY_APP_VERSION_NAME = "cer_app_version_name";
	public static final String KEY_AUTHOR = "cer_author";
	public static final String KEY_AUTO_SAVE = "cer_auto_save";
	public static final String KEY_BACK_COLOR = "cer_back_color";
	public static final String KEY_BOOKMARK_INFO_PREFIX = "cer_bookmark_info_";
	private static final String KEY_BRIGHTNESS = "cer_brightness";
	public static final String KEY_CACHE_SIZE = "cer_cache_size";
	public static final String KEY_COMMENTING_TOOLS = "cer_commenting_tools";
	public static final String KEY_CONFIRM_BEFORE_DELETING_COMMENTS = "cer_confirm_before_deleting_comments";
	private static final String KEY_CROSS_OUT_COLOR = "cer_cross_out_color";
	private static final String KEY_CURRENT_CLOUD_DIRECTORY = "cer_current_cloud_directory";
	private static final String KEY_CURRENT_DEVICE_DIRECTORY = "cer_current_device_directory";
	private static final String KEY_DRAWING_COLOR = "cer_drawing_color";
	private static final String KEY_DRAWING_FILL_COLOR = "cer_drawing_fill_color";
	private static final String KEY_DRAWING_WIDTH = "cer_drawing_width";
	private static final String KEY_FILE_VIEW_LAYOUT = "cer_file_view_layout";
	public static final String KEY_FORE_COLOR = "cer_fore_color";
	private static final String KEY_FREEHAND_COLOR = "cer_freehand_color";
	private static final String KEY_FREEHAND_WIDTH = "cer_freehand_width";
	private static final String KEY_HIGHLIGHT_COLOR = "cer_highlight_color";
	public static final String KEY_KEEP_SCREEN_ON = "cer_keep_screen_on";
	private static final String KEY_NUM_BOOKMARKS = "cer_num_bookmarks";
	private static final String KEY_NUM_RECENT_DOCS = "cer_num_recent_docs";
	public static final String KEY_PAGE_NAVIGATION = "cer_page_navigation";
	public static final String KEY_READ_ALOUD_LANG = "cer_read_aloud_lang";
	private static final String KEY_RECENT_FIND_INFO = "cer_recent_find_info";
	public static final String KEY_RECENT_DOC_INFO_PREFIX = "cer_recent_doc_info_";
	public static final String KEY_SHOW_COMMENTING_TOOLS = "cer_show_commenting_tools";	// replaced by KEY_COMMENTING_TOOLS, still read as a fallback
	public static final String KEY_SHOW_STATUS_BAR = "cer_show_status_bar";
	public static final String KEY_SHOW_TOOLBARS = "cer_show_toolbars";
	private static final String KEY_STICKY_NOTE_COLOR = "cer_sticky_note_color";
	private static final String KEY_TEXT_BOX_BORDER_WIDTH = "cer_text_box_border_width";
	private static final String KEY_TEXT_BOX_COLOR = "cer_text_box_text_color";
	private static final String KEY_TEXT_BOX_FILL_COLOR = "cer_text_box_fill_color";
	private static final String KEY_TEXT_BOX_FONT_SIZE = "cer_text_box_font_size";
	private static final String KEY_TOOLBAR_PINNED = "cer_toolbar_pinned";
	private static final String KEY_TRIAL_START_TIME = "cer_trial_start_time";
	private static final String KEY_TRIAL_VERSION_CODE = "cer_trial_verson_code";
	private static final String KEY_TRIAL_WARN_TIME = "cer_trial_warn_time";
	private static final String KEY_UNDERLINE_COLOR = "cer_underline_color";
	private static final String KEY_VERIFIED_LICENSE = "cer_verified_license";
	public static final String KEY_VOLUME_KEY_NAVIGATION = "cer_volume_key_navigation";

	public static final int MIN_BRIGHTNESS_VAL = 25;
	
	/**
	 * Opens the preferences file on every call instead of caching the instance. MODE_MULTI_PROCESS
	 * asks Android to reload the file if another process has changed it since it was last loaded.
	 */
	public static SharedPreferences getSharedPreferences(Context ctx) {
		return ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
	}

	public static int getNumBookmarks(Context ctx) {
		return getSharedPreferences(ctx).getInt(KEY_NUM_BOOKMARKS, 25);
	}

	public static int getNumRecentDocs(Context ctx) {
		return getSharedPreferences(ctx).getInt(KEY_NUM_RECENT_DOCS, 25);
	}

	public static String getRecentFindInfo(Context ctx) {
		return getSharedPreferences(ctx).getString(KEY_RECENT_FIND_INFO, null);
	}
	/**
	 * A null value makes the editor drop the key, so the next read returns null again.
	 */
	public static void setRecentFindInfo(Context ctx, String recent) {
		getSharedPreferences(ctx).edit().putString(KEY_RECENT_FIND_INFO, recent).commit();
	}

	public static boolean getAcceptedLicense(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(KEY_ACCEPTED_LICENSE, false);
	}

	public static String getAppVersionName(Context ctx) {
		return getSharedPreferences(ctx).getString(KEY_APP_VERSION_NAME, "0.0.0");
	}

	public static boolean getAutoSave(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(KEY_AUTO_SAVE, true);
	}

	/**
	 * Returns the last cloud folder, which must lie inside the cloud cache directory. Any other
	 * stored path, an undecodable value or an empty value yields the cache directory itself.
	 */
	public static String getCurrentCloudDirectory(Context ctx) {
		String dir = getSharedPreferences(ctx).getString(KEY_CURRENT_CLOUD_DIRECTORY, "");
		// Computed on every call because it serves both as the fallback and as the required
		// prefix.
		String cloudPath = Device.getCachePath(ctx, Device.CACHE_DIR_CLOUD);
		if (dir.length() > 0) {
			try {
				// Values are stored URL-safe Base64-encoded by setCurrentCloudDirectory. Decoding
				// uses the platform default charset, the same one used for encoding.
				dir = new String(Base64.decode(dir, Base64.URL_SAFE));
				// For example, if a decoded path does not begin with cloudPath, the method returns
				// cloudPath instead of that path.
				if (!dir.startsWith(cloudPath)) {
					dir = cloudPath;
				}
			}
			catch (IOException e) {
				dir = cloudPath;
			}
		}
		else {
			dir = cloudPath;
		}
		return dir;
	}
	/**
	 * Returns the last device folder, falling back to the storage root when nothing is stored, the
	 * value fails to decode, the folder no longer exists or the path does not contain the root.
	 */
	public static String getCurrentDeviceDirectory(Context ctx)
	{
		String dir = getSharedPreferences(ctx).getString(KEY_CURRENT_DEVICE_DIRECTORY, "");
		String root = Device.getStorageRoot();
		if (dir.length() > 0) {
			try {
				dir = new String(Base64.decode(dir, Base64.URL_SAFE));
			}
			catch (IOException e2) {
				dir = root;
			}
		}
		else {
			dir = root;
		}
		File f = new File(dir);
		// Runs after decoding and after every fallback, so the root itself also passes through
		// this check. Unlike the cloud variant, the root may appear anywhere in the path, not only
		// at its start.
		if (!f.exists() || (dir.indexOf(root)==-1)) {
			dir = root;
		}
		return dir;
	}

	public static int getBackColor(Context ctx) {
		// Colors are ARGB ints; this default is opaque white and the fore color default is opaque
		// black.
		return getSharedPreferences(ctx).getInt(KEY_BACK_COLOR, 0xFFFFFFFF);
	}

	public static int getBrightness(Context ctx) {
		return getSharedPreferences(ctx).getInt(KEY_BRIGHTNESS, -115);
	}

	/**
	 * The first read picks a cache size and stores it. Later reads return the stored value without
	 * rechecking free space.
	 */
	public static long getCacheSize(Context ctx) {
		String cacheSize = getSharedPreferences(ctx).getString(KEY_CACHE_SIZE, null);
		if (cacheSize == null) {
			// Fallback of 25 MiB, kept when free space is small or StatFs rejects the path.
			cacheSize = "26214400";
			try {
				String cachePath = Device.getCachePath(ctx, null);
				StatFs st = new StatFs(cachePath);
				// Half of the free bytes on the cache volume. The long casts prevent int overflow:
				// for example, 2,000,000 blocks of 4096 bytes is 8,192,000,000, beyond the int
				// range. With 300 MiB free, half is 150 MiB, above the 100 MiB threshold, so the
				// size becomes 104857600 bytes.
				long searchSize= ((long)st.getAvailableBlocks() * (long)st.getBlockSize()) / 2;
				if (searchSize > (100*1024*1024)) {
					cacheSize = "104857600";
				}
				else if (searchSize > (50*1024*1024)) {
					cacheSize = "52428800";
				}
			}
			catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
			finally {
				// The finally block stores the chosen size even when StatFs throws, so the 25 MiB
				// fallback also becomes permanent.
				getSharedPreferences(ctx).edit().putString(KEY_CACHE_SIZE, cacheSize).commit();
			}
		}
		// A non-numeric string stored under the public key makes parseLong throw
		// NumberFormatException.
		return Long.parseLong(cacheSize);
	}

	public static int getFileViewLayout(Context ctx) {
		return getSharedPreferences(ctx).getInt(KEY_FILE_VIEW_LAYOUT, FileAdapter.FILE_VIEW_ICONS);
	}

	public static int getForeColor(Context ctx) {
		return getSharedPreferences(ctx).getInt(KEY_FORE_COLOR, 0xFF000000);
	}

	public static boolean getKeepScreenOn(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(KEY_KEEP_SCREEN_ON, false);
	}

	public static String getPageNavigation(Context ctx) {
		return getSharedPreferences(ctx).getString(KEY_PAGE_NAVIGATION, "cont");
	}

	/**
	 * Expects the stored value in "lang|country" form, split at the first '|'. For example,
	 * "fr|CA" gives new Locale("fr", "CA"). When nothing is stored, Locale.US is returned.
	 */
	public static Locale getReadAloudLang(Context ctx) {
		Locale readAloudLang;
		String readAloudPrefs = getSharedPreferences(ctx).getString(KEY_READ_ALOUD_LANG, null);
		if (readAloudPrefs == null) {
			readAloudLang = Locale.US;
		}
		else {
			int delimIdx = readAloudPrefs.indexOf('|');
			String lang = readAloudPrefs.substring(0, delimIdx);
			String country = readAloudPrefs.substring(delimIdx + 1);
			readAloudLang = new Locale(lang, country);
		}
		return readAloudLang;
	}

	/**
	 * The string key takes priority. Without it, the older boolean key decides: true or absent
	 * gives "right", and false gives "hidden".
	 */
	public static String getCommentingTools(Context ctx) {
		String placement = getSharedPreferences(ctx).getString(KEY_COMMENTING_TOOLS, null);
		if (placement == null) {
			if (getSharedPreferences(ctx).getBoolean(KEY_SHOW_COMMENTING_TOOLS, true)) {
				placement = "right";
			}
			else {
				placement = "hidden";
			}
		}
		return placement;
	}
	
	public static boolean getShowStatusBar(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(KEY_SHOW_STATUS_BAR, false);
	}

	public static boolean getShowToolbars(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(KEY_SHOW_TOOLBARS, true);
	}

	public static boolean getToolbarPinned(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(KEY_TOOLBAR_PINNED, false);
	}

	/**
	 * Reconciles two copies of the trial start time: one in the preferences and one in a system
	 * property that lasts for the process. Each copy defaults to the current time when missing.
	 * The earlier of the two wins, and it is capped at now.
	 */
	public static long getTrialStartTime(Context ctx)
	{
		long curTimeMillis = System.currentTimeMillis();
		long curPrefsTst = getSharedPreferences(ctx).getLong(KEY_TRIAL_START_TIME, curTimeMillis);
		long curEnvTst = Long.valueOf(System.getProperty("com.cylevex.reader.tst", Long.toString(curTimeMillis)));
		long best = Math.min(curPrefsTst, curEnvTst);
		// Caps a start time that lies in the future at the present moment.
		if (best > curTimeMillis) {
			best = curTimeMillis;
		}
		// Writes back when the result equals now (a first run, or a clamped future value) or when
		// the copies disagree. For example, with prefs at 1000, no property and the time at 5000,
		// best is 1000. The copies differ, so both become 1000, and the next call finds them equal
		// and skips the write.
		if ((best == curTimeMillis) || (curPrefsTst != curEnvTst)) {
			getSharedPreferences(ctx).edit().putLong(KEY_TRIAL_START_TIME, best).commit();
			System.setProperty("com.cylevex.reader.tst", Long.toString(best));
		}
		return best;
	}

	/**
	 * Zero means no warn time has been recorded; resetTrialOnNewVersion also sets it back to zero.
	 */
	public static long getTrialWarnTime(Context ctx) {
		long warnTime = getSharedPreferences(ctx).getLong(KEY_TRIAL_WARN_TIME, 0);
		return warnTime;
	}

	public static boolean getVerifiedLicense(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(KEY_VERIFIED_LICENSE, false);
	}

	public static boolean getVolumeKeyNavigation(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(KEY_VOLUME_KEY_NAVIGATION, false);
	}

	/**
	 * Restarts the trial only when currentVersionCode is above the stored one. Because the stored
	 * code defaults to 0, the first call with a positive code always resets; an equal or lower
	 * code changes nothing.
	 */
	public static void resetTrialOnNewVersion(Context ctx, int currentVersionCode) {
		int prevVersionCode = getSharedPreferences(ctx).getInt(KEY_TRIAL_VERSION_CODE, 0);
		if (prevVersionCode < currentVersionCode) {
			long curTimeMillis = System.currentTimeMillis();
			getSharedPreferences(ctx).edit().putLong(KEY_TRIAL_START_TIME, curTimeMillis).commit();
			// Sets the property to the same timestamp so getTrialStartTime finds both copies equal
			// and skips its write-back.
			System.setProperty("com.cylevex.reader.tst", Long.toString(curTimeMillis));
			getSharedPreferences(ctx).edit().putLong(KEY_TRIAL_WARN_TIME, 0).commit();
			// Each of the four values is committed separately rather than in one editor.
			getSharedPreferences(ctx).edit().putInt(KEY_TRIAL_VERSION_CODE, currentVersionCode).commit();
		}
	}

	public static void setAcceptedLicense(Context ctx, boolean accepted) {
		getSharedPreferences(ctx).edit().putBoolean(KEY_ACCEPTED_LICENSE, accepted).commit();
	}

	public static void setAppVersionName(Context ctx, String versionName) {
		getSharedPreferences(ctx).edit().putString(KEY_APP_VERSION_NAME, versionName).commit();
	}

	public static void setBackColor(Context ctx, int backColor) {
		getSharedPreferences(ctx).edit().putInt(KEY_BACK_COLOR, backColor).commit();
	}

	public static void setBrightness(Context ctx, int brightness) {
		getSharedPreferences(ctx).edit().putInt(KEY_BRIGHTNESS, brightness).commit();
	}

	/**
	 * A null dir removes the key, so the next getCurrentCloudDirectory returns the cloud cache
	 * path.
	 */
	public static void setCurrentCloudDirectory(Context ctx, String dir) {
		if (dir != null) {
			try {
				// If encoding throws, nothing is written and the previously stored folder stays in
				// effect.
				String value = Base64.encodeBytes(dir.getBytes(), Base64.URL_SAFE);
				getSharedPreferences(ctx).edit().putString(KEY_CURRENT_CLOUD_DIRECTORY, value).commit();
			}
			catch (IOException e)
			{
			}
		}
		else {
			getSharedPreferences(ctx).edit().remove(KEY_CURRENT_CLOUD_DIRECTORY).commit();
		}
	}
	/**
	 * Expects a non-null dir. Unlike the cloud setter there is no removal branch, so this key
	 * cannot be cleared here.
	 */
	public static void setCurrentDeviceDirectory(Context ctx, String dir) {
		try {
			String value = Base64.encodeBytes(dir.getBytes(), Base64.URL_SAFE);
			getSharedPreferences(ctx).edit().putString(KEY_CURRENT_DEVICE_DIRECTORY, value).commit();
		}
		catch (IOException e) {
		}
	}

	public static void setFileViewLayout(Context ctx, int fileViewLayout) {
		getSharedPreferences(ctx).edit().putInt(KEY_FILE_VIEW_LAYOUT, fileViewLayout).commit();
	}

	public static void setForeColor(Context ctx, int foreColor) {
		getSharedPreferences(ctx).edit().putInt(KEY_FORE_COLOR, foreColor).commit();
	}

	public static void setToolbarPinned(Context ctx, boolean pinned) {
		getSharedPreferences(ctx).edit().putBoolean(KEY_TOOLBAR_PINNED, pinned).commit();
	}	


	public static void setTrialWarnTime(Context ctx, long tst) {
		getSharedPreferences(ctx).edit().putLong(KEY_TRIAL_WARN_TIME, tst).commit();
	}

	public static void setVerifiedLicense(Context ctx, boolean licenseOK) {
		getSharedPreferences(ctx).edit().putBoolean(KEY_VERIFIED_LICENSE, licenseOK).commit();
	}

	public static String getAuthor(Context ctx) {
		return getSharedPreferences(ctx).getString(KEY_AUTHOR, null);
	}
	public static void setAuthor(Context ctx, String author) {
		getSharedPreferences(ctx).edit().putString(KEY_AUTHOR, author).commit();
	}

	public static boolean getConfirmBeforeDeletingComments(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(KEY_CONFIRM_BEFORE_DELETING_COMMENTS, true);
	}
	/**
	 * The parameter is a boxed Boolean, so passing null throws NullPointerException when it is
	 * unboxed for putBoolean.
	 */
	public static void setConfirmBeforeDeletingComments(Context ctx, Boolean confirm) {
		getSharedPreferences(ctx).edit().putBoolean(KEY_CONFIRM_BEFORE_DELETING_COMMENTS, confirm).commit();
	}

	public static int getStickyNoteColor(Context ctx) {
		return getSharedPreferences(ctx).getInt(KEY_STICKY_NOTE_COLOR, 0xFFFFFF00);
	}

	public static void setStickyNoteColor(Context ctx, int stickyNoteColor) {
		getSharedPreferences(ctx).edit().putInt(KEY_STICKY_NOTE_COLOR, stickyNoteColor).commit();
	}

	public static int getHighlightColor(Context ctx) {
		return getSharedPreferences(ctx).getInt(KEY_HIGHLIGHT_COLOR, 0xFFFFFF00);
	}

	public static void setHighlightColor(Context ctx, int highlightColor) {
		getSharedPreferences(ctx).edit().putInt(KEY_HIGHLIGHT_COLOR, highlightColor).commit();
	}

	public static int getUnderlineColor(Context ctx) {
		return getSharedPreferences(ctx).getInt(KEY_UNDERLINE_COLOR, 0xFF00FF00);
	}

	public static void setUnderlineColor(Context ctx, int underlineColor) {
		getSharedPreferences(ctx).edit().putInt(KEY_UNDERLINE_COLOR, underlineColor).commit();
	}
	
	public static int getCrossOutColor(Context ctx) {
		return getSharedPreferences(ctx).getInt(KEY_CROSS_OUT_COLOR, 0xFFFF0000);
	}

	public static void setCrossOutColor(Context ctx, int crossOutColor) {
		getSharedPreferences(ctx).edit().putInt(KEY_CROSS_OUT_COLOR, crossOutColor).commit();
	}

	public static int getDrawingColor(Context ctx) {
		return getSharedPreferences(ctx).getInt(KEY_DRAWING_COLOR, 0xFF0000FF);
	}
	public static int getDrawingFillColor(Context ctx) {
		// The default has zero alpha, so the drawing fill starts fully transparent.
		return getSharedPreferences(ctx).getInt(KEY_DRAWING_FILL_COLOR, 0x00000000);
	}
	public static void setDrawingColor(Context ctx, int drawingColor) {
		getSharedPreferences(ctx).edit().putInt(KEY_DRAWING_COLOR, drawingColor).commit();
	}
	public static void setDrawingFillColor(Context ctx, int drawingFillColor) {
		getSharedPreferences(ctx).edit().putInt(KEY_DRAWING_FILL_COLOR, drawingFillColor).commit();
	}

	/**
	 * Widths are stored as floats. The default drawing width is 3.0, the freehand width 2.0 and
	 * the text box border 5.0.
	 */
	public static float getDrawingWidth(Context ctx) {
		return getSharedPreferences(ctx).getFloat(KEY_DRAWING_WIDTH, 3.0f);
	}
	public static void setDrawingWidth(Context ctx, float drawingWidth) {
		getSharedPreferences(ctx).edit().putFloat(KEY_DRAWING_WIDTH, drawingWidth).commit();
	}

	public static int getFreehandColor(Context ctx) {
		return getSharedPreferences(ctx).getInt(KEY_FREEHAND_COLOR, 0xFF0000FF);
	}

	public static void setFreehandColor(Context ctx, int freehandColor) {
		getSharedPreferences(ctx).edit().putInt(KEY_FREEHAND_COLOR, freehandColor).commit();
	}
	
	public static float getFreehandWidth(Context ctx) {
		return getSharedPreferences(ctx).getFloat(KEY_FREEHAND_WIDTH, 2f);
	}

	public static void setFreehandWidth(Context ctx, float freehandWidth) {
		getSharedPreferences(ctx).edit().putFloat(KEY_FREEHAND_WIDTH, freehandWidth).commit();
	}

	/**
	 * Font size for text boxes, 12 when unset.
	 */
	public static float getTextBoxFontSize(Context ctx) {
		return getSharedPreferences(ctx).getFloat(KEY_TEXT_BOX_FONT_SIZE, 12f);
	}
	public static void setTextBoxFontSize(Context ctx, float fontSize) {
		getSharedPreferences(ctx).edit().putFloat(KEY_TEXT_BOX_FONT_SIZE, fontSize).commit();
	}

	/**
	 * Stored under a key string that differs from the constant's name, so always use the constant
	 * rather than typing the key.
	 */
	public static int getTextBoxColor(Context ctx) {
		return getSharedPreferences(ctx).getInt(KEY_TEXT_BOX_COLOR, 0xFFFF0000);
	}
	public static void setTextBoxColor(Context ctx, int textBoxColor) {
		getSharedPreferences(ctx).edit().putInt(KEY_TEXT_BOX_COLOR, textBoxColor).commit();
	}

	public static int getTextBoxFillColor(Context ctx) {
		return getSharedPreferences(ctx).getInt(KEY_TEXT_BOX_FILL_COLOR, 0xFFFFFFFF);
	}
	public static void setTextBoxFillColor(Context ctx, int textBoxFillColor) {
		getSharedPreferences(ctx).edit().putInt(KEY_TEXT_BOX_FILL_COLOR, textBoxFillColor).commit();
	}

	public static float getTextBoxBorderWidth(Context ctx) {
		return getSharedPreferences(ctx).getFloat(KEY_TEXT_BOX_BORDER_WIDTH, 5f);
	}
	/**
	 * No range checks are applied to any width or size setter: zero, negative or very large values
	 * are saved exactly as passed and returned as is by the matching getter.
	 */
	public static void setTextBoxBorderWidth(Context ctx, float borderWidth) {
		getSharedPreferences(ctx).edit().putFloat(KEY_TEXT_BOX_BORDER_WIDTH, borderWidth).commit();
	}
}

/*
 * Builds the settings screen in code, choosing its entries by intent extras: about and register
 * entries always appear, the cache entries only when EXTRA_CACHE_SETTINGS is true, and the general
 * entries only when EXTRA_GENERAL_SETTINGS is true. Keyed preferences read and write a named
 * multi-process shared-preferences file, and each change listener only refreshes the entry's
 * summary before returning true so the new value is saved. The cache summary is rebuilt off the
 * main thread by updateCache, which prunes the cache and measures the disk. The read-aloud
 * language list starts without entries and is filled later, when the TextToSpeech engine reports
 * back through onInit.
 */
package com.cylevex.reader.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.MenuItem;

import java.util.Locale;
import java.util.Vector;

public class SettingsScreen extends PreferenceActivity implements TextToSpeech.OnInitListener {
	/**
	 * Created only in the general section on non-Nook devices; onInit either fills its entries or
	 * removes it from the screen.
	 */
	private ListPreference readAloudLangPref;
	/**
	 * Exists only from onCreate until a successful onInit, which shuts it down once the locale
	 * scan is done.
	 */
	private TextToSpeech textToSpeech;

	/**
	 * Read as boolean extras; a caller that sets neither to true gets a screen with only the about
	 * and register entries.
	 */
	public static final String EXTRA_CACHE_SETTINGS = "cache_settings";
	public static final String EXTRA_GENERAL_SETTINGS = "general_settings";

	/**
	 * NewApi is suppressed because getActionBar is only reached behind the SDK 11 check below.
	 */
	@SuppressLint({"NewApi"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		PreferenceManager pm = getPreferenceManager();
		// Set before any preference is added, because the keyed preferences below persist through
		// this manager's store.
		pm.setSharedPreferencesMode(MODE_MULTI_PROCESS);
		pm.setSharedPreferencesName("com.cylevex.reader.app_preferences");
		PreferenceScreen ps = pm.createPreferenceScreen(this);
		ps.setTitle(R.string.cer_menu_settings);
		setPreferenceScreen(ps);
		// With ordering-as-added off, the entries keep the default order and are sorted by title,
		// so the order of the addPreference calls below doesn't set their place on screen.
		ps.setOrderingAsAdded(false);

		Preference about = new Preference(this);
		ps.addPreference(about);
		about.setTitle(R.string.cer_pref_about_title);
		about.setSummary(R.string.cer_pref_about_sum);
		about.setOnPreferenceClickListener(
			new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference pref) {
					Utils.showAboutDlg(SettingsScreen.this);
					return true;
				}
			}
		);

		final Preference register = new Preference(this);
		ps.addPreference(register);
		register.setTitle(R.string.cer_pref_register_title);
		register.setSummary(R.string.cer_pref_register_sum);
		register.setOnPreferenceClickListener(
			new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference pref) {
					Utils.showRegisterDlg(SettingsScreen.this);
					return true;
				}
			}
		);

		if (getIntent().getBooleanExtra(EXTRA_CACHE_SETTINGS, false)) {
			final ListPreference cacheSizePref = new ListPreference(this);
			ps.addPreference(cacheSizePref);
			cacheSizePref.setKey(Prefs.KEY_CACHE_SIZE);
			cacheSizePref.setTitle(R.string.cer_pref_cache_size_title);
			// The stored size is written as a string so the dialog can mark it, which only happens
			// if it matches one of the cer_pref_cache_size_values entries.
			cacheSizePref.setValue(Long.toString(Prefs.getCacheSize(this)));
			// Passing 0 computes the summary without clearing anything; the clear-cache button
			// passes -1 to the same method instead.
			updateCache(cacheSizePref, 0);
			cacheSizePref.setDialogTitle(R.string.cer_pref_cache_size_title);
			cacheSizePref.setEntries(R.array.cer_pref_cache_size_entries);
			cacheSizePref.setEntryValues(R.array.cer_pref_cache_size_values);
			cacheSizePref.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object newValue) {
						// Runs before the new value is persisted, but the summary is filled in
						// onPostExecute on the main thread, after this listener has returned true
						// and the value is saved.
						updateCache(cacheSizePref, 0);
						return true;
					}
				}
			);

			final Preference clearCache = new Preference(this);
			ps.addPreference(clearCache);
			clearCache.setTitle(R.string.cer_pref_clear_cache_title);
			clearCache.setSummary(R.string.cer_pref_clear_cache_sum);
			clearCache.setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference pref) {
						AlertDialog.Builder dlg = new AlertDialog.Builder(SettingsScreen.this);
						dlg.setIcon(android.R.drawable.ic_dialog_alert);
						dlg.setTitle(R.string.cer_pref_clear_cache_title);
						dlg.setMessage(R.string.cer_misc_clear_cache);
						dlg.setPositiveButton(R.string.cer_misc_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int i) {
									// The same background task that clears the cache also
									// refreshes the size summary afterwards.
									updateCache(cacheSizePref, -1);
								}
							}
						);
						dlg.setNegativeButton(R.string.cer_misc_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int i) {
									dlg.cancel();
								}
							}
						);
						// The dialog can only be closed with its two buttons, so back or an
						// outside tap can't dismiss it.
						dlg.setCancelable(false);
						dlg.show();
						return true;
					}
				}
			);
		}

		if (getIntent().getBooleanExtra(EXTRA_GENERAL_SETTINGS, false)) {
			EditTextPreference authorPref = new EditTextPreference(this);
			ps.addPreference(authorPref);
			authorPref.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			authorPref.setKey(Prefs.KEY_AUTHOR);
			authorPref.setTitle(R.string.cer_pref_comments_author_title);
			// A null or empty stored author both fall back to the prompt summary, and the edit box
			// then starts empty.
			String authorSummary = Prefs.getAuthor(this);
			if ((authorSummary != null) && (authorSummary.length() > 0)) {
				authorPref.setSummary(authorSummary);
				authorPref.setText(authorSummary);
			} else {
				authorPref.setSummary(R.string.cer_pref_comments_author_sum);
			}
			authorPref.setDialogTitle(R.string.cer_pref_comments_author_title);
			authorPref.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object newValue) {
						String author = newValue.toString();
						// Clearing the text brings back the prompt summary instead of leaving the
						// summary blank.
						if (author.length() > 0) {
							pref.setSummary(author);
						} else {
							pref.setSummary(R.string.cer_pref_comments_author_sum);
						}
						return true;
					}
				}
			);

			CheckBoxPreference autoSave = new CheckBoxPreference(this);
			ps.addPreference(autoSave);
			autoSave.setKey(Prefs.KEY_AUTO_SAVE);
			autoSave.setTitle(R.string.cer_pref_auto_save_title);
			autoSave.setSummary(R.string.cer_pref_auto_save_sum);
			autoSave.setChecked(Prefs.getAutoSave(this));

			final ListPreference commentingTools = new ListPreference(this);
			ps.addPreference(commentingTools);
			commentingTools.setKey(Prefs.KEY_COMMENTING_TOOLS);
			commentingTools.setTitle(R.string.cer_pref_commenting_tools_title);
			String value = Prefs.getCommentingTools(this);
			// Any stored value other than "right" or "left" gets the hidden summary, but setValue
			// below still stores the value unchanged.
			if (value.equals("right")) {
				commentingTools.setSummary(R.string.cer_pref_commenting_tools_right_sum);
			} else if (value.equals("left")) {
				commentingTools.setSummary(R.string.cer_pref_commenting_tools_left_sum);
			} else { // "hidden"
				commentingTools.setSummary(R.string.cer_pref_commenting_tools_hidden_sum);
			}
			commentingTools.setValue(value);
			commentingTools.setDialogTitle(R.string.cer_pref_commenting_tools_title);
			commentingTools.setEntries(R.array.cer_pref_commenting_tools_entries);
			commentingTools.setEntryValues(R.array.cer_pref_commenting_tools_values);
			commentingTools.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object newValue) {
						if (newValue.equals("right")) {
							pref.setSummary(R.string.cer_pref_commenting_tools_right_sum);
						} else if (newValue.equals("left")) {
							pref.setSummary(R.string.cer_pref_commenting_tools_left_sum);
						} else { // "hidden"
							pref.setSummary(R.string.cer_pref_commenting_tools_hidden_sum);
						}
						return true;
					}
				}
			);

			CheckBoxPreference confirmBeforeDeletingComments = new CheckBoxPreference(this);
			ps.addPreference(confirmBeforeDeletingComments);
			confirmBeforeDeletingComments.setKey(Prefs.KEY_CONFIRM_BEFORE_DELETING_COMMENTS);
			confirmBeforeDeletingComments.setTitle(R.string.cer_pref_confirm_before_deleting_comments_title);
			confirmBeforeDeletingComments.setSummary(R.string.cer_pref_confirm_before_deleting_comments_sum);
			confirmBeforeDeletingComments.setChecked(Prefs.getConfirmBeforeDeletingComments(this));

			CheckBoxPreference keepScreenOn = new CheckBoxPreference(this);
			ps.addPreference(keepScreenOn);
			keepScreenOn.setKey(Prefs.KEY_KEEP_SCREEN_ON);
			keepScreenOn.setTitle(R.string.cer_pref_keep_screen_on_title);
			keepScreenOn.setSummary(R.string.cer_pref_keep_screen_on_sum);
			keepScreenOn.setChecked(Prefs.getKeepScreenOn(this));

			ListPreference pageNavigation = new ListPreference(this);
			ps.addPreference(pageNavigation);
			pageNavigation.setKey(Prefs.KEY_PAGE_NAVIGATION);
			pageNavigation.setTitle(R.string.cer_pref_page_nav_title);
			// The stored value is matched case-insensitively and then rewritten through setValue
			// in lowercase, for example "HORZ" becomes "horz"; any value that isn't recognised is
			// replaced by "vert".
			if (Prefs.getPageNavigation(this).equalsIgnoreCase("cont")) {
				pageNavigation.setSummary(R.string.cer_pref_page_nav_cont_sum);
				pageNavigation.setValue("cont");
			} else if (Prefs.getPageNavigation(this).equalsIgnoreCase("horz")) {
				pageNavigation.setSummary(R.string.cer_pref_page_nav_horz_sum);
				pageNavigation.setValue("horz");
			} else { // "vert"
				pageNavigation.setSummary(R.string.cer_pref_page_nav_vert_sum);
				pageNavigation.setValue("vert");
			}
			pageNavigation.setDialogTitle(R.string.cer_pref_page_nav_title);
			pageNavigation.setEntries(R.array.cer_pref_page_nav_entries);
			pageNavigation.setEntryValues(R.array.cer_pref_page_nav_values);
			pageNavigation.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference pref, Object newValue) {
						// Exact comparison is enough here because the values come from the
						// lowercase entry-values array.
						if (newValue.equals("cont")) {
							pref.setSummary(R.string.cer_pref_page_nav_cont_sum);
						} else if (newValue.equals("horz")) {
							pref.setSummary(R.string.cer_pref_page_nav_horz_sum);
						} else { // "vert"
							pref.setSummary(R.string.cer_pref_page_nav_vert_sum);
						}
						return true;
					}
				}
			);

			// On Nook devices neither the list nor the engine is created, so onInit never runs and
			// readAloudLangPref stays null.
			if (!Utils.isNook()) {
				readAloudLangPref = new ListPreference(this);
				ps.addPreference(readAloudLangPref);
				readAloudLangPref.setKey(Prefs.KEY_READ_ALOUD_LANG);
				readAloudLangPref.setTitle(R.string.cer_pref_read_aloud_lang_title);
				Locale language = Prefs.getReadAloudLang(this);
				readAloudLangPref.setSummary(language.getDisplayName(language));
				// Values use the form "language|country", so Locale("en", "US") becomes "en|US";
				// onInit builds its entry values and parses the choice in the same form.
				readAloudLangPref.setValue(language.getLanguage() + "|" + language.getCountry());
				readAloudLangPref.setDialogTitle(R.string.cer_pref_read_aloud_lang_title);
				// The engine calls onInit asynchronously, and only then does the list get its
				// entries.
				textToSpeech = new TextToSpeech(this, this);
			}

			if (!Utils.isNook()) {
				CheckBoxPreference showStatusBar = new CheckBoxPreference(this);
				ps.addPreference(showStatusBar);
				showStatusBar.setKey(Prefs.KEY_SHOW_STATUS_BAR);
				showStatusBar.setTitle(R.string.cer_pref_show_status_bar_title);
				showStatusBar.setSummary(R.string.cer_pref_show_status_bar_sum);
				showStatusBar.setChecked(Prefs.getShowStatusBar(this));
			}

			CheckBoxPreference showToolbarsOnOpen = new CheckBoxPreference(this);
			ps.addPreference(showToolbarsOnOpen);
			showToolbarsOnOpen.setKey(Prefs.KEY_SHOW_TOOLBARS);
			showToolbarsOnOpen.setTitle(R.string.cer_pref_show_toolbars_title);
			showToolbarsOnOpen.setSummary(R.string.cer_pref_show_toolbars_sum);
			showToolbarsOnOpen.setChecked(Prefs.getShowToolbars(this));

			CheckBoxPreference volumeKeyNavigation = new CheckBoxPreference(this);
			ps.addPreference(volumeKeyNavigation);
			volumeKeyNavigation.setKey(Prefs.KEY_VOLUME_KEY_NAVIGATION);
			volumeKeyNavigation.setTitle(R.string.cer_pref_volume_key_nav_title);
			volumeKeyNavigation.setSummary(R.string.cer_pref_volume_key_nav_sum);
			volumeKeyNavigation.setChecked(Prefs.getVolumeKeyNavigation(this));
		}
	}

	/**
	 * On success this scans every JVM locale, turns the usable ones into list entries, and shuts
	 * the engine down; any other status leaves the list unchanged.
	 */
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			Locale[] locales = Locale.getAvailableLocales();
			Vector<CharSequence> entries = new Vector<CharSequence>();
			Vector<CharSequence> values = new Vector<CharSequence>();
			int len = locales.length;
			for (int i = 0; i < len; i++) {
				try {
					// Only an exact country-level match counts, so a locale the engine supports
					// only by language, or only with a variant, is left out.
					if (textToSpeech.isLanguageAvailable(locales[i]) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
						Locale locale = locales[i];
						// Locales with a variant are skipped because the value drops the variant,
						// and keeping them would duplicate "language|country" values.
						if (locale.getVariant().length() == 0) {
							entries.add(locale.getDisplayName(locale));
							values.add(locale.getLanguage() + "|" + locale.getCountry());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			int count = entries.size();
			if (count > 0) {
				CharSequence[] e = new CharSequence[count];
				CharSequence[] v = new CharSequence[count];
				// The vectors are copied into arrays because setEntries and setEntryValues take
				// arrays.
				for (int i = 0; i < count; i++) {
					e[i] = entries.elementAt(i);
					v[i] = values.elementAt(i);
				}
				readAloudLangPref.setEntries(e);
				readAloudLangPref.setEntryValues(v);
				readAloudLangPref.setOnPreferenceChangeListener(
					new OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference pref, Object newValue) {
							String temp = newValue.toString();
							// The value is split at the first '|': "en|US" gives i = 2, l = "en",
							// c = "US".
							int i = temp.indexOf('|');
							String l = temp.substring(0, i);
							String c = temp.substring(i + 1);
							Locale locale = new Locale(l, c);
							pref.setSummary(locale.getDisplayName(locale));
							return true;
						}
					}
				);
			} else {
				// When no locale qualifies, the list is replaced by an entry that asks the engine
				// to install its voice data.
				PreferenceScreen ps = getPreferenceScreen();
				ps.removePreference(readAloudLangPref);
				Preference installTTS = new Preference(this);
				ps.addPreference(installTTS);
				installTTS.setTitle(R.string.cer_pref_read_aloud_lang_title);
				installTTS.setSummary(R.string.cer_pref_read_aloud_lang_sum);
				installTTS.setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference pref) {
							Intent intent = new Intent();
							intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
							startActivity(intent);
							return true;
						}
					}
				);
			}
			textToSpeech.shutdown();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is the action-bar up button enabled on SDK 11 and later, and here it simply closes
		// the screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Prunes the cache by cacheNeeded and reads the cache volume's free and total space on a
	 * background thread, then fills %1 to %4 in the summary with cache used, the size limit, free
	 * space and total space.
	 */
	private void updateCache(final ListPreference cacheSizePref, final long cacheNeeded) {
		new SerialAsyncTask<Void, Void, Void>() {
			private long cacheUsed;
			private long spaceAvailable;
			private long spaceTotal;

			@Override
			protected Void doInBackground(Void... params) {
				cacheUsed = Cache.prune(SettingsScreen.this, cacheNeeded);
				try {
					String cachePath = Device.getCachePath(SettingsScreen.this, null);
					StatFs stats = new StatFs(cachePath);
					// Both operands are widened to long before multiplying, because 1,000,000
					// blocks × 4096 bytes = 4,096,000,000, which is more than the int maximum of
					// 2,147,483,647.
					spaceAvailable = (long)stats.getAvailableBlocks() * (long)stats.getBlockSize();
					spaceTotal = (long)stats.getBlockCount() * (long)stats.getBlockSize();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (getWindow() != null) { // If the activity's not finishing...
					long cacheSize = Prefs.getCacheSize(SettingsScreen.this);
					String summary = Utils.replace(SettingsScreen.this, R.string.cer_pref_cache_size_sum, "%1", Utils.getHumanReadableSize(cacheUsed, true));
					summary = Utils.replace(summary, "%2", Utils.getHumanReadableSize(cacheSize, false));
					summary = Utils.replace(summary, "%3", Utils.getHumanReadableSize(spaceAvailable, true));
					summary = Utils.replace(summary, "%4", Utils.getHumanReadableSize(spaceTotal, true));
					cacheSizePref.setSummary(summary);
				}
			}
		}.execute();
	}
}

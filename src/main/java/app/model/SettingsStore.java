package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Single wrapper over the default SharedPreferences. Setters only stage values in one shared
 * editor; nothing is saved until commit().
 */
public class SettingsStore {

	// Singleton
	private static SettingsStore instance = null;

	// Shared preferences
	private SharedPreferences prefs = null;
	/**
	 * Null means no writes are pending since the last commit().
	 */
	private SharedPreferences.Editor editor = null;

	// Keys
	private static final String SKUS_FAILED_KEY = "skus_download_failed";
	private static final String SKUS_DOWNLOADED_KEY = "skus_downloaded";

	private static final String MIGRATED_PURCHASED_GAMES = "migratedPurchasedGames";

	private static final String UPLOADED_GAMES_KEY = "uploadedGamesFolder";

	private static final String ENTITLEMENTS_KEY = "upis";

	private static final String UPI_KEY = "upi";

	private static final String INSTALLED_UPLOADED_GAMES_README_KEY = "installedUploadedGamesReadme";

	private SettingsStore(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private void ensureEditor() {
		if (this.editor == null) {
			this.editor = this.prefs.edit();
		}
	}

	public static SettingsStore getInstance(Context context) {
		if (instance == null) {
			// The application context keeps the singleton from holding on to an Activity.
			instance = new SettingsStore(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Get the set of SKUs for games that failed to download.
	 * @return The set of failed download SKUs.
	 */
	public Set<String> getFailedSkus() {
		// Returned as the default when the key is absent, so callers never get null.
		Set<String> skus = new HashSet<String>();

		// Return a copy of the stored set
		skus = prefs.getStringSet(SKUS_FAILED_KEY, (Set<String>) skus);
		// The set from getStringSet must not be modified, so callers get their own copy.
		skus = new HashSet<String> (skus);

		return skus;
	}

	/**
	 * Get the set of SKUs for downloaded games.
	 * @return The set SKUs of games that have been downloaded.
	 */
	public Set<String> getDownloadedSkus() {
		Set<String> skus = new HashSet<String>();

		// Return a copy of the stored set
		skus = prefs.getStringSet(SKUS_DOWNLOADED_KEY, (Set<String>) skus);
		// Copied for the same reason as in getFailedSkus.
		skus = new HashSet<String> (skus);

		return skus;
	}

	/**
	 * apply() saves in the background, then a fresh batch starts. Calling this with no setter
	 * since the last commit throws.
	 */
	public void commit() {
		if (this.editor != null) {
			this.editor.apply();
			this.editor = null;
		} else {
			throw new IllegalStateException("UserDefaults does not have an editor");
		}
	}

	public Boolean isInstalledUploadedGamesReadme() {
		return this.prefs.getBoolean(INSTALLED_UPLOADED_GAMES_README_KEY, false);
	}

	public void setMigratedPurchasedGames(boolean b) {
		ensureEditor();
		editor.putBoolean(MIGRATED_PURCHASED_GAMES, b);
	}

	/**
	 * A null argument throws NullPointerException when unboxed for putBoolean.
	 */
	public void setInstalledUploadedGamesReadme(Boolean b) {
		ensureEditor();
		this.editor.putBoolean(INSTALLED_UPLOADED_GAMES_README_KEY, b);
	}

	public void setUpi(String upi) {
		ensureEditor();
		editor.putString(UPI_KEY, upi);
	}

	/**
	 * Set the FailedSkus property. The value will be updated when commit() is called
	 * @param skus The set of failed download SKUs.
	 */
	public void setFailedSkus(Set<String> skus) {
		ensureEditor();
		// Copying means later edits to the caller's set do not change the staged value; a null set
		// throws NullPointerException.
		Set<String> newSkus = new HashSet<String> (skus);
		editor.putStringSet(SKUS_FAILED_KEY, newSkus);
	}

	/**
	 * Set the DownloadedSkus property. The value will be updated when commit() is called
	 * @param skus The set of SKUs of downloaded games.
	 */
	public void setDownloadedSkus(Set<String> skus) {
		ensureEditor();
		Set<String> newSkus = new HashSet<String> (skus);
		editor.putStringSet(SKUS_DOWNLOADED_KEY, newSkus);
	}

	public void setUpis(String upis) {
		ensureEditor();
		editor.putString(ENTITLEMENTS_KEY, upis);
	}

	public boolean isDynamicPatchesEnabled() {
		// Enabled when the key has never been written.
		return prefs.getBoolean("enableDynamicPatches", true);
	}

	public int getBorderSize() {
		// Stored as a string; a non-numeric value makes parseInt throw NumberFormatException.
		return Integer.parseInt(prefs.getString("border_size", "1"));
	}

	public boolean isMigratedPurchasedGames() {
		// Same key as MIGRATED_PURCHASED_GAMES, written by setMigratedPurchasedGames.
		return prefs.getBoolean("migratedPurchasedGames", false);
	}

	public SharedPreferences getPreferences() {
		return prefs;
	}

	public int getThumbpadSensitivity() {
		return prefs.getInt("thumbpadSensitivity", 4);
	}

	public String getUpi() {
		return prefs.getString(UPI_KEY, null);
	}

	public String getUpis() {
		return prefs.getString(ENTITLEMENTS_KEY, null);
	}

	/**
	 * No setter here writes this key; null when unset.
	 */
	public String getUploadedGamesFolder() {
		return prefs.getString(UPLOADED_GAMES_KEY, null);
	}

	/**
	 * Return whether black and white TV mode is enabled.
	 * @return True if black and white TV mode is enabled.
	 */
	public boolean isBwTvMode() {
		return prefs.getBoolean("bw_tv_mode", false);
	}

	/**
	 * Return whether the original aspect ratio should be maintained.
	 * @return True if the original aspect ratio should be maintained.
	 */
	public boolean isMaintainAspectRatio() {
		return prefs.getBoolean("maintain_aspect_ratio", true);
	}

	/**
	 * Return whether the display should mimic a TV screen.
	 * @return True if the display should mimic a TV screen.
	 */
	public boolean isMimicTvScreen() {
		return prefs.getBoolean("mimic_tv_screen", true);
	}

	/**
	 * Return whether pixels should be smoothed.
	 * @return True if pixels should be smoothed.
	 */
	public boolean isPixelSmoothing() {
		return prefs.getBoolean("pixel_smoothing", true);
	}

	/**
	 * Return whether controls should be shown.
	 * @return True if controls should be shown.
	 */
	public boolean isShowControls() {
		return prefs.getBoolean("show_controls", true);
	}

	/**
	 * Returns whether iCade input is enabled.
	 * @return True if iCade input is enabled.
	 */
	public boolean isIcade() {
		return prefs.getBoolean("icade", false);
	}
}

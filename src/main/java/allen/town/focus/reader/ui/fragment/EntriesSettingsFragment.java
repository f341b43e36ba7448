/*
 * Shows the article-list appearance preferences for one reading group and source, inflated from
 * preference_appearance, and writes changes back to per-group, per-source stores reached through
 * MyApp.getPrefs. The host must call setReadingGroup and setSourceId before any refresh method
 * runs or any change is made, because every read and write is keyed by those two values. The
 * refresh methods copy stored values into the on-screen preferences. User edits flow through the
 * change listeners into PreferenceChangeHandler, which saves them and, for display settings, posts
 * an ArticleEvent on the event bus.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.EditFilterActivity;
import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.event.ArticleEvent;
import allen.town.focus.reader.settings.SummaryPreferences;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus.reader.util.ReadingGroupStorage;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

public class EntriesSettingsFragment extends BasePreferenceFragment {

	/**
	 * Created in onCreate, so the three on...Changed wrappers and refreshThumbnails must not run
	 * before onCreate.
	 */
	BasePreferenceFragment.OnPreferenceChangeCallback changeListener;
	private String sourceId;
	private ReadingGroup readingGroup;

	/**
	 * Forwards to the handler, which saves the line count and sets the summary, then returns true
	 * whatever the handler returned, so the widget keeps the new value.
	 */
	private boolean onSummaryLinesChanged(Preference fragment, Object newValue) {
		changeListener.onPreferenceChange(fragment, newValue);
		return true;
	}

	private boolean onSummaryChanged(Preference fragment, Object newValue) {
		changeListener.onPreferenceChange(fragment, newValue);
		return true;
	}

	private boolean onAsHomeChanged(Preference fragment, Object newValue) {
		changeListener.onPreferenceChange(fragment, newValue);
		return true;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public void setReadingGroup(ReadingGroup readingGroup) {
		this.readingGroup = readingGroup;
	}

	/**
	 * Needs readingGroup to be set. The box is checked only when the stored start page id equals
	 * this group's key.
	 */
	public void refreshAsHome() {
		String homeId = MyApp.getPrefs(getContext()).startPageId.getValue();
		CheckBoxPreference summaryPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_as_home_key));
		summaryPreference.setChecked(readingGroup.getKey().equals(homeId));
	}

	public void refreshShowSummary() {
		// Summary
		boolean showSummary = MyApp.getPrefs(getContext()).viewPreferences
				.getSummaryEnabled(readingGroup, sourceId);
		CheckBoxPreference summaryPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_show_article_summary_key));
		summaryPreference.setChecked(showSummary);
	}

	/**
	 * The stored count becomes both the list value and its visible summary, e.g. a count of 3
	 * gives value "3" and summary "3".
	 */
	public void refreshSummaryLines() {
		int count = MyApp.getPrefs(getContext()).viewPreferences.getSummaryLines(
				readingGroup, sourceId);
		ListPreference preference = (ListPreference) findPreference(getString(R.string.pref_show_article_summary_lines_key));
		preference.setValue(String.valueOf(count));
		preference.setSummary(String.valueOf(count));
	}

	/**
	 * Sets the stored view type name first, then passes the key, default value, summaries array
	 * and changeListener to setupListPreference.
	 */
	public void refreshThumbnails() {
		// Thumbnails
		String thumbnails = MyApp.getPrefs(getContext()).viewTypePreference
				.getViewTypeName(readingGroup, sourceId);
		ListPreference listPreference = (ListPreference) findPreference(getString(R.string.pref_thumbnails_key));
		listPreference.setValue(thumbnails);
		setupListPreference(R.string.pref_thumbnails_key,
				R.string.pref_thumbnails_default_value,
				R.array.pref_thumbnails_summaries, changeListener);
	}

	@Override
	public void onPreferenceValueChanged(String key, @Nullable String value) {

	}

	/**
	 * Left empty because onCreate inflates the preference tree with addPreferencesFromResource.
	 */
	@Override
	public void onCreatePreferences(@Nullable Bundle savedInstanceState,
			@Nullable String rootKey) {

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the findPreference calls below, which use their results without null
		// checks.
		addPreferencesFromResource(R.xml.preference_appearance);

		// Must exist before the setupListPreference calls below, which receive it.
		changeListener = new PreferenceChangeHandler();
		setupListPreference(R.string.pref_articles_order_key,
				R.string.pref_articles_order_default_value,
				R.array.pref_articles_order_labels, changeListener);
		setupListPreference(R.string.pref_remove_duplicate_key,
				R.string.pref_remove_duplicate_default_value,
				R.array.pref_remove_duplicate_labels, changeListener);
		setupListPreference(R.string.pref_show_article_group_by_key,
				R.string.pref_articles_group_by_default_value,
				R.array.pref_articles_group_by_labels, changeListener);
		// These three keys go through the private wrappers, which always return true. The list
		// keys above get changeListener directly, so their handler result decides whether the
		// value is kept.
		findPreference(getString(R.string.pref_show_article_summary_lines_key))
			.setOnPreferenceChangeListener((pref, newValue) -> EntriesSettingsFragment.this.onSummaryLinesChanged(pref, newValue));
		findPreference(getString(R.string.pref_show_article_summary_key))
				.setOnPreferenceChangeListener((pref, newValue) -> EntriesSettingsFragment.this.onSummaryChanged(pref, newValue));
		findPreference(getString(R.string.pref_as_home_key))
				.setOnPreferenceChangeListener((pref, newValue) -> EntriesSettingsFragment.this.onAsHomeChanged(pref, newValue));
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		String key = preference.getKey();
		// The filter_all entry is matched by its string-resource key. A click opens
		// EditFilterActivity with a null argument and is consumed here.
		if (getString(R.string.filter_all).equals(key)) {
			EditFilterActivity.start(requireActivity(), null);
			return true;
		} else {
			return super.onPreferenceTreeClick(preference);
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTintedIcon(getString(R.string.pref_thumbnails_key),
				R.drawable.ic_visibility);
		setTintedIcon(getString(R.string.pref_articles_order_key),
				R.drawable.ic_articles_sort);
		setTintedIcon(getString(R.string.pref_remove_duplicate_key),
				R.drawable.ic_articles_remove_duplicates);
		setTintedIcon(getString(R.string.pref_show_article_summary_key),
				R.drawable.ic_articles_summary);
		setTintedIcon(getString(R.string.pref_show_article_group_by_key),
				R.drawable.ic_articles_order_feed);
		setTintedIcon(getString(R.string.pref_as_home_key),
				R.drawable.home);
		setTintedIcon(getString(R.string.filter_all),
				R.drawable.filter);
		setTintedIcon(getString(R.string.pref_show_article_summary_lines_key),
				R.drawable.ic_lines);
	}

	public void setFilterAllVisible(boolean visible) {
		findPreference(getString(R.string.filter_all))
				.setVisible(visible);
	}

	public void setGroupByVisible(boolean visible) {
		findPreference(getString(R.string.pref_show_article_group_by_key))
				.setVisible(visible);
	}

	/**
	 * Thumbnail view type, summary flag and summary lines are saved per readingGroup and sourceId.
	 * Those keys, plus articles order and group-by, then post an ArticleEvent. As-home updates the
	 * start page and serializes the group. Every key except remove-duplicate returns true.
	 */
	class PreferenceChangeHandler implements OnPreferenceChangeCallback {
		@Override
		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			String key = preference.getKey();
			if (getString(R.string.pref_show_article_summary_key).equals(key)
					|| getString(R.string.pref_thumbnails_key).equals(key)
					|| getString(R.string.pref_articles_order_key).equals(key)
					|| getString(R.string.pref_show_article_summary_key).equals(key)
					|| getString(R.string.pref_show_article_group_by_key).equals(key)
					|| getString(R.string.pref_show_article_summary_lines_key).equals(key)) {
				if (getString(R.string.pref_thumbnails_key).equals(key)) {
					MyApp.getPrefs(getContext()).viewTypePreference
							.setViewType(readingGroup, sourceId, (String) newValue);
				} else if (getString(R.string.pref_show_article_summary_key).equals(
						key)) {
					MyApp.getPrefs(getContext()).viewPreferences
							.setSummaryEnabled(readingGroup, sourceId, (Boolean) newValue);
				} else if (getString(R.string.pref_show_article_summary_lines_key).equals(key)) {
					SummaryPreferences summarySettings = MyApp.getPrefs(getContext()).viewPreferences;
					// The ListPreference delivers a String, e.g. "3" is parsed to 3 and shown as
					// summary "3". A non-numeric entry would throw NumberFormatException.
					summarySettings.setSummaryLines(readingGroup, sourceId, Integer.parseInt((String) newValue));
					preference.setSummary((String) newValue);
				}
				MyApp.getEventBus(getContext()).post(new ArticleEvent());
			} else if (getString(R.string.pref_remove_duplicate_key).equals(key)) {
				// "Never" is always accepted. Any other choice is kept only when isPurchase
				// returns true; otherwise the preference keeps its old value. No ArticleEvent is
				// posted for this key.
				if (newValue.equals(getString(R.string.pref_remove_duplicate_values_never))) {
					return true;
				}
				return MyApp.getInstance().isPurchase(getContext(), true);
			} else if (getString(R.string.pref_as_home_key).equals(key)) {
				// Checking the box stores this group's key as the start page id; unchecking stores
				// an empty string. The group is then serialized with true.
				MyApp.getPrefs(getContext()).startPageId
						.setValue((Boolean) newValue ? readingGroup.getKey() : "");
				ReadingGroupStorage.serializeReadingGroup(readingGroup, true);
			}
			return true;
		}
	}
}

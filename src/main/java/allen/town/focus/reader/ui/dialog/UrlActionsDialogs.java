/*
 * Offers copy, open and share actions for a link. showUrlActions opens an action menu built from a
 * menu resource; the chosen item id is passed to handleUrlAction, which runs the matching helper.
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.customtabs.CustomTabHelper;
import allen.town.focus.reader.util.Intents;
import allen.town.focus.reader.util.UiHelper;

import androidx.appcompat.app.AppCompatActivity;

public class UrlActionsDialogs {
	public static void showUrlActions(final AppCompatActivity activity, final String link) {
		ActionsDialog dialog = ActionsDialog.newInstance(link, R.menu.dialog_url_actions);
		dialog.setItemSelectedListener((itemId) -> handleUrlAction(activity, link, itemId));
		dialog.show(activity.getSupportFragmentManager(), null);
	}

	/**
	 * Item ids outside the three known actions are ignored. The method is package-private so other
	 * dialogs in this package can reuse the mapping.
	 */
	static void handleUrlAction(final AppCompatActivity activity, final String link, int itemId) {
		if (itemId == R.id.action_copy_link) {
			UiHelper.copyToClipboard(activity, link);
		} else if (itemId == R.id.action_open_in_browser) {
			CustomTabHelper.openUrl(activity, link);
		} else if (itemId == R.id.action_share_link) {
			Intents.shareText(activity, link, "");
		}
	}
}

/*
 * Tints the positive and negative buttons of an AlertDialog with the theme's accent color. The
 * tint is applied when the dialog is shown, because AlertDialog creates its buttons only at that
 * point.
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus_common.util.Logger;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class ButtonColorHelper {
	public static void applyButtonColors(final AlertDialog dialog) {
		// Setting this listener replaces any OnShowListener already set on the dialog.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// getButton returns null for a button the dialog lacks, and the resulting
				// exception is logged rather than rethrown.
				try {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ThemeUtils.getAccentColor(dialog.getContext()));
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ThemeUtils.getAccentColor(dialog.getContext()));
				} catch (Exception e) {
					Logger.debug(e, "onShow");
				}
			}
		});
	}
}

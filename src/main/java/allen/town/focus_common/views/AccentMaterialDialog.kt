/*
 * create lets the material builder make the dialog, then colours its buttons only when it is
 * shown, since AlertDialog creates its button views at that point.
 */
package allen.town.focus_common.views

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import code.name.monkey.appthemehelper.util.resolveColor
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * A material alert dialog (themed with style) whose buttons use the theme's accent colour.
 */
class AccentMaterialDialog(context: Context, @StyleRes style: Int) : MaterialAlertDialogBuilder(context, style) {

    override fun create(): AlertDialog {
        val dialog = super.create()
        // The colour is resolved from the builder's themed context, so the style's accent is used.
        val accent = context.resolveColor(androidx.appcompat.R.attr.colorAccent)
        dialog.setOnShowListener {
            for (which in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
                // The safe call skips any button that getButton does not return.
                dialog.getButton(which)?.setTextColor(accent)
            }
        }
        return dialog
    }
}

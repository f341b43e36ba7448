package allen.town.focus.reader.ui.fragment

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

/**
 * Forwards clicks to RenameFolderFragment.onDialogClick with the held fragment and ref.
 */
class RenameFolderClickListener(val fragment: RenameFolderFragment, val ref: Ref.ObjectRef<*>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        RenameFolderFragment.onDialogClick(fragment, ref, dialog, which)
    }
}

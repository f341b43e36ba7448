package allen.town.focus.reader.ui.fragment

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

/**
 * Forwards clicks to RenameAccountNameFragment.onDialogClick with the held fragment and ref.
 */
class RenameAccountNameClickListener(val fragment: RenameAccountNameFragment, val ref: Ref.ObjectRef<*>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        RenameAccountNameFragment.onDialogClick(fragment, ref, dialog, which)
    }
}

package allen.town.focus.reader.ui.fragment

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

/**
 * Forwards clicks to RenameFeedUrlFragment.onDialogClick with the held fragment and ref.
 */
class RenameFeedUrlClickListener(val fragment: RenameFeedUrlFragment, val ref: Ref.ObjectRef<*>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        RenameFeedUrlFragment.onDialogClick(fragment, ref, dialog, which)
    }
}

package allen.town.focus_common.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

/**
 * Lets the user pick a picture with the system's content picker; the result arrives in the
 * fragment's onActivityResult.
 */
class ImagePicker(private val activity: Activity?) {

    /** Opens the picker for fragment; nothing opens when no installed app can pick images. */
    fun pickImage(fragment: Fragment) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
        val packageManager = (activity ?: fragment.requireActivity()).packageManager
        if (intent.resolveActivity(packageManager) == null) {
            Logger.warn("no app to pick an image")
            return
        }
        fragment.startActivityForResult(intent, REQUEST_CODE)
    }

    /** The picked picture, or null when the result is not a successful pick of this picker. */
    fun getResultUri(requestCode: Int, resultCode: Int, intent: Intent?): Uri? {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK) {
            return null
        }
        return intent?.data
    }

    companion object {
        private const val REQUEST_CODE = 0x1c0e
    }
}

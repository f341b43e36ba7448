/*
 * Hosts a WebView page and connects its HTML file inputs to Android pickers and capture apps.
 * onCreate installs FileChooserWebChromeClient, whose onShowFileChooser joins the page's accept
 * types into one semicolon string and passes it to a new FileChooserHelper. The helper picks a
 * camera, camcorder, microphone or content chooser intent and starts it under the
 * RequestCodeHolder code. onActivityResult routes the matching result back to that helper, which
 * turns it into one Uri or null for the page's callback. WeixinWebViewClient sends links of one
 * custom scheme to another app instead of loading them.
 */
package allen.town.focus.reader.ui.activity

import allen.town.focus.reader.R
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

class WechatWebActivity : ThemedActivity() {

    private var webView: WebView? = null
    /**
     * Replaced on every file request by openChooser. onActivityResult reads it to find the helper
     * waiting for a result and does nothing while it is null.
     */
    private var fileChooser: FileChooserHelper? = null

    /**
     * Single request code used both when launching pickers and when matching results in
     * onActivityResult, so those two uses must stay in agreement.
     */
    object RequestCodeHolder {
        private const val REQUEST_CODE = 4
        fun getRequestCode(): Int = REQUEST_CODE
    }

    /**
     * Holds the state of one pending pick: the page callback, the camera output path, and whether
     * the launched intent was the fallback chooser.
     */
    inner class FileChooserHelper {
        private var uploadCallback: ValueCallback<Uri>? = null
        private var cameraImagePath: String? = null
        private var resultDelivered: Boolean = false
        private var chooserFallback: Boolean = false

        /**
         * Each read creates the DCIM browser-photos folder, builds a new timestamped path such as
         * browser-photos/<millis>.jpg, and stores it in cameraImagePath. The last read before
         * launch therefore decides which file onFileChooserResult looks for.
         */
        val imageCaptureIntent: Intent
            get() {
                val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val imageStorageDir = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        "browser-photos")
                imageStorageDir.mkdirs()
                val path = imageStorageDir.absolutePath + File.separator +
                        System.currentTimeMillis() + ".jpg"
                cameraImagePath = path
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(File(cameraImagePath)))
                return captureIntent
            }

        /**
         * Builds a bare ACTION_CHOOSER whose initial intents are the given capture intents.
         * Callers add EXTRA_INTENT for the main picker.
         */
        private fun createChooserIntent(vararg intents: Intent): Intent {
            val chooser = Intent(Intent.ACTION_CHOOSER)
            val list = intents.toList()
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, list.toTypedArray())
            return chooser
        }

        private fun createGetContentIntent(mimeType: String): Intent {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = mimeType
            return intent
        }

        /**
         * Catch-all chooser: a GET_CONTENT for any type plus image, video and audio capture
         * entries. Reading imageCaptureIntent here also sets cameraImagePath.
         */
        private fun createContentChooserIntent(): Intent {
            val f = createGetContentIntent("*/*")
            val result = createChooserIntent(imageCaptureIntent, videoCaptureIntent, audioCaptureIntent)
            result.putExtra(Intent.EXTRA_INTENT, f)
            return result
        }

        /**
         * Turns an activity result into a single Uri or null and calls uploadCallback once per
         * call, so it must only run after openFileChooser has set that callback.
         */
        fun onFileChooserResult(resultCode: Int, intent: Intent?) {
            // Cancelling the fallback chooser reports null at once and skips the camera-file check
            // below.
            if (resultCode == Activity.RESULT_CANCELED && chooserFallback) {
                chooserFallback = false
                uploadCallback!!.onReceiveValue(null)
                return
            }

            var result: Uri? = null
            // A picker that returns data wins over any camera file, even when the chooser prepared
            // a capture path.
            if (intent != null && resultCode == Activity.RESULT_OK) result = intent.data
            // An OK result with no Uri is treated as a camera capture written to
            // cameraImagePath. The media scanner is told about the new file.
            if (result == null && resultCode == Activity.RESULT_OK && cameraImagePath != null) {
                val cameraFile = File(cameraImagePath)
                if (cameraFile.exists()) {
                    result = Uri.fromFile(cameraFile)
                    sendBroadcast(
                            Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result))
                }
            }
            // Reached for both OK and cancel. A cancel without the fallback flag also yields null
            // here, since result stays null.
            uploadCallback!!.onReceiveValue(result)
            resultDelivered = true
            chooserFallback = false
        }

        private val audioCaptureIntent: Intent
            get() = Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)

        private val videoCaptureIntent: Intent
            get() = Intent(MediaStore.ACTION_VIDEO_CAPTURE)

        /**
         * If no activity handles the intent, this falls back to the catch-all chooser and sets
         * chooserFallback so that a later cancel is reported as null. A second failure is
         * swallowed.
         */
        private fun launchIntent(intent: Intent) {
            try {
                startActivityForResult(intent, RequestCodeHolder.getRequestCode())
            } catch (e: ActivityNotFoundException) {
                try {
                    chooserFallback = true
                    startActivityForResult(createContentChooserIntent(), RequestCodeHolder.getRequestCode())
                } catch (ignored: ActivityNotFoundException) {

                }

            }
        }

        /**
         * Only the first call on a helper proceeds, because uploadCallback is never cleared.
         * openChooser makes a fresh helper for each page request.
         */
        fun openFileChooser(uploadMsg: ValueCallback<Uri>,
                            acceptType: String, capture: String) {
            if (uploadCallback != null) return
            uploadCallback = uploadMsg
            val acceptTypes = Regex(";").split(acceptType, 0)
            val acceptTypesArray = acceptTypes.dropLastWhile(String::isEmpty).toTypedArray()
            val acceptableType = acceptTypesArray[0]

            // An empty capture falls back to filesystem. Any other value is used as the mode
            // directly.
            var fsCaptureMode = "filesystem"
            if (capture.length > 0) {
                fsCaptureMode = capture
            }

            if (capture == "filesystem") {

                for (At in acceptTypesArray) {

                    val acceptTypeDetails = Regex("=").split(At, 0)
                    val acceptTypeIsAttribute = acceptTypeDetails.dropLastWhile(String::isEmpty).toTypedArray()

                    if (acceptTypeIsAttribute.size != 2) continue

                    val attribute = acceptTypeIsAttribute[0]
                    val `val` = acceptTypeIsAttribute[1]

                    if ("capture" == attribute) {
                        fsCaptureMode = `val`
                    }
                }
            }

            // Cleared before launch so that a stale path is not reused. Building an image capture
            // intent below sets it again.
            cameraImagePath = null

            when (acceptableType) {
                "image/*" -> {
                    if (fsCaptureMode == "camera") {
                        launchIntent(imageCaptureIntent)
                    } else {
                        val chooser = createChooserIntent(imageCaptureIntent)
                        val camera = createGetContentIntent("image/*")
                        chooser.putExtra(Intent.EXTRA_INTENT, camera)
                        launchIntent(chooser)
                    }
                }
                "video/*" -> {
                    if (fsCaptureMode == "camcorder") {
                        launchIntent(videoCaptureIntent)
                    } else {

                        val chooser = createChooserIntent(videoCaptureIntent)
                        val camcorder = createGetContentIntent("video/*")
                        chooser.putExtra(Intent.EXTRA_INTENT, camcorder)
                        launchIntent(chooser)
                    }
                }
                "audio/*" -> {

                    if (fsCaptureMode == "microphone") {
                        launchIntent(audioCaptureIntent)
                    } else {
                        val chooser = createChooserIntent(audioCaptureIntent)
                        val audio = createGetContentIntent("audio/*")
                        chooser.putExtra(Intent.EXTRA_INTENT, audio)
                        launchIntent(chooser)
                    }
                }
                else -> launchIntent(createContentChooserIntent())
            }
        }
    }

    /**
     * Adapts the platform's multi-Uri file chooser request to the single-Uri helper flow.
     */
    inner class FileChooserWebChromeClient : WebChromeClient() {
        override fun onShowFileChooser(webView: WebView,
                                       filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {

            val acceptTypes = fileChooserParams.acceptTypes
            val sb = StringBuffer()
            val size = acceptTypes.size
            cycle@ for (i in 0 until size) {
                if (acceptTypes[i] == null || acceptTypes[i].isEmpty()) continue@cycle
                sb.append(acceptTypes[i] + ";")
            }
            if (sb.length == 0) sb.append("*/*")

            // Wraps the single Uri back into the array the platform expects, turning null into a
            // null array.
            val callbackUri = ValueCallback<Uri> { uri -> deliverUriArray(filePathCallback, uri) }
            val uploadMessage = sb.toString()
            val cap = "filesystem"

            openChooser(callbackUri, uploadMessage, cap)

            // Returning true tells the WebView that the callback will be answered later.
            return true
        }

        private fun deliverUriArray(filePathCallback: ValueCallback<Array<Uri>>,
                                    uri: Uri?) {
            val uriArray = if (uri != null) arrayOf(uri) else null
            filePathCallback.onReceiveValue(uriArray)
        }

        internal fun openChooser(uploadMsg: ValueCallback<Uri>,
                                 acceptType: String, capture: String) {
            fileChooser = FileChooserHelper()
            fileChooser!!.openFileChooser(uploadMsg, acceptType, capture)
        }
    }

    /**
     * Only OK and cancelled results carrying the shared request code reach the helper. Other
     * result codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        when (resultCode) {
            Activity.RESULT_OK -> if (requestCode == RequestCodeHolder.getRequestCode()) {
                val fc = fileChooser
                fc?.onFileChooserResult(resultCode, intent)
            }
            Activity.RESULT_CANCELED -> if (requestCode == RequestCodeHolder.getRequestCode()) {
                val fc = fileChooser

                if (fc != null) {
                    fc.onFileChooserResult(resultCode, intent)
                }
            }
            else -> {

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wechat_web)
        webView = findViewById(R.id.webview)
        val settings = webView?.settings
        settings?.javaScriptEnabled = true
        settings?.domStorageEnabled = true
        settings?.builtInZoomControls = false
        settings?.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // The WebView client handles custom-scheme links, and the chrome client handles file
        // inputs.
        webView?.webViewClient = WeixinWebViewClient()
        webView?.webChromeClient = FileChooserWebChromeClient()
        webView?.loadUrl("https://support.qq.com/products/YOUR_PRODUCT_ID?d-wx-push=1")
    }


    /**
     * Hands links of the custom scheme to whichever app handles them via ACTION_VIEW and returns
     * true so the WebView does not load them. Null URLs, other schemes and any exception during
     * launch return false, so the WebView loads the URL itself.
     */
    class WeixinWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            try {
                if (url == null) return false
                //处理微信链接
                if (url.startsWith("weixin://")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    view.context.startActivity(intent)
                    return true
                }
            } catch (e: Exception) {
                return false
            }
            return false
        }
    }
}

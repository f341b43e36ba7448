/*
 * Saves remote images into the device's shared Pictures collection, off the main thread.
 * cacheImageAsync is the entry point. On an RxJava io thread it copies Glide's cached file for the
 * URL into a uniquely named file under StoragePaths.externalFilesDir; if nothing is cached, it
 * fetches the URL over HTTP and re-encodes the image as JPEG into such a file instead. Either path
 * then passes the temporary file to saveImageToGallery, which publishes it and deletes the
 * temporary file once publishing succeeds.
 */
package allen.town.focus.reader.util

import allen.town.focus.reader.R
import allen.town.focus_common.util.Logger
import allen.town.focus_common.util.PackageUtils
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import rx.Observable
import rx.schedulers.Schedulers

object ImageSaver {

    @SuppressLint("CheckResult")
    private fun downloadImageAsync(context: Context, url: String?) {
        // Emits a single dummy value so the lambda runs once on an io thread; the returned
        // subscription is discarded.
        val result = Observable.just(0)
        val future = result.subscribeOn(Schedulers.io())
        future.subscribe { fetchBitmapToFile(url, context) }
    }

    private fun fetchBitmapToFile(url: String?, context: Context) {
        if (url != null) {
            // This is a temporary target file with a random name, and saveImageToGallery removes
            // it after a successful publish.
            val path = StoragePaths.externalFilesDir + File.separator + UuidGenerator.generateUuid()
            try {
                val connection = URL(url).openConnection()
                val httpURLConnection = connection as HttpURLConnection
                // The connection is disconnected in finally, whether decoding succeeds or throws;
                // any failure here, in the file write or in publishing is only logged.
                val myBitmap = try {
                    httpURLConnection.doInput = true
                    httpURLConnection.connect()
                    val inputStream: InputStream = httpURLConnection.inputStream
                    inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    httpURLConnection.disconnect()
                }
                val fileOutputStream = FileOutputStream(File(path))
                fileOutputStream.use {
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                    fileOutputStream.flush()
                }
                saveImageToGallery(context, path)
            } catch (e: Exception) {
                Logger.error(e, "")
            }
        }
    }

    /**
     * Blocks on Glide's download future, so it must be called off the main thread. It returns the
     * absolute path of Glide's cached original-size file, or null when loading fails or the file
     * no longer exists.
     */
    @JvmStatic
    fun getGlideCachedPath(context: Context, url: String?): String? {
        var path: String? = null
        // SIZE_ORIGINAL requests the original image size
        val futureTarget = Glide.with(context).load(url).downloadOnly(SIZE_ORIGINAL, SIZE_ORIGINAL)
        try {
            val file = futureTarget.get()
            val cachePath = file.absolutePath
            if (File(cachePath).exists()) {
                path = cachePath
            }
        } catch (e: Exception) {
            Logger.error(e, "getImagePath")
        }
        return path
    }

    @SuppressLint("CheckResult")
    @JvmStatic
    fun cacheImageAsync(context: Context, url: String?) {
        val result = Observable.just(0)
        val future = result.subscribeOn(Schedulers.io())
        future.subscribe { copyOrDownloadImage(url, context) }
    }

    /**
     * Runs on the io thread from cacheImageAsync. A Glide cache hit is copied and published
     * directly, while a miss starts a separate asynchronous HTTP download, so this method returns
     * before that download finishes.
     */
    private fun copyOrDownloadImage(url: String?, context: Context) {
        if (url != null) {
            val filePath = StoragePaths.externalFilesDir + File.separator + UuidGenerator.generateUuid()
            val cachedPath = getGlideCachedPath(context, url)
            if (cachedPath.isNullOrEmpty()) {
                Logger.debug("download directly")
                downloadImageAsync(context, url)
            } else {
                Logger.debug("copy glide image")
                FileUtils.copyFile(cachedPath, filePath)
                saveImageToGallery(context, filePath)
            }
        }
    }

    private fun logFile(path: String?, uri: Uri?) {
        Logger.debug("FILE: $path[uri=$uri]")
    }

    fun saveImageToGallery(context: Context?, saveImagePath: String?): Boolean {
        var boolean = false
        // Decodes only the header, so no pixels are allocated. outMimeType picks the suffix:
        // image/png gives .png, a missing type becomes image/jpeg with .jpg, and any other type
        // such as image/webp keeps .jpg.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(saveImagePath, options)
        var mimeType = options.outMimeType
        var suffix = ".jpg"
        if (mimeType.isNullOrEmpty()) {
            mimeType = "image/jpeg"
        } else {
            if (mimeType.contains("gif", ignoreCase = true)) {
                suffix = ".gif"
            } else if (mimeType.contains("png", ignoreCase = true)) {
                suffix = ".png"
            }
        }
        // On Q and later the file goes through MediaStore and the suffix is unused. Before Q it is
        // copied into Pictures/<app name>/<random UUID><suffix>, and a media scan is requested
        // whose callback only logs the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean = saveImageWithAndroidQ(context, saveImagePath, mimeType)
        } else if (saveImagePath != null) {
            val savedDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path + File.separator + PackageUtils.getAppName(context)
            val file = "$savedDir${File.separator}${UUID.randomUUID()}$suffix"
            boolean = FileUtils.copyFile(saveImagePath, file)
            MediaScannerConnection.scanFile(context, arrayOf(file), null) { path, uri -> logFile(path, uri) }
        }
        // The source file is deleted only after a successful publish, so a failed save leaves it
        // in place.
        if (boolean) {
            FileUtils.deleteFile(saveImagePath)
            Logger.debug("save image success")
            UiHelper.showSnack(context, R.string.save_image_success)
        }
        return boolean
    }

    /**
     * flag is set when no output stream is available or the copy throws IOException. Both streams are closed in finally, and
     * close errors are only logged.
     */
    private fun saveImageWithAndroidQ(context: Context?, saveImagePath: String?, mimeType: String?): Boolean {
        // The new entry is placed under Pictures/<app name> in shared storage. insert yields null
        // when the context is missing or the insert is refused, and that case then sets flag.
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + PackageUtils.getAppName(context))
        }
        val contentResolver = context?.contentResolver
        val insert = contentResolver?.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        var input: BufferedInputStream? = null
        var output: OutputStream? = null
        var flag = false
        try {
            input = BufferedInputStream(FileInputStream(saveImagePath!!))
            output = if (insert != null) contentResolver?.openOutputStream(insert) else null
            if (output != null) {
                val buffer = ByteArray(1024 * 4)
                var len: Int
                // Copies in 4 KiB chunks until read returns -1 at the end of the file.
                while (input.read(buffer).also { len = it } != -1) {
                    output.write(buffer, 0, len)
                }
                output.flush()
            } else {
                flag = true
            }
        } catch (e: IOException) {
            Logger.error(e, "saveImageWithAndroidQ")
            flag = true
        } finally {
            if (output != null) {
                try {
                    output.close()
                } catch (e2: IOException) {
                    Logger.error(e2, "saveImageWithAndroidQ")
                }
            }
            if (input != null) {
                try {
                    input.close()
                } catch (e2: IOException) {
                    Logger.error(e2, "saveImageWithAndroidQ")
                }
            }
        }
        return !flag
    }
}

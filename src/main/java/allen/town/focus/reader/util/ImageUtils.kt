/*
 * Saves web images into the device's picture gallery. saveImageToGallery first asks Glide for a
 * cached copy of the image and copies it to a temporary file under StoragePaths.externalFilesDir.
 * If there is no cached copy, downloadImage fetches the URL and re-encodes it as JPEG into such a
 * file. Both routes end in saveImage, which puts the file into Pictures/<app name>, then deletes
 * the temporary file and shows a snackbar on success.
 */
package allen.town.focus.reader.util

import allen.town.focus.reader.R
import allen.town.focus_common.util.Logger
import allen.town.focus_common.util.PackageUtils
import android.content.ContentResolver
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
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import rx.Observable
import rx.schedulers.Schedulers

object ImageUtils {
    @JvmStatic
    fun downloadImage(context: Context?, url: String?) {
        // if glide cannot find the cache file of an image, will try to download image directly
        downloadImageToGallery(context, url)
    }
    @JvmStatic
    private fun downloadImageToGallery(context: Context?, url: String?) {
        // Observable.just(0) only triggers the work; observeOn moves the blocking network and file
        // work onto an io thread.
        Observable.just(0)
            .observeOn(Schedulers.io())
            .subscribe {
                if (url != null) {
                    // The temporary name has no extension. Because the image is re-encoded as JPEG
                    // here, saveImage later reads its MIME type as image/jpeg.
                    val path=StoragePaths.externalFilesDir + File.separator + UuidGenerator.generateUuid()
                    try {
                        val conn = URL(url).openConnection() as HttpURLConnection
                        try {
                            conn.doInput = true
                            conn.connect()
                            // If decodeStream gets bytes it cannot decode, the resulting exception
                            // is logged by the outer catch and nothing is saved.
                            val bmp = conn.inputStream.use { input -> BitmapFactory.decodeStream(input) }
                            FileOutputStream(File(path)).use { fos ->
                                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                                fos.flush()
                            }
                        } finally {
                            // Runs in finally, so the connection is released even when decoding or
                            // writing fails. saveImage is reached only after a successful write.
                            conn.disconnect()
                        }
                        saveImage(context, path)
                    } catch (e: Exception) {
                        Logger.error(e, "")
                    }
                }
            }
    }

    @JvmStatic
    fun getCachedImagePath(context: Context, imgUrl: String?): String?{
        // get() blocks until Glide supplies the full-size file, so callers must be off the main
        // thread.
        val future = Glide.with(context)
            .load(imgUrl)
            .downloadOnly(SIZE_ORIGINAL, SIZE_ORIGINAL)
        var path: String?=null
        return try {
            path=future.get().absolutePath
            // Returns the path only if the file is still on disk. If get() itself throws, the
            // catch returns null.
            if(File(path).exists()) path else null
        } catch (e: Exception) {
            Logger.error(e, "getImagePath")
            path
        }
    }
    @JvmStatic
    fun saveImageToGallery(context: Context, url: String?) {
        Observable.just(0)
            .observeOn(Schedulers.io())
            .subscribe {
                if (url != null) {
                    val path= StoragePaths.externalFilesDir + File.separator + UuidGenerator.generateUuid()
                    // A null or empty cache path falls back to downloadImage, which starts its own
                    // io task with its own temporary file.
                    getCachedImagePath(context, url).let {
                        if (it.isNullOrEmpty()) {
                            Logger.info("download directly")
                            downloadImage(context, url)
                        } else {
                            Logger.info("copy glide image")
                            FileUtils.copyFile(it, path)
                            saveImage(context, path)
                        }
                    }
                }
            }
    }

    private fun logScannedFile(path: String?, uri: Uri?) {
        Logger.info("""FILE: $path[uri=$uri]""")
    }

    /**
     * @param sourceFile  file path of image downloaded
     */
    fun saveImage(
        context: Context?,
        sourceFile: String?
    ): Boolean {
        var success = true
        val options = BitmapFactory.Options()
        // inJustDecodeBounds reads only the image header, so outMimeType is filled in without
        // allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(sourceFile, options)
        var mine = options.outMimeType
        val extName: String
        if (mine != null && mine.isNotEmpty()) {
            // For example, image/gif gives .gif, image/png gives .png and image/webp gives .jpg. A
            // missing type becomes image/jpeg with .jpg.
            extName = if (mine.contains("gif", true)) {
                ".gif"
            } else if (mine.contains("png", true)) {
                ".png"
            } else {
                ".jpg"
            }
        } else {
            mine = ("image/jpeg")
            extName = ".jpg"
        }
        // On Android Q and later the file is written through MediaStore. The computed extension is
        // used only by the older branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            var fosNew: OutputStream? = null
            var bisNew: BufferedInputStream? = null
            try {
                //设置保存参数到ContentValues中
                val contentValues = ContentValues()
                //android Q中不再使用DATA字段，而用RELATIVE_PATH代替
                //RELATIVE_PATH是相对路径不是绝对路径

                contentValues.put(MediaStore.Images.Media.MIME_TYPE, mine)
                contentValues.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + File.separator + PackageUtils.getAppName(
                        context
                    )
                )
                //然后将这个ContentValues对象传递给resolver进行保存
                val contentResolver: ContentResolver? =
                    context?.getContentResolver()
                val uri = contentResolver?.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    contentValues
                )
                bisNew = BufferedInputStream(FileInputStream(sourceFile!!))
                fosNew = uri?.let { contentResolver?.openOutputStream(it) }
                // A null stream means the insert or openOutputStream returned nothing. This is
                // reported as failure rather than thrown.
                if (fosNew != null) {
                    val buffer = ByteArray(4 * 1024)
                    var byteCount = 0
                    // Copies in 4 KiB chunks until read returns -1 at end of file.
                    while (bisNew.read(buffer).also { byteCount = it } != -1) {
                        fosNew.write(buffer, 0, byteCount)
                    }
                } else {
                    success = false
                }

                fosNew?.flush()
            } catch (e: IOException) {
                Logger.error(e, "saveImageWithAndroidQ")
                success = false
            }
            finally {
                // Each stream is closed in its own try, so a failure while closing the output
                // still lets the input close.
                try {
                    fosNew?.close()
                } catch (e: IOException) {
                    Logger.error(e, "saveImageWithAndroidQ")
                }
                try {
                    bisNew?.close()
                } catch (e: IOException) {
                    Logger.error(e, "saveImageWithAndroidQ")
                }
            }
        } else {
            if (sourceFile != null) {
                val path = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    .path+ File.separator +PackageUtils.getAppName(context))
                // The target name is a random UUID plus the extension from the MIME type, for
                // example <uuid>.png, so repeated saves get distinct names.
                val targetFiles = arrayOf(path + File.separator + UUID.randomUUID() + extName)
                success = FileUtils.copyFile(sourceFile, targetFiles[0])
                // Asks the media scanner to index the copied file; the callback only logs the
                // scanned path and URI.
                MediaScannerConnection.scanFile(
                    context,
                    targetFiles, null
                ) { path1, uri -> logScannedFile(path1, uri) }
            }else{
                success = false
            }
        }
        // The temporary file is deleted only on success, so after a failed save it stays in the
        // app's files directory.
        if (success) {
            FileUtils.deleteFile(sourceFile)
            Logger.info("save image success")
            UiHelper.showSnack(context, R.string.save_image_success)
        }
        return success
    }
}

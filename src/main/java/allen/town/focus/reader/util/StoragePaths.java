/*
 * Path strings computed once when the class loads, so MyApp must already exist by then.
 * App-specific external storage is used when available, otherwise internal files, and tmp, font
 * and backup sit under that root. Nothing here creates any directory.
 */
package allen.town.focus.reader.util;

import allen.town.focus.reader.MyApp;

import android.os.Environment;

import java.io.File;

public final class StoragePaths {
    public final static String internalFilesDir = MyApp.getInstance().getFilesDir().getPath();
    public final static String externalFilesDir = MyApp.getInstance().getExternalFilesDir(null) != null ?MyApp.getInstance().getExternalFilesDir(null).getPath() : internalFilesDir;
    public final static String tmpDir = externalFilesDir + File.separator + "tmp";
    public final static String fontDir = externalFilesDir + File.separator + "font";
    public final static String backupDir = externalFilesDir + File.separator + "backup";

    public final static String downloadDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS).toString()+"/FocusReader";

}

/*
 * Writes and restores backup zips of the app's data. createBackup opens a dated zip in the given
 * folder, fills it through writeDatabase and writePrefs, and deletes the partial file when a write
 * throws IOException. restore extracts only the three known entries into a scratch folder under
 * the temp dir and requires the database entry. It then parses both preference files into
 * uncommitted editors, swaps the database file through restoreDatabase, and only then commits the
 * editors; the scratch folder is removed whether or not this succeeds. The static helpers list and
 * delete local backups, recognized by name prefix and suffix alone.
 */
package allen.town.focus.reader.backup;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.util.FileSizeUtils;
import allen.town.focus.reader.util.StoragePaths;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.squareup.sqlbrite.BriteDatabase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A backup is one zip file named with its date: the app's SQLite database file (entry
 * "databases/&lt;file name&gt;") and its two SharedPreferences files, the default ones and
 * "focus_reader_sp" (entries "shared_prefs/&lt;name&gt;.xml", in Android's own XML form).
 * Restoring replaces the database file and every value of both preference files.
 */
public class BackupManager {

    /**
     * A backup name is FILE_PREFIX + "yyyyMMdd_HHmmss" + FILE_SUFFIX; isBackupName checks only the
     * two ends, so any file with this prefix and suffix counts as a backup.
     */
    private static final String FILE_PREFIX = "focus_reader_backup_";
    public static final String FILE_SUFFIX = ".zip";

    private static final String DATABASE_DIR = "databases/";
    private static final String PREFS_DIR = "shared_prefs/";
    private static final String APP_PREFS = "focus_reader_sp";

    /**
     * Always the application context, taken in the constructor from whatever context is passed.
     */
    private final Context context;

    public BackupManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static boolean isBackupName(String name) {
        return name != null && name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX);
    }

    public static File getBackupDir() {
        return new File(StoragePaths.backupDir);
    }

    /**
     * The backups in the local backup folder, newest first (the names sort by date).
     */
    public static List<File> listLocalBackups() {
        List<File> backups = new ArrayList<>();
        // listFiles gives null when the folder is missing or unreadable, which yields an empty
        // list here.
        File[] files = getBackupDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && isBackupName(file.getName())) {
                    backups.add(file);
                }
            }
        }
        // Reverse order of the names; the date part has a fixed width, so a later backup's name
        // compares greater and comes first.
        Collections.sort(backups, (a, b) -> b.getName().compareTo(a.getName()));
        return backups;
    }

    /**
     * Deletes every local backup; returns how many were deleted.
     */
    public static int clearLocalBackups() {
        int count = 0;
        // A file that fails to delete is skipped and not counted, so the result can be lower than
        // the number listed.
        for (File file : listLocalBackups()) {
            if (file.delete()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes a new backup of the current data into dir (created if missing) and returns it.
     */
    public File createBackup(File dir) throws IOException {
        // Throws only when dir is neither an existing directory nor one mkdirs can create.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Locale.US keeps ASCII digits, so names sort by time. Two backups within the same second
        // get the same name, and FileOutputStream truncates the earlier file.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, FILE_PREFIX + date + FILE_SUFFIX);
        // Entries are written as database, default prefs, then app prefs; restore looks them up by
        // name, so their order in the zip does not matter.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            writeDatabase(zip);
            writePrefs(zip, getDefaultPrefsName(), PreferenceManager.getDefaultSharedPreferences(context));
            writePrefs(zip, APP_PREFS, context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE));
        } catch (IOException e) {
            // The partial zip is removed so listLocalBackups never offers it as a backup.
            file.delete();
            throw e;
        }
        return file;
    }

    /**
     * Replaces the database and the preferences with the ones in the backup zip. Nothing is
     * replaced when the zip holds no database of this app.
     */
    public void restore(File backup) throws IOException {
        File dir = new File(StoragePaths.tmpDir, "restore");
        // Emptied first so files left by an earlier restore cannot pass the dbCopy check below as
        // if they came from this backup.
        FileSizeUtils.deleteDir(dir);
        if (!dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        try {
            BriteDatabase database = MyApp.getDatabase(context).getDatabase();
            // The entry name comes from the live database's file name, so a zip whose database
            // entry has another file name counts as holding no database.
            File dbFile = new File(database.getReadableDatabase().getPath());
            String dbEntry = DATABASE_DIR + dbFile.getName();
            String defaultPrefsEntry = PREFS_DIR + getDefaultPrefsName() + ".xml";
            String appPrefsEntry = PREFS_DIR + APP_PREFS + ".xml";
            // Only the known entries are extracted, each to a fixed name in dir.
            List<String> wanted = Arrays.asList(dbEntry, defaultPrefsEntry, appPrefsEntry);
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(backup))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // The position in wanted names the scratch file: 0 is the database, 1 the
                    // default prefs, 2 the app prefs. Any other entry is skipped, and a repeated
                    // entry name overwrites the earlier copy.
                    int index = wanted.indexOf(entry.getName());
                    if (index >= 0) {
                        try (OutputStream out = new FileOutputStream(new File(dir, String.valueOf(index)))) {
                            copy(zip, out);
                        }
                    }
                }
            }
            File dbCopy = new File(dir, "0");
            // A missing database entry aborts here, before either preference file or the database
            // is changed.
            if (!dbCopy.isFile()) {
                throw new IOException(backup.getName() + " holds no " + dbEntry);
            }
            // Both preference files are read before anything is replaced; written after the database.
            List<SharedPreferences.Editor> editors = new ArrayList<>();
            File defaultPrefs = new File(dir, "1");
            // A missing preference entry leaves that preference file as it is rather than clearing
            // it, since no editor is made for it.
            if (defaultPrefs.isFile()) {
                editors.add(readPrefs(defaultPrefs, PreferenceManager.getDefaultSharedPreferences(context)));
            }
            File appPrefs = new File(dir, "2");
            if (appPrefs.isFile()) {
                editors.add(readPrefs(appPrefs, context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)));
            }
            // If this throws, the editors are never committed, so the preferences stay unchanged
            // whenever the database swap fails.
            restoreDatabase(database, dbFile, dbCopy);
            for (SharedPreferences.Editor editor : editors) {
                // commit writes synchronously, so the restored values are on disk when restore
                // returns.
                editor.commit();
            }
        } finally {
            // Runs on success and on failure alike to remove the extracted copies.
            FileSizeUtils.deleteDir(dir);
        }
    }

    private String getDefaultPrefsName() {
        // The name PreferenceManager.getDefaultSharedPreferences uses.
        return context.getPackageName() + "_preferences";
    }

    /**
     * Copies the live database file byte for byte into one zip entry; the caller has already
     * opened the zip and closes it.
     */
    private void writeDatabase(ZipOutputStream zip) throws IOException {
        SQLiteDatabase db = MyApp.getDatabase(context).getDatabase().getWritableDatabase();
        // Moves a write-ahead log (if the database keeps one) into the database file.
        Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
        cursor.moveToFirst();
        cursor.close();
        File dbFile = new File(db.getPath());
        // The open transaction keeps other writers out while the file is copied.
        db.beginTransaction();
        try (InputStream in = new FileInputStream(dbFile)) {
            zip.putNextEntry(new ZipEntry(DATABASE_DIR + dbFile.getName()));
            copy(in, zip);
            zip.closeEntry();
        } finally {
            // endTransaction without setTransactionSuccessful rolls back, which changes nothing
            // here because nothing was written inside the transaction.
            db.endTransaction();
        }
    }

    private static void restoreDatabase(BriteDatabase database, File dbFile, File source) throws IOException {
        // The extracted copy is first staged as "<db>.restore" beside the live file, so the live
        // file is only touched after the full copy exists and the swap is a rename within one
        // folder.
        File staged = new File(dbFile.getPath() + ".restore");
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(staged)) {
            copy(in, out);
        }
        // Closed before the files change, so no open connection still works on the old file during
        // the swap.
        database.close();
        // A journal or log left from the old file would be applied to the new one.
        for (String suffix : new String[]{"-wal", "-shm", "-journal"}) {
            new File(dbFile.getPath() + suffix).delete();
        }
        // renameTo reports failure by returning false rather than throwing; the staged copy is
        // then deleted so it does not stay beside the database.
        if (!staged.renameTo(dbFile)) {
            staged.delete();
            throw new IOException("Cannot replace " + dbFile);
        }
        // Opens the restored file now (an older schema is upgraded here).
        database.getWritableDatabase();
    }

    /**
     * Writes one preference file in the <map> form Android stores: strings and set items as
     * element text, other types in a value attribute; readPrefs reads back this same form.
     */
    private static void writePrefs(ZipOutputStream zip, String name, SharedPreferences prefs) throws IOException {
        zip.putNextEntry(new ZipEntry(PREFS_DIR + name + ".xml"));
        XmlSerializer out = Xml.newSerializer();
        out.setOutput(zip, "UTF-8");
        out.startDocument("UTF-8", true);
        out.startTag(null, "map");
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                out.startTag(null, "string").attribute(null, "name", entry.getKey());
                out.text((String) value).endTag(null, "string");
            } else if (value instanceof Set) {
                out.startTag(null, "set").attribute(null, "name", entry.getKey());
                for (Object item : (Set<?>) value) {
                    out.startTag(null, "string").text(String.valueOf(item)).endTag(null, "string");
                }
                out.endTag(null, "set");
            } else if (value != null) {
                // Any other non-null value is labeled float, the one type SharedPreferences can
                // still hold; for example, Integer 5 under key k becomes <int name="k"
                // value="5"/>. Null values are skipped.
                String tag = value instanceof Boolean ? "boolean"
                        : value instanceof Integer ? "int"
                        : value instanceof Long ? "long" : "float";
                out.startTag(null, tag).attribute(null, "name", entry.getKey());
                out.attribute(null, "value", String.valueOf(value)).endTag(null, tag);
            }
        }
        out.endTag(null, "map");
        // endDocument flushes the serializer into the zip stream before closeEntry ends the entry.
        out.endDocument();
        zip.closeEntry();
    }

    /**
     * An editor that clears prefs and puts every value of the file; not yet committed.
     */
    private static SharedPreferences.Editor readPrefs(File file, SharedPreferences prefs) throws IOException {
        // clear() is applied before the puts on commit, so keys absent from the file are dropped
        // from the preferences.
        SharedPreferences.Editor editor = prefs.edit().clear();
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // setName and set describe the open <set>; while set is non-null, each <string> goes
            // into it instead of into the editor.
            String setName = null;
            Set<String> set = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // A closing set tag stores the gathered strings under the set's name and leaves
                // set mode.
                if (event == XmlPullParser.END_TAG && "set".equals(parser.getName())) {
                    editor.putStringSet(setName, set);
                    set = null;
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getAttributeValue(null, "name");
                // value is null for string and set tags, whose content is their text or their
                // children.
                String value = parser.getAttributeValue(null, "value");
                switch (parser.getName()) {
                    case "string":
                        if (set != null) {
                            // nextText consumes through the matching end tag, so the loop next
                            // sees whatever follows this string.
                            set.add(parser.nextText());
                        } else {
                            editor.putString(name, parser.nextText());
                        }
                        break;
                    case "set":
                        setName = name;
                        set = new HashSet<>();
                        break;
                    case "boolean":
                        // parseBoolean gives false for anything other than "true" (any case),
                        // including a missing value. Integer and Long parsing throw
                        // NumberFormatException on missing or bad text, which the catch below
                        // turns into an IOException.
                        editor.putBoolean(name, Boolean.parseBoolean(value));
                        break;
                    case "int":
                        editor.putInt(name, Integer.parseInt(value));
                        break;
                    case "long":
                        editor.putLong(name, Long.parseLong(value));
                        break;
                    case "float":
                        editor.putFloat(name, Float.parseFloat(value));
                        break;
                    default:
                        break;
                }
            }
        } catch (XmlPullParserException | NumberFormatException e) {
            // A parse or number error surfaces as an IOException; restore calls this before
            // committing anything, so no preference changes.
            throw new IOException("Unreadable preferences in " + file.getName(), e);
        }
        return editor;
    }

    /**
     * Copies until read returns -1 and closes neither stream, since the callers own them. On a
     * ZipInputStream this copies just the current entry.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}

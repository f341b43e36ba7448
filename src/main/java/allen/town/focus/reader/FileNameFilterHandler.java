package allen.town.focus.reader;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Stateless FilenameFilter, shared through INSTANCE, whose accept decision for each directory
 * entry is left wholly to MyApp.isFontFile, called with the same directory and name.
 */
public final class FileNameFilterHandler implements FilenameFilter {
    public static final FileNameFilterHandler INSTANCE = new FileNameFilterHandler();

    private FileNameFilterHandler() {
    }

    @Override
    public final boolean accept(File file, String str) {
        return MyApp.isFontFile(file, str);
    }
}

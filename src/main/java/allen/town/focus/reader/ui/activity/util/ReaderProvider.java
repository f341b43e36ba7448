/*
 * Shares app files through content URIs using the inherited FileProvider behavior.
 */
package allen.town.focus.reader.ui.activity.util;

import androidx.core.content.FileProvider;

public class ReaderProvider extends FileProvider {
}

/*
 * A single callback through which an implementer receives an Intent.
 */
package allen.town.focus.reader.audioplay.player;

import android.content.Intent;

public interface IntentHandler {
    public void handleIntent(Intent intent);
}

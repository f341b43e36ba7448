/*
 * Android service that only writes debug log lines, once in onCreate and again on each bind
 * request; onBind returns null, so no binder interface is handed to clients.
 */
package allen.town.focus.reader.audioplay;

import allen.town.focus_common.util.Logger;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class PlayService2 extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("txp2");
        return null;
    }

    @Override
    public void onCreate() {
        Logger.debug("txp1");
    }
}

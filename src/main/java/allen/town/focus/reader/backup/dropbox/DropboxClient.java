package allen.town.focus.reader.backup.dropbox;

import com.dropbox.core.g;

public class DropboxClient {
    private static g client;

    public static g getClient() {
        // Built on the first call and returned unchanged by every later call.
        if (client == null) {
            client = g.e("examples-v2-demo").b(
                    new com.dropbox.core.http.b(com.dropbox.core.http.b.f())).a();
        }
        return client;
    }
}

package allen.town.focus.reader.backup.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class DropboxClient {
    private static DbxRequestConfig client;

    public static DbxRequestConfig getClient() {
        // Built on the first call and returned unchanged by every later call.
        if (client == null) {
            client = DbxRequestConfig.newBuilder("examples-v2-demo").withHttpRequestor(
                    new OkHttp3Requestor(httpClient())).build();
        }
        return client;
    }

    /**
     * Talks to Dropbox's own hosts unless the system property "focus.dropbox.url" names another
     * server (e.g. http://127.0.0.1:8080): then every API and content request goes there, same
     * path and query. The SDK builds https URLs without a port, so DbxHost cannot name one.
     */
    private static OkHttpClient httpClient() {
        OkHttpClient defaultClient = OkHttp3Requestor.defaultOkHttpClient();
        if (System.getProperty("focus.dropbox.url") == null) {
            return defaultClient;
        }
        return defaultClient.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(toServer(chain.request().url())).build())).build();
    }

    /**
     * The url moved to the server that "focus.dropbox.url" names, if it names one.
     */
    static HttpUrl toServer(HttpUrl url) {
        String setting = System.getProperty("focus.dropbox.url");
        HttpUrl server = setting == null ? null : HttpUrl.parse(setting);
        return server == null ? url : url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
    }
}

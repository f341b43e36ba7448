/*
 * Talks to a Fever server through FeverApi. The api_key is the hex MD5 of "user:password", either
 * computed from credentials or taken from a stored account's token. Each read call passes through
 * checkAuth, which turns a missing or unsuccessful reply into ApiRequestException with code 401.
 * Item ids travel as comma-separated strings: splitIds parses them, getItems joins them in batches
 * of 50, and the mark methods send one request per id. login and refreshAccessToken both check the
 * key with the server; refresh also keeps the newly derived key for later calls.
 */
package allen.town.focus.reader.api.fever;

import allen.town.focus.reader.SyncApi;
import allen.town.focus.reader.api.ApiRequestException;
import allen.town.focus.reader.data.AccessToken;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.util.NetworkUtils;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okio.ByteString;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.exceptions.Exceptions;

/**
 * Client of a Fever API endpoint. The api key is md5("user:password") and is the account's
 * access token.
 */
public class FeverClient implements SyncApi {
    /**
     * The Fever items call returns at most 50 items per request.
     */
    private static final int ITEMS_PER_REQUEST = 50;

    private final String serverUrl;
    private final String userName;
    private final String password;
    private final FeverApi api;
    /**
     * Not final, because refreshAccessToken replaces it once the server accepts the recomputed
     * key.
     */
    private String apiKey;

    public FeverClient(String serverUrl, String userName, String password) {
        this.serverUrl = serverUrl;
        this.userName = userName;
        this.password = password;
        // okio hashes the UTF-8 bytes and hex-encodes the digest, giving 32 lowercase hex
        // characters.
        this.apiKey = ByteString.encodeUtf8(userName + ":" + password).md5().hex();
        this.api = createApi(serverUrl);
    }

    public FeverClient(Account account) {
        this.serverUrl = account.server();
        this.userName = account.userName();
        this.password = account.passWord();
        // A stored account reuses its saved key instead of hashing the credentials again.
        this.apiKey = account.accessToken().accessToken();
        this.api = createApi(serverUrl);
    }

    private static FeverApi createApi(String serverUrl) {
        return new Retrofit.Builder()
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                        .create()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build())
                .build()
                .create(FeverApi.class);
    }

    @Override
    public Observable<Account> login(Activity activity) {
        // Nothing is sent until the Observable is subscribed. An unsuccessful auth reply becomes
        // an error on it instead of an account.
        return api.authObservable(apiKey).map(response -> {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("username or password is incorrect");
            }
            // The account id is the user name plus "_Fever", e.g. "reader_Fever". The key is
            // stored as the account's access token for the Account constructor to reuse.
            return Account.builder(Account.Type.FEVER)
                    .id(userName + "_Fever")
                    .label(userName)
                    .server(serverUrl)
                    .userName(userName)
                    .passWord(password)
                    .accessToken(AccessToken.from(apiKey, ""))
                    .build();
        });
    }

    /**
     * The key never expires; a refresh checks the stored credentials again.
     */
    @Override
    public AccessToken refreshAccessToken(AccessToken accessToken) throws IOException {
        String key = ByteString.encodeUtf8(userName + ":" + password).md5().hex();
        // The key is stored only after checkAuth passes. A refused refresh throws
        // ApiRequestException and leaves apiKey unchanged.
        checkAuth(NetworkUtils.execute(api.auth(key)));
        apiKey = key;
        return AccessToken.from(key, "");
    }

    /**
     * Fever has groups but no tag streams.
     */
    @Override
    public List<FeedEntry> fetchTagEntries(Account account, String streamId) throws IOException {
        throw new UnsupportedOperationException("Fever has no tag streams");
    }

    /**
     * Generic, so each caller gets its own reply type back. Code 401 is what FeverSync.onApiError
     * treats as a refused key.
     */
    private static <T extends FeverResponse> T checkAuth(T response) throws ApiRequestException {
        if (response == null || !response.isSuccessful()) {
            throw new ApiRequestException("Fever api key refused", 401);
        }
        return response;
    }

    public Groups getGroups() throws IOException {
        return checkAuth(NetworkUtils.execute(api.getGroups(apiKey)));
    }

    public Feeds getFeeds() throws IOException {
        return checkAuth(NetworkUtils.execute(api.getFeeds(apiKey)));
    }

    public List<String> getUnreadItemIds() throws IOException {
        return splitIds(checkAuth(NetworkUtils.execute(api.getUnreadItemIds(apiKey))).getUnread_item_ids());
    }

    public List<String> getSavedItemIds() throws IOException {
        return splitIds(checkAuth(NetworkUtils.execute(api.getSavedItemIds(apiKey))).getSaved_item_ids());
    }

    /**
     * Fetches the items with the given ids, 50 per request.
     */
    public List<FeverEntry> getItems(List<String> ids) throws IOException {
        List<FeverEntry> items = new ArrayList<>();
        // Worked example: 120 ids give requests for positions 0–49, 50–99 and 100–119. An empty
        // list sends no request and returns an empty list.
        for (int i = 0; i < ids.size(); i += ITEMS_PER_REQUEST) {
            // subList is a view, and it is joined at once into the comma-separated with_ids
            // string.
            List<String> chunk = ids.subList(i, Math.min(i + ITEMS_PER_REQUEST, ids.size()));
            FeverStreamContent content = checkAuth(NetworkUtils.execute(
                    api.getItems(apiKey, TextUtils.join(",", chunk))));
            // A reply without an items array adds nothing, but it still has to pass checkAuth.
            if (content.getItems() != null) {
                items.addAll(content.getItems());
            }
        }
        return items;
    }

    /**
     * Marks each item (one request per id) and emits the ids once all are done.
     */
    public Observable<String[]> markItems(List<String> ids, String as) {
        // flatMap starts each mark request without waiting for the one before. toList waits for
        // all of them, and any failure errors the whole Observable without emitting the ids.
        return Observable.from(ids)
                .flatMap(id -> mark(new FeverMakers(id, "item", as)))
                .toList()
                .map(done -> ids.toArray(new String[0]));
    }

    public Observable<String> markItem(String id, String as) {
        // Emits the id once its single request has passed checkAuth.
        return mark(new FeverMakers(id, "item", as)).map(done -> id);
    }

    private Observable<FeverResponse> mark(FeverMakers makers) {
        return api.mark(apiKey, makers.getMark(), makers.getAs(), makers.getId()).map(response -> {
            try {
                // checkAuth throws a checked exception, which a Func1 cannot. Exceptions.propagate
                // wraps it so it reaches subscribers as a stream error.
                return checkAuth(response);
            } catch (ApiRequestException e) {
                throw Exceptions.propagate(e);
            }
        });
    }

    /**
     * Example: " 1, 2,,3" gives ["1", "2", "3"]. Blank pieces are dropped, and a null or empty
     * string gives an empty list.
     */
    private static List<String> splitIds(String ids) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(ids)) {
            for (String id : ids.split(",")) {
                if (!TextUtils.isEmpty(id.trim())) {
                    result.add(id.trim());
                }
            }
        }
        return result;
    }
}

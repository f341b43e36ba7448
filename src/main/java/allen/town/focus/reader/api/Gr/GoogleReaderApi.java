/*
 * Wraps a Google Reader–style sync server in one abstract SyncApi; subclasses supply the account
 * type and the id suffix. Login and token renewal go through a separate Retrofit client that posts
 * the credentials and parses a token from the plain-text reply. All other calls go through a
 * GrClient whose HTTP client adds a GoogleLogin header taken from the shared accessToken field. On
 * a 401 or 403 that client renews the token through the SyncService and retries once. Most methods
 * pass straight to GrClient, fixing state tag ids and a page size of 1000.
 */
package allen.town.focus.reader.api.Gr;

import allen.town.focus.reader.SyncApi;
import allen.town.focus.reader.data.AccessToken;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.AutoParcelAdapterFactory;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.util.NetworkUtils;
import allen.town.focus.reader.util.ListUtils;
import allen.town.focus_common.http.SSLSocketClient;
import allen.town.focus_common.util.Logger;

import android.app.Activity;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.functions.Func1;

import allen.town.focus.reader.api.freshRss.FreshRssLoginApi;

public abstract class GoogleReaderApi implements SyncApi {
    private String serverUrl;
    private String userName;
    private String password;
    /**
     * Read by the request interceptor on every call, and replaced by login and by the renewal
     * after a 401 or 403.
     */
    private AccessToken accessToken;
    /**
     * Built only by the Account constructor; the credentials-only constructor leaves it null.
     */
    protected GrClient grClient;
    private SyncService accountService;
    /**
     * Client for the login endpoint, built without the auth interceptor because it is what obtains
     * the token.
     */
    private FreshRssLoginApi freshRssApi;

    /**
     * The fields must be set before initGrClient, because it reads serverUrl and hands
     * accountService to GrClient.
     */
    public <T extends GrApi> GoogleReaderApi(Account account, SyncService accountService) {
        this.accountService = accountService;
        this.serverUrl = account.server();
        this.userName = account.userName();
        this.password = account.passWord();

        initGrClient(account.accessToken());
        initFreshRssApi(serverUrl);
    }

    /**
     * Used before an account exists: it sets up the login client but not grClient, so login and
     * refreshAccessToken are the calls here that reach the network.
     */
    public GoogleReaderApi(String server, String userName, String password) {
        this.serverUrl = server;
        this.userName = userName;
        this.password = password;
        initFreshRssApi(serverUrl);
    }

    public abstract Account.Type getType();

    public abstract String getIdSuffix();

    /**
     * Builds from the chain's original request each time, so the retry after a renewal carries
     * only the new token rather than a second Authorization header.
     */
    private Request addAuthorizationHeader(Interceptor.Chain chain) {
        Request request = chain.request();
        Request.Builder newRequestBuilder = request.newBuilder();
        String header = String.format("GoogleLogin auth=%s", accessToken.accessToken());
        return newRequestBuilder.addHeader("Authorization", header).build();
    }

    /**
     * Takes the token from the last line of a two- or three-line reply and drops that line's first
     * five characters, so a last line of Auth=abc gives abc. Any other line count is logged and
     * yields an empty string. A last line shorter than five characters throws
     * StringIndexOutOfBoundsException.
     */
    private String parseAccessToken(String accessToken) {
        final String[] split = accessToken.split("\n");
        if (split.length == 3) {
            return split[2].substring(5);
        } else if (split.length == 2) {
            return split[1].substring(5);
        }
        Logger.error("getFinalAccessToken failed length = %d", split.length);
        return "";
    }

    private void initGrClient(AccessToken token) {
        this.accessToken = token;
        // Every GrApi path resolves under serverUrl plus reader/api/0/, so serverUrl needs a
        // trailing slash for the segments to join.
        grClient = new GrClient(accountService, new Retrofit.Builder()
                .baseUrl(serverUrl + "reader/api/0/")
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                        .registerTypeAdapterFactory(new AutoParcelAdapterFactory())
                        .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                            // Writes a date as a string of whole epoch seconds and drops the
                            // milliseconds, so 1500 ms is written as "1".
                            @Override
                            public void write(JsonWriter out, Date value) throws IOException {
                                if (value == null) {
                                    out.nullValue();
                                    return;
                                }
                                out.value(String.valueOf(value.getTime() / 1000));
                            }

                            // Reads epoch seconds into milliseconds, so 90 becomes Date(90000);
                            // Gson's nextLong also accepts a numeric string.
                            @Override
                            public Date read(JsonReader in) throws IOException {
                                // unix timestamp in seconds, null if not present
                                if (in.peek() == JsonToken.NULL) {
                                    in.nextNull();
                                    return null;
                                }
                                return new Date(in.nextLong() * 1000);
                            }
                        })
                        .create()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(new OkHttpClient.Builder()
                        .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(), SSLSocketClient.getTrustManager())
                        .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                Response response = chain.proceed(addAuthorizationHeader(chain));
                                // token is expired try to renew it
                                if (response.code() == 401 || response.code() == 403) {
                                    Logger.warn("Expired access token try to refresh again");
                                    // Releases the first response before the same request is sent
                                    // again.
                                    response.close();
                                    // The renewal runs synchronously on the request thread and
                                    // overwrites the shared field. Only one retry is made, so a
                                    // second 401 or 403 goes back to the caller unchanged.
                                    accessToken = accountService.renewAccessToken();
                                    response = chain.proceed(addAuthorizationHeader(chain));
                                }
                                return response;
                            }
                        }).build())
                .build()
                .create(GrApi.class));
    }

    /**
     * No interceptor or timeouts are set here, so login requests carry no Authorization header and
     * use OkHttp's default timeouts.
     */
    private void initFreshRssApi(String url) {
        freshRssApi = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create((new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                        .registerTypeAdapterFactory(new AutoParcelAdapterFactory())
                        .create())))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(new OkHttpClient.Builder()
                        .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(), SSLSocketClient.getTrustManager())
                        .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                        .build())
                .build()
                .create(FreshRssLoginApi.class);
    }

    @Override
    public Observable<Account> login(final Activity activity) {
        // Reads the reply body in full, parses the token and stores it in accessToken, then builds
        // an Account whose id is userName plus the subclass suffix. A read or parse exception
        // becomes an error emission rather than a thrown exception.
        return freshRssApi.loginRx(userName, password).flatMap(new Func1<ResponseBody, Observable<? extends Account>>() {
            @Override
            public Observable<? extends Account> call(ResponseBody responseBody) {
                String tokenText;
                try {
                    tokenText = parseAccessToken(responseBody.string());
                } catch (Exception e) {
                    Logger.error(e, "");
                    return Observable.<Account>error(e);
                }
                accessToken = AccessToken.from(tokenText, "");
                return Observable.just(Account.builder(getType())
                        .accessToken(accessToken)
                        .userName(userName)
                        .passWord(password)
                        .server(serverUrl)
                        .label(userName)
                        .id(userName + getIdSuffix())
                        .build());
            }
        });
    }

    /**
     * The parameter named continuation is passed to GrClient as the stream id. Each page's own
     * continuation token fetches the next page until the server returns none, and all pages are
     * gathered in server order. Every entry is stamped with the account id and its unread flag.
     */
    @Override
    public List<FeedEntry> fetchTagEntries(Account account, String continuation) throws IOException {
        List<FeedEntry> result = ListUtils.newArrayList();
        GrStreamContent feedPage = null;
        do {
            // feedPage is null only on the first pass, so the first request carries no
            // continuation token.
            feedPage = grClient.getStreamPage(continuation, feedPage != null ? feedPage.continuation() : null);
            for (GrEntry grEntry : feedPage.items()) {
                result.add(FeedEntry.builder(grEntry)
                        .accountId(account.id())
                        .unread(grEntry.isUnread())
                        .build());
            }
        } while (feedPage.continuation() != null);

        return result;
    }

    /**
     * The passed token is not consulted. The stored user name and password are posted again
     * synchronously, and a fresh token is parsed from the reply as in login.
     */
    @Override
    public AccessToken refreshAccessToken(AccessToken token) throws IOException {
        String newAccessToken = parseAccessToken(NetworkUtils.execute(freshRssApi.login(userName, password)).string());
        Logger.info("New access token received");
        return AccessToken.from(newAccessToken, "");
    }

    /**
     * Adds the read state tag to every id in one edit-tag request; unmarkItemsRead removes the
     * same tag.
     */
    public Observable<String[]> markItemsRead(List<String> itemIds) {
        return grClient.addTagsToItems("user/-/state/com.google/read", itemIds);
    }

    public Observable<String> starItem(String fullItemStreamId) {
        return grClient.addTagToItem("user/-/state/com.google/starred", fullItemStreamId);
    }

    /**
     * Uses the same edit-tag call as markItemsRead with the starred state tag, and emits the ids
     * once the server accepts.
     */
    public Observable<String[]> starItems(List<String> fullItemStreamIds) {
        final String[] fullItemStreamIdArrays1 = fullItemStreamIds.toArray(new String[0]);
        return grClient.addItemsToTag("user/-/state/com.google/starred", fullItemStreamIds);
    }

    public Observable<String[]> unmarkItemsRead(List<String> itemIds) {
        return grClient.removeItemsFromTag("user/-/state/com.google/read", itemIds);
    }

    public Observable<String> unstarItem(String fullItemStreamId) {
        return grClient.removeTagFromItem("user/-/state/com.google/starred", fullItemStreamId);
    }

    /**
     * Removes the starred state tag from all ids in one request.
     */
    public Observable<String[]> unstarItems(List<String> itemIds) {
        final String[] itemIdArrays = itemIds.toArray(new String[0]);
        return grClient.removeTagsFromItems("user/-/state/com.google/starred", itemIds);
    }

    public Observable<Void> renameSubscription(String subscriptionId, String newName) {
        return grClient.renameSubscription(subscriptionId, newName);
    }

    public Observable<Void> renameTag(String oldLabelId, String newLabelId) {
        return grClient.renameTag(oldLabelId, newLabelId);
    }

    public Observable<Void> addSubscription(String feedUrl) {
        return grClient.quickAddSubscription(feedUrl);
    }

    public Observable<Subscription> unsubscribe(final Subscription subscription) {
        return grClient.unsubscribe(subscription);
    }

    public Observable<String[]> unsubscribeAll(final List<String> feedIds) {
        return grClient.unsubscribeAll(feedIds);
    }

    public Observable<Void> deleteTag(String tagId) {
        return grClient.deleteTag(tagId);
    }

    public Observable<Void> editSubscriptionLabels(String subscriptionId, List<String> labelsToAdd,
                                          List<String> labelsToRemove) {
        return grClient.editSubscription(subscriptionId, labelsToAdd, labelsToRemove);
    }

    public List<String> getItemIds() throws IOException {
        return grClient.getItemIds();
    }

    /**
     * Asks for up to 1000 starred items per page: a null continuation gets the first page,
     * otherwise the page after that token.
     */
    public GrStreamContent getStarredStream(String continuation) throws IOException {
        if (continuation != null) {
            return grClient.getStarredItemsContinuation(1000, continuation);
        }
        return grClient.getStarredItems(1000);
    }

    /**
     * Same paging rule as getStarredStream, applied to one subscription's stream; the endpoint
     * excludes read items.
     */
    public GrStreamContent getFeedStream(String subscriptionId, String continuation) throws IOException {
        if (continuation != null) {
            return grClient.getFeedItemsContinuation(subscriptionId, 1000, continuation);
        }
        return grClient.getFeedItems(subscriptionId, 1000);
    }

    public List<GrSubscription> getSubscriptions() throws IOException {
        return grClient.getSubscriptions();
    }

    /**
     * Index 0 of the result holds labels and index 1 holds every server tag, as built by
     * GrClient.getCategories.
     */
    public List<Category>[] getCategories(Account account, ArrayList<Category> stateLabels) throws IOException {
        return grClient.getCategories(account, stateLabels);
    }

    /**
     * Picks one of four requests, each for 1000 items with read items excluded. With
     * lastUpdatedTimestamp 0 and no continuation it asks for the unread stream. With a timestamp
     * of 1700 and no continuation it passes 1700 as the epoch-seconds bound. A non-null
     * continuation adds that token to either form, and a timestamp of 0 or below counts as none.
     */
    public GrStreamContent getStreamPage(long lastUpdatedTimestamp, String continuation) throws IOException {
        if (continuation != null) {
            if (lastUpdatedTimestamp > 0) {
                return grClient.getItemsSinceContinuation(1000, lastUpdatedTimestamp, continuation);
            }
            return grClient.getItemsContinuation(1000, continuation);
        }
        if (lastUpdatedTimestamp > 0) {
            return grClient.getItemsSince(1000, lastUpdatedTimestamp);
        }
        return grClient.getUnreadItems(1000);
    }

    public GrStreamContent getItemsByIds(List<String> ids) throws IOException {
        return grClient.getItemsByIds(ids);
    }
}

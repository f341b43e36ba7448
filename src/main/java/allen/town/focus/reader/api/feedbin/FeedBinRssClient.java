/*
 * Talks to the Feedbin v2 API for one account. login checks a user name and password against the
 * authentication endpoint and turns them into an Account whose access token is the encoded
 * credential pair. Every later call goes through feedbinApi, whose OkHttp interceptor adds a Basic
 * header from the shared accessToken field. On a 401 or 403 the interceptor asks the SyncService
 * for a new token and retries once. Read methods run calls synchronously and return lists. Write
 * methods wrap blocking calls in Observables that emit the affected ids after every request
 * succeeds, and bulk read and star changes go out in chunks of 1000 ids.
 */
package allen.town.focus.reader.api.feedbin;

import allen.town.focus.reader.SyncApi;
import allen.town.focus.reader.api.ApiRequestException;
import allen.town.focus.reader.api.Gr.GrApi;
import allen.town.focus.reader.data.AccessToken;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.AutoParcelAdapterFactory;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.util.DateFormatter;
import allen.town.focus.reader.util.NetworkUtils;
import allen.town.focus.reader.util.ListUtils;
import allen.town.focus_common.util.Logger;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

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
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Client for the Feedbin v2 REST API. In this class only the Account constructor builds
 * feedbinApi; the credentials constructor builds just authApi, which is all login needs.
 */
public class FeedBinRssClient implements SyncApi {
    /**
     * Built by both constructors; used only by login.
     */
    private FeedBinAuthApi authApi;

    /**
     * Set only by the Account constructor through createApi; every call except login goes through
     * it.
     */
    protected FeedBinApi feedbinApi;

    private String serverUrl;

    private String userName;
    private String password;
    /**
     * Holds the Base64 credential pair that goes into every Authorization header. login replaces
     * it, and so does the interceptor after a renewal.
     */
    private AccessToken accessToken;
    /**
     * Supplies renewed tokens to the interceptor; only the Account constructor sets it.
     */
    private SyncService accountService;

    /**
     * Restores a signed-in client from a stored Account and builds both the authorized feedbinApi
     * and the auth API against the same server.
     */
    public <T extends GrApi> FeedBinRssClient(final Account account, final SyncService accountService) {
        this.accountService = accountService;
        this.serverUrl = account.server();
        this.userName = account.userName();
        this.password = account.passWord();
        // createApi reads serverUrl for its base URL, so the fields must be assigned before this
        // call.
        createApi(account.accessToken());
        createAuthApi(serverUrl);
    }


    /**
     * Used to log in before an account exists; only authApi is built.
     */
    public FeedBinRssClient(String serverUrl, String userName, String passWord) {
        // A null or empty server falls back to the public Feedbin host, and login later stores
        // that host in the Account.
        this.serverUrl = TextUtils.isEmpty(serverUrl) ? "https://api.feedbin.com/" : serverUrl;
        this.userName = userName;
        this.password = passWord;
        createAuthApi(this.serverUrl);
    }


    /**
     * Builds feedbinApi with a Gson converter that leaves field names unchanged, AutoParcel
     * support, epoch-second dates and the RxJava adapter. It runs on an OkHttp client with
     * 50-second connect and read timeouts and the auth interceptor.
     */
    private void createApi(final AccessToken accessToken) {
        this.accessToken = accessToken;

        final Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(serverUrl)
                       .addConverterFactory(GsonConverterFactory.create(
                       com.hjq.gson.factory.GsonFactory.newGsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                                                 .registerTypeAdapterFactory(new AutoParcelAdapterFactory())
                                                 // dates are exchanged as epoch seconds
                                                 .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                                                     @Override
                                                     public void write(final JsonWriter out,
                                                                       final Date value)
                                                     throws IOException {
                                                         if (value == null) {
                                                             out.nullValue();
                                                         } else {
                                                             // Integer division drops the milliseconds and the
                                                             // seconds are written as a JSON string; for example,
                                                             // 1999 ms becomes "1".
                                                             String dateStr = String.valueOf(value.getTime() / 1000);
                                                             out.value(dateStr);
                                                         }
                                                     }

                                                     @Override
                                                     public Date read(final JsonReader in)
                                                     throws IOException {
                                                         // Reads the value as a number, so 5 becomes a Date
                                                         // at 5000 ms. A JSON null is consumed before
                                                         // returning null, which keeps the reader in step.
                                                         if (in.peek() != JsonToken.NULL) {
                                                             final long s = in.nextLong();
                                                             return new Date(s * 1000);
                                                         }
                                                         in.nextNull();
                                                         return null;
                                                     }
                                                 }).create()))
                       .addCallAdapterFactory(retrofit2.adapter.rxjava.RxJavaCallAdapterFactory.create());
        final OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectTimeout(50, TimeUnit.SECONDS)
                .readTimeout(50, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                // The first attempt uses the token held at that moment.
                                Response response = chain.proceed(addAuthHeader(chain));
                                // Any other status, including other errors, goes back to the
                                // caller untouched.
                                if (response.code() == 401 || response.code() == 403) {
                                    // Request not authorized, might be a revoked token
                                    Logger.debug("Expired access token try to refresh again");
                                    // close dump body
                                    response.close();

                                    // try again with synchronous call
                                    FeedBinRssClient.this.accessToken = accountService.renewAccessToken();

                                    // The second attempt rebuilds the header from the renewed
                                    // token. Its response is returned whatever its status, so a
                                    // token that is still rejected does not loop.
                                    return chain.proceed(addAuthHeader(chain));
                                }

                                return response;
                            }
                        }
                );
        // The interceptor belongs to this client only, so authApi requests get no automatic
        // header.
        feedbinApi = retrofitBuilder.client(client.build()).build().create(FeedBinApi.class);
    }

    /**
     * No interceptor here: login passes its credentials explicitly, and no access token exists
     * yet.
     */
    private void createAuthApi(final String serverUrl) {
        final Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(serverUrl)
                       .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                                                                                .setFieldNamingPolicy(
                                                                                FieldNamingPolicy.IDENTITY)
                                                                                .registerTypeAdapterFactory(
                                                                                new AutoParcelAdapterFactory())
                                                                                .create()))
                       .addCallAdapterFactory(retrofit2.adapter.rxjava.RxJavaCallAdapterFactory.create());

        final OkHttpClient.Builder client = new OkHttpClient.Builder();

        authApi = retrofitBuilder.client(client.build()).build().create(FeedBinAuthApi.class);
    }

    /**
     * accessToken must be set before any feedbinApi call; after login its value is the Base64
     * "user:password" pair.
     */
    private Request addAuthHeader(final Interceptor.Chain chain) {
        // addHeader appends to chain.request(), which is always the original request without a
        // header. The retry therefore carries a single Authorization header, not two.
        return chain.request().newBuilder()
                    .addHeader("Authorization", String.format("Basic %s", accessToken.accessToken()))
                    .build();
    }

    /**
     * NO_WRAP keeps the Base64 output on one line, because a line break would make the header
     * value invalid. The bytes come from the platform default charset.
     */
    private String encodeCredentials(String userName, String password) {
        String credentials = userName + ":" + password;
        return Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Always throws an ApiRequestException with status 400. This client renews its token through
     * SyncService in the interceptor instead.
     */
    @Override
    public AccessToken refreshAccessToken(AccessToken accessToken) throws IOException {
        throw new ApiRequestException("", 400);
    }

    @Override
    public Observable<Account> login(Activity activity) {
        // Encoded once and reused, so the header sent and the token stored are the same string.
        final String credentials = encodeCredentials(userName, password);
        return authApi.authenticate("Basic " + credentials).flatMap(new Func1<ResponseBody, Observable<Account>>() {
            @Override
            public Observable<Account> call(ResponseBody body) {
                // The token is set only after the server accepts the credentials. A rejected login
                // reaches the subscriber as an error and leaves the field unchanged.
                FeedBinRssClient.this.accessToken = AccessToken.from(credentials, "");
                // The account id is the user name plus getIdSuffix(); for example, "reader1" gives
                // "reader1_FeedBin".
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

    public Account.Type getType() {
        return Account.Type.FEEDBIN;
    }


    /**
     * Appended to the user name to form the account id in login.
     */
    public String getIdSuffix() {
        return "_FeedBin";
    }

    /**
     * Runs the call synchronously; unsubscribeAll calls it inside fromCallable.
     */
    public List<FeedbinSubscription> getSubscriptionList()
    throws IOException {
        return NetworkUtils.execute(feedbinApi.getSubscriptions());
    }

    /**
     * Sends both names in one POST body. As with the other Retrofit Observables, nothing is sent
     * until the result is subscribed.
     */
    public Observable<Void> renameTag(final String oldName, final String newName) {
        final FeedBinTagRename feedBinTagRename = new FeedBinTagRename();
        feedBinTagRename.setOld_name(oldName);
        feedBinTagRename.setNew_name(newName);
        return feedbinApi.renameTag(feedBinTagRename);
    }

    public Observable<Void> deleteTagByName(String tag) {
        FeedBinTagDelete feedBinTagDelete = new FeedBinTagDelete();
        feedBinTagDelete.setName(tag);
        return feedbinApi.deleteTag(feedBinTagDelete);
    }

    public Observable<Void> subscribe(final String url) {
        // Drops anything before the first "http"; for example, a "feed/" prefix in front of the
        // address is removed.
        String feedUrl = url.substring(url.indexOf("http"));
        FeedBinSubSubscripe subSubscripe = new FeedBinSubSubscripe();
        subSubscripe.setFeed_url(feedUrl);
        return feedbinApi.createSubscription(subSubscripe);
    }

    public Observable<Subscription> unsubscribe(final Subscription sub) {
        // Deletes by the Subscription's feedId and maps the single Void item back to the
        // Subscription that was passed in.
        return feedbinApi.deleteSubscription(sub.feedId()).map(new Func1<Void, Subscription>() {
            @Override
            public Subscription call(final Void aVoid) {
                return sub;
            }
        });
    }

    /**
     * Looks up the given feed ids in the server's subscription list and deletes each match. When
     * all deletes finish, it emits every given id, including ids that matched nothing. An empty
     * list sends no request and emits an empty array.
     */
    public Observable<String[]> unsubscribeAll(final List<String> subIds) {
        // The queue keeps feed ids; each is sent as its subscription's own id, as unsubscribe() sends it.
        return (subIds.isEmpty() ? Observable.<FeedbinSubscription>empty()
                      : Observable.fromCallable(() -> getSubscriptionList()).flatMap(Observable::from))
                      .filter(subscription -> subIds.contains(String.valueOf(subscription.getFeed_id())))
                      .flatMap(new Func1<FeedbinSubscription, Observable<Void>>() {
                          @Override
                          public Observable<Void> call(FeedbinSubscription sr) {
                              // flatMap subscribes to each delete; the first failure ends the
                              // stream with that error.
                              return feedbinApi.deleteSubscription(sr.getId());
                          }
                      })
                      .toList()
                      .map(new Func1<List<Void>, String[]>() {
                          @Override
                          public String[] call(List<Void> voids) {
                              return subIds.toArray(new String[subIds.size()]);
                          }
                      });
    }


    /**
     * Each of these Observable methods wraps a blocking helper in Observable.create, so its
     * requests run on the subscribing scheduler. Each call gets its own FeedBinMarker.
     */
    public Observable<String[]> markEntriesUnreadObservable(final List<String> ids) {
        final FeedBinMarker marker = new FeedBinMarker();
        return Observable.create(emitter -> markEntriesUnread(ids, marker, emitter));
    }


    public Observable<String[]> starEntriesObservable(final List<String> ids) {
        final FeedBinMarker marker = new FeedBinMarker();
        return Observable.create(emitter -> starEntries(ids, marker, emitter));
    }

    public Observable<String> starEntryObservable(final String id) {
        final FeedBinMarker marker = new FeedBinMarker();
        return Observable.create(emitter -> starEntry(marker, id, emitter));
    }

    public Observable<String[]> markEntriesReadObservable(final List<String> ids) {
        final FeedBinMarker marker = new FeedBinMarker();

        return Observable.create(emitter -> markEntriesRead(ids, marker, emitter));
    }


    public Observable<Void> renameSubscription(final String feedId, final String newTitle) {
        FeedBinSubUpdate update = new FeedBinSubUpdate();
        // The prefix "user/-/label/" is stripped, so "user/-/label/News" is sent as "News".
        update.setTitle(newTitle.replace("user/-/label/", ""));
        return feedbinApi.updateSubscription(feedId, update);
    }


    @Override
    public List<FeedEntry> fetchTagEntries(final Account account, final String subId) throws IOException {
        return null;
    }


    public Observable<String> unstarEntryObservable(final String id) {
        final FeedBinMarker marker = new FeedBinMarker();
        return Observable.create(emitter -> unstarEntry(marker, id, emitter));
    }


    public Observable<String[]> unstarEntriesObservable(final List<String> ids) {
        final FeedBinMarker marker = new FeedBinMarker();
        return Observable.create(emitter -> unstarEntries(ids, marker, emitter));
    }

    /**
     * A null result gives an empty list; each id becomes its decimal string, so 123 becomes "123".
     */
    public List<String> getUnreadEntryIdList()
    throws IOException {
        List<String> unreadIds = ListUtils.newArrayList();
        final List<Long> results = NetworkUtils.execute(feedbinApi.getUnreadEntryIds());
        if (results == null) {
            return unreadIds;
        }
        for (Long i : results) {
            unreadIds.add(String.valueOf(i));
        }
        return unreadIds;
    }

    public List<FeedbinItem> getFeedItems(final String subId)
    throws IOException {
        return NetworkUtils.execute(feedbinApi.getFeedEntries(subId));
    }

    /**
     * Only feedId, entryIds, unread and top are read. A non-empty entryIds is appended to the
     * caller's top list before any request is made.
     */
    public Observable<Void> createTagging(String feedId, List<String> unreadIds, List<String> topIds, String entryIds,
                                 List<String> unread,
                                 List<String> top) {
        FeedBinCreateTagging tagging = new FeedBinCreateTagging();
        if (!TextUtils.isEmpty(entryIds)) {
            top.add(entryIds);
        }
        return Observable.create(emitter -> applyTagging(top, tagging, feedId, unread, emitter));
    }

    /**
     * Posts one tagging per name in top, then deletes each tagging id in unread, in order and on
     * the subscribing thread. An IOException stops the remaining requests and is emitted as the
     * error. Requests already sent stay applied.
     */
    private void applyTagging(List<String> top, FeedBinCreateTagging tagging, String feedId, List<String> unread,
                              Subscriber<? super Void> emitter) {
        try {
            if (top.size() > 0) {
                for (String t : top) {
                    // One FeedBinCreateTagging is reused; each synchronous call completes before
                    // the next iteration overwrites its fields.
                    tagging.setFeed_id(feedId);
                    tagging.setName(t);
                    NetworkUtils.execute(feedbinApi.createTagging(tagging));
                }
            }
            if (unread.size() > 0) {
                for (String tt : unread) {
                    NetworkUtils.execute(feedbinApi.deleteTagging(tt));
                }
            }
            // A single null item signals success for the Observable of Void.
            emitter.onNext(null);
            emitter.onCompleted();
        } catch (IOException e) {
            emitter.onError(e);
        }
    }

    public List<FeedbinItem> getItemsSince(long since)
    throws IOException {
        // A since of zero or less asks for entries after a fixed early date, which requests every
        // unread entry.
        String formattedDate =
        since > 0 ? DateFormatter.toIso8601(since) : "1980-01-01T00:00:00.000000Z";
        return NetworkUtils.execute(feedbinApi.getEntriesSince(formattedDate));
    }


    public List<FeedbinCategory> getCategories()
    throws IOException {
        return NetworkUtils.execute(feedbinApi.getCategories());
    }

    /**
     * Sends ids in chunks of at most 1000; for 2500 ids, the subList bounds are 0-1000, 1000-2000
     * and 2000-2500. An empty list sends nothing but still emits an empty array. An IOException
     * stops the later chunks and leaves earlier chunks applied.
     */
    private void markEntriesRead(List<String> ids, FeedBinMarker marker, Subscriber<? super String[]> emitter) {
        try {
            int total = ids.size();
            int step = 1000;
            int limit = Math.min(step, total);
            for (int i = 0; i < total; i+= step) {
                // The marker is reused; only its unread list changes for each chunk.
                marker.setUnread_entries(ids.subList(i, limit));
                NetworkUtils.execute(feedbinApi.deleteUnreadEntries(marker));
                // limit stays one step ahead of i and is capped at total, so the last subList ends
                // exactly at the list's end.
                limit = Math.min(limit + step, total);
            }
            emitter.onNext(ids.toArray(new String[0]));
            emitter.onCompleted();
        } catch (IOException e) {
            emitter.onError(e);
        }
    }

    /**
     * Same chunking as markEntriesRead, posting each chunk to create stars.
     */
    private void starEntries(List<String> ids, FeedBinMarker marker, Subscriber<? super String[]> emitter) {
        try {
            int total = ids.size();
            int step = 1000;
            int limit = Math.min(step, total);
            for (int i = 0; i < total; i+= step) {
                marker.setStarred_entries(ids.subList(i, limit));
                NetworkUtils.execute(feedbinApi.createStarredEntries(marker));
                limit = Math.min(limit + step, total);
            }
            emitter.onNext(ids.toArray(new String[0]));
            emitter.onCompleted();
        } catch (IOException e) {
            emitter.onError(e);
        }
    }

    /**
     * Single-id form: sends a one-element list and emits the id on success.
     */
    private void starEntry(FeedBinMarker marker, String id, Subscriber<? super String> emitter) {
        try {
            marker.setStarred_entries(new ArrayList<String>(){{add(id);}});
            NetworkUtils.execute(feedbinApi.createStarredEntries(marker));
            emitter.onNext(id);
            emitter.onCompleted();
        } catch (IOException e) {
            emitter.onError(e);
        }
    }

    /**
     * Same chunking as markEntriesRead, but creates unread marks instead of removing them.
     */
    private void markEntriesUnread(List<String> ids, FeedBinMarker marker, Subscriber<? super String[]> emitter) {
        try {
            int total = ids.size();
            int step = 1000;
            int limit = Math.min(step, total);
            for (int i = 0; i < total; i+= step) {
                marker.setUnread_entries(ids.subList(i, limit));
                NetworkUtils.execute(feedbinApi.createUnreadEntries(marker));
                limit = Math.min(limit + step, total);
            }
            emitter.onNext(ids.toArray(new String[0]));
            emitter.onCompleted();
        } catch (IOException e) {
            emitter.onError(e);
        }
    }

    /**
     * Same chunking as markEntriesRead, posting each chunk to the path that removes stars.
     */
    private void unstarEntries(List<String> ids, FeedBinMarker marker, Subscriber<? super String[]> emitter) {
        try {
            int total = ids.size();
            int step = 1000;
            int limit = Math.min(step, total);
            for (int i = 0; i < total; i+= step) {
                marker.setStarred_entries(ids.subList(i, limit));
                NetworkUtils.execute(feedbinApi.deleteStarredEntries(marker));
                limit = Math.min(limit + step, total);
            }
            emitter.onNext(ids.toArray(new String[0]));
            emitter.onCompleted();
        } catch (IOException e) {
            emitter.onError(e);
        }
    }

    /**
     * Mirrors starEntry, using the path that removes stars.
     */
    private void unstarEntry(FeedBinMarker marker, String id, Subscriber<? super String> emitter) {
        try {
            marker.setStarred_entries(new ArrayList<String>(){{add(id);}});
            NetworkUtils.execute(feedbinApi.deleteStarredEntries(marker));
            emitter.onNext(id);
            emitter.onCompleted();
        } catch (IOException e) {
            emitter.onError(e);
        }
    }

    /**
     * Fetches starred entries whether read or not, in one request of up to 10000 entries.
     */
    public List<FeedbinItem> getStarredItems()
    throws IOException {
        return NetworkUtils.execute(feedbinApi.getStarredEntries());
    }
}

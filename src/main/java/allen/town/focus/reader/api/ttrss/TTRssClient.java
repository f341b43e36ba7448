/*
 * Implements SyncApi over a JSON API in which every request is a POST to api/ carrying a session
 * id inside its body. Two Retrofit stacks are built. loginApi exists from either constructor and
 * turns the stored credentials into a session id. api, built by initAuthenticatedClient, serves
 * every other call and is set only by the Account constructor or by a successful login(). Both
 * stacks share an interceptor that scans the start of each response for error markers and throws
 * on some of them. Request builders read the accessToken field at call time, so a renewed or newly
 * issued token applies to every later request.
 */
package allen.town.focus.reader.api.ttrss;

import allen.town.focus.reader.SyncApi;
import allen.town.focus.reader.api.ApiRequestException;
import allen.town.focus.reader.data.AccessToken;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.AutoParcelAdapterFactory;
import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.data.Subscription;
import allen.town.focus.reader.service.SyncService;
import allen.town.focus.reader.util.ListJoinUtils;
import allen.town.focus.reader.util.NetworkUtils;
import allen.town.focus.reader.util.ListUtils;

import allen.town.focus_common.util.Logger;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.functions.Func1;

public class TTRssClient implements SyncApi {
	private SyncService syncService;
	private TTRssLoginApi loginApi;
	/**
	 * Null until initAuthenticatedClient runs; with the three-string constructor that happens only
	 * inside login().
	 */
	private TTRssApi api;
	private Account account;
	/**
	 * Session token read by each request builder; replaced by login() and by the authenticated
	 * interceptor when the server reports NOT_LOGGED_IN.
	 */
	private AccessToken accessToken;
	private String serverUrl;
	private String userName;
	private String passWord;

	/**
	 * Restores a saved account: its stored token goes straight into the authenticated client, so
	 * API calls work without calling login(), and syncService supplies renewed tokens.
	 */
	public TTRssClient(final Account account, final SyncService syncService) {
		this.syncService = syncService;
		this.account = account;
		this.serverUrl = account.server();
		this.userName = account.userName();
		this.passWord = account.passWord();
		AccessToken accessToken = account.accessToken();
		initAuthenticatedClient(accessToken);
		initClient(serverUrl);
	}

	/**
	 * Builds only the login client; account, syncService, accessToken and api stay null, and
	 * login() sets accessToken and api before any other call can use them.
	 */
	public TTRssClient(String serverUrl, String userName, String passWord) {
		this.serverUrl = serverUrl;
		this.userName = userName;
		this.passWord = passWord;
		initClient(serverUrl);
	}

	private void initAuthenticatedClient(AccessToken accessToken) {
		this.accessToken = accessToken;
		// The Date adapter uses whole seconds on the wire; only this stack registers it, and the
		// login stack does not.
		final Retrofit.Builder retrofitBuilder = new Retrofit.Builder().baseUrl(serverUrl).addConverterFactory(GsonConverterFactory.create(
						new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).registerTypeAdapterFactory(new AutoParcelAdapterFactory()).registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
							@Override
							public void write(JsonWriter out, Date value) throws IOException {
								if (value == null) {
									out.nullValue();
								} else {
									// Integer division drops the milliseconds, so 1500 ms is
									// written as the string "1".
									String seconds = String.valueOf(value.getTime() / 1000);
									out.value(seconds);
								}
							}

							@Override
							public Date read(JsonReader in) throws IOException {
								if (in.peek() != JsonToken.NULL) {
									// Reads seconds as a number and scales them back, so 1 becomes
									// 1000 ms; a JSON null becomes a null Date.
									return new Date(in.nextLong() * 1000L);
								}
								in.nextNull();
								return null;
							}
						}).create())).addCallAdapterFactory(RxJavaCallAdapterFactory.create());

		final OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).addInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				final Response response = chain.proceed(chainRequest(chain));
				ResponseBody responseBody = response.body();
				final BufferedSource source = responseBody.source();
				source.request(Long.MAX_VALUE); // Buffer the entire body.
				Buffer buffer = source.buffer();
				Charset charset = StandardCharsets.UTF_8;
				MediaType contentType = responseBody.contentType();
				if (contentType != null) {
					charset = contentType.charset(StandardCharsets.UTF_8);
				}
				// clone() reads a copy, leaving the buffered bytes intact for the Gson converter
				// that consumes the body afterwards.
				String bodyString = buffer.clone().readString(charset);
				// Only the first 88 characters are searched, so an error marker that starts later
				// is not matched; shorter or empty bodies are searched whole.
				if (!TextUtils.isEmpty(bodyString) && bodyString.length() > 88) {
					bodyString = bodyString.substring(0, 88);
				}
				// Throwing here fails the call before conversion, so callers see
				// ApiRequestException instead of a parsed response.
				if (bodyString.contains("\"error\":\"API_DISABLED")) {
					throw new ApiRequestException("API_DISABLED", 400);
				} else if (bodyString.contains("\"error\":\"LOGIN_ERROR")) {
					throw new ApiRequestException("username or password is incorrect", 400);
				} else if (bodyString.contains("\"error\":\"NOT_LOGGED_IN")) {
					// Stores a renewed token but still returns this same response; the request is
					// not repeated, so only requests built afterwards carry the new session.
					TTRssClient.this.accessToken = syncService.renewAccessToken();
				}
				return response;
			}
		}).build();
		api = retrofitBuilder.client(okHttpClient).build().create(TTRssApi.class);
	}

	/**
	 * Same interceptor as the authenticated stack, minus the NOT_LOGGED_IN renewal and the Date
	 * adapter; used only for the login endpoints.
	 */
	private void initClient(String serverUrl) {
		final Retrofit.Builder retrofitBuilder = new Retrofit.Builder().baseUrl(serverUrl)
						.addConverterFactory(GsonConverterFactory.create(
										new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
														.registerTypeAdapterFactory(new AutoParcelAdapterFactory())
														.create()))
						.addCallAdapterFactory(RxJavaCallAdapterFactory.create());

		final OkHttpClient okHttpClient = new OkHttpClient.Builder()
						.connectTimeout(30, TimeUnit.SECONDS)
						.readTimeout(30, TimeUnit.SECONDS)
						.addInterceptor(new Interceptor() {
							@Override
							public Response intercept(Chain chain) throws IOException {
								final Response response = chain.proceed(chain.request());
								ResponseBody responseBody = response.body();
								final BufferedSource source = responseBody.source();
								source.request(Long.MAX_VALUE); // Buffer the entire body.
								Buffer buffer = source.buffer();
								Charset charset = StandardCharsets.UTF_8;
								MediaType contentType = responseBody.contentType();
								if (contentType != null) {
									charset = contentType.charset(StandardCharsets.UTF_8);
								}
								String bodyString = buffer.clone().readString(charset);
								if (!TextUtils.isEmpty(bodyString) && bodyString.length() > 88) {
									bodyString = bodyString.substring(0, 88);
								}
								if (bodyString.contains("\"error\":\"API_DISABLED")) {
									throw new ApiRequestException("API_DISABLED", 400);
								} else if (bodyString.contains("\"error\":\"LOGIN_ERROR")) {
									throw new ApiRequestException("username or password is incorrect", 400);
								}
								return response;
							}
						}).build();
		loginApi = retrofitBuilder.client(okHttpClient).build().create(TTRssLoginApi.class);
	}

	/**
	 * The session id travels in each JSON body, so nothing is added to the outgoing request here.
	 */
	private Request chainRequest(Interceptor.Chain chain) {
		return chain.request();
	}

	/**
	 * Sends one update for a single id and, once any reply arrives, emits the input string; the
	 * reply content is ignored, so any response that passes the interceptor counts as success.
	 */
	private Observable<String> updateArticle(int field, int mode, final String articleIds) {
		final UpdateArticle updateArticle = new UpdateArticle(accessToken.accessToken());
		updateArticle.setArticle_ids(articleIds);
		updateArticle.setField(field);
		updateArticle.setMode(mode);
		return api.updateArticleField(updateArticle).flatMap(new Func1<TTRssResponse<UpdateArticleResult>, Observable<String>>() {
			@Override
			public Observable<String> call(TTRssResponse<UpdateArticleResult> response) {
				return Observable.just(articleIds);
			}
		});
	}

	private Observable<String[]> updateArticles(int field, int mode, final List<String> articleIds) {
		// toArray copies the ids before the request, so the emitted array matches what was sent
		// even if the list changes later.
		final String[] ids = articleIds.toArray(new String[0]);
		final UpdateArticle updateArticle = new UpdateArticle(accessToken.accessToken());
		// The ids go out as one comma-joined string, e.g. ["3","9"] becomes "3,9", so the whole
		// batch is one request.
		updateArticle.setArticle_ids(ListJoinUtils.join(articleIds, ","));
		updateArticle.setField(field);
		updateArticle.setMode(mode);
		return api.updateArticleField(updateArticle).flatMap(new Func1<TTRssResponse<UpdateArticleResult>, Observable<String[]>>() {
			@Override
			public Observable<String[]> call(TTRssResponse<UpdateArticleResult> response) {
				return Observable.just(ids);
			}
		});
	}

	public Observable<String[]> markArticlesRead(List<String> ids) {
		// Read and unread share field 2 and differ only in mode (0 here, 1 in markArticlesUnread);
		// starring uses field 0, with mode 1 to star and 0 to unstar.
		return this.updateArticles(2, 0, ids);
	}

	public Observable<String> starArticle(String articleId) {
		return this.updateArticle(0, 1, articleId);
	}

	public Observable<String[]> starArticles(List<String> articleIds) {
		return this.updateArticles(0, 1, articleIds);
	}

	public Observable<String[]> markArticlesUnread(List<String> ids) {
		return this.updateArticles(2, 1, ids);
	}

	public Observable<String> unstarArticle(String articleId) {
		return this.updateArticle(0, 0, articleId);
	}

	public Observable<String[]> unstarArticles(final List<String> articleIds) {
		return this.updateArticles(0, 0, articleIds);
	}

	public Observable<Void> subscribe(String feedUrl) {
		final SubscribeToFeed subscribeToFeed = new SubscribeToFeed(this.accessToken.accessToken());
		// Drops anything before the first "http", so a prefix such as feed/ is removed; if "http"
		// is absent, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
		subscribeToFeed.setFeed_url(feedUrl.substring(feedUrl.indexOf("http")));
		return api.subscribeFeed(subscribeToFeed);
	}

	public Observable<Subscription> unsubscribe(final Subscription subscription) {
		final UnsubscribeFeed unsubscribeFeed = new UnsubscribeFeed(this.accessToken.accessToken());
		unsubscribeFeed.setFeedId(subscription.id());
		// The reply body is Void, so the caller's own subscription object is passed through to
		// identify what was removed.
		return api.unsubscribeFeed(unsubscribeFeed).map(new Func1<Void, Subscription>() {
			@Override
			public Subscription call(final Void result) {
				return subscription;
			}
		});
	}

	public Observable<String[]> unsubscribeAll(final List<String> subscriptionIds) {
		// flatMap starts one unsubscribe request per id without waiting for the previous one; an
		// error from any of them fails the whole Observable.
		return Observable.from(subscriptionIds).flatMap(new Func1<String, Observable<Void>>() {
					@Override
					public Observable<Void> call(String subscriptionId) {
						final UnsubscribeFeed unsubscribeFeed = new UnsubscribeFeed(accessToken.accessToken());
						unsubscribeFeed.setFeedId(subscriptionId);
						return api.unsubscribeFeed(unsubscribeFeed);
					}
				}).toList().map(new Func1<List<Void>, String[]>() {
					@Override
					public String[] call(final List<Void> result) {
						return subscriptionIds.toArray(new String[subscriptionIds.size()]);
					}
				});
	}

	@Override
	public AccessToken refreshAccessToken(AccessToken currentToken) throws IOException {
		LoginParam getLoginApiToken = new LoginParam();
		getLoginApiToken.setUser(userName);
		getLoginApiToken.setPassword(passWord);
		TTRssResponse<TTRSSLoginResult> response = NetworkUtils.execute(loginApi.loginCall(getLoginApiToken));
		String newToken = extractSessionId(response);
		Logger.debug("New access token obtained");
		return AccessToken.from(newToken, "");
	}

	@Override
	public Observable<Account> login(Activity activity) {
		LoginParam getLoginApiToken = new LoginParam();
		getLoginApiToken.setUser(userName);
		getLoginApiToken.setPassword(passWord);
		return loginApi.loginObservable(getLoginApiToken).flatMap(new Func1<TTRssResponse<TTRSSLoginResult>, Observable<Account>>() {
			@Override
			public Observable<Account> call(TTRssResponse<TTRSSLoginResult> response) {
				String sessionId;
				try {
					// A reply without content makes extractSessionId throw, and that exception is
					// turned into an Observable error instead of escaping the operator.
					sessionId = extractSessionId(response);
				} catch (Exception e) {
					Logger.error(e, "");
					return Observable.error(e);
				}
				accessToken = AccessToken.from(sessionId, "");
				// Builds api here, so a client created from raw credentials can serve API calls
				// once this emits.
				initAuthenticatedClient(accessToken);
				// The account id is the user name plus "_TTRss", e.g. "reader" becomes
				// "reader_TTRss", and the label repeats the user name.
				Account account = Account.builder(Account.Type.TTRSS).accessToken(accessToken).userName(userName)
								.passWord(passWord).server(serverUrl).label(userName).id(userName + "_TTRss").build();
				return Observable.just(account);
			}
		});
	}

	@Override
	public List<FeedEntry> fetchTagEntries(Account account, String feedId) throws IOException {
		// Fetches every article of one feed with content and stamps each with the passed account's
		// id; null content yields an empty list, not null.
		final GetHeadlines getHeadlines = new GetHeadlines(accessToken.accessToken());
		getHeadlines.setFeed_id(feedId);
		getHeadlines.setIs_cat(false);
		getHeadlines.setShow_content(true);
		getHeadlines.setView_mode("all_articles");
		final TTRssResponse<List<TTRssEntry>> rssResponse = NetworkUtils.execute(api.getHeadlinesCall(getHeadlines));
		final List<TTRssEntry> entries = rssResponse.getContent();
		final List<FeedEntry> feedEntries = ListUtils.newArrayList();
		if (entries != null) {
			for (final TTRssEntry entry : entries) {
				final FeedEntry feedEntry = FeedEntry.builder(entry).accountId(account.id()).build();
				feedEntries.add(feedEntry);
			}
		}
		return feedEntries;
	}

	public Observable<Void> subscribeToCategory(final String feedUrl, final List<String> newCategoryIds, final List<String> removeCategoryIds, String currentCategoryId) {
		// With no current category, the first new category is used, e.g. null and ["5","7"] gives
		// "5"; with no new categories either, an empty id is sent.
		if (TextUtils.isEmpty(currentCategoryId)) {
			if (newCategoryIds.size() > 0) {
				currentCategoryId = newCategoryIds.get(0);
			} else {
				currentCategoryId = "";
			}
		}
		final SubscribeToFeed subscribeToFeed = new SubscribeToFeed(this.accessToken.accessToken());
		subscribeToFeed.setFeed_url(feedUrl);
		subscribeToFeed.setCategory_id(currentCategoryId);
		return api.subscribeFeed(subscribeToFeed);
	}

	public List<CategoryItem> getCategories() throws IOException {
		// Returns the response content as is, so a null body content reaches the caller unchanged.
		return NetworkUtils.execute(api.getCategoriesCall(new GetCategories(accessToken.accessToken()))).getContent();
	}

	public List<TTRssEntry> getAllHeadlines() throws IOException {
		final GetHeadlines getHeadlines = new GetHeadlines(accessToken.accessToken());
		// Unlike fetchTagEntries, the raw TTRssEntry list is returned, and null content passes
		// through.
		getHeadlines.setFeed_id("-1");
		getHeadlines.setIs_cat(false);
		getHeadlines.setShow_content(true);
		getHeadlines.setView_mode("all_articles");
		TTRssResponse<List<TTRssEntry>> rssResponse = NetworkUtils.execute(api.getHeadlinesCall(getHeadlines));
		return rssResponse.getContent();
	}

	public List<TTRssEntry> getUnreadHeadlines(String feedId) throws IOException {
		// Equivalent to getUnreadHeadlinesSince with sinceId "0".
		return getUnreadHeadlinesSince(feedId, "0");
	}

	public List<TTSubscription> getSubscriptions() throws IOException {
		return NetworkUtils.execute(api.getSubscriptionsCall(new GetSubscriptions(accessToken.accessToken()))).getContent();
	}

	public List<Category> getLabels() throws IOException {
		final List<Category> labels = ListUtils.newArrayList();
		List<CategoryItem> content = NetworkUtils.execute(api.getLabelsCall(new GetLabels(accessToken.accessToken()))).getContent();
		if (content != null) {
			for (CategoryItem item : content) {
				// Uses the account field, so this needs the Account constructor; each label
				// becomes a Category with an empty final value.
				labels.add(Category.from(item.getId(), account.id(), item.getCaption(), ""));
			}
		}
		return labels;
	}

	public List<TTRssEntry> getUnreadHeadlinesSince(String feedId, String sinceId) throws IOException {
		final GetHeadlines getHeadlines = new GetHeadlines(accessToken.accessToken());
		getHeadlines.setFeed_id(feedId);
		getHeadlines.setIs_cat(false);
		getHeadlines.setShow_content(true);
		// Differs from getAllHeadlines only in the "unread" view mode and in forwarding the
		// caller's since_id.
		getHeadlines.setView_mode("unread");
		getHeadlines.setSince_id(sinceId);
		TTRssResponse<List<TTRssEntry>> rssResponse = NetworkUtils.execute(api.getHeadlinesCall(getHeadlines));
		return rssResponse.getContent();
	}

	private String extractSessionId(TTRssResponse<TTRSSLoginResult> response) {
		// Dereferences the content without a check; null content raises NullPointerException,
		// which login() catches and refreshAccessToken lets propagate.
		return response.getContent().getSession_id();
	}

}

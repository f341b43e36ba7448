/*
 * Declares the Retrofit endpoints for the Feedly v3 REST API, which FeedlyProvider binds to its
 * base URL and OkHttp client. The provider runs the methods that return Call synchronously through
 * NetworkUtils during sync. The methods that return an rx Observable run through the RxJava call
 * adapter when they are subscribed. Several methods share one path and differ only in which form
 * fields or query parameters they send, so the provider picks the variant that matches the values
 * it has.
 */
package allen.town.focus.reader.api.feedly;

import allen.town.focus.reader.data.Category;
import allen.town.focus.reader.data.Subscription;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface FeedlyApiService {

    /**
     * Uses the same token endpoint as exchangeCodeForToken. The grant_type field selects the flow,
     * and the provider sends "refresh_token" here.
     */
    @POST("v3/auth/token")
    @FormUrlEncoded
    Call<FeedlyToken> refreshToken(@Field("refresh_token") String refresh_token,
                                   @Field("client_id") String client_id,
                                   @Field("client_secret") String client_secret,
                                   @Field("grant_type") String grant_type);

    @POST("v3/auth/token")
    @FormUrlEncoded
    Observable<FeedlyToken> exchangeCodeForToken(@Field("code") String code,
                                           @Field("client_id") String client_id,
                                           @Field("client_secret") String client_secret,
                                           @Field("redirect_uri") String redirect_uri,
                                           @Field("grant_type") String grant_type,
                                           @Field("state") String state);

    @GET("v3/profile")
    Observable<FeedlyProfile> fetchProfile();

    @POST("v3/categories/{id}")
    Observable<Void> renameCategory(@Path("id") String id, @Body FeedlyLabel label);

    @DELETE("v3/categories/{id}")
    Observable<Void> deleteCategory(@Path("id") String id);

    @GET("v3/categories")
    Call<List<Category>> getCategories();

    @GET("v3/subscriptions")
    Call<List<Subscription>> fetchSubscriptions();

    /**
     * createSubscription and updateSubscription post to the same path, so only the body the caller
     * builds tells them apart.
     */
    @POST("v3/subscriptions")
    Observable<Void> createSubscription(@Body FeedlySubscription subscription);

    @POST("v3/subscriptions")
    Observable<Void> updateSubscription(@Body FeedlySubscription subscription);

    @DELETE("v3/subscriptions/{id}")
    Observable<Void> deleteSubscription(@Path("id") String id);

    @GET("v3/tags")
    Call<List<Category>> fetchTags();

    @GET("v3/markers/reads")
    Call<FeedlyReadOperations> fetchReadOperations();

    /**
     * Adds a newerThan cutoff. The provider calls this only when its cutoff is above zero and uses
     * the unfiltered variant otherwise.
     */
    @GET("v3/markers/reads")
    Call<FeedlyReadOperations> fetchReadOperationsSince(@Query("newerThan") long newerThan);

    @POST("v3/markers")
    Observable<Void> postReadMarker(@Body FeedlyReadMarker marker);

    @GET("v3/streams/contents")
    Call<FeedlyStream> fetchStream(@Query("streamId") String streamId, @Query("count") int count, @Query("unreadOnly") boolean unreadOnly);

    @GET("v3/streams/contents")
    Call<FeedlyStream> fetchStreamContinuation(@Query("streamId") String streamId, @Query("count") int count, @Query("unreadOnly") boolean unreadOnly, @Query("continuation") String continuation);

    @GET("v3/streams/contents")
    Call<FeedlyStream> fetchStreamNewer(@Query("streamId") String streamId, @Query("count") int count, @Query("unreadOnly") boolean unreadOnly, @Query("newerThan") long newerThan);

    @GET("v3/streams/contents")
    Call<FeedlyStream> fetchStreamFiltered(@Query("streamId") String streamId, @Query("count") int count, @Query("unreadOnly") boolean unreadOnly, @Query("newerThan") long newerThan, @Query("continuation") String continuation);

    /**
     * count caps the number of results returned, and the provider always asks for 100.
     */
    @GET("v3/search/feeds")
    Observable<FeedlySearchResponse> searchFeeds(@Query("query") String query, @Query("count") int count);

}

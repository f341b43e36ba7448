/*
 * Declares the Feedbin v2 endpoints as a Retrofit interface, with paths relative to the base URL
 * that FeedBinRssClient supplies. Methods returning Call are run synchronously by the client
 * through NetworkUtils.execute. Those returning Observable rely on the RxJava call adapter
 * registered in the client's Retrofit builder. Gson writes request bodies with their field names
 * as written, so snake_case fields become the JSON keys. The Authorization header is added to
 * every request by the client's interceptor.
 */
package allen.town.focus.reader.api.feedbin;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface FeedBinApi {


    @GET("v2/subscriptions.json")
    Call<List<FeedbinSubscription>> getSubscriptions();

    @POST("v2/subscriptions.json")
    Observable<Void> createSubscription(
    @Body FeedBinSubSubscripe subSubscripe
    );

    @DELETE("v2/subscriptions/{id}.json")
    Observable<Void> deleteSubscription(
    @Path("id") String id
    );

    @POST("v2/subscriptions/{id}/update.json")
    Observable<Void> updateSubscription(
    @Path("id") String id,
    @Body FeedBinSubUpdate update
    );

    @GET("v2/taggings.json")
    Call<List<FeedbinCategory>> getCategories();

    @POST("v2/taggings.json")
    Call<Void> createTagging(
    @Body FeedBinCreateTagging createTagging
    );

    @DELETE("v2/taggings/{tagId}.json")
    Call<Void> deleteTagging(
    @Path("tagId") String tagId
    );

    /**
     * A DELETE with a JSON body needs the generic HTTP annotation with hasBody set, because the
     * plain DELETE annotation does not accept a Body parameter.
     */
    @HTTP(method = "DELETE", path = "v2/tags.json", hasBody = true)
    Observable<Void> deleteTag(
    @Body FeedBinTagDelete tag
    );

    @POST("v2/tags.json")
    Observable<Void> renameTag(
    @Body FeedBinTagRename rename
    );


    /**
     * The response is a bare JSON array of numeric entry ids, hence a List of Long.
     */
    @GET("v2/unread_entries.json")
    Call<List<Long>> getUnreadEntryIds();

    /**
     * The query options are fixed in the path; per_page of 10000 lets one request return up to
     * that many unread entries for the feed.
     */
    @GET("v2/feeds/{subId}/entries.json?read=false&include_enclosure=true&mode=extended&per_page=10000")
    Call<List<FeedbinItem>> getFeedEntries(
    @Path("subId") String subId
    );

    @GET("v2/entries.json?read=false&include_enclosure=true&mode=extended&per_page=10000")
    Call<List<FeedbinItem>> getEntriesSince(
    @Query("since") String since
    );

    /**
     * Unread and starred marks are removed with POST to the delete.json paths, and each request
     * carries its ids in a FeedBinMarker body.
     */
    @POST("v2/unread_entries/delete.json")
    Call<Void> deleteUnreadEntries(
    @Body FeedBinMarker feedBinMarker
    );

    @POST("v2/starred_entries.json")
    Call<Void> createStarredEntries(
    @Body FeedBinMarker feedBinMarker
    );

    @POST("v2/unread_entries.json")
    Call<Void> createUnreadEntries(
    @Body FeedBinMarker feedBinMarker
    );

    @POST("v2/starred_entries/delete.json")
    Call<Void> deleteStarredEntries(
    @Body FeedBinMarker feedBinMarker
    );

    @GET("v2/entries.json?starred=true&include_enclosure=true&mode=extended&per_page=10000")
    Call<List<FeedbinItem>> getStarredEntries();
}

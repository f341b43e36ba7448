/*
 * Declares the Retrofit endpoints of a Google Reader–style API, each path relative to the
 * reader/api/0/ base set by GoogleReaderApi. Stream reads return a blocking Call of
 * GrStreamContent; fixed query parts sit in the annotation, where xt excludes a stream and s
 * selects one. Each call adds n as the page size and c as the continuation token. Edits are form
 * posts returning Observable<Void>, which under the RxJava adapter emit once on a 2xx reply and
 * fail with an HttpException otherwise. A List field repeats its name once per element.
 */
package allen.town.focus.reader.api.Gr;

import allen.town.focus.reader.api.inoreader.InoreaderTags;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Api retrofit interface for generic feed api
 */

public interface GrApi {
    /**
     * Requests stream contents with read items excluded and no s stream given;
     * GrClient.getUnreadItems calls it.
     */
    @GET("stream/contents?xt=user/-/state/com.google/read&output=json")
    Call<GrStreamContent> getReadStream(@Query("n") int limitCount);

    /**
     * ot carries the caller's epoch-seconds value; the continuation form below adds c for later
     * pages.
     */
    @GET("stream/contents?xt=user/-/state/com.google/read&output=json")
    Call<GrStreamContent> getReadStreamSinceFirst(@Query("n") int limitCount,
                                                  @Query("ot") long epochInSeconds);

    @GET("stream/contents?xt=user/-/state/com.google/read&output=json")
    Call<GrStreamContent> getReadStreamSince(@Query("n") int limitCount,
                                             @Query("ot") long epochInSeconds, @Query("c") String continuation);

    @GET("stream/contents?xt=user/-/state/com.google/read&output=json")
    Call<GrStreamContent> getReadStreamContinuation(@Query("n") int limitCount,
                                                    @Query("c") String continuation);

    /**
     * The page size is fixed at 5000 and the query selects the reading list minus read items, so
     * each page returns refs to unread items rather than their content.
     */
    @GET("stream/items/ids?n=5000&xt=user/-/state/com.google/read&includeAllDirectStreamIds=false&s=user/-/state/com.google/reading-list&output=json")
    Call<GrItemsIds> getItemIdsPage(@Query("c") String continuation);

    /**
     * These two pass the starred stream as an s query and the two after them put it in the path;
     * GrClient picks between them by service type.
     */
    @GET("stream/contents?s=user/-/state/com.google/starred&output=json")
    Call<GrStreamContent> getStarredStreamFirst(@Query("n") int limitCount);

    @GET("stream/contents?s=user/-/state/com.google/starred&output=json")
    Call<GrStreamContent> getStarredStreamPage(@Query("n") int limitCount,
                                               @Query("c") String continuation);

    @GET("stream/contents/user/-/state/com.google/starred?output=json")
    Call<GrStreamContent> getStarredStreamFirstPage(@Query("n") int limitCount);

    @GET("stream/contents/user/-/state/com.google/starred?output=json")
    Call<GrStreamContent> getStarredStreamContinuation(@Query("n") int limitCount,
                                                       @Query("c") String continuation);

    /**
     * encoded = true inserts subId unchanged, so its slashes stay path separators; in the variants
     * without it, Retrofit percent-encodes the id, slashes included.
     */
    @GET("stream/contents/{subId}?xt=user/-/state/com.google/read&output=json")
    Call<GrStreamContent> getReadStreamForFeedFirst(@Path(value = "subId", encoded = true) String subId,
                                                    @Query("n") int limitCount);

    @GET("stream/contents/{subId}?xt=user/-/state/com.google/read&output=json")
    Call<GrStreamContent> getReadStreamForFeedEncoded(@Path(value = "subId", encoded = true) String subId,
                                                      @Query("n") int limitCount, @Query("c") String continuation);

    @GET("stream/contents/{subId}?xt=user/-/state/com.google/read&output=json")
    Call<GrStreamContent> getReadStreamForFeed(@Path("subId") String subId, @Query("n") int limitCount);

    @GET("stream/contents/{subId}?xt=user/-/state/com.google/read&output=json")
    Call<GrStreamContent> getReadStreamForFeedContinuation(@Path("subId") String subId,
                                                           @Query("n") int limitCount, @Query("c") String continuation);

    @GET("subscription/list?output=json")
    Call<GrSubscriptionsList> getSubscriptionList();

    @FormUrlEncoded
    @POST("subscription/quickadd")
    Observable<Void> quickAddSubscription(@Field("quickadd") String url);

    /**
     * edit-tag with a adds tagId to the items, and with r (removeTagFromItem below) removes it;
     * one path serves both the single and the list forms.
     */
    @FormUrlEncoded
    @POST("edit-tag")
    Observable<Void> addTagToItem(@Field("a") String tagId, @Field("i") String itemId);

    @FormUrlEncoded
    @POST("edit-tag")
    Observable<Void> addTagToItems(@Field("a") String tagId, @Field("i") List<String> itemIds);

    @GET("stream/contents/{streamId}?n=1000&output=json")
    Call<GrStreamContent> getStreamContentsById(@Path("streamId") String streamId,
                                                @Query("c") String continuation);

    /**
     * Posts the item ids as repeated i fields and gets the full contents of all of them in one
     * response.
     */
    @FormUrlEncoded
    @POST("stream/items/contents?output=json")
    Call<GrStreamContent> getItemContents(@Field("i") List<String> itemIds);

    /**
     * Both subscription/edit forms use ac=edit: t sets the title, while a and r add and remove
     * label ids.
     */
    @FormUrlEncoded
    @POST("subscription/edit?ac=edit")
    Observable<Void> editSubscriptionTitle(@Field("s") String subscriptionId, @Field("t") String title);

    @FormUrlEncoded
    @POST("subscription/edit?ac=edit")
    Observable<Void> editSubscriptionLabelsOnServer(@Field("s") String subscriptionId, @Field("a") List<String> labelsToAdd,
                                           @Field("r") List<String> labelsToRemove);

    @FormUrlEncoded
    @POST("subscription/edit?ac=unsubscribe")
    Observable<Void> unsubscribe(@Field("s") String subscriptionId);

    @FormUrlEncoded
    @POST("disable-tag")
    Observable<Void> disableTag(@Field("s") String tagId);

    /**
     * The tag list is parsed into InoreaderTags, from which GrClient reads ids, types and sort
     * ids.
     */
    @GET("tag/list?output=json")
    Call<InoreaderTags> getTagList();

    /**
     * s names the existing tag and dest names the new one.
     */
    @FormUrlEncoded
    @POST("rename-tag")
    Observable<Void> renameTagOnServer(@Field("s") String s, @Field("dest") String dest);

    @FormUrlEncoded
    @POST("edit-tag")
    Observable<Void> removeTagFromItem(@Field("r") String tagId, @Field("i") String itemId);

    @FormUrlEncoded
    @POST("edit-tag")
    Observable<Void> removeTagFromItems(@Field("r") String tagId, @Field("i") List<String> itemIds);
}

/*
 * Retrofit interface of the Fever API. Each path is a relative "?api…" query, resolved against the
 * server URL the client is built with. The extra query words, such as groups, feeds or items,
 * select what the reply carries. auth and mark return RxJava Observables; the rest return Calls
 * that the client executes itself.
 */
package allen.town.focus.reader.api.fever;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The Fever API: every call posts api_key to the endpoint (the account's server URL, ending with
 * '/') with the call named in the query string.
 */
public interface FeverApi {
    @FormUrlEncoded
    @POST("?api")
    Call<FeverResponse> auth(@Field("api_key") String apiKey);

    @FormUrlEncoded
    @POST("?api")
    Observable<FeverResponse> authObservable(@Field("api_key") String apiKey);

    @FormUrlEncoded
    @POST("?api&groups")
    Call<Groups> getGroups(@Field("api_key") String apiKey);

    @FormUrlEncoded
    @POST("?api&feeds")
    Call<Feeds> getFeeds(@Field("api_key") String apiKey);

    @FormUrlEncoded
    @POST("?api&unread_item_ids")
    Call<FeverStreamContent> getUnreadItemIds(@Field("api_key") String apiKey);

    @FormUrlEncoded
    @POST("?api&saved_item_ids")
    Call<FeverStreamContent> getSavedItemIds(@Field("api_key") String apiKey);

    /**
     * with_ids travels in the query string while api_key stays in the form body. The caller joins
     * the ids with commas, as in "3,7,9".
     */
    @FormUrlEncoded
    @POST("?api&items")
    Call<FeverStreamContent> getItems(@Field("api_key") String apiKey, @Query("with_ids") String withIds);

    /**
     * mark, as and id go in the query and pick the change. FeverClient passes as values such as
     * read, unread, saved or unsaved.
     */
    @FormUrlEncoded
    @POST("?api")
    Observable<FeverResponse> mark(@Field("api_key") String apiKey, @Query("mark") String mark,
                                   @Query("as") String as, @Query("id") String id);
}

/*
 * A single login endpoint; the caller passes the complete Authorization header value.
 */
package allen.town.focus.reader.api.feedbin;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Header;

import rx.Observable;

public interface FeedBinAuthApi {

    @GET("v2/authentication.json")
    Observable<ResponseBody> authenticate(@Header("Authorization") String credentials);
}

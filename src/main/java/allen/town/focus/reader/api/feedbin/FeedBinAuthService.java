/*
 * Retrofit endpoint that checks Feedbin credentials using a caller-built Authorization header
 * value.
 */
package allen.town.focus.reader.api.feedbin;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Header;

import rx.Observable;

public interface FeedBinAuthService {
	@GET("v2/authentication.json")
	Observable<ResponseBody> authenticate(@Header("Authorization") String authorization);
}

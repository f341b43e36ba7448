/*
 * Retrofit description of the ClientLogin form post, which sends Email and Passwd fields to
 * accounts/ClientLogin/ relative to the base URL. login returns a Call and loginRx returns an
 * Observable, and both give the raw response body for the caller to parse.
 */
package allen.town.focus.reader.api.freshRss;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface FreshRssLoginApi {
    @FormUrlEncoded
    @POST("accounts/ClientLogin/")
    Call<ResponseBody> login(
            @Field("Email") String userName,
            @Field("Passwd") String password);

    @FormUrlEncoded
    @POST("accounts/ClientLogin/")
    Observable<ResponseBody> loginRx(
            @Field("Email") String userName,
            @Field("Passwd") String password);
}

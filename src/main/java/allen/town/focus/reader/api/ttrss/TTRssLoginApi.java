/*
 * Login endpoints, as a Call for synchronous execution and as an Observable, both posting
 * credentials to api/.
 */
package allen.town.focus.reader.api.ttrss;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface TTRssLoginApi {
    @POST("api/")
    Call<TTRssResponse<TTRSSLoginResult>> loginCall(@Body LoginParam param);

    @POST("api/")
    Observable<TTRssResponse<TTRSSLoginResult>> loginObservable(@Body LoginParam param);
}

/*
 * Declares the Retrofit endpoints used once a session exists: headlines, subscriptions,
 * categories, labels, article field updates, and feed subscribe and unsubscribe. Every method
 * posts its request object as the JSON body to the same relative path api/, so the body alone
 * tells the server which operation to run.
 */
package allen.town.focus.reader.api.ttrss;

import androidx.annotation.NonNull;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface TTRssApi {
	@POST("api/")
	Call<TTRssResponse<List<TTRssEntry>>> getHeadlinesCall(@NonNull @Body GetHeadlines getHeadlines);

	@POST("api/")
	Call<TTRssResponse<List<TTSubscription>>> getSubscriptionsCall(@Body GetSubscriptions getSubscriptions);

	/**
	 * Returned as an RxJava Observable instead of a Call, so the request is sent when subscribed.
	 */
	@POST("api/")
	Observable<TTRssResponse<UpdateArticleResult>> updateArticleField(@NonNull @Body UpdateArticle updateArticleRequest);

	@POST("api/")
	Observable<Void> subscribeFeed(@NonNull @Body SubscribeToFeed subscribeToFeed);

	@POST("api/")
	Call<TTRssResponse<List<CategoryItem>>> getCategoriesCall(@NonNull @Body GetCategories getCategories);

	@POST("api/")
	Call<TTRssResponse<List<CategoryItem>>> getLabelsCall(@NonNull @Body GetLabels getLabels);

	@POST("api/")
	Observable<Void> unsubscribeFeed(@NonNull @Body UnsubscribeFeed unsubscribeFeed);
}

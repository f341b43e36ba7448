/*
 * Turns a blocking Retrofit call into its body or an ApiRequestException, and reads the active
 * network from ConnectivityManager for the two connection checks.
 */
package allen.town.focus.reader.util;

import allen.town.focus.reader.api.ApiRequestException;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs Retrofit calls synchronously and answers questions about the connection.
 */
public class NetworkUtils {

	/**
	 * The body of a successful response; any other status throws ApiRequestException carrying the
	 * HTTP code.
	 */
	public static <T> T execute(Call<T> call) throws IOException {
		Response<T> response = call.execute();
		if (!response.isSuccessful()) {
			String message = response.message();
			if (response.errorBody() != null) {
				// A non-empty error body replaces the status phrase, so a 404 with body text
				// throws that text with code 404; an empty body keeps response.message().
				String body = response.errorBody().string();
				if (!body.isEmpty()) {
					message = body;
				}
			}
			throw new ApiRequestException(message, response.code());
		}
		return response.body();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both checks treat a missing manager or no active network as disconnected.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Only Wi-Fi counts: a connected mobile network gives false here but true from
		// isNetworkConnected.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}

package app.ui;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Every failure from request surfaces as an ApiException carrying a message meant for the user.
 */
public final class ApiClient {

	/** Application context used to read the current session tokens. */
	public final Context context;
	/** Base API address. */
	public final String baseUrl;

	/** Report reason codes, matching REPORT_REASON_LABELS. */
	public static final String[] REPORT_REASONS = {"broken", "offensive", "copyright", "other"};

	/** User-facing labels for each report reason. */
	public static final String[] REPORT_REASON_LABELS = {"It doesn't work",
			"Offensive or inappropriate content", "It copies someone else's work",
			"Something else"};

	/** Star labels shown in the rating picker. */
	public static final String[] RATING_LABELS = {"", "Bad", "Not great", "OK", "Good", "Excellent"};

	/** API base override kept for the life of the process. */
	public static String savedBaseUrl;

	// Uses the given server address, an earlier one, or the default.
	public ApiClient(Context context, String configuredUrl) {
		// Keeps the application context rather than the caller's, so a client does not hold an
		// activity.
		this.context = context.getApplicationContext();
		// A given address replaces the static one; clients later built with null reuse it for the
		// rest of the process.
		if (configuredUrl != null) {
			savedBaseUrl = configuredUrl;
		}
		String url = savedBaseUrl;
		baseUrl = url == null ? "https://games.example/api/return32/" : url;
	}

	/**
	 * Performs one request and reads the JSON answer.
	 *
	 * @param method HTTP method.
	 * @param route route to read.
	 * @param body JSON request body, or null.
	 * @param required true when the request refuses to run without a valid session.
	 * @return the server response.
	 * @throws ApiException when the session is missing, the server cannot be reached
	 *         or it answers with an error.
	 */
	public JSONObject request(String method, String route, JSONObject body, boolean required)
			throws ApiException {
		String accessToken = AuthHelper.getValidAccessToken(context);
		// A required request without a token fails before any network work.
		if (required && accessToken == null) {
			throw new ApiException("your session expired, please sign in again");
		}
		try {
			URL target = new URL(baseUrl + route);
			HttpURLConnection connection = (HttpURLConnection) target.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(20000);
			connection.setUseCaches(false);
			connection.setRequestMethod(method);
			if (accessToken != null) {
				connection.setRequestProperty("Authorization", "Bearer " + accessToken);
			}

			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream output = connection.getOutputStream()) {
					output.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}

			int statusCode = connection.getResponseCode();
			// Error statuses carry their body on the error stream; a null stream gives an empty
			// object.
			InputStream input =
					statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			JSONObject result;
			if (input != null) {
				ByteArrayOutputStream collected = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int count;
				// Reads until read returns 0 or -1.
				while ((count = input.read(chunk)) > 0) {
					collected.write(chunk, 0, count);
				}
				input.close();
				// A body that is not a JSON object lands in the generic catch and reports "no
				// connection to the server".
				result = new JSONObject(collected.toString("UTF-8"));
			} else {
				result = new JSONObject();
			}
			connection.disconnect();
			// Only 200 is success; every other status, other 2xx included, throws.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				return result;
			}
			if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new ApiException("your session expired, please sign in again");
			}
			// A 404 on a games/ route means the game left the catalog, not a bad route.
			if (statusCode == HttpURLConnection.HTTP_NOT_FOUND && route.startsWith("games/")) {
				throw new ApiException("this game is not in the catalog any more");
			}
			throw new ApiException(
					result.optString("error", "the server could not do it, please try later"));
		} catch (ApiException error) {
			throw error;
		} catch (Exception error) {
			throw new ApiException("no connection to the server");
		}
	}

}

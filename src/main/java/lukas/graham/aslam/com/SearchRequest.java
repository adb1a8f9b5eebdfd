/*
 * Performs one search GET on the calling thread and reports one outcome per run: onResult with the
 * parsed tracks, or onError with a negative code. The connection is published in a volatile field
 * so that cancel, called on another thread, can disconnect it, and cancelled is checked again
 * before each report.
 */
package lukas.graham.aslam.com;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One track search: a GET of the search url, whose JSON answer
 * {"tracks":[{"artist":..,"album":..,"genre":..}]} is passed to the listener as a SearchResult.
 * Runs on the calling thread; cancel() may be called from another one.
 */
final class SearchRequest implements Runnable {
	/**
	 * ERROR_RESPONSE covers both a status other than 200 and a body that does not parse.
	 */
	static final int ERROR_IO = -1;
	static final int ERROR_CANCELLED = -2;
	static final int ERROR_RESPONSE = -3;

	interface ResultListener {
		void onError(String url, int errorCode);

		void onResult(SearchResult result);
	}

	final String url;
	final ResultListener listener;
	private volatile boolean cancelled;
	private volatile HttpURLConnection connection;

	SearchRequest(final String url, final ResultListener listener) {
		this.url = url;
		this.listener = listener;
	}

	/**
	 * Stops the request; the listener then gets ERROR_CANCELLED and no result.
	 */
	void cancel() {
		cancelled = true;
		// Read once into a local, since run may set the field to null between the check and the
		// disconnect.
		final HttpURLConnection running = connection;
		if (null != running) {
			running.disconnect();
		}
	}

	@Override
	public final void run() {
		HttpURLConnection http = null;
		try {
			http = (HttpURLConnection) new URL(url).openConnection();
			connection = http;
			// A cancel before the connection was published is caught here; a cancel after it
			// disconnects the connection and makes the request fail.
			if (cancelled) {
				listener.onError(url, ERROR_CANCELLED);
				return;
			}
			if (HttpURLConnection.HTTP_OK != http.getResponseCode()) {
				fail(ERROR_RESPONSE);
				return;
			}
			final SearchResult result = parse(read(http));
			// A cancel during the read or parse is reported as cancelled even though a result was
			// built.
			if (cancelled) {
				listener.onError(url, ERROR_CANCELLED);
				return;
			}
			listener.onResult(result);
		} catch (final JSONException e) {
			fail(ERROR_RESPONSE);
		} catch (final IOException e) {
			fail(ERROR_IO);
		} finally {
			connection = null;
			if (null != http) {
				http.disconnect();
			}
		}
	}

	/**
	 * A cancel also ends the connection with an error, so it is checked before reporting.
	 */
	private void fail(final int errorCode) {
		listener.onError(url, cancelled ? ERROR_CANCELLED : errorCode);
	}

	private static String read(final HttpURLConnection http) throws IOException {
		final StringBuilder body = new StringBuilder();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(
				http.getInputStream(), "UTF-8"));
		try {
			final char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				body.append(buffer, 0, count);
			}
		} finally {
			reader.close();
		}
		return body.toString();
	}

	private static SearchResult parse(final String body) throws JSONException {
		final JSONArray array = new JSONObject(body).getJSONArray("tracks");
		final List<TrackInfo> tracks = new ArrayList<TrackInfo>(array.length());
		for (int i = 0; i < array.length(); i++) {
			final JSONObject track = array.getJSONObject(i);
			// getString throws when a key is missing, so one incomplete track fails the whole
			// response.
			tracks.add(new TrackInfo(track.getString("artist"),
					track.getString("album"), track.getString("genre")));
		}
		return new SearchResult(tracks);
	}
}

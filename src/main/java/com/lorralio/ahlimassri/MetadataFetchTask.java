package com.lorralio.ahlimassri;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the song now playing from a stream server's Shoutcast status page, the stream's address +
 * "/7.html". Its body holds "listeners,status,peak,max,unique,bitrate,song title", and the title
 * may itself hold commas.
 */
public class MetadataFetchTask extends AsyncTask<String, Void, TrackMetadata> {

	public interface ResultListener {
		void onResult(TrackMetadata metadata);

		/**
		 * A negative status: -1 the page holds no such list, -2 the page could not be read, -3 the
		 * stream is down. The reason is the page's text, or the error's message.
		 */
		void onStatus(String reason, int status);
	}

	private final ResultListener listener;
	private String reason;
	private int status;

	public MetadataFetchTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... addresses) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(addresses[0] + "/7.html").openConnection();
			// Shoutcast servers answer a browser with the page, other clients with the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			final ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				final byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; )
					page.write(buffer, 0, n);
			}
			return parse(page.toString("UTF-8"));
		} catch (IOException e) {
			reason = String.valueOf(e.getMessage());
			status = -2;
			return null;
		} finally {
			if (null != connection)
				connection.disconnect();
		}
	}

	/* package */ TrackMetadata parse(String page) {
		reason = page;
		final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			status = -1;
			return null;
		}
		for (int i = 0; i < 6; i++) {
			if (!fields[i].trim().matches("\\d+")) {
				status = -1;
				return null;
			}
		}
		if (fields[1].trim().matches("0+")) {
			status = -3;
			return null;
		}
		status = 0;
		return new TrackMetadata(fields[6].trim());
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (status < 0)
			listener.onStatus(reason, status);
		listener.onResult(metadata);
	}
}

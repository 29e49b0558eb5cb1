/*
 * Performs one blocking HTTP exchange with the LBS web service and turns each outcome, I/O
 * failures included, into a RalnonoError. The request source chooses the method by returning a
 * body or null. The response handler reads a 2xx body and may supply its own error. Any failure to
 * connect, send or read becomes NOCONNECTION, and the connection is disconnected in every case.
 */
package com.ralnono.common.net.http;

import com.ralnono.common.RalnonoError;
import com.ralnono.common.net.protocol.LbsRequestSource;
import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.common.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a request to the LBS web service and hands the reply to its handler. A request whose source
 * builds no body is a GET, otherwise a POST of the protobuf body.
 */
public final class HttpRequestExecutor {

	private static final String LOG_TAG = "HttpRequestExecutor";
	/**
	 * Applied separately to connecting and to each read, not to the whole exchange.
	 */
	private static final int TIMEOUT_MS = 20000;

	private HttpRequestExecutor() {
	}

	/**
	 * @param url the full URL of the service
	 * @param source the body of the request, null bytes for a GET
	 * @param handler reads the body of a successful reply
	 * @return "XMLLNO" when the reply was read; "PARSEERR" (or the handler's error) when it could
	 *         not be; the text code of a refused request, or "HTTPERR" when it has none;
	 *         "NOCONNECTION" when the service could not be reached
	 */
	public static RalnonoError execute(String url, LbsRequestSource source, LbsResponseHandler handler) {
		HttpURLConnection connection = null;
		try {
			byte[] body = source.buildRequest();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-protobuf");
				// With the length known in advance, the body is streamed instead of being buffered
				// first to measure it.
				connection.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			int status = connection.getResponseCode();
			// Integer division maps every status from 200 to 299 to 2, so 204 counts as success
			// while 301 does not.
			if (status / 100 == 2) {
				try (InputStream in = connection.getInputStream()) {
					if (handler.parse(in)) {
						// The message is left empty because the success code alone tells the
						// caller the reply was read.
						return new RalnonoError("XMLLNO", "");
					}
				}
				RalnonoError error = handler.getError();
				return error != null ? error : new RalnonoError("PARSEERR", "Unreadable reply");
			}
			// The trimmed error body of a refused request becomes the error code; an empty or
			// absent body falls back to HTTPERR, and the status goes into the message, for example
			// "HTTP 404".
			String code = readText(connection.getErrorStream());
			return new RalnonoError(code.isEmpty() ? "HTTPERR" : code, "HTTP " + status);
		} catch (IOException e) {
			// the URL is left out of the log: its query may hold a password
			Log.d(LOG_TAG, "No connection", e);
			// String.valueOf keeps the message non-null when the exception carries none.
			return new RalnonoError("NOCONNECTION", String.valueOf(e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** @return the trimmed text of the stream, empty if there is none */
	private static String readText(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream stream = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = stream.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
		}
	}
}

/*
 * Base for MeetMe requests: start runs execute on a new thread named after the subclass, and each
 * execute builds its reply object, calls send and passes itself, the code and the reply to a
 * MeetMeProvider callback. send fills the path template with site, app version and language from
 * InitProvider, then the subclass's keys with URL-encoded values, and sends to the LBS base URL.
 * The listener, which may be null, hears the result only when the provider calls notifyListener.
 */
package com.ralnono.meetme.requests;

import com.ralnono.common.RalnonoError;
import com.ralnono.common.net.http.HttpRequestExecutor;
import com.ralnono.common.net.protocol.LbsRequestSource;
import com.ralnono.common.net.protocol.LbsResponseHandler;
import com.ralnono.init.InitProvider;
import com.ralnono.meetme.IMeetMeRequestListener;
import com.ralnono.meetme.MeetMeProvider;
import com.ralnono.meetme.UserStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A MeetMe request to the LBS web service. {@link #start()} runs it on its own thread, which hands
 * the reply to the provider's matching result method; that method calls
 * {@link #notifyListener(boolean, RalnonoError)}.
 */
public abstract class AbstractMeetMeRequest {

	/** Body of the requests sent as a GET */
	private static final LbsRequestSource NO_BODY = new LbsRequestSource() {
		// Holds no state, so one instance serves every GET request.
		@Override
		public byte[] buildRequest() {
			return null;
		}
	};

	protected final MeetMeProvider provider;
	private final IMeetMeRequestListener listener;

	protected AbstractMeetMeRequest(MeetMeProvider provider, IMeetMeRequestListener listener) {
		this.provider = provider;
		this.listener = listener;
	}

	/**
	 * Run the request on its own thread.
	 */
	public void start() {
		// Each call starts a new thread, so calling start twice sends the request twice.
		new Thread(new Runnable() {
			@Override
			public void run() {
				execute();
			}
		}, getClass().getSimpleName()).start();
	}

	/**
	 * Send the request with {@link #send} and hand the reply to the provider. Runs on the request's
	 * thread.
	 */
	protected abstract void execute();

	/**
	 * Send the request.
	 * @param path A MeetMe path of LocationConstants.
	 * @param body The body to post, null for a GET.
	 * @param response Reads the reply.
	 * @param keysAndValues The path's own keys, each followed by its value: int arrays are sent
	 * comma-separated, statuses as their value, anything else as its text.
	 * @return The request's code.
	 */
	protected RalnonoError send(String path, LbsRequestSource body, LbsResponseHandler response, Object... keysAndValues) {
		InitProvider init = InitProvider.getInstance();
		// The common values go in through String.valueOf without URL encoding, so a null setting
		// becomes the text null.
		String url = path.replace("${siteId}", String.valueOf(init.getSiteId()))
				.replace("${appVers}", String.valueOf(init.getAppVersion()))
				.replace("${lang}", String.valueOf(init.getLang()));
		// Reads key and value as pairs: an odd-length array throws ArrayIndexOutOfBoundsException,
		// a key that isn't a String throws ClassCastException, and String.replace fills every
		// occurrence of a key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			url = url.replace((String) keysAndValues[i], encode(keysAndValues[i + 1]));
		}
		// The path is appended to the base URL with no separator added.
		return HttpRequestExecutor.execute(init.getLbsUrl() + url, body != null ? body : NO_BODY, response);
	}

	/**
	 * Turns a value into URL text, e.g. int[]{3, 7} becomes "3,7" and then "3%2C7" once encoded.
	 * null becomes an empty value, and longs and booleans go through String.valueOf, e.g. true.
	 */
	private static String encode(Object value) {
		String text;
		if (value == null) {
			text = "";
		} else if (value instanceof int[]) {
			StringBuilder ids = new StringBuilder();
			for (int id : (int[]) value) {
				ids.append(ids.length() > 0 ? "," : "").append(id);
			}
			text = ids.toString();
		} else if (value instanceof UserStatus) {
			text = String.valueOf(((UserStatus) value).getValue());
		} else {
			text = String.valueOf(value);
		}
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Notify the listener of the result.
	 * @param success Whether the request succeeded.
	 * @param error The request's code.
	 */
	public void notifyListener(boolean success, RalnonoError error) {
		// With no listener the result is dropped without notice.
		if (this.listener != null) {
			this.listener.onMeetMeRequestDone(success, this, error);
		}
	}
}

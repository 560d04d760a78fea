package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook SDK 3 Graph request, as Facebook's servers are not here: the "me"
 * request answers on the main looper with the user who signed in with the session's token through
 * the Session stand-in, or with an error for a token it never issued.
 */
public class Request {
	/** The users that signed in, by the token they were given. */
	static final Map<String, GraphUser> users = new HashMap<String, GraphUser>();

	private final Session session;
	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public Session getSession() {
		return session;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = users.get(session.getAccessToken());
				FacebookRequestError error = user == null ? new FacebookRequestError("Invalid OAuth access token.") : null;
				callback.onCompleted(user, new Response(Request.this, error));
			}
		});
	}
}

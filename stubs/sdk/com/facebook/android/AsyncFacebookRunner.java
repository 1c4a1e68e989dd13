// Stand-in for the Facebook Android SDK's request runner: it posts nowhere, logs the graph path and
// the message (tag "Facebook") and answers the listener with the id of the new post.
package com.facebook.android;

import android.os.Bundle;
import android.util.Log;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);
	}

	private static int posts = 0;

	public AsyncFacebookRunner(Facebook facebook) {
	}

	public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener, Object state) {
		Log.i("Facebook", httpMethod + " " + graphPath + " message=" + parameters.getString("message"));
		listener.onComplete("{\"id\":\"" + (++posts) + "\"}", state);
	}
}

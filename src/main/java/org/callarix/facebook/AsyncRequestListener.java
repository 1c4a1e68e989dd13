package org.callarix.facebook;

import com.facebook.android.AsyncFacebookRunner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request listener whose subclasses get the response already turned into a JSONObject.
 */
public abstract class AsyncRequestListener implements AsyncFacebookRunner.RequestListener {

	public void onComplete(String response, Object state) {
		try {
			onComplete(new JSONObject(response), state);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public abstract void onComplete(JSONObject response, Object state);
}

// Stand-in for the Facebook Android SDK's sign-in: authorize signs nobody in and completes the
// listener at once, so the app's code after the login runs.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onComplete(new Bundle());
	}
}

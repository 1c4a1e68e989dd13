/*
 * Posts a text message to a feed through the Facebook Android SDK. PostMessage runs the login
 * dialog asking for publish and read permissions, and only its success callback calls
 * updateStatus, which sends the message as an asynchronous POST whose response is ignored.
 */
package org.callarix.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import org.json.JSONObject;

public class Facebook4Price{
	   /**
	    * Shared by both methods, so the session obtained by authorize is the one the async runner
	    * posts with.
	    */
	   final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	   
	   public void PostMessage(Activity act, final String msg)
	    {
	        // The post is requested once the login completes; the other callbacks are empty.
	        facebook.authorize(act, new String[] { "publish_actions","publish_stream", "friends_groups","read_stream","user_groups" }, new Facebook.DialogListener() {
	   @Override
	            public void onComplete(Bundle values) {updateStatus(msg);}
	 
	   @Override
	            public void onFacebookError(FacebookError e) {}
	 
	   @Override
	            public void onError(DialogError e) {}
	 
	   @Override
	            public void onCancel() {}
	        });
	    }
	   
	   /**
	    * Can be called directly, but then posts with whatever session the facebook object already
	    * holds; the trailing null is the state object handed back to the listener.
	    */
	   public void updateStatus(String message) {
	        AsyncFacebookRunner fb = new AsyncFacebookRunner(facebook);
	        Bundle parameters = new Bundle();
	        parameters.putString("message", message);
	        fb.request("/YOUR_PAGE_ID/feed", parameters, "POST", new AsyncRequestListener() {
	   @Override
	   public void onComplete(JSONObject response, Object state) {
	        //not necessary unless if u want to make some changes with UI
	   }}, null);

	   }

}

/*
 * Shows a product page in a WebView and lets the user share it by SMS, mail or Facebook, or open
 * it in a browser. url, title and price come from the launching intent, or from the state written
 * by onSaveInstanceState after recreation. Each share button records its target in shareto and
 * starts a TinyUrlAsync, which fetches a TinyURL short link in the background behind a progress
 * dialog. onPostExecute then stores that link in tnurl and builds the message for whichever target
 * shareto holds when the task finishes.
 */
package org.callarix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.callarix.facebook.AsyncRequestListener;
import org.json.JSONObject;

public class WebActivity extends Activity {
	/**
	 * tnurl holds the latest short link; the other three describe the page being shown.
	 */
	String url="",tnurl="",title="",price="";
	/**
	 * One of "fb", "sms" or "mail", set by a toolbar button just before its task starts.
	 */
	String shareto="";
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_web);
	    Bundle bndl;
	    // Saved state is read first so a recreated activity reloads the same page and product
	    // data.
	    if(savedInstanceState != null)
	    	bndl=savedInstanceState;
	    else
	    	bndl=getIntent().getExtras();
		url=bndl.getString("url");
		title=bndl.getString("title");
		price=bndl.getString("price");
		WebView webview=(WebView)findViewById(R.id.webProd);
		webview.getSettings().setJavaScriptEnabled(true);
		// Overview mode together with the wide viewport fits the page width to the screen, and
		// built-in zoom lets the user enlarge it.
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setBuiltInZoomControls(true);
    	WebViewClient cl=new WebViewClient()
    	{
    		public void onPageFinished(WebView view,String Url) {
    			}
    		
    		public void onPageStarted(WebView view,String Url, Bitmap favicon){
    			super.onPageStarted(view,Url,favicon);
    		}
    	};
    	// With a WebViewClient set, links followed in the page load inside this WebView rather
    	// than in a separate browser.
    	webview.setWebViewClient(cl);
    	webview.loadUrl(url);
    	//-- toolbar --
    	((ImageButton)findViewById(R.id.shrFb)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				shareto="fb";
				new TinyUrlAsync().execute(url);
			}
		});
    	
    	((ImageButton)findViewById(R.id.shSms)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				shareto="sms";
				new TinyUrlAsync().execute(url);
			}
		});
    	((ImageButton)findViewById(R.id.shrMail)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				shareto="mail";
				new TinyUrlAsync().execute(url);
			}
		});
    	
    	((ImageButton)findViewById(R.id.btnWeb)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Hands the current page URL to any app that handles ACTION_VIEW.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url)); 
				startActivity(browserIntent);
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
		outState.putString("title", title);
		outState.putString("price", price);
	}

	private class TinyUrlAsync extends AsyncTask<String, Void, String> {
		/**
		 * The dialog lives for one run of the task and is set to null once dismissed, so later
		 * callbacks skip it.
		 */
		ProgressDialog prog_dialog=null;
		
		protected void onCancelled() {
			if(prog_dialog!=null)
			{
				prog_dialog.dismiss();
				prog_dialog=null;
				
			}
			super.onCancelled();
		
		}
		protected void onPreExecute() {
			if(prog_dialog!=null)
				prog_dialog.dismiss();
			// The last argument makes the dialog indeterminate, since the request gives no
			// progress.
			prog_dialog=ProgressDialog.show(WebActivity.this, "", WebActivity.this.getString(R.string.caricamento), true);
			super.onPreExecute();
		}
		protected void onPostExecute(String _tnurl) {
			tnurl=_tnurl;
			if(prog_dialog!=null) {
				// Any exception from dismissing is swallowed so the share step below still runs.
				try {
					prog_dialog.dismiss();
				} catch (Exception e) {
				}
				prog_dialog=null;
			}
			if(shareto.equals("sms"))
			{
				// For title "Phone" and price "99" this gives the trovatoprezzo text, then "Phone
				// (99 - " plus the short link and ") ", then the graziea text and a fixed link in
				// parentheses.
				String sms=getString(R.string.trovatoprezzo)+" "+title+" ("+price+" - "+tnurl+") "+getString(R.string.graziea)+"(http://goo.gl/zSUhp)";

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sms);
				startActivity(Intent.createChooser(sendIntent, "Invia SMS con ..."));
			}
				
			// Mail reuses the SMS text and adds a subject of "Prezzo " followed by the title.
			if(shareto.equals("mail"))
			{
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Prezzo "+title);
				String testo=getString(R.string.trovatoprezzo)+" "+title+" ("+price+" - "+tnurl+") "+getString(R.string.graziea)+"(http://goo.gl/zSUhp)";
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, testo);
				startActivity(Intent.createChooser(emailIntent, "Invia mail con..."));
			}
			
			if(shareto.equals("fb"))
			{
				
				// A new Facebook object is authorized with the listed permissions. On success, the
				// message and a fixed store link are posted to a page feed through
				// AsyncFacebookRunner. The cancel and error callbacks and the post response do
				// nothing.
				final Facebook facebook=new Facebook("FACEBOOK_APP_ID");
				facebook.authorize(WebActivity.this, new String[]{"publish_stream", "friends_groups","read_stream","user_groups"}, new Facebook.DialogListener()  {
					   public void onComplete(Bundle values) {
						   String testo=WebActivity.this.getString(R.string.trovatoprezzo)+" "+title+" ("+price+" - "+tnurl+") "+WebActivity.this.getString(R.string.graziea)+"(http://goo.gl/zSUhp)";
						   System.out.println("testo");
							AsyncFacebookRunner fb=new AsyncFacebookRunner(facebook); 
							Bundle params = new Bundle();
					    	 params.putString("link", "https://play.google.com/store/apps/details?id=org.callarix");
					    	 params.putString("message", testo);
					    	 System.out.println("fb request");
					    	 
					    	 fb.request("/FACEBOOK_PAGE_ID/feed",params, "POST", new AsyncRequestListener()
						    	 {
									@Override
									public void onComplete(JSONObject response,
											Object state) {
										
									}
						    	 
						    	 }, null);
					       }
						@Override
						public void onCancel() {
							
						}
						@Override
						public void onFacebookError(FacebookError e) {
							
						}
						@Override
						public void onError(DialogError e) {
							
						}
					});	

			}
			super.onPostExecute(tnurl);
		}
		protected String doInBackground(String... params) {
			// The API answers with the short URL as the response body, so every line read is
			// concatenated into tinyUrl.
			String T_URL = "http://tinyurl.com/api-create.php?url=";
			String tinyUrl="";
			URL apiUrl;
			// The page URL is a query parameter of its own, so it goes percent-encoded.
			String urlString=T_URL+Uri.encode(params[0]);
			try {
				apiUrl= new URL(urlString);
				BufferedReader in = new BufferedReader(new InputStreamReader(apiUrl.openStream()));
				try {
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						tinyUrl+=inputLine;
					}
				} finally {
					// Closing in finally releases the stream even when reading throws.
					in.close();
				}
					return tinyUrl;
			} catch (Exception e) {
				// On any exception, whatever was read so far is returned, possibly an empty
				// string. onPostExecute still shares using that value.
				return tinyUrl;
			}
		}

	}
}

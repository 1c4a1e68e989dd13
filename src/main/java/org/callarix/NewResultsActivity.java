/*
 * Shows one page of products from a shared provider as a list, lets the user reorder it, open an
 * item in WebActivity, or share an item by SMS, mail or Facebook. The four page buttons call
 * UpdatePage, which moves sp.page and starts UpdateResults. That task fetches sp.getAllProds() in
 * the background and then, on the UI thread, installs the adapter and sets the button states and
 * the page label. Across a configuration change the list is handed back with a marker entry at
 * index 0 holding the paging state, which onCreate strips before reuse. Sharing first sets shareto
 * and LastSelectedItem from the context menu, then TinyUrlAsync shortens the link and sends the
 * message.
 */
package org.callarix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.easytracking.TrackedListActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.callarix.adapters.GenericResultsAdapter;
import org.callarix.data.Product;
import org.callarix.data.providers.SharedProd;
import org.callarix.facebook.AsyncRequestListener;
import org.json.JSONObject;

public class NewResultsActivity extends TrackedListActivity {
	/**
	 * Provider singleton. Its page and allpage fields drive all paging, and getAllProds() supplies
	 * every list shown.
	 */
	public SharedProd sp = SharedProd.getIstance();
	/**
	 * Row index into risultati taken from the last context menu; the share actions and
	 * TinyUrlAsync read it later.
	 */
	int LastSelectedItem=0;
	
    boolean isCat;
    /**
     * Total result count in element 0. onPostExecute derives totpage from it at 20 items per page.
     */
    int[] numberofItem=new int[1];
    String source;
    String category;
    String termine;
    String min_price;
    String max_price;
    /**
     * Sort code chosen in the order dialog: "rel", "ordprup" or "ordprdown".
     */
    String sort="rel";
    String direction;
    int totpage;
    int page;
    /**
     * Products currently shown; null until the first load finishes, or when a load returns
     * nothing.
     */
    List<Product> risultati=null;
    /**
     * When true, UpdateResults fetches from the provider; when false it reuses risultati.
     * UpdatePage sets it and onCreate clears it.
     */
    boolean changePage;

    /**
     * tnurl holds the shortened link from the last TinyUrlAsync; shareto holds the channel ("sms",
     * "fb" or "mail") that its onPostExecute acts on.
     */
    String tnurl="";
    String shareto="";
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.opzioni, menu);
	    return true;
	}
		
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)
	{
		  MenuInflater inflater = getMenuInflater();
		  menu.setHeaderTitle(getString(R.string.condividi));
		  inflater.inflate(R.menu.opzioniresult, menu);  
		  // The cast holds because the menu is registered on the ListView, whose rows supply
		  // AdapterContextMenuInfo; the row position is kept for the share step.
		  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		  LastSelectedItem = info.position;
	}
		
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	  // Each share item only records the channel and starts shortening the selected product's URL;
	  // the message is sent later, when the short link arrives.
	  switch (item.getItemId()) {
	     case R.id.mnSms : {
	        shareto="sms";
	    	new TinyUrlAsync().execute(risultati.get(LastSelectedItem).url);
	    	 break;
	    	}
	     case R.id.mnFB : {
	    	 shareto="fb";
	    	 new TinyUrlAsync().execute(risultati.get(LastSelectedItem).url);
	    	break;
	     }
	     case R.id.mnMail : {
	    	 shareto="mail";
	    	 new TinyUrlAsync().execute(risultati.get(LastSelectedItem).url);
	    	 break;
	     }
	  }
	  return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the sort item is handled, but true is returned for every item.
	    switch (item.getItemId()) {
            case R.id.mnOrdina: {
        		AlertDialog ad=new AlertDialog.Builder(this)
        		                                .setTitle(getString(R.string.ordinaper))
        		                                .setItems(new CharSequence[]{getString(R.string.pertinenza),
        		                                                             getString(R.string.prezzocresc), 
        		                                                             getString(R.string.prezzodesc)}, 
        		                                          new DialogInterface.OnClickListener(){
        		                           @Override
        		                           public void onClick(DialogInterface dialog, int which) {
        		                               // which is the index of the tapped label: 0
        		                               // relevance, 1 ascending price, 2 descending price.
        		                               switch (which) {
								               case 0 : {
								            	   sort="rel";
								            	   break;
								               }
								               case 1 : {
								            	   sort="ordprup";
								            	   break;
								               }
								               case 2 : {
								            	   sort="ordprdown";
								            	   break;
								               }
        		                               }
        		                               
        		                               dialog.dismiss();
        		                               
        		                               // After a new order is picked, the list goes back to
        		                               // page 1 and reloads.
        		                               UpdatePage(-10);
        		                           }
        		                       	}).create();
        		ad.show();
            break;
            }
	    }
	    return true;
	}
	
	
	@Override
	  protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    // position indexes risultati directly, which matches the rows because the adapter is built
	    // from that same list.
	    Intent webActivity = new Intent(getBaseContext(),WebActivity.class);
	    webActivity.putExtra("url", risultati.get(position).url);
	    webActivity.putExtra("title", risultati.get(position).title);
	    webActivity.putExtra("price", risultati.get(position).price);
	    startActivity(webActivity);
	  }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts false so that a list restored after rotation is shown without a new fetch.
		changePage=false;
		
		setContentView(R.layout.gen_results_page);
		
		((ImageButton) findViewById(R.id.btnPrev)).setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				// UpdatePage codes: -1 previous, 1 next, -10 first page, 10 last page.
				UpdatePage(-1);
			}
		});
		
		((ImageButton) findViewById(R.id.btnNext)).setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				UpdatePage(1);
			}
		});
		
		((ImageButton) findViewById(R.id.btnFirst)).setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				UpdatePage(-10);
			}
		});
		
		((ImageButton) findViewById(R.id.btnLast)).setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				UpdatePage(10);
			}
		});
		
		// This is the object returned by onRetainNonConfigurationInstance, or null on a fresh
		// start.
		risultati=(List<Product>)getLastNonConfigurationInstance();
        if (risultati!=null)
        {
        	// the first entry carries the paging state saved in onRetainNonConfigurationInstance
        	if (risultati.get(0).title.equals("Numero prodotti"))
        	{
        		// The marker keeps the count in category, the page in description, sort in price
        		// and direction in url. Removing it turns, for example, [marker, p1..p20] back
        		// into [p1..p20].
        		numberofItem[0]=Integer.parseInt(risultati.get(0).category);
        		page=Integer.parseInt(risultati.get(0).description);
        		sort=risultati.get(0).price;
        		direction=risultati.get(0).url;
        		risultati.remove(0);
        	}
            
            // Since changePage is false, the task only hands back risultati and rebuilds the
            // adapter, buttons and label.
            new UpdateResults().execute();
        }
        else
        {
        	// With nothing retained, page 1 is loaded from the provider.
        	UpdatePage(-10);
        }
        ListView list =(ListView)findViewById(android.R.id.list);
		// A long press on a row then opens the share menu built in onCreateContextMenu.
		registerForContextMenu(list);
	    
		// The banner is added only when the ads string resource equals "ADS"; its keywords include
		// the field termine.
		if (getString(R.string.ads).equals("ADS"))
		{
		
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.admoblayout);
		
		AdRequest request = new AdRequest();
		Set<String> keywords = new HashSet<String>();
		keywords.add(termine);
		keywords.add("Kelkoo Shopping");
		request.setKeywords(keywords);
		layout.addView(adView);
		adView.loadAd(request);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("term",termine);
		outState.putString("minPrice", min_price);
		outState.putString("maxPrice", max_price);
		outState.putString("category", category);
		// The count is stored as a string under "nofres", while totpage is stored as an int.
		outState.putString("nofres", String.valueOf(numberofItem[0]));
		outState.putBoolean("iscat", isCat);
		outState.putInt("totpage", totpage);
		super.onSaveInstanceState(outState);
	}
	
	private void UpdatePage(int num)
	{
		// Makes the next UpdateResults fetch rather than reuse the current list.
		changePage=true;
		switch (num)
		{
			// First page: sp.page becomes 1, First and Prev are disabled, and Next and Last are
			// enabled.
			case -10 :
			{
				sp.page=1;
				new UpdateResults().execute();
				
				((ImageButton) findViewById(R.id.btnFirst)).setEnabled(false);
				((ImageButton) findViewById(R.id.btnPrev)).setEnabled(false);
				((ImageButton) findViewById(R.id.btnNext)).setEnabled(true);
				((ImageButton) findViewById(R.id.btnLast)).setEnabled(true);
				
				break;
			}
			case -1 :
			{
				// Nothing here checks the lower bound. Prev and First are disabled on page 1,
				// which keeps sp.page from dropping below 1.
				sp.page--;
				new UpdateResults().execute();
				
				((ImageButton) findViewById(R.id.btnNext)).setEnabled(true);
				((ImageButton) findViewById(R.id.btnLast)).setEnabled(true);
				if (sp.page==1)
				{
					((ImageButton) findViewById(R.id.btnFirst)).setEnabled(false);
					((ImageButton) findViewById(R.id.btnPrev)).setEnabled(false);
				}
				
				break;
			}
			case 1 :
			{
				sp.page++;
				new UpdateResults().execute();
				
				((ImageButton) findViewById(R.id.btnFirst)).setEnabled(true);
				((ImageButton) findViewById(R.id.btnPrev)).setEnabled(true);
				
				// Example: with allpage 3, Next from page 2 sets page 3 and disables Next and
				// Last.
				if (sp.page==sp.allpage)
				{
					((ImageButton) findViewById(R.id.btnNext)).setEnabled(false);
					((ImageButton) findViewById(R.id.btnLast)).setEnabled(false);
				}
				break;
			}
			case 10 :
			{
				// Last page: the task is started after sp.page is set to allpage, so it fetches
				// that page.
				sp.page=sp.allpage;
				
				new UpdateResults().execute();
				
				((ImageButton) findViewById(R.id.btnFirst)).setEnabled(true);
				((ImageButton) findViewById(R.id.btnPrev)).setEnabled(true);
				((ImageButton) findViewById(R.id.btnNext)).setEnabled(false);
				((ImageButton) findViewById(R.id.btnLast)).setEnabled(false);
				break;
			}
		}
	}
	 @Override
     public Object onRetainNonConfigurationInstance() {
         // The marker Product is prepended to the live list. onCreate reads it back through title
         // "Numero prodotti" and the category, description, price and url fields. Returning null
         // when nothing is loaded makes the new instance load page 1.
         if (risultati!=null)
         {
        	 risultati.add(0, new Product("","Numero prodotti",String.valueOf(numberofItem[0]),String.valueOf(page),sort,direction,"",""));
        	 return risultati;
         }
         
        return null;
     }

	/**
	 * Loads or reuses the product list behind a progress dialog, then updates the list, the paging
	 * buttons and the page label on the UI thread.
	 */
	private class UpdateResults extends AsyncTask <Void,Void,List<Product>>
{
	 /**
	  * Shown in onPreExecute and cleared in onPostExecute or onCancelled.
	  */
	 ProgressDialog prog_dialog = null;
	 @Override
	 protected void onCancelled() {
		if(prog_dialog != null){
			prog_dialog.dismiss();
			prog_dialog = null;
		}
		super.onCancelled();
	 }
		
	 @Override			
	 protected void onPostExecute(List<Product> result) {
		 
		 if(prog_dialog != null)
			{
				// Any exception from dismiss is swallowed, so the result is still handled.
				try{prog_dialog.dismiss();}
				catch(Exception e){}
				prog_dialog = null;
			}
		 risultati=result;
		 // A null result shows the noRes message; pressing OK finishes the activity.
		 if (risultati==null)
	    	{
	    	AlertDialog ad=new AlertDialog.Builder(NewResultsActivity.this)
	                .setTitle("Info")
	                .setPositiveButton("OK",new DialogInterface.OnClickListener(){
	    					@Override
	    					public void onClick(DialogInterface dialog, int which) {
	    						finish();                               
				               dialog.dismiss();
	                }})
	            .setMessage(getString(R.string.noRes))
	            .create();
	    ad.show();
	    	}
	    else
	    {
		 setListAdapter(new GenericResultsAdapter(NewResultsActivity.this, R.layout.gen_results, risultati,"all"));
		   // totpage is the ceiling of count/20; for example, 45 items give 2 full pages plus a
		   // remainder of 5, so 3. A count of 0 gives 0.
		   totpage=numberofItem[0]/20;
	        if (numberofItem[0]%20>0)totpage++;
	        // The buttons follow the page shown, also when a rotation brings the list back.
	        if (sp.page==sp.allpage)
	        {
	        	((ImageButton) findViewById(R.id.btnNext)).setEnabled(false);
				((ImageButton) findViewById(R.id.btnLast)).setEnabled(false);
	        }
	        if (sp.page==1)
	        {
	        	((ImageButton) findViewById(R.id.btnFirst)).setEnabled(false);
				((ImageButton) findViewById(R.id.btnPrev)).setEnabled(false);
	        }
	        
	        TextView Pager=(TextView)findViewById(R.id.txtNumPage);
	        // Example label: "2 / 5" for page 2 of 5.
	        Pager.setText(sp.page+" / "+sp.allpage);
		
		super.onPostExecute(risultati);
	    }
	 }

		@Override
		protected void onPreExecute() {
			// Any earlier dialog is dismissed first, so two dialogs never stack.
			if(prog_dialog != null){
				prog_dialog.dismiss();
			}
		prog_dialog = ProgressDialog.show(NewResultsActivity.this, "", getString(R.string.caricamento), true);
		super.onPreExecute();
		}

		@Override
		protected List<Product> doInBackground(Void... params) {
			// Fetches when nothing is loaded or a page change was asked for; otherwise the
			// restored list comes back unchanged.
			if (risultati==null || changePage==true) 
		    	  return sp.getAllProds();
			else
				 return risultati;
		}
}

		/**
		 * Shortens a product URL in the background, then sends the share text through the channel
		 * named by shareto, for the row at LastSelectedItem.
		 */
		private class TinyUrlAsync extends AsyncTask <String,Void,String>
		{
			 ProgressDialog prog_dialog = null;
			 @Override
			 protected void onCancelled() {
				if(prog_dialog != null){
					prog_dialog.dismiss();
					prog_dialog = null;
				}
				super.onCancelled();
			 }
				
			 @Override			
			 protected void onPostExecute(String tnresult) {	

				 // This is an empty string when the request failed, and the message then carries
				 // an empty link.
				 tnurl=tnresult;
				 
				 if(prog_dialog != null)
					{
						try{prog_dialog.dismiss();}
						catch(Exception e){}
						prog_dialog = null;
					}
				 // The channel checks are separate ifs, but shareto holds one value, so at most
				 // one of them runs.
				 if (shareto.equals("sms")){
			 	    String testo=getString(R.string.trovatoprezzo)+" "+
			 	    		risultati.get(LastSelectedItem).title+" ("+risultati.get(LastSelectedItem).price
			 	    		+" - "+tnurl+") "+getString(R.string.graziea)+"(http://goo.gl/zSUhp)";
			    	// The SMS option uses a generic text/plain ACTION_SEND chooser, so any app
			    	// that accepts text can take it.
			    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
			    	sendIntent.setType("text/plain");
			    	sendIntent.putExtra(Intent.EXTRA_TEXT, testo);
			    	startActivity(Intent.createChooser(sendIntent, "Invia SMS con ..."));
			    }
				 
				if(shareto.equals("mail"))
			    	{
			    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			    		// The MIME type is "plain/text" as written, which changes which apps the
			    		// chooser offers.
			    		emailIntent.setType("plain/text");
			    		
			    		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Prezzo "+risultati.get(LastSelectedItem).title);
			    		String testo=getString(R.string.trovatoprezzo)+" "+
			    	    		risultati.get(LastSelectedItem).title+" ("+risultati.get(LastSelectedItem).price
			    	    		+" - "+tnurl+") "+getString(R.string.graziea)+"(http://goo.gl/zSUhp)";
			    		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, testo);
			    		startActivity(Intent.createChooser(emailIntent, "Invia mail con..."));
			    	}
			
			if (shareto.equals("fb"))
			{
				// The user is asked to authorize with the listed permissions; only on success is
				// anything posted.
				Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			
				facebook.authorize(NewResultsActivity.this, new String[] {"publish_stream","friends_groups","read_stream","user_groups"} , new  com.facebook.android.Facebook.DialogListener() {
					    	
					        @Override
					        public void onComplete(Bundle values) {
					        	// The same text as the SMS and mail paths: product title, price
					        	// and short link.
					        	String testo=getString(R.string.trovatoprezzo)+" "+
				    	    		risultati.get(LastSelectedItem).title+" ("+risultati.get(LastSelectedItem).price
				    	    		+" - "+tnurl+") "+getString(R.string.graziea)+"(http://goo.gl/zSUhp)";
					        	System.out.println("testo");
					        	AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
					        	
					        	Bundle params = new Bundle();
					        	params.putString("link", "https://play.google.com/store/apps/details?id=org.callarix");
					        	params.putString("message", testo);
					        	
					        	System.out.println("fb request");
					        	// The text and the store link are posted as a POST to the feed
					        	// path; the response is not handled.
					        	mAsyncRunner.request("/YOUR_PAGE_ID/feed", params, 
										"POST", new AsyncRequestListener(){

											@Override
											public void onComplete(
													JSONObject response,
													Object state) {
											}
						    	},null);	
					        }

					        // Facebook errors, dialog errors and cancel all end the flow without
					        // feedback.
					        @Override
					        public void onFacebookError(FacebookError e) {
					        }

					        @Override
					        public void onError(DialogError e) {
					        }

					        @Override
					        public void onCancel() {
					        }
					    	});
			}
			
				 super.onPostExecute(tnresult);
			 }

				@Override
				protected void onPreExecute() {
					if(prog_dialog != null){
						prog_dialog.dismiss();
					}
				prog_dialog = ProgressDialog.show(NewResultsActivity.this, "", getString(R.string.caricamento), true);
				super.onPreExecute();
				}

				@Override
				protected String doInBackground(String... urls) {
					String T_URL="http://tinyurl.com/api-create.php?url=";
					
			    	String tinyUrl = "";
				    // The long URL is percent-encoded before it is appended as the url query
				    // value.
				    T_URL+=Uri.encode(urls[0]);
				    URL url;
					try {
					        url = new URL(T_URL);
					        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
					        try {
					        String str;
					        while ((str = in.readLine()) != null) {
					            // Lines are joined with no separator, so a one-line reply is the
					            // short link itself.
					            tinyUrl+=str; 
					        }
					        } finally {
					        // The reader is closed even when reading fails.
					        in.close();
					        }
					    } catch (Exception e) {}
					    // On any exception the result is "" or whatever text was read before the
					    // failure.
					    return tinyUrl;
				}
}

}

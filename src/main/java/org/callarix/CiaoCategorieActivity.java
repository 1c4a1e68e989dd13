/*
 * Lists one page of Ciao product categories for a search term, lets the user page through them,
 * and opens a tapped entry's comparison page in GenericResultsActivity. UpdatePage moves the page
 * number, sets changePage and starts an UpdateCategories task. That task's background step fetches
 * the page through DataProviderCiao, and its post step shows the list and sets the paging buttons
 * and counter. On a configuration change the loaded list is handed to the new instance with a
 * leading marker item that carries the page count and current page, so onCreate can restore paging
 * without fetching again. A provider change reported by a child with result code 99 is passed up
 * to this activity's caller.
 */
package org.callarix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.easytracking.TrackedListActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.callarix.adapters.CiaoCategoryAdapter;
import org.callarix.data.Product;
import org.callarix.data.providers.DataProviderCiao;

public class CiaoCategorieActivity extends TrackedListActivity {

	String termine;
	String category;
	String source;
	String max_price;
	String min_price;
	String ordine;
	/**
	 * One-element array, so the provider call receives a reference it can fill in. It stays -1
	 * until a count is known, and while it is -1 the page >= totpage[0] test in onPostExecute
	 * keeps next and last disabled.
	 */
	int[] totpage = {-1};
	int page;
	/**
	 * Set by UpdatePage and cleared by the background step; it forces a fetch even though
	 * risultati already holds a page.
	 */
	boolean changePage;
	/**
	 * Products of the page on show. Null until the first fetch, and set back to null when a fetch
	 * returns nothing.
	 */
	List<Product> risultati = null;
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Intent resultsActivity = new Intent(getBaseContext(), GenericResultsActivity.class);
		// The row id is used as the index into risultati. The entry's url goes between the Ciao
		// base and comparison path and the start suffix, and the whole string is sent as the term.
		// Request code 10 is what onActivityResult checks.
		resultsActivity.putExtra("term", this.getString(R.string.ciaoBaseUrl) + this.getString(R.string.ciaoCompara) + "/" + risultati.get((int) id).url + "/" + this.getString(R.string.ciaoStart));
		resultsActivity.putExtra("source", source);
		startActivityForResult(resultsActivity, 10);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bndl;
		// A restored state takes precedence over the launching intent's extras.
		if (savedInstanceState != null)
        	bndl = savedInstanceState;
        else
        	bndl = getIntent().getExtras();
        // onSaveInstanceState stores term, category and source. After a restore, both prices and
        // ordine are null.
        termine = bndl.getString("term");
        category = bndl.getString("category");
		source = bndl.getString("source");
		
		min_price = bndl.getString("minPrice");
        max_price = bndl.getString("maxPrice");
        ordine = bndl.getString("ordine");
        
        
		setContentView(R.layout.ciao_cat_page);
		
		ImageButton prev = (ImageButton) this.findViewById(R.id.btnPrev);
		prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				UpdatePage(-1);
			}
		});
		ImageButton next = (ImageButton) this.findViewById(R.id.btnNext);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				UpdatePage(1);
			}
		});
		ImageButton first = (ImageButton) this.findViewById(R.id.btnFirst);
		first.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				UpdatePage(-10);
			}
		});
		ImageButton last = (ImageButton) this.findViewById(R.id.btnLast);
		last.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				UpdatePage(10);
			}
		});
		

        // The list handed over by onRetainNonConfigurationInstance of the previous instance, or
        // null on a fresh start.
        risultati = (List<Product>) getLastNonConfigurationInstance();
		if (risultati != null) {
			// The first retained item carries the paging state
			if (risultati.get(0).title.equals("Numero pagine")) {
				totpage[0] = Integer.parseInt(risultati.get(0).category);
				page = Integer.parseInt(risultati.get(0).description);
				risultati.remove(0);
				
			}
			// changePage is still false on a new instance, so this task only redisplays the
			// retained list without a network call; without a retained list, UpdatePage(-10) below
			// loads page 1.
			new UpdateCategories().execute();
		} else
			UpdatePage(-10);
		

        
		
		// Ads appear only when the ads string resource equals "ADS". The banner's keywords are the
		// search term and the site name.
		if (this.getString(R.string.ads).equals("ADS")) {
			AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			LinearLayout layout = (LinearLayout)findViewById(R.id.admoblayout);
			AdRequest request = new AdRequest();
			Set<String> keywords = new HashSet<String>();
			keywords.add(termine);
			keywords.add("Ciao Shopping");
			request.setKeywords(keywords);
			layout.addView(adView);
	        adView.loadAd(request);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result code 99 from the results screen carries a new provider in chprov. It is forwarded
		// to this activity's caller with the same code and this screen closes, so the change
		// travels back down the activity stack.
		if (requestCode == 10 && resultCode == 99) {
        	source = data.getStringExtra("chprov");
        	Intent returnIntent = new Intent();
	    	returnIntent.putExtra("chprov", source); 
	    	setResult(99,returnIntent);
	    	finish();
        }
        
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("term", termine);
        outState.putString("category", category);
        outState.putString("source", source);
	}
	
	private class UpdateCategories extends AsyncTask<Void, Void, List<Product>> {

		ProgressDialog prog_dialog = null;
    	@Override
    	protected void onCancelled() {
			if (prog_dialog != null) {
				prog_dialog.dismiss();
				prog_dialog = null;
			}
			super.onCancelled();
		}
    	
		@Override
		protected void onPostExecute(List<Product> result) {
			if (prog_dialog != null) {
				try {
					// Dismissing can throw once the dialog's window is gone; the failure is
					// ignored so the results still get shown.
					prog_dialog.dismiss();
				} catch (Exception e) {
					// nothing
				}
				prog_dialog = null;
			}
			// A null result replaces any list held before, and the alert's OK button closes the
			// activity.
			risultati = result;
			if (risultati == null) {
				AlertDialog ad = new AlertDialog.Builder(CiaoCategorieActivity.this)
				.setTitle("Info")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
						dialog.dismiss();
					}
				})
				.setMessage(getString(R.string.noRes))
				.create();
				ad.show();
				
			} else {
				setListAdapter(new CiaoCategoryAdapter(CiaoCategorieActivity.this, R.layout.ciao_cat, risultati));
				// The buttons follow the page shown, also when a rotation brings the list back: on
				// the last page (or with no page count) forward navigation is disabled, on the
				// first page backward navigation.
				if (page >= totpage[0]) {
					((ImageButton) findViewById(R.id.btnNext)).setEnabled(false);
					((ImageButton) findViewById(R.id.btnLast)).setEnabled(false);
				}
				if (page == 1) {
					((ImageButton) findViewById(R.id.btnFirst)).setEnabled(false);
					((ImageButton) findViewById(R.id.btnPrev)).setEnabled(false);
				}
				((TextView) findViewById(R.id.txtNumPage)).setText(page + " / " + totpage[0]);
				super.onPostExecute(result);
			}
		}
		
		@Override
		protected void onPreExecute() {
			prog_dialog = ProgressDialog.show(CiaoCategorieActivity.this, "", getString(R.string.caricamento), true);
			super.onPreExecute();
		}

		@Override
		protected List<Product> doInBackground(Void... params) {
			// Fetches only when there is nothing to show yet or a page change was requested;
			// otherwise the list already held, such as one retained across a rotation, is returned
			// as is. Empty price bounds are passed, so min_price and max_price play no part in
			// this query.
			if (risultati == null || changePage) {
				changePage = false;
				DataProviderCiao dataProvider = new DataProviderCiao();
				return dataProvider.getResultsByCategory(getString(R.string.ciaoBaseUrl),
						termine, "", "", page, totpage);
			} else {
				return risultati;
			}
		}
		
	}

	/**
	 * num selects the move: 1 is next, -1 previous, 10 last and -10 first; any other value only
	 * sets changePage. The task runs asynchronously, so these button states are set before the
	 * page arrives, and onPostExecute may disable more of them. Example: on page 4 of 5, next sets
	 * page to 5, which equals totpage[0], so next and last are disabled.
	 */
	private void UpdatePage(int num) {
		changePage = true;
		switch (num) {
			case 1:
				page++;
				new UpdateCategories().execute();
				((ImageButton) findViewById(R.id.btnFirst)).setEnabled(true);
				((ImageButton) findViewById(R.id.btnPrev)).setEnabled(true);
				if (page == totpage[0]) {
					((ImageButton) findViewById(R.id.btnNext)).setEnabled(false);
					((ImageButton) findViewById(R.id.btnLast)).setEnabled(false);
				}
				break;
			case -1:
				page--;
				new UpdateCategories().execute();
				((ImageButton) findViewById(R.id.btnNext)).setEnabled(true);
				((ImageButton) findViewById(R.id.btnLast)).setEnabled(true);
				if (page == 1) {
					((ImageButton) findViewById(R.id.btnFirst)).setEnabled(false);
					((ImageButton) findViewById(R.id.btnPrev)).setEnabled(false);
				}
				break;
			case 10:
				page = totpage[0];
				new UpdateCategories().execute();
				((ImageButton) findViewById(R.id.btnFirst)).setEnabled(true);
				((ImageButton) findViewById(R.id.btnPrev)).setEnabled(true);
				((ImageButton) findViewById(R.id.btnNext)).setEnabled(false);
				((ImageButton) findViewById(R.id.btnLast)).setEnabled(false);
				break;
			case -10:
				page = 1;
				new UpdateCategories().execute();
				((ImageButton) findViewById(R.id.btnFirst)).setEnabled(false);
				((ImageButton) findViewById(R.id.btnPrev)).setEnabled(false);
				((ImageButton) findViewById(R.id.btnNext)).setEnabled(true);
				((ImageButton) findViewById(R.id.btnLast)).setEnabled(true);
				break;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		List<Product> data = null;
		if (risultati != null) {
			// The marker is inserted into the live list itself, with the page count and the
			// current page as strings in the fields onCreate reads as category and description;
			// onCreate removes it again before display. With no list loaded, null is returned and
			// the next instance fetches page 1.
			risultati.add(0, new Product("", "Numero pagine", String.valueOf(totpage[0]), String.valueOf(page), "", "", "", ""));
			data = risultati;
		}
		return data;
	}
}

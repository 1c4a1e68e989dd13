/*
 * Shows the categories matching a search term and price range from the provider named by source,
 * Kelkoo or TrovaPrezzi, and opens GenericResultsActivity for the one tapped. onCreate restores
 * its parameters and any retained list, then always starts UpdateCategories, which fetches only
 * when no list is held. When the fetch yields exactly one category the list is skipped: the
 * results open directly, and noRes makes this screen close when they return. Result code 99 from
 * the results screen is passed on to the caller as a provider change.
 */
package org.callarix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.android.apps.analytics.easytracking.TrackedListActivity;

import java.util.List;

import org.callarix.adapters.GenericCategoryAdapter;
import org.callarix.data.Category;
import org.callarix.data.providers.DataProviderKelkoo;
import org.callarix.data.providers.DataProviderTrovaPrezzi;

public class GenericCategorieActivity extends TrackedListActivity {
	String termine;
	String category;
	/**
	 * Replaced in onCreate by the bundle's source value.
	 */
	String source = "kelkoo";
	String max_price;
	String min_price;
	String ordine;
	/**
	 * True once the single-category shortcut has opened the results. From then on onActivityResult
	 * finishes this activity, which has no list adapter to show.
	 */
	boolean noRes = false;
	List<Category> risultati = null;
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Intent resultsActivity = new Intent(getBaseContext(), GenericResultsActivity.class);
		resultsActivity.putExtra("term", termine);
		resultsActivity.putExtra("minPrice", min_price);
		resultsActivity.putExtra("maxPrice", max_price);
		// The row id indexes risultati. The category's ref and match are sent as category and
		// nofres, with iscat false and a totpage of 0.
		resultsActivity.putExtra("category", risultati.get((int) id).ref);
		resultsActivity.putExtra("nofres", risultati.get((int) id).match);
		resultsActivity.putExtra("iscat", false);
		resultsActivity.putExtra("source", source);
		resultsActivity.putExtra("ordine", ordine);
		resultsActivity.putExtra("totpage", 0);
		startActivityForResult(resultsActivity, 10);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bndl;
		if (savedInstanceState != null)
        	bndl = savedInstanceState;
        else
        	bndl = getIntent().getExtras();
        // The saved state holds term, prices, category, source and ordine.
        termine = bndl.getString("term");
		min_price = bndl.getString("minPrice");
        max_price = bndl.getString("maxPrice");
        category = bndl.getString("category");
        source = bndl.getString("source");
        ordine = bndl.getString("ordine");
		
		setContentView(R.layout.gen_cat_page);
		
		// Non-null only after a configuration change; the task started below then redisplays it
		// without fetching.
		risultati = (List<Category>) getLastNonConfigurationInstance();
		
		new UpdateCategories().execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any return other than a provider change closes this screen only when the single-category
		// shortcut bypassed it.
		if (requestCode == 10) {
			if (resultCode == 99) {
	        	source = data.getStringExtra("chprov");
	        	Intent returnIntent = new Intent();
		    	returnIntent.putExtra("chprov", source); 
		    	setResult(99,returnIntent);
		    	finish();
	        } else
	        	if (noRes)
	        		finish();
		} else
			if (noRes)
        		finish();
		
        
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("term", termine);
        outState.putString("minPrice", min_price);
        outState.putString("maxPrice", max_price);
        outState.putString("category", category);
        outState.putString("source", source);
        outState.putString("ordine", ordine);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return risultati;
	}
	
	private class UpdateCategories extends AsyncTask<Void, Void, List<Category>> {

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
		protected void onPostExecute(List<Category> result) {
			if (prog_dialog != null) {
				try {
					// Dismissing can throw once the dialog's window is gone; the failure is
					// ignored so the results are still handled.
					prog_dialog.dismiss();
				} catch (Exception e) {
					// nothing
				}
				prog_dialog = null;
			}
			
			// An unknown source also ends up here, because the background step returns null for
			// it.
			if (result == null) {
				AlertDialog ad = new AlertDialog.Builder(GenericCategorieActivity.this)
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
				risultati = result;
				// A single category goes straight to its results
				if (risultati.size() == 1) {
					Intent resultsActivity = new Intent(GenericCategorieActivity.this.getBaseContext(), GenericResultsActivity.class);
					System.out.println("Nessuna categoria");
					resultsActivity.putExtra("term", termine);
					resultsActivity.putExtra("minPrice", min_price);
					resultsActivity.putExtra("maxPrice", max_price);
					resultsActivity.putExtra("category", risultati.get(0).ref);
					resultsActivity.putExtra("nofres", risultati.get(0).match);
					// iscat is true only for TrovaPrezzi here; a tapped row always sends false.
					if (source.equals("trovaprezzi"))
						resultsActivity.putExtra("iscat", true);
					else
						resultsActivity.putExtra("iscat", false);
					resultsActivity.putExtra("source", source);
					resultsActivity.putExtra("ordine", ordine);
					resultsActivity.putExtra("totpage", 0);
					startActivityForResult(resultsActivity, 10);
					noRes = true;
				} else {
					setListAdapter(new GenericCategoryAdapter(GenericCategorieActivity.this, R.layout.gen_results_in_cat, result));
					super.onPostExecute(result);
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			prog_dialog = ProgressDialog.show(GenericCategorieActivity.this, "", getString(R.string.caricamento), true);
			super.onPreExecute();
		}

		@Override
		protected List<Category> doInBackground(Void... params) {
			// Fetches only when no list is held and passes the price bounds to either provider;
			// Kelkoo also takes user and tracking values from string resources.
			if (risultati == null) {
				if (source.equals("kelkoo")) {
					DataProviderKelkoo dataProvider = new DataProviderKelkoo();
					return dataProvider.getResultsByCategory(getString(R.string.kelkooBaseUrl),
							termine, min_price, max_price, getString(R.string.kelkooUser), getString(R.string.kelkooTrack));
				} else
					if (source.equals("trovaprezzi")) {
						DataProviderTrovaPrezzi dataProvider = new DataProviderTrovaPrezzi();
						return dataProvider.getResultsByCategory(getString(R.string.trovaBaseUrl),
								termine, min_price, max_price);
					} else {
						return null;
					}
			} else {
				return risultati;
			}
		}
		
	}
}

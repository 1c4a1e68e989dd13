/*
 * Shows a category list for the provider chosen by sp.currentActivity (1 or 2) and moves on to the
 * next screen. A background UpdateCategories task fetches categories from the SharedProd
 * singleton, unless a list was kept across a configuration change. A null result shows a notice
 * and closes the screen; a single category is taken at once. A tapped or sole category is stored
 * in the singleton and the next screen is chosen by sp.getNextActivity(). This screen then
 * finishes, and FLAG_ACTIVITY_FORWARD_RESULT passes its result duty on. A provider change (result
 * 99) is relayed up to the caller.
 */
package org.callarix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.apps.analytics.easytracking.TrackedListActivity;

import java.util.List;

import org.callarix.adapters.GenericCategoryAdapter;
import org.callarix.data.Category;
import org.callarix.data.providers.SharedProd;

public class NewCategorieActivity extends TrackedListActivity{
	String termine;
	String min_price;
	String max_price;
	String ordine;
	String category;
    public SharedProd sp = SharedProd.getIstance();
    String source = "kelkoo";
    boolean noRes = false;
	/**
	 * Loaded categories. onRetainNonConfigurationInstance hands them over so a recreated screen
	 * reuses them.
	 */
	List<Category> risultati = null;
	
	@Override 
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);

        // The row id indexes risultati. The chosen category ref is stored under the current
        // provider, and that provider's stored products are cleared.
        switch(sp.currentActivity){
        case 1: 
        	sp.kelkooSelCat = risultati.get((int)id).ref;
        	sp.clearKelkooProds();
        	break;
        case 2: 
        	sp.trovaSelCat = risultati.get((int)id).ref;
        	sp.clearTrovaProds();
        	break;
        }       
        Intent nextActivity;
        // 2 reopens this class, 3 opens ciao categories, and anything else opens results.
        switch(sp.getNextActivity()){
        case 2: nextActivity = new Intent(getBaseContext(), NewCategorieActivity.class);
        	break;
        case 3: nextActivity = new Intent(getBaseContext(), NewCiaoCategorieActivity.class);
    	break;
        case 4: nextActivity = new Intent(getBaseContext(), NewResultsActivity.class);
    	break;
        default: nextActivity = new Intent(getBaseContext(), NewResultsActivity.class);
    	break;
        }

        // This screen closes, so the next one answers this screen's caller.
        nextActivity.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(nextActivity);
        finish();
    }

    
    /**
     * Loads the categories off the UI thread while a progress dialog is shown, then fills the list
     * or moves on.
     */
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
    			// A failure to dismiss is swallowed, so the result handling below still runs.
    			try {prog_dialog.dismiss();}
    			catch (Exception e) { }
    			prog_dialog = null;
    		}
        	// A null result comes from the provider call or from a currentActivity other than 1 or
        	// 2. Tapping OK closes this screen.
        	if(result == null){
    			AlertDialog ad = new AlertDialog.Builder(NewCategorieActivity.this)
    				.setTitle("Info")
    				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which){
    						finish();
    						dialog.dismiss();
    					}
    				})
    				.setMessage(getString(R.string.noRes))
    				.create();
    			ad.show(); 
        	} else{
        		risultati = result;
        		// With exactly one category there is nothing to choose, so it is stored and the
        		// next screen opens as it would after a tap.
        		if (risultati.size() == 1){
                    switch(sp.currentActivity){
                    case 1:
                    	sp.kelkooSelCat = risultati.get(0).ref;
                    	break;
                    case 2:
                    	sp.trovaSelCat = risultati.get(0).ref;
                    	break;                    	
                    }                        
                    Intent nextActivity;
                    switch(sp.getNextActivity()){
                    case 2: nextActivity = new Intent(getBaseContext(), NewCategorieActivity.class);
                    	break;
                    case 3: nextActivity = new Intent(getBaseContext(), NewCiaoCategorieActivity.class);
                	break;
                    case 4: nextActivity = new Intent(getBaseContext(), NewResultsActivity.class);
                	break;
                    default: nextActivity = new Intent(getBaseContext(), NewResultsActivity.class);
                	break;
                    }

                    nextActivity.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(nextActivity);
                    finish();        			
        		}
       			setListAdapter(new GenericCategoryAdapter(NewCategorieActivity.this, R.layout.gen_results_in_cat, result));
       			
    		}
        	super.onPostExecute(result);
    	}
		@Override
		protected void onPreExecute() {
			// Shown before the fetch starts and dismissed in onPostExecute or onCancelled.
			prog_dialog = ProgressDialog.show(
					NewCategorieActivity.this,
					"",
					getString(R.string.caricamento), true);
			super.onPreExecute();
		}
		@Override
		protected List<Category> doInBackground(Void... params) {
			List<Category> res = null;
			// A retained list skips the fetch and is returned as is.
			if(risultati == null){
	        	switch(sp.currentActivity){
	        	case 1:
	    			res = sp.getKelkooCats();
	        		break;
	        	case 2:
	    			res = sp.getTrovaCats();
	        		break;
	        	}
			}
			else	res = risultati;
			
			return res;
		}
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.gen_cat_page);
        // Provider 2 swaps the header image for its own logo; provider 1 keeps the layout default.
        switch(sp.currentActivity){
        case 1:  
        	break;
        case 2: 
        		((ImageView)findViewById(R.id.imgcatk)).setVisibility(View.INVISIBLE);
        		((ImageView)findViewById(R.id.imgcatt)).setVisibility(View.VISIBLE);        	
        	break;
        }    	
    	// This is non-null only when the screen is recreated after a configuration change. It must
    	// be set before the task runs so doInBackground can reuse it.
    	risultati = (List<Category>)getLastNonConfigurationInstance();
    	new UpdateCategories().execute();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
        	// Result 99 is passed on with the same "chprov" provider to this screen's caller,
        	// which reruns the search. Then this screen closes.
        	if (resultCode == 99) {
        		source = data.getStringExtra("chprov");
        		Intent returnIntent = new Intent();
        		returnIntent.putExtra("chprov",source);
        		setResult(99,returnIntent);     
        		finish();
        	} else if(noRes){
        		finish();
        	}
        }  else if(noRes){
    		finish();
    	}
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	      // Stores the values under the same keys the search intent uses for its extras.
	      outState.putString("term", termine);
	      outState.putString("minPrice", min_price);
	      outState.putString("maxPrice", max_price);
	      outState.putString("category", category);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns the loaded list so the next instance reads it in onCreate.
		return risultati;
	}
}

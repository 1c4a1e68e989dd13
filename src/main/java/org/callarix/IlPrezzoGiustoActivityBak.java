/*
 * Runs a start screen for a price search. It reads a term, takes price bounds and a sort order
 * from the settings screen, and takes a provider from the gallery. startSearch chooses the next
 * screen from the provider name, then passes term and filters as extras and also stores them in
 * the SharedProd singleton without clearing it first. onActivityResult reads filters back from
 * request 1. On result 99 of request 10 it reruns the search with the provider sent back.
 */
package org.callarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import org.callarix.adapters.ImageAdapter;
import org.callarix.data.providers.SharedProd;

public class IlPrezzoGiustoActivityBak extends Activity {
	public String provider = "kelkoo";
	public String minPr = "";
	public String maxPr = "";
	/**
	 * Default sort key "rel". It is sent to settings and to the search until a RESULT_OK settings
	 * result replaces it.
	 */
	public String ordine = "rel";
	public SharedProd sp = SharedProd.getIstance();
	public String strGift= "Natale";
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		TextView editText = (TextView)findViewById(R.id.txtSearch);
	    editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
	    {
	        // Any editor action clicks the search button, so it goes through the same empty-text
	        // check.
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	        {
	            findViewById(R.id.btnSearch).performClick();
	            return true;
	        }
	    });
        ImageButton btnSearch = (ImageButton)findViewById(R.id.btnSearch);		
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Only an exactly empty term shows the error dialog; spaces alone still start a
            	// search.
            	if(((TextView)findViewById(R.id.txtSearch)).getText().toString().equals("")){
        			AlertDialog ad = new AlertDialog.Builder(IlPrezzoGiustoActivityBak.this)
        				.setTitle("Error")
        				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which){
        						dialog.dismiss();
        					}
        				})
        				.setMessage(getString(R.string.notext))
        				.create();
        			ad.show();            		
            	} else{
            		startSearch();
            	}
            }
        });
        ImageButton btnSettings = (ImageButton)findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent sett = new Intent(getBaseContext(), UpdatePriceActivity.class);
            	sett.putExtra("minPrice", minPr);
            	sett.putExtra("maxPrice", maxPr);
            	sett.putExtra("ordine", ordine);
            	
            	// Request code 1 lets onActivityResult tell the settings answer apart from the
            	// search answer.
            	startActivityForResult(sett, 1);
            }
        });
        // For one localized app name the discount button is hidden.
        if (getString(R.string.app_name).equals("El Precio Justo")){
            TextView  btnSc = (TextView)findViewById(R.id.btnApriSconto); 
            btnSc.setVisibility(View.GONE);
            }
    	
        // The null check lets a layout without this button skip the listener.
        Button  btnSc = (Button)findViewById(R.id.btnApriSconto); 
        if(btnSc != null){btnSc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	Intent scont = new Intent(getBaseContext(), CalcolaScontoActivity.class);
            	startActivity(scont);
            }
        });
        }
        Gallery gallery = (Gallery)findViewById(R.id.galleryA);
        gallery.setAdapter(new ImageAdapter(this));
        // The gallery position picks the provider. For one localized app name, positions above 0
        // shift up by one: position 1 becomes case 2 and position 2 becomes case 3. Positions past
        // 3 fall back to the default.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
           public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	   int sel = position;
        	   if(getString(R.string.app_name).equals("Le Juste Prix") && sel >0){
        		   sel++;
        	   }
                	switch(sel) {
                	case 0:
                		provider = "kelkoo";
                		break;
                	case 1:
                		provider = "trovaprezzi";
                		break;
                	case 2:
                		provider = "ciao";
                		break;
                	case 3:
                		provider = "google";
                		break;
                	default:
                		provider = "kelkoo";
                	}
           }

           public void onNothingSelected(AdapterView<?> parent) {
           }
        });
        ImageButton btnfb = (ImageButton)findViewById(R.id.btnFb);
        btnfb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Opens a fixed web page in the device browser.
            	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://touch.facebook.com/pages/Example-Page/100000000000000"));
            	startActivity(browserIntent);            	
		}});
    }

    /**
     * Builds the search intent and stores the term and filters in the singleton. It then starts
     * the child with request code 10 so a provider change can come back.
     */
    public void startSearch() {

    	String term = ((EditText)findViewById(R.id.txtSearch)).getText().toString();
    	// Only one trailing space is removed: "tv  " becomes "tv ".
    	if(term.endsWith(" ")){
    		term = term.substring(0, term.length()-1);
    	}
        Intent categoriesActivity;
        // The first two provider names share the generic category screen, "google" goes straight
        // to results, and any other name opens the ciao category screen.
        if (provider.equals("kelkoo")||provider.equals("trovaprezzi")) {
        	categoriesActivity = new Intent(getBaseContext(), GenericCategorieActivity.class);
        }else if (provider.equals("google")) {
        	categoriesActivity = new Intent(getBaseContext(), GenericResultsActivity.class);
        }else{
        	categoriesActivity = new Intent(getBaseContext(), CiaoCategorieActivity.class);        	
        }
        categoriesActivity.putExtra("source", provider);
    	categoriesActivity.putExtra("term", term);
    	categoriesActivity.putExtra("minPrice", minPr);
    	categoriesActivity.putExtra("maxPrice", maxPr);
    	categoriesActivity.putExtra("ordine", ordine);
    	categoriesActivity.putExtra("category", "");
    	
    	sp.termine =term;
    	sp.min_price =minPr;
    	sp.max_price =maxPr;
    	sp.ordine =ordine;
    	startActivityForResult(categoriesActivity, 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is settings. Any result other than RESULT_OK keeps the current bounds and
        // order.
        if (requestCode == 1) {
        	if (resultCode == RESULT_OK) {
        		minPr =  data.getStringExtra("minpr");
            	maxPr = data.getStringExtra("maxpr");
            	ordine = data.getStringExtra("ord");
            	System.out.println(ordine);
        	} 
        }
        if (requestCode == 10) {
        	// Result 99 carries a new provider in "chprov" and the search is rerun with it. Any
        	// other search result resets the provider to kelkoo; the settings result leaves it.
        	if (resultCode == 99) {
        		provider = data.getStringExtra("chprov");
        		startSearch();
        	} else {
            	provider = "kelkoo";
        	}
        	}
    }

}

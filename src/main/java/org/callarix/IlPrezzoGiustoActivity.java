/*
 * Runs the start screen of a price search. On creation it starts PalankeActivity over itself, then
 * wires a search field, a settings button, three provider logo toggles and a provider gallery.
 * startSearch passes the term, price bounds and sort order as intent extras and also stores them,
 * with provider URLs from string resources, in the SharedProd singleton. The category screen it
 * opens is picked by sp.getNextActivity(). onActivityResult takes new filters back from the
 * settings screen (request 1) and can rerun the search with a provider sent back from the search
 * chain (request 10).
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
import android.widget.ImageView;
import android.widget.TextView;

import org.callarix.adapters.ImageAdapter;
import org.callarix.data.providers.SharedProd;

public class IlPrezzoGiustoActivity extends Activity {
	/**
	 * Provider name sent as the "source" extra. The gallery sets it, a result of 99 replaces it,
	 * and any other search result resets it to the default.
	 */
	public String provider = "kelkoo";
	/**
	 * Price bounds kept as strings. They stay empty until the settings screen returns values, and
	 * are sent unchanged both to settings and to the search.
	 */
	public String minPr = "";
	public String maxPr = "";
	/**
	 * Sort key sent to settings as the starting value; it is replaced by the "ord" extra of a
	 * RESULT_OK settings result.
	 */
	public String ordine = "ordprdown";
	/**
	 * Singleton holder shared with the category screens, which get it through the same getIstance
	 * accessor.
	 */
	public SharedProd sp = SharedProd.getIstance();
	public String strGift= "Natale";
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Started right after the layout is set, so PalankeActivity opens above this screen on
        // every creation, including after a configuration change.
        Intent pala = new Intent(getBaseContext(), PalankeActivity.class);
        startActivity(pala);
		TextView editText = (TextView)findViewById(R.id.txtSearch);
	    editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
	    {
	        // Any editor action taps the search button, with its empty-text check.
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	        {
	            findViewById(R.id.btnSearch).performClick();
	            return true;
	        }
	    });
        ImageButton btnSearch = (ImageButton)findViewById(R.id.btnSearch);		
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Only an exactly empty term shows the error dialog; a term of spaces passes
            	// through to startSearch.
            	if(((TextView)findViewById(R.id.txtSearch)).getText().toString().equals("")){
        			AlertDialog ad = new AlertDialog.Builder(IlPrezzoGiustoActivity.this)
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
            	
            	// Request code 1 is what onActivityResult checks to read the new filters back.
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
        //bottoni per provider        
        final ImageView imgKel = (ImageView)findViewById(R.id.imgKelkoo);
        // Each logo flips its own flag in sp.sources (index 0, 1 and 2 for the three images) and
        // shows the new state with a red background for true and white for false.
        imgKel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(sp.sources[0]==true){
                imgKel.setBackgroundColor(android.graphics.Color.WHITE);
                sp.sources[0]=false;            		
            	}
            	else{
                imgKel.setBackgroundColor(android.graphics.Color.RED);            		
                sp.sources[0]=true;            		            		
            	}
        }});
        final ImageView imgTr = (ImageView)findViewById(R.id.imgTrova);
        imgTr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(sp.sources[1]==true){
                imgTr.setBackgroundColor(android.graphics.Color.WHITE);
                sp.sources[1]=false;            		
            	}
            	else{
                imgTr.setBackgroundColor(android.graphics.Color.RED);            		
                sp.sources[1]=true;            		            		
            	}
        }});
        final ImageView imgCi = (ImageView)findViewById(R.id.imgCiao);
        imgCi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(sp.sources[2]==true){
                imgCi.setBackgroundColor(android.graphics.Color.WHITE);
                sp.sources[2]=false;            		
            	}
            	else{
                imgCi.setBackgroundColor(android.graphics.Color.RED);            		
                sp.sources[2]=true;            		            		
            	}
        }});        
        Gallery gallery = (Gallery)findViewById(R.id.galleryA);
        gallery.setAdapter(new ImageAdapter(this));
        // The gallery position picks the provider. For one localized app name, positions above 0
        // shift up by one, so that build skips the second provider: position 1 maps to case 2 and
        // position 2 to case 3. Any position past 3 falls back to the default.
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

           // With nothing selected, provider keeps its last value.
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
     * resetAll runs first, and the new term, filters, provider URLs and tracking values are
     * written into the singleton only after it. The child is then started with request code 10, so
     * its answer reaches onActivityResult.
     */
    public void startSearch() {
    	sp.resetAll();
    	
    	String term = ((EditText)findViewById(R.id.txtSearch)).getText().toString();
    	// Only one trailing space is dropped: "tv  " becomes "tv ".
    	if(term.endsWith(" ")){
    		term = term.substring(0, term.length()-1);
    	}
        Intent categoriesActivity;
        // A value of 3 opens the other category screen, and 1 or any other value opens
        // NewCategorieActivity.
        switch(sp.getNextActivity()){
        case 1: categoriesActivity = new Intent(getBaseContext(), NewCategorieActivity.class);
        	break;
        case 3: categoriesActivity = new Intent(getBaseContext(), NewCiaoCategorieActivity.class);
        	break;
        default: categoriesActivity = new Intent(getBaseContext(), NewCategorieActivity.class);
        	break;
        }
        categoriesActivity.putExtra("source", provider);
    	categoriesActivity.putExtra("term", term);
    	categoriesActivity.putExtra("minPrice", minPr);
    	categoriesActivity.putExtra("maxPrice", maxPr);
    	categoriesActivity.putExtra("ordine", ordine);
    	// An empty category marks a search that starts at the top level.
    	categoriesActivity.putExtra("category", "");

    	sp.termine =term;
    	sp.min_price =minPr;
    	sp.max_price =maxPr;
    	sp.ordine =ordine;
    	// The base URLs and identifiers come from string resources, so each localized build can
    	// point at its own services.
    	sp.kelkooBaseUrl = getString(R.string.kelkooBaseUrl);
    	sp.kelkooTr = getString(R.string.kelkooTrack);
    	sp.kelkooUs = getString(R.string.kelkooUser);
    	sp.trovaBaseUrl = getString(R.string.trovaBaseUrl);
    	sp.ciaoParse = getString(R.string.ciaoBaseUrl);
    	startActivityForResult(categoriesActivity, 10);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the settings screen. A result other than RESULT_OK keeps the current
        // filters.
        if (requestCode == 1) {
        	if (resultCode == RESULT_OK) {
        		minPr =  data.getStringExtra("minpr");
            	maxPr = data.getStringExtra("maxpr");
            	ordine = data.getStringExtra("ord");
            	System.out.println(ordine);
        	} 
        }
        if (requestCode == 10) {
        	// Result 99 means the child chose another provider, passed back in "chprov", and the
        	// search is rerun with it. Any other result for request 10 resets the provider to
        	// kelkoo; the settings result leaves it.
        	if (resultCode == 99) {
        		provider = data.getStringExtra("chprov");
        		startSearch();
        	} else {
            	provider = "kelkoo";
        	}
        	}
    }
}

/*
 * Keeps one shared search state: the query parameters (term, price range, page, sort, direction,
 * chosen categories, enabled sources) and the results gathered from the kelkoo, trova and ciao
 * providers. The get…Cats and get…Prods methods call a provider and append to that source's list,
 * so callers empty lists with the clear methods before a fresh fetch. getAllProds clears the
 * product lists, runs the update method of each enabled source, works out the page count and
 * merges the lists by title into one sorted list. getNextActivity walks the enabled sources in
 * order, and resetVariables or resetAll restore defaults for a new search.
 */
package org.callarix.data.providers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.callarix.data.Category;
import org.callarix.data.Product;

public class SharedProd {

	/**
	 * Created on the first getIstance call and then returned to every caller, so all screens read
	 * and write the same fields.
	 */
	private static SharedProd istance = null;
	public String category;
	//variabili x parametri request
	public String termine; // Search Term
	public String min_price;  // min price
	public String max_price;  // max price
	/**
	 * One-slot array handed to the provider calls so they can report an item count back; the
	 * update methods return slot 0 after the call.
	 */
	public int[] numberofItem = new int[1]; // n articoli
	public int nummaxpage = 1; // N Pagine Ricerca
	public int page = 1; // Pagina Attuale
	public int allpage = 1;
	public int totpage; // Totale Pagine
	public boolean isCat; // toglie in TP parametro categoria
	public String sort = "rel";   // Sorting attuale
	public String direction = "0";  // Direzione attuale
	
	/**
	 * Enabled sources by index: 0 kelkoo, 1 trova, 2 ciao, as read by getAllProds and
	 * getNextActivity; by default only the first is on.
	 */
	public boolean sources[] = {true, false, false};
	
	public boolean noRes = false; 
	
	//variabili utili x quali pagine caricare
	public int currentActivity = 0;
	public String ordine; // Ordine attuale
	
	// variabili x selCategory
	public String kelkooSelCat = "";
	public String trovaSelCat = "";
	public String ciaoSelCat = "";
	public int ciaocatpages = 1; 
	
	// stringhe varie usate
	public String kelkooBaseUrl = "";
	public String kelkooTr = "";
	public String kelkooUs = "";
	public String trovaBaseUrl = "";
	public String ciaoParse = "";
	
	
	ArrayList<Category> kelkooCats = new ArrayList<Category>();
	ArrayList<Category> trovaCats = new ArrayList<Category>();
	ArrayList<Product> ciaoCats = new ArrayList<Product>();
	
	ArrayList<Product> kelkooProds = new ArrayList<Product>();
	ArrayList<Product> trovaProds = new ArrayList<Product>();
	ArrayList<Product> ciaoProds = new ArrayList<Product>();
	ArrayList<Product> allProds = new ArrayList<Product>();
	
	
	DataProviderKelkoo kelkoo = new DataProviderKelkoo();
	DataProviderTrovaPrezzi trova = new DataProviderTrovaPrezzi(); 
	DataProviderCiao ciao = new DataProviderCiao();
	

	
	private SharedProd() {
	 // Constructor hidden because this is a singleton 

    } 

	public static SharedProd getIstance() {		
		if (istance == null) {		
			istance = new SharedProd();
		}
		return istance;		
	}
	
	/**
	 * Appends to kelkooCats rather than replacing it, so two calls without clearKelkooCats return
	 * both result sets; the returned list is the field itself.
	 */
	public ArrayList<Category> getKelkooCats(String baseUrl, String prod, String pmin, String pmax, String kelkooUs, String kelkooTr) {
			kelkooCats.addAll(kelkoo.getResultsByCategory(baseUrl,prod, pmin, pmax, kelkooUs, kelkooTr));
		return kelkooCats;
	}
	
	public ArrayList<Category> getKelkooCats() {
		kelkooCats.addAll(kelkoo.getResultsByCategory(kelkooBaseUrl,termine, min_price, max_price, kelkooUs, kelkooTr));
	    	  return kelkooCats;
		}
	
	public ArrayList<Category> getTrovaCats(String baseUrl, String prod, String minPr, String maxPr) {
		trovaCats.addAll(trova.getResultsByCategory(baseUrl,prod, minPr, maxPr));
		return trovaCats;
	}
	
	public ArrayList<Category> getTrovaCats() {
		try {
			trovaCats.addAll(trova.getResultsByCategory(trovaBaseUrl, termine, min_price, max_price));
		} catch (NullPointerException e) {
			// Nothing found: null, which the categories screen shows as no results.
			return null;
		}
		return trovaCats;
	}
	public ArrayList<Product> getCiaoCats(String baseUrl, String prod, String minPr, String maxPr, int actualpage, int totpage[]) {
		ciaoCats.addAll(ciao.getResultsByCategory(baseUrl,prod, minPr, maxPr, actualpage, totpage));
		return ciaoCats;
	}
	
	public ArrayList<Product> getCiaoCats() {
		
		try {
		 // Always asks for page 1 and reuses the shared count array.
		 ciaoCats.addAll(ciao.getResultsByCategory(ciaoParse, termine, min_price, max_price, 1, numberofItem));
		
		}catch(NullPointerException e) {
			// A failed lookup swaps in a new empty list, dropping whatever had been gathered
			// before.
			ciaoCats = new ArrayList<Product>();
		}
		return ciaoCats;
	}
	
	
	//KELKOO
	public ArrayList<Product> getKelkooProds(String baseUrl, String search, String category, int page, String sortBase, String dir, int[] numberofItem, String pmin, String pmax, String kelkooUs, String kelkooTr) {
				
		try {
			kelkooProds.addAll(kelkoo.getResultsInCategory(baseUrl, search, category, page, sortBase, dir, numberofItem, pmin, pmax, kelkooUs, kelkooTr));
			 
    	}
    	catch(NullPointerException e) {
    		kelkooProds = new ArrayList<Product>();
    	  
    	}
				
	 return kelkooProds;

	}
	
	public int updateKelkooProds() {
		// Unlike the list getters, a null result just leaves kelkooProds as it was; the count is
		// returned even then.
		List<Product> pr = kelkoo.getResultsInCategory(kelkooBaseUrl, termine, kelkooSelCat, page, sort, direction, numberofItem, min_price, max_price, kelkooUs, kelkooTr);
		if(pr != null)
			kelkooProds.addAll(pr);
		return numberofItem[0];
	}
	
	// TROVAPREZZI
	public ArrayList<Product> getTrovaProds(String baseUrl, String cat, String page, String sortBase, String dir, int[] numberofItem, boolean isCat, String minPr, String maxPr) {
			
		try {
			 trovaProds.addAll(trova.getResultsInCategory(baseUrl, cat, page, sortBase, dir, numberofItem, isCat, minPr, maxPr));
			
    	}
    	catch(NullPointerException e) {
    		trovaProds = new ArrayList<Product>();
    	  
    	}
				
	 return trovaProds;

	}
	
	public int updateTrovaProds() {
		// The count array is shared by all sources, so it is zeroed first. The Kelkoo update
		// method does not zero it; the Ciao one sets it to -1, which asks for the offer count.
		numberofItem[0] = 0;
		List<Product> pr = trova.getResultsInCategory(this.trovaBaseUrl, trovaSelCat, String.valueOf(page), sort, direction, numberofItem, isCat, min_price, max_price);
		if(pr!=null) {
			trovaProds.addAll(pr);
			// The first product's category becomes the selected trova category, so the next page
			// request uses it.
			if(pr.size() > 0)
				trovaSelCat = pr.get(0).category;
			}
		return numberofItem[0];
	}
	
	public ArrayList<Product> getCiaoProds(String ciaoParse, String cat, String page, String sort, String dir, int[] num) {
		ciaoProds.addAll(ciao.getResultsInCategory(ciaoParse, cat, page, sort, dir, num));
		
		return ciaoProds;
	}
	
	public int updateCiaoProds() {
		numberofItem[0] = -1;
		List<Product> pr = ciao.getResultsInCategory(ciaoParse, ciaoSelCat, String.valueOf(page), sort, direction, numberofItem);
		if(pr!=null)
			ciaoProds.addAll(pr);
		// If the provider leaves the count untouched this returns -1, which getAllProds turns into
		// one page.
		return numberofItem[0];
	}
	
	// ALLPROD
	public ArrayList<Product> getAllProds() {
		
		// Product lists are emptied first so each call rebuilds the merge from fresh provider
		// results.
		this.clearAllProds();
		
		int kpage = 0, tpage = 0, cpage = 0;
		// Pages of 20, rounded up, and at least one: 20 items give 1 page, 21 give 2.
		if(sources[0])
			kpage = (updateKelkooProds() - 1)/20 + 1;
		if(sources[1])
			tpage = (updateTrovaProds() - 1)/20 + 1;
		if(sources[2])
			cpage = (updateCiaoProds() - 1)/20 + 1;
		
		// allpage is the largest page count among sources, and a disabled source counts as 0.
		// Example: 45 kelkoo items give 44/20+1 = 3 pages, 20 trova items give 1, so allpage is 3;
		// a count of 0 or -1 still gives 1 because Java division truncates toward zero. With no
		// source enabled allpage is 0.
		this.allpage = kpage;
		if(tpage > allpage) {
			allpage = tpage;
		}
		if(cpage > allpage) {
			allpage = cpage;
		}
	
		// Kelkoo products go in whole, duplicates included; the other sources are checked against
		// everything already in allProds.
		allProds.addAll(kelkooProds);
		
		 for(Product p : trovaProds) {
			 boolean found = false; 
			 for(Product allp : allProds) {
				// Titles match when equal after all spaces are removed, so "TV 32" and "TV32"
				// count as the same product and the trova one is skipped.
				if(allp.title.replace(" ", "").equals(p.title.replace(" ", "")))
					found = true;
			 }
			 if(!found)
				allProds.add(p);
		}

		for(Product p : ciaoProds) {
			 boolean found = false; 
			 for(Product allp : allProds) {
				// Ciao titles must match exactly, spaces included, and can also match trova items
				// added just above.
				if(allp.title.equals(p.title))
					found = true;
			 }
			 if(!found)
				allProds.add(p);
		}

		// Uses Product's natural ordering, which Collections.sort needs Product to provide.
		Collections.sort(allProds);
		
		return allProds;
	}
	
	//METODI DI PULIZIA
	
	public void clearKelkooCats() {
		kelkooCats.clear();
	}
	
	public void clearKelkooProds() {
		kelkooProds.clear();
	}
	
	public void clearTrovaCats() {
		trovaCats.clear();
	}
	
	public void clearTrovaProds() {
		trovaProds.clear();
	}
	
	public void clearCiaoCats() {
		ciaoCats.clear();
	}
	
	public void clearCiaoProds() {
		ciaoProds.clear();
	}
	
	public void clearAllCats() {
		kelkooCats.clear();
		trovaCats.clear();
		ciaoCats.clear();
	}

	public void clearAllProds() {
		kelkooProds.clear();
		trovaProds.clear();
		ciaoProds.clear();
		allProds.clear();
	}
	
    /**
     * Returns the number of the next screen and moves currentActivity to it: 1 kelkoo, 2 trova, 3
     * ciao, or 4 when no later source is enabled, in which case currentActivity stays put. Example
     * with sources {true, false, true}: the first call gives 1, the next skips 2 and gives 3, and
     * a further call falls to the default and gives 0.
     */
    public int getNextActivity() {
		
		int response=-1;
		switch(this.currentActivity) {
		
		case 0:
			if(sources[0]) {
				response = 1;
				currentActivity = 1;
			}
			else if(sources[1]) {
				response = 2;
				currentActivity = 2;
			}
			else if(sources[2]) {
				response = 3; 
				currentActivity = 3;
			}
			else {
				response = 4;
			}
			
			break;
			
		case 1:
			if(sources[1]) {
				response = 2;
				currentActivity = 2;
			}
			else if(sources[2]) {
				response = 3;
				currentActivity = 3;
			}
			else {
				response = 4;
			}
			break;
			
		case 2:
			if(sources[2]) {
				response = 3; 
				currentActivity = 3;
			}
			else {
				response = 4;
			}
			break;
			
		// From 3 or any other state the walk is over: 0 is returned and currentActivity is left
		// unchanged until resetVariables sets it to 0.
		default:
			response = 0;
			break;
		
		}
		
		return response;
	}
    
 // METODO DA CHIAMARE OGNI VOLTA CHE FACCIO UNA NUOVA RICERCA
 // PER RESETTARE TUTTE LE VARIABILI DI RICERCA AL VALORE PERDEFINITO

    public void resetVariables() {
    	// Only search parameters are reset; sources, isCat, numberofItem, ordine, the base URL
    	// strings and the result lists keep their values.
    	termine = "";
    	min_price = "";
    	max_price = "";   
  
    	category = "";  
    	nummaxpage = 1;
    	page = 1;
    	totpage = 1;
    	allpage = 1;
    	sort = "rel";   
    	direction = "0";  
    	noRes = false; 

    	currentActivity = 0;

    	
    	// variabili x selCategory
    	kelkooSelCat = "";
    	trovaSelCat = "";
    	ciaoSelCat = "";
    	ciaocatpages = 1; 
   	
    }
    
    /**
     * Full reset for a new search: parameters back to defaults and every category and product list
     * emptied.
     */
    public void resetAll() {
    	resetVariables();
    	clearAllCats();
    	clearAllProds();
    }

}

package org.callarix.data;

/**
 * Model class that keeps the price product
 *
 */
public class Product implements Comparable{
	public String image;
	public String title;
	public String category;
	public String description;
	public String price;
	public String url;
	public String shop;
	public String prov;
	
	/**
	 * prov is left null by this constructor.
	 */
	public Product() {
		image = "";
		title = "";
		category = "";
		description = "";
		price = "";
		url = "";
		shop = "";
	}
	
	public Product(String im, String titolo, String cat, String des, String prezzo, String page, String neg, String pr) {
		image = im;
		title = titolo;
		category = cat;
		description = des;
		price = prezzo;
		url = page;
		shop = neg;
		prov = pr;
	}

	/**
	 * Prices are read as floats after dropping "€" and spaces and turning commas into dots, e.g.
	 * "1 299,90 €" gives 1299.9. A price that fails to parse counts as greater than any other, and
	 * two such prices as equal.
	 */
	public int compareTo(Object other) {
		Float pone = Float.POSITIVE_INFINITY;
		Float ptwo = Float.POSITIVE_INFINITY;
		Product p = (Product) other;
		try {
			pone=Float.parseFloat(price.replace("€", "").replace(" ", "").replace(",", "."));
		} catch (NumberFormatException ex) {
			System.out.println("ERRORE "+price);
		}
		try {
			ptwo=Float.parseFloat(p.price.replace("€", "").replace(" ", "").replace(",", "."));
		} catch (NumberFormatException ex) {
			System.out.println("ERRORE "+p.price);
		}
	    
		return Float.compare(pone, ptwo);
	}
}

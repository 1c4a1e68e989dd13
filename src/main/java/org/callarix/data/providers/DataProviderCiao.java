/*
 * Scrapes search results from a comparison site over HTTP and turns HTML list items into Product
 * objects tagged with provider code "c". Both methods read the page as UTF-8 text and parse it
 * with Jsoup. When the one-element int array holds -1, they fill it with a count from the
 * pagination text, so callers that pass the same array back on later pages read the count only
 * once. Any parsing exception ends the scan and returns the Products gathered so far, or null if
 * there are none.
 */
package org.callarix.data.providers;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.callarix.data.Product;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * This class is the data provider for the Ciao comparison system
 *
 */
public class DataProviderCiao {

	/**
	 * Builds baseUrl + "sr/q-" + query, percent-encoded as UTF-8 with spaces as %20, and ",p-N"
	 * after page 1. For example "tv lcd" on page 2 gives "sr/q-tv%20lcd,p-2".
	 */
	public List<Product> getResultsByCategory(String baseUrl,String prod, String minPr,String maxPr,int actualpage, int[] totpage) {

		ArrayList<Product> result = new ArrayList<Product>();

		String url = baseUrl+"sr/q-"+Uri.encode(prod);

		if (actualpage>1) {
			url = url+",p-"+actualpage;
		}
		System.out.println(url);
		URL uUrl = null;
		try {
			uUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) uUrl.openConnection();
			connection.connect();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The whole response is read into one buffer in 2048-char chunks before parsing. An
		// IOException while reading keeps whatever was already appended, and Jsoup still parses
		// that.
		StringBuffer sb = new StringBuffer();
		try {

			InputStream is = connection.getInputStream();
			Reader reader = new InputStreamReader(is, "UTF-8");
			char[] buf = new char[2048];
			int read;
			while ((read = reader.read(buf)) > 0) {
				sb.append(buf, 0, read);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The connection is released whether or not reading succeeded.
			connection.disconnect();
		}

		Document doc = Jsoup.parse(sb.toString());

		try {
			// -1 means the count is not yet known. Setting it to 1 first means a missing
			// paginationInfo element still leaves a count of 1 once the exception is caught.
			if (totpage[0]==-1) {
				totpage[0]=1;
				String snumpag = doc.getElementById("paginationInfo").ownText();
				String vnumpag[] = snumpag.split(" ");
				// The last space-separated word of the pagination text is taken as the total
				// number of results.
				totpage[0] = Integer.parseInt(vnumpag[vnumpag.length-1]);
				// Rounds the result count up to pages of ten: 37 gives 4, and 40 gives 4.
				if (totpage[0] %10>0){totpage[0]=(totpage[0]/10)+1;} else {totpage[0]=totpage[0]/10;}
			}


			// Every li on the page is treated as a result. An li without a productName, priceRange
			// or img element throws at get(0) and stops the scan there.
			Elements tables = doc.getElementsByTag("li");

			for (int i = 0; i < tables.size(); i++) {
				String nome = tables.get(i).getElementsByClass("productName").get(0).ownText();
				String page = tables.get(i).getElementsByTag("a").attr("href");
				String descr = tables.get(i).getElementsByClass("priceRange").get(0).text();
				String img = tables.get(i).getElementsByTag("img").get(0).attr("src");
				// The price range text goes into the description, and the price is left empty.
				result.add(new Product(img,nome,"",descr,"",page,"","c"));


			}

			return result;

		} catch (Exception e) {
			if (result.size()>0) return result; else return null;
		}
	}

	public List<Product> getResultsInCategory(String ciaoParse, String cat, String page, String sort, String dir,int[] num) {


		// page is 1-based and becomes a 1-based item offset at ten items a page, appended to cat:
		// page 3 gives cat + "21".
		String url = cat+(((Integer.parseInt(page))-1)*10+1);
		String descr="";
		ArrayList<Product> result = new ArrayList<Product>();

		System.out.println(url);

		URL uUrl = null;
		try {
			uUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) uUrl.openConnection();
			connection.connect();
		} catch (IOException e) {
			e.printStackTrace();
		}

		StringBuffer sb = new StringBuffer();
		try {

			InputStream is = connection.getInputStream();
			Reader reader = new InputStreamReader(is, "UTF-8");
			char[] buf = new char[2048];
			int read;
			while ((read = reader.read(buf)) > 0) {
				sb.append(buf, 0, read);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			connection.disconnect();
		}

		Document doc = Jsoup.parse(sb.toString());

		try {
			if (num[0]==-1) {
				num[0]=1;
				String snumpag = doc.getElementById("paginationInfo").ownText();
				String vnumpag[] = snumpag.split(" ");
				// Unlike getResultsByCategory, the count is stored as read, without converting it
				// to pages.
				num[0] = Integer.parseInt(vnumpag[vnumpag.length-1]);
			}


			Elements ul = doc.getElementsByClass("CWCiaoMobileBigElementListOfferView");
			// Only list items inside the first element with the offer-list class are read. If no
			// such element exists, get(0) throws and null is returned.
			Elements tables = ul.get(0).getElementsByTag("li");

			for (int i = 0; i < tables.size(); i++) {
				String nome = tables.get(i).getElementsByClass("productOfferName").get(0).ownText();
				String pageshop = tables.get(i).getElementsByTag("a").attr("href");
				descr = tables.get(i).getElementsByTag("strong").get(0).ownText();
				String img = tables.get(i).getElementsByTag("img").get(0).attr("src");
				String shopimg = tables.get(i).getElementsByClass("shopLogo").get(0).attr("src");
				// The strong text serves as both description and price, so the adapter shows it as
				// the price.
				result.add(new Product(img,nome,"",descr,descr,pageshop,shopimg,"c"));
			}

			return result;

		} catch (Exception e) {
			if (result.size()>0) return result; else return null;
		}
	}
}

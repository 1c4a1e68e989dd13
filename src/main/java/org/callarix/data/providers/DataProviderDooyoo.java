/*
 * Scrapes a second comparison site. getResultsByCategory turns a search page into Products, and
 * getResultsInCategory turns a product page into that product followed by its shop offers, all
 * tagged with provider code "d". As in the other provider, a one-element int array carries a count
 * back to the caller. A parsing exception returns the Products gathered so far, or null when none
 * were gathered.
 */
package org.callarix.data.providers;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.callarix.data.Product;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This class is the data provider for the dooyoo comparison system
 *
 */
public class DataProviderDooyoo {

	public List<Product> getResultsByCategory(String baseUrl,String prod, String minPr,String maxPr,int actualpage, int[] totpage) {

		ArrayList<Product> result = new ArrayList<Product>();

	
		// The offset is actualpage*10 as a path segment, the term percent-encoded with spaces as
		// '+'. For example "tv lcd" on page 2 gives "tv+lcd/20/".
		String url = baseUrl+Uri.encode(prod).replace("%20", "+")+"/"+(actualpage*10)+"/";

		System.out.println(url);
		Document doc = null;
		try {
			URL murl = new URL(url);
			URLConnection yc = murl.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream(), "UTF-8"));
			// Lines are joined without separators, so line breaks in the HTML are dropped before
			// parsing.
			String stringpage="";
			try {
			String inputLine;
			while ((inputLine = in.readLine()) != null){
				// the page is cut at the shop list, which is not needed here
				if (inputLine.contains("<a name=\"shopList\" class=\"pclink_off\"></a>")) {
					// Closing tags are added so the truncated text still ends as a complete
					// document for Jsoup.
					stringpage=stringpage+"</body></html>";
					break;
				}
				stringpage = stringpage + inputLine;
			}
			} finally {
			in.close();
			}
			doc = Jsoup.parse(stringpage);
		} catch (IOException e1) {
			// On an IOException doc stays null, so its first use below throws into the catch,
			// which returns null because nothing was gathered.
			e1.printStackTrace();
		}
		

		try {
			if (totpage[0]==-1) {
				// Set to 1 first, so a page without a HeadBlockPT element reports a single page.
				totpage[0]=1;
				Elements pagtable = doc.getElementsByClass("HeadBlockPT");
				if (pagtable.size()>0) {
					String numpage = pagtable.get(0).getElementsByTag("h2").text();
					String vpage[] = numpage.split(" ");
					// The last word of the h2 heading is used as the page count directly, with no
					// division.
					totpage[0] = Integer.parseInt(vpage[vpage.length-1]);
				}
			}


			Elements tables = doc.getElementsByClass("searchResults");
			Elements trs = tables.get(0).getElementsByTag("tr");

			for (int i = 0; i < trs.size(); i++) {
				Elements tds = trs.get(i).getElementsByTag("td");
				// Rows with fewer than two cells are skipped. The second cell supplies the name,
				// link and its own text as description, and the first cell supplies the image.
				if (tds.size()>1) {
					String nome = tds.get(1).getElementsByClass("phLink").text();
				String page = tds.get(1).getElementsByClass("phLink").attr("href");
				String descr = tds.get(1).ownText();
				String img = tds.get(0).getElementsByTag("img").get(0).attr("src");
				result.add(new Product(img,nome,"",descr,"",page,"","d"));
				}

			}

			return result;

		} catch (Exception e) {
			if (result.size()>0) return result; else return null;
		}
	}


	public List<Product> getResultsInCategory(String dooyooParse, String cat, String page, String sort, String dir,int[] num,boolean iscat) {


		

		String url = cat;

		ArrayList<Product> result = new ArrayList<Product>();

		System.out.println(url);

	
		Document doc = null;
		try {
			// cat is fetched as given, as a complete URL, and Jsoup reads and parses the whole
			// page.
			doc = Jsoup.connect(url).get();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// costruisco Prodotto attuale
			Element divhead = doc.getElementById("prdHead");
			String headname = doc.getElementsByClass("i7_headline").get(0).ownText();
			String img = doc.getElementById("prodPic").getElementsByTag("img").get(0).attr("src");
			String headdescr = divhead.getElementsByTag("p").get(1).ownText();
			headdescr = headdescr.replace("...", "").replace("\n", "");
			Element descrplus = doc.getElementById("item_shortdesc_box");
			if (descrplus!=null) {
				// The short description box is appended when present, with " ... " turned into a
				// space and the product name removed from it.
				headdescr = headdescr+descrplus.ownText().replace(" ... ", " ").replace(headname, "");
			}
			// The page's own product comes first, with "none" as its URL and an empty price.
			result.add(new Product(img,headname,"",headdescr,"","none","","d"));
			
			// costruisco lista altri associati
		Elements links = doc.getElementsByClass("i7pricecomp2");
		
		// With "ITA", the title is the bold text in the price_desc link and the price is the bold
		// text of the third cell. Otherwise, the title is the first strong text and the price is
		// the price_link text. Both branches take the shop logo from the fifth cell.
		if (dooyooParse.equals("ITA")) {

			
			for (Element l : links) {
				Elements trs = l.getElementsByTag("tr");

				
				System.out.println("size"+trs.size());
				for (Element tr: trs) {
					Elements tds = tr.getElementsByTag("td");
					Elements a = tds.get(1).getElementsByClass("price_desc");
					Elements prod = a.get(0).getElementsByTag("b");
					String title = prod.get(0).text();
					String urlpage = a.get(0).attr("href");
					String shop = tds.get(4).getElementsByTag("img").attr("src");
					String price = tds.get(2).getElementsByTag("b").get(0).text();

					System.out.println(title+price+urlpage+shop);
					result.add(new Product("",title,"",""
							,price,urlpage,shop,"d"));
				}
			}
		}  else {
			
			for (Element l : links) {
				Elements trs = l.getElementsByTag("tr");


				for (Element tr: trs) {
					Elements tds = tr.getElementsByTag("td");
					String title = tds.get(1).getElementsByTag("strong").get(0).ownText();
					String urlpage = tds.get(1).getElementsByTag("a").get(0).attr("href");
					String shop = tds.get(4).getElementsByTag("img").attr("src");
					String price = tds.get(2).getElementsByClass("price_link").get(0).text();

					result.add(new Product("",title,"",""
							,price,urlpage,shop,"d"));
				}
			}



		}
		// num receives the count including the head product, so a page with one offer gives 2. It
		// is left unchanged when an exception is thrown earlier.
		num[0]=result.size();

			return result;
		
			} catch (Exception e) {
				if (result.size()>0) return result; else return null;
			}

	}
}

/*
 * Scrapes an HTML price-comparison site with Jsoup, using fixed class and id names to find
 * categories, subcategories and product rows. getResultsByCategory turns a free-text search into
 * categories. getSubCategories walks a category page into narrower categories.
 * getResultsInCategory reads one product page from a category link and reports the result count
 * through numberofItem[0]. Each method fetches with a 20-second timeout and, on any parse failure,
 * keeps what it gathered so far or returns null if it gathered nothing.
 */
package org.callarix.data.providers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.callarix.data.Category;
import org.callarix.data.Product;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DataProviderTrovaPrezzi {

	// trovaprezzi

		public List<Category> getResultsByCategory(String baseUrl, String prod, String minPr, String maxPr) {
			List<Category> result = new ArrayList<Category>();
			// Spaces in the query become '+'; the price bounds are appended as given, even when
			// empty.
			String url = baseUrl+"categoria.aspx?libera="
					+ prod.replace(" ", "+")+"&prezzoMin="+minPr+"&prezzoMax="+maxPr;
			System.out.println(url);
			Document doc = null;
			try {
				doc = Jsoup.connect(url).timeout(20000).get();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try
			{
			Elements links = doc.getElementsByClass("catsMI");
			// With no catsMI block the page is taken as a single category and built from the last
			// breadcrumb link.
			if (links.size() == 0) {
				Element catid = doc.getElementById("breadCrumbs");
				Elements nodes = catid.getElementsByTag("a");
				String urlcat = nodes.get(nodes.size()-1).attr("href").replace("prezzi", "prezzo");
				// For example, href "prezzi_tv.aspx" with prod "smart tv" becomes
				// "prezzo_tv_smart_tv.aspx".
				urlcat=urlcat.replace(".aspx", "_"+prod.replace(" ", "_")+".aspx");
				result.add(new Category(nodes.get(nodes.size()-1).text(),
						urlcat, "0"));
			} else {

				Elements nodes = links.get(0).getElementsByTag("div");
				// Starts at index 1, so the first div matched inside the catsMI block is skipped.
				for (int i = 1; i < nodes.size(); i++) {
					Elements as = nodes.get(i).getElementsByTag("a");
					String nome = as.get(0).text();
					String page = as.get(0).attr("href");
					// The count is the row text with the name, spaces and the words
					// "prezzi"/"precios" removed: "Notebook 1234 prezzi" gives "1234".
					String num = nodes.get(i).text().replace(nome, "")
								.replace(" ", "").replace("prezzi", "").replace("precios", "");

					result.add(new Category(nome, page, num));
				}
			}
			}
			catch (Exception e)
			{
			
				// A failed fetch leaves doc null and ends up here too, so the result is null only
				// when no category was added.
				if (result.size() <= 0)
					result=null;
			}
			
			

			return result;
		}

		public List<Product> getResultsInCategory(String baseUrl,
				String cat, String page, String sortBase, String dir,
				int[] numberofItem, boolean isCat,String minPr,String maxPr) {
			String sort="Prezzo";
			String s="0";
			// The sort field is always Prezzo; only "ordprdown" changes sortdir to "1".
			if (sortBase.equals("ordprup"))
			{
				sort="Prezzo";
				s="0";
			}
			if (sortBase.equals("ordprdown"))
			{
				sort="Prezzo";
				s="1";
			}
			String url;
			
			
			// The first page of a link that came as a category is fetched as given; otherwise the
			// sort, page and price parameters are added, using '&' after an existing "id=" query
			// and '?' otherwise.
			if ((Integer.parseInt(page)>1)|| !isCat)
			{
				if (cat.contains("id="))
				{
				url = baseUrl
						+ cat + "&sort="+sort+"&sortdir="+s+"&page="
						+ page+ "&prezzoMin="+minPr+"&prezzoMax="+maxPr;
				}
				else{
				url = baseUrl
					+ cat + "?sort="+sort+"&sortdir="+s+"&page="
					+ page+ "&prezzoMin="+minPr+"&prezzoMax="+maxPr;
				}
			}
			else
				url = baseUrl+cat;
			
			List<Product> result = new ArrayList<Product>();

			System.out.println(url);
			Document doc = null;
			try {
				doc = Jsoup.connect(url).timeout(20000).get();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				numberofItem[0] = Integer.parseInt(doc.getElementById(
						"NumberOfResults").text());

				// catlink keeps the first two &-separated parts of the first testoPiccolo link, so
				// "x.aspx?id=5&amp;a=1&b=2" becomes "x.aspx?id=5&a=1".
				String catlink = cat;
				if (doc.getElementsByClass("testoPiccolo") != null)
					if (doc.getElementsByClass("testoPiccolo").size() > 0)
						if (!doc.getElementsByClass("testoPiccolo")
								.get(0).getElementsByTag("a").attr("href")
								.equals("")) {
							String catlinks[] = doc
									.getElementsByClass("testoPiccolo").get(0)
									.getElementsByTag("a").attr("href")
									.replace("&amp;", "&").split("&");
							// The resulting catlink is passed to every Product on this page as its
							// third argument.
							catlink = catlinks.length > 1 ? catlinks[0] + "&" + catlinks[1] : catlinks[0];
						}

				Elements nodes = null;
				nodes = doc.getElementById("productlist-table")
						.getElementsByTag("tr");
				// The first tr of the product table is dropped before the rows are read.
				nodes.remove(0);
				for (Element row : nodes) {
					Elements tds = row.getElementsByTag("td");

					String img = tds.get(0).getElementsByTag("img")
							.attr("src");
					// Cells are read by position: 0 holds the image and product link (made
					// absolute with baseUrl), 1 the title and description, 2 the shop logo, 3 the
					// price.
					String urlpage = baseUrl+tds
							.get(0)
							.getElementsByClass("prodListProdotto").attr("href");
					String title = tds.get(1).getElementsByTag("b")
							.text().replace("Disponibile", "");
					String descr = tds.get(1)
							.getElementsByClass("prodListDescrizione")
							.text();
					String shop = tds.get(2).getElementsByTag("img")
							.attr("src");
					// Only the first space-separated token of the price cell is kept, with "€"
					// appended.
					String price = (tds.get(3).text().split(" "))[0]+"€";

					result.add(new Product(img, title, catlink, descr,
							price, urlpage, shop, "t"));

				}
			} catch (Exception e) {

				if (result.size() <= 0)
					result = null;
			}

			return result;
		}
		



		/**
		 * Tries three page layouts in order, HPCat, then subCatsMother, then catPg1, and returns
		 * as soon as one is present; the last argument of Category is "0" for the first two and
		 * "1" for the third.
		 */
		public  List<Category> getSubCategories( String baseUrl,String urlpage) {
			String url=baseUrl+urlpage;
			List<Category> cats = new ArrayList<Category>();

			Document doc = null;
			try {
				doc = Jsoup.connect(url).timeout(20000).get();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				Elements links = doc.getElementsByClass("HPCat");
				if (links.size() > 0) {
					for (int i = 0; i < links.size(); i++) {
						Elements as = links.get(i).getElementsByTag("a");
						if (as.size() > 0) {
							cats.add(new Category(as.get(0).text(), as
									.attr("href"), "0"));
						}
					}
					return cats;

				}
				links = doc.getElementsByClass("subCatsMother");
				if (links.size() > 0) {
					for (int i = 0; i < links.size(); i++) {
						Elements b = links.get(i).getElementsByTag("b");
						Elements as = links.get(i).getElementsByTag("a");
						cats.add(new Category(b.get(0).text(), as
								.attr("href"), "0"));
					}

					return cats;
				}
				links = doc.getElementsByClass("catPg1");
				if (links.size() > 0) {
					Elements h2marche = links.get(0).getElementsByTag("h2");
					for (Element el : h2marche) {
						// Each h2 heading becomes a page link: with urlpage "lista.aspx" and
						// heading "Foo Bar-X", the result is "lista--f-Foo_Bar_X.aspx".
						String prodpage = urlpage.replace(".aspx", "--f-"+el.text().replace("-", "_").replace(" ", "_")+".aspx");
						cats.add(new Category(el.text(), prodpage, "1"));
					}
					// Cells with colspan="3" each give the text and href of their first link.
					Elements marche = links.get(0).getElementsByAttributeValue(
							"colspan", "3");
					for (Element el : marche) {
						Elements h3marche = el.getElementsByTag("a");
						if (h3marche.size() > 0) {
							cats.add(new Category(h3marche.get(0).text(),
									h3marche.attr("href"), "1"));

						}

					}
					return cats;
				}
			} catch (Exception e) {
				// On a parse error the categories already found are returned; with none, the
				// method falls through and returns null.
				if (cats.size() > 0)
					return cats;
			}

			if (cats.size() <= 0)
				cats = null;

			return cats;
		}
}

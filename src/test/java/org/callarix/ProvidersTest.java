/*
 * Calls each data provider directly against the services' replacement, with no screens involved.
 * For Kelkoo it checks that signed requests are refused for a wrong user or key, that binl2b64
 * matches the JDK's unpadded base64, and that category counts, price bounds, paging and sorting
 * hold. It checks TrovaPrezzi's categories, ordering, breadcrumb pages and subcategories, Ciao's
 * product pages and offers, and Dooyoo's product page. Facebook posting is checked through the log
 * line it writes. Totals and page counts come back through one-element int arrays that the calls
 * fill.
 */
package org.callarix;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.callarix.data.Category;
import org.callarix.data.Product;
import org.callarix.data.providers.DataProviderCiao;
import org.callarix.data.providers.DataProviderDooyoo;
import org.callarix.data.providers.DataProviderKelkoo;
import org.callarix.data.providers.DataProviderTrovaPrezzi;
import org.callarix.facebook.Facebook4Price;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	/**
	 * The replacement's base; each provider is given its own path under it.
	 */
	static final String HOST = "http://localhost:18765/";
	/**
	 * The user and key that the replacement accepts for signed Kelkoo requests.
	 */
	static final String KELKOO = HOST + "kelkoo", USER = "96912345", KEY = "Kp7sR2xQ";
	static final String TROVA = HOST + "trova/", CIAO = HOST + "ciao/";

	@Before
	public void services() throws Exception {
		Flow.services();
	}

	private static List<String> names(List<Category> categories) {
		List<String> names = new ArrayList<String>();
		for (Category c : categories)
			names.add(c.name + " " + c.ref + " " + c.match);
		return names;
	}

	private static List<Float> prices(List<Product> products) {
		List<Float> prices = new ArrayList<Float>();
		for (Product p : products)
			prices.add(Float.parseFloat(p.price.replace("€", "").trim().replace(",", ".")));
		return prices;
	}

	private static int status(String url) throws Exception {
		// Reading the response code sends the GET; no body is read.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	@Test
	public void signedKelkooRequestsNeedTheRightKey() throws Exception {
		String path = "/V3/productSearch?query=tv&logicalType=and&start=1&results=20&show_products=1";
		// The right user and key give 200, while a wrong key or a wrong user gives 403.
		assertEquals(200, status(DataProviderKelkoo.ySignUrl(KELKOO, path, USER, KEY)));
		assertEquals(403, status(DataProviderKelkoo.ySignUrl(KELKOO, path, USER, "another")));
		assertEquals(403, status(DataProviderKelkoo.ySignUrl(KELKOO, path, "1", KEY)));

		// A fixed seed gives the same bytes on every run.
		Random random = new Random(7);
		// Lengths 1 to 20 cover every remainder modulo 3, so each padding case is compared with
		// the JDK encoder without padding.
		for (int length = 1; length <= 20; length++) {
			byte[] bytes = new byte[length];
			random.nextBytes(bytes);
			assertEquals(Base64.getEncoder().withoutPadding().encodeToString(bytes), DataProviderKelkoo.binl2b64(bytes));
		}
		byte[] md5 = MessageDigest.getInstance("MD5").digest("x".getBytes());
		// An MD5 digest is 16 bytes, which base64 writes as 24 characters ending in two padding
		// characters, so binl2b64 must give the other 22.
		assertEquals(24, (DataProviderKelkoo.binl2b64(md5) + "==").length());
	}

	@Test
	public void kelkooCategoriesAndProductPages() {
		DataProviderKelkoo kelkoo = new DataProviderKelkoo();
		// Each category carries a name, a ref and a match count: 27 televisions and 3 stands.
		assertEquals(List.of("Televisori 101 27", "Supporti TV 102 3"),
				names(kelkoo.getResultsByCategory(KELKOO, "tv", "", "", USER, KEY)));
		// Price bounds of 300 and 350 leave 6 televisions and drop the stands altogether.
		assertEquals(List.of("Televisori 101 6"), names(kelkoo.getResultsByCategory(KELKOO, "tv", "300", "350", USER, KEY)));
		// No match gives one placeholder category whose name, ref and match are all "nocat", not
		// an empty list.
		assertEquals(List.of("nocat nocat nocat"), names(kelkoo.getResultsByCategory(KELKOO, "zzzz", "", "", USER, KEY)));
		// a term with a character that a URL keeps for itself
		assertEquals(List.of("Televisori 101 9"), names(kelkoo.getResultsByCategory(KELKOO, "tv 24\"", "", "", USER, KEY)));

		int[] total = new int[1];
		// The quoted term finds all 9 products on page 1, the same number as the category count
		// above.
		assertEquals(9, kelkoo.getResultsInCategory(KELKOO, "tv 24\"", "101", 1, "rel", "", total, "", "", USER, KEY).size());
		// Page 2 of 27 products at 20 per page holds 27 - 20 = 7.
		List<Product> second = kelkoo.getResultsInCategory(KELKOO, "tv", "101", 2, "ordprup", "", total, "", "", USER, KEY);
		// total is an out parameter, filled by the call with the whole count and not the page's
		// count.
		assertEquals(27, total[0]);
		assertEquals(7, second.size());
		List<Float> prices = prices(second);
		// ordprup gives prices that never fall.
		for (int i = 1; i < prices.size(); i++)
			assertTrue(prices.get(i - 1) <= prices.get(i));
		Product p = second.get(0);
		// Kelkoo prices use a dot and two decimals before a spaced euro sign.
		assertTrue(p.price.endsWith(".00 €"));
		assertTrue(p.url.startsWith(HOST + "shop/") && p.image.endsWith(".png") && p.shop.contains("/img/shop-"));
		// prov marks the source a product came from.
		assertEquals("k", p.prov);
		// The placeholder category still works as a category; with the bounds given as empty and
		// "30", two products remain.
		assertEquals(2, kelkoo.getResultsInCategory(KELKOO, "tv", "nocat", 1, "rel", "", total, "", "30", USER, KEY).size());
		// No match gives null for products, not an empty list.
		assertNull(kelkoo.getResultsInCategory(KELKOO, "zzzz", "", 1, "rel", "", total, "", "", USER, KEY));
	}

	@Test
	public void trovaPrezziCategoriesProductsAndSubcategories() {
		DataProviderTrovaPrezzi trova = new DataProviderTrovaPrezzi();
		// Trova refs are relative page addresses with the category id and the term; there are 12
		// and 3 matches.
		assertEquals(List.of("Televisori categoria.aspx?id=101&libera=tv 12", "Supporti TV categoria.aspx?id=102&libera=tv 3"),
				names(trova.getResultsByCategory(TROVA, "tv", "", "")));
		// A term that leads to a category page gives that page's name as the ref and a match of 0.
		assertEquals(List.of("Fotocamere prezzo_fotocamere_reflex.aspx 0"),
				names(trova.getResultsByCategory(TROVA, "reflex", "", "")));
		// Unlike Kelkoo, no match gives null and not a placeholder.
		assertNull(trova.getResultsByCategory(TROVA, "zzzz", "", ""));

		int[] total = new int[1];
		// The ref is given exactly as getResultsByCategory returned it.
		List<Product> tv = trova.getResultsInCategory(TROVA, "categoria.aspx?id=101&libera=tv", "1", "ordprdown", "",
				total, false, "", "");
		// All 12 matches come back on this one page.
		assertEquals(12, total[0]);
		assertEquals(12, tv.size());
		List<Float> prices = prices(tv);
		// ordprdown gives prices that never rise.
		for (int i = 1; i < prices.size(); i++)
			assertTrue(prices.get(i - 1) >= prices.get(i));
		// Each product keeps the category ref it was found under.
		assertEquals("categoria.aspx?id=101&libera=tv", tv.get(0).category);
		// Trova prices use a comma and no space before the euro sign, unlike Kelkoo's.
		assertTrue(tv.get(0).url.startsWith(TROVA + "go.aspx?id=") && tv.get(0).price.endsWith(",00€"));
		assertEquals("t", tv.get(0).prov);
		// a category page as the breadcrumb gives it: page 1 as it is, later pages with parameters
		assertEquals(4, trova.getResultsInCategory(TROVA, "prezzo_fotocamere_reflex.aspx", "1", "ordprup", "", total,
				true, "", "").size());
		// With the flag false and the bounds 400 and 600, two of those four products remain.
		assertEquals(2, trova.getResultsInCategory(TROVA, "prezzo_fotocamere_reflex.aspx", "1", "ordprup", "", total,
				false, "400", "600").size());

		// Subcategories carry the id alone in their refs, with no term, and a match of 0.
		assertEquals(List.of("Televisori categoria.aspx?id=101 0", "Supporti TV categoria.aspx?id=102 0",
				"Fotocamere categoria.aspx?id=103 0", "Cellulari categoria.aspx?id=104 0"),
				names(trova.getSubCategories(TROVA, "categorie.aspx")));
	}

	@Test
	public void ciaoProductsAndOffers() {
		DataProviderCiao ciao = new DataProviderCiao();
		// Starting at -1 shows whether the call wrote the page count.
		int[] pages = { -1 };
		// Asks for page 2; the call reports 2 pages in all, and this last page holds 5 products.
		List<Product> second = ciao.getResultsByCategory(CIAO, "tv", "", "", 2, pages);
		assertEquals(2, pages[0]);
		assertEquals(5, second.size());
		Product product = second.get(0);
		// Ciao products hold their price range in the description, starting with "da ".
		assertTrue(product.description.startsWith("da ") && product.image.endsWith(".png"));
		// No match gives null.
		assertNull(ciao.getResultsByCategory(CIAO, "zzzz", "", "", 1, new int[] { -1 }));

		int[] count = { -1 };
		// The base argument is the product's comparison page itself, asked for page "1".
		List<Product> offers = ciao.getResultsInCategory(CIAO, CIAO + "compara/visiona-tv-led-24-pollici/s-", "1", "",
				"", count);
		assertEquals(2, count[0]);
		assertEquals(2, offers.size());
		// Offer prices keep the comma and spaced euro sign, as in "243,00 €".
		assertEquals("243,00 €", offers.get(0).price);
		assertTrue(offers.get(0).shop.contains("/img/shop-") && offers.get(0).url.startsWith(HOST + "shop/"));
	}

	@Test
	public void dooyooProductsAndProductPage() {
		DataProviderDooyoo dooyoo = new DataProviderDooyoo();
		int[] pages = { -1 };
		// Dooyoo gets its base path directly and reports a single page of 8 products.
		List<Product> found = dooyoo.getResultsByCategory(HOST + "dooyoo/", "tv led", "", "", 1, pages);
		assertEquals(1, pages[0]);
		assertEquals(8, found.size());
		assertTrue(found.get(0).description.startsWith("da "));

		int[] count = new int[1];
		// The found product's url is passed as the category.
		List<Product> page = dooyoo.getResultsInCategory("ITA", found.get(0).url, "1", "", "", count, false);
		assertEquals(found.get(0).title, page.get(0).title);
		// The first entry is the product itself, with "none" as its url; its offers follow.
		assertEquals("none", page.get(0).url);
		// The count includes that first entry.
		assertEquals(page.size(), count[0]);
		assertTrue(page.size() > 1);
		// The second entry is an offer, with a euro price and a shop image.
		assertTrue(page.get(1).price.endsWith("€") && page.get(1).shop.endsWith(".png"));
	}

	@Test
	public void postMessageGoesThroughFacebook() {
		// A plain activity is enough to serve as the context.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new Facebook4Price().PostMessage(activity, "Offerta del giorno");
		// PostMessage writes the request it makes under the "Facebook" log tag; the first entry
		// must name the feed path and carry the message.
		assertEquals("POST /YOUR_PAGE_ID/feed message=Offerta del giorno",
				ShadowLog.getLogsForTag("Facebook").get(0).msg);
	}
}

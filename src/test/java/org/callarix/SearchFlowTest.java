/*
 * Robolectric tests that drive the app's search screens end to end. Each test goes from a main
 * screen made by Flow.main with a term, through the category screen of each source in turn, to the
 * results screen and then the offer page and its sharing. The tests check what they can read back:
 * the rows of each ListView adapter, the choices kept in the SharedProd singleton, the page
 * counter text, dialogs and the intents the app started. Flow.services runs before every test.
 * Short links in shared text are resolved by asking the local server on port 18765 for its
 * redirect.
 */
package org.callarix;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import org.callarix.data.Product;
import org.callarix.data.providers.SharedProd;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchFlowTest {

	@Before
	public void services() throws Exception {
		Flow.services();
	}

	/**
	 * Flow.rows is called only for what it does before the list is read, and the titles it returns
	 * are dropped. Every adapter item is then cast to Product, so the helper only suits screens
	 * whose adapter holds Product objects.
	 */
	private static List<Product> products(Activity screen) throws Exception {
		Flow.rows(screen);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		List<Product> shown = new java.util.ArrayList<Product>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			shown.add((Product) list.getAdapter().getItem(i));
		return shown;
	}

	/**
	 * The row view is built fresh through getView with no view to reuse. It therefore shows what
	 * the adapter binds for that position, not what is on screen, and id must name a TextView in
	 * the row layout.
	 */
	private static String rowText(Activity screen, int row, int id) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		return ((android.widget.TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/** The address that the short link in a shared text leads to. */
	private static String longLink(String text) throws Exception {
		String shortLink = text.substring(text.indexOf("http://localhost:18765/tiny/"), text.indexOf(") "));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(shortLink).openConnection();
		// Redirects are not followed, so the answer is the 301 itself and its Location header
		// holds the long address. Following it would read the shop page instead.
		c.setInstanceFollowRedirects(false);
		return c.getHeaderField("Location");
	}

	/** Main screen → Kelkoo categories → TrovaPrezzi categories → merged results, for "tv". */
	private static NewResultsActivity tvResults() throws Exception {
		// The flags (true, true, false) lead to the Kelkoo category screen and then the
		// TrovaPrezzi one. The (false, false, true) form in the Ciao tests leads straight to the
		// Ciao screen.
		Activity main = Flow.main(true, true, false);
		NewCategorieActivity kelkoo = Flow.search(main, "tv", NewCategorieActivity.class);
		Flow.rows(kelkoo);
		// Row 0 picks the first category on each screen.
		Flow.tap(kelkoo, 0);
		NewCategorieActivity trova = Flow.next(kelkoo, NewCategorieActivity.class);
		Flow.rows(trova);
		Flow.tap(trova, 0);
		return Flow.next(trova, NewResultsActivity.class);
	}

	@Test
	public void kelkooThenTrovaCategories() throws Exception {
		Activity main = Flow.main(true, true, false);
		NewCategorieActivity kelkoo = Flow.search(main, "tv", NewCategorieActivity.class);
		// "tv" matches two Kelkoo categories, listed in this order, and the first holds 27 offers.
		assertEquals(List.of("Televisori", "Supporti TV"), Flow.rows(kelkoo));
		assertEquals("27 risultati", rowText(kelkoo, 0, R.id.risultati));
		Flow.tap(kelkoo, 1);
		// The tap on row 1 keeps that category's id in SharedProd.kelkooSelCat as a string.
		assertEquals("102", SharedProd.getIstance().kelkooSelCat);

		NewCategorieActivity trova = Flow.next(kelkoo, NewCategorieActivity.class);
		assertEquals(List.of("Televisori", "Supporti TV"), Flow.rows(trova));
		assertEquals("12 risultati", rowText(trova, 0, R.id.risultati));
		// The category image is shown on the second category screen.
		assertEquals(View.VISIBLE, trova.findViewById(R.id.imgcatt).getVisibility());
		Flow.tap(trova, 0);
		// The TrovaPrezzi choice is kept as a page address relative to the site, with the category
		// id and the term.
		assertEquals("categoria.aspx?id=101&libera=tv", SharedProd.getIstance().trovaSelCat);
		Flow.next(trova, NewResultsActivity.class);
	}

	@Test
	public void singleCategoryIsTakenAtOnce() throws Exception {
		Activity main = Flow.main(true, true, false);
		// "reflex" gives a single category on each screen, and neither screen is tapped before
		// Flow.next. The flow therefore goes on by itself, and the TrovaPrezzi choice is a prezzo_
		// page name rather than the categoria.aspx form.
		NewCategorieActivity kelkoo = Flow.search(main, "reflex", NewCategorieActivity.class);
		Flow.rows(kelkoo);
		NewCategorieActivity trova = Flow.next(kelkoo, NewCategorieActivity.class);
		Flow.rows(trova);
		assertEquals("prezzo_fotocamere_reflex.aspx", SharedProd.getIstance().trovaSelCat);
		NewResultsActivity results = Flow.next(trova, NewResultsActivity.class);
		// Kelkoo's four reflex offers; TrovaPrezzi's, with the same titles, come once
		assertEquals(4, products(results).size());
		// One page of results, so both forward buttons are off.
		assertEquals("1 / 1", Flow.text(results, R.id.txtNumPage));
		assertFalse(results.findViewById(R.id.btnNext).isEnabled());
		assertFalse(results.findViewById(R.id.btnLast).isEnabled());
	}

	@Test
	public void mergedResultsOfTwoSources() throws Exception {
		// The rest of the test works on the activity that Flow.rotate returns, so the merged list
		// and page state must hold across it.
		NewResultsActivity results = Flow.rotate(tvResults());
		List<Product> shown = products(results);
		assertEquals("1 / 2", Flow.text(results, R.id.txtNumPage));
		assertFalse(results.findViewById(R.id.btnPrev).isEnabled());
		// Each row must compare no higher than the next by Product.compareTo, which is price order
		// with unreadable prices last. At least one row must come from TrovaPrezzi ("t"), and no
		// Kelkoo ("k") row may share its title.
		boolean fromTrova = false;
		for (int i = 0; i < shown.size(); i++) {
			if (i > 0)
				assertTrue("price order", shown.get(i - 1).compareTo(shown.get(i)) <= 0);
			if (shown.get(i).prov.equals("t")) {
				fromTrova = true;
				for (Product p : shown)
					assertFalse(p.prov.equals("k") && p.title.equals(shown.get(i).title));
			}
		}
		assertTrue(fromTrova);
		// laid out on a 480x800 screen, the list beside the ad banner shows its rows
		View screen = results.getWindow().getDecorView();
		// The decor view is measured and laid out at an exact 480x800. Without this the ListView
		// creates no child views, and getChildAt(0) would be null.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		ListView list = (ListView) results.findViewById(android.R.id.list);
		assertTrue(list.getHeight() > 0);
		assertEquals(shown.get(0).title, ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.nome)).getText().toString());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(shown.get(0).price, ((android.widget.TextView) row.findViewById(R.id.price)).getText().toString());
		// The source icon is set at once when the row is bound, while the product and shop images
		// arrive later, hence the wait.
		assertTrue(((ImageView) row.findViewById(R.id.imgProv)).getDrawable() != null);
		Flow.until(() -> ((ImageView) row.findViewById(R.id.immagine)).getDrawable() != null
				&& ((ImageView) row.findViewById(R.id.imgshop)).getDrawable() != null);
		// a row off the screen, reused for the first product while its own image still loads,
		// shows the first image
		int last = shown.size() - 1;
		View reused = list.getAdapter().getView(last, null, list);
		// For up to 20 seconds, at 20 ms steps, fresh rows for the last product are asked for
		// until its image has loaded. The extra 200 ms lets a late load for the reused row land
		// before it is rebound.
		long end = System.currentTimeMillis() + 20000;
		while (((ImageView) list.getAdapter().getView(last, null, list).findViewById(R.id.immagine)).getDrawable() == null
				&& System.currentTimeMillis() < end)
			Thread.sleep(20);
		Thread.sleep(200);
		// Binding the first product into the row made for the last, then idling the main looper,
		// must leave that row showing the very Drawable object of row 0, not the last product's
		// image.
		list.getAdapter().getView(0, reused, list);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertSame(((ImageView) row.findViewById(R.id.immagine)).getDrawable(),
				((ImageView) reused.findViewById(R.id.immagine)).getDrawable());

		results.findViewById(R.id.btnNext).performClick();
		Flow.until(() -> Flow.text(results, R.id.txtNumPage).equals("2 / 2"));
		// Two pages in all, and the second holds 7 products.
		assertEquals(7, products(results).size());
		assertFalse(results.findViewById(R.id.btnNext).isEnabled());

		// a new order from the options menu starts again from the first page
		shadowOf(results).clickMenuItem(R.id.mnOrdina);
		// Choosing item 2 of the order dialog brings the counter back to "1 / 2".
		shadowOf(Flow.dialog()).clickOnItem(2);
		Flow.until(() -> Flow.text(results, R.id.txtNumPage).equals("1 / 2"));
	}

	@Test
	public void termWithNoOfferShowsNoResults() throws Exception {
		Activity main = Flow.main(true, true, false);
		NewCategorieActivity kelkoo = Flow.search(main, "zzzz", NewCategorieActivity.class);
		Flow.rows(kelkoo);
		Flow.next(kelkoo, NewCategorieActivity.class);
		// With no offer for "zzzz", the step after the Kelkoo screen shows a dialog with the noRes
		// text.
		assertEquals(main.getString(R.string.noRes), Flow.message(Flow.dialog()));
	}

	@Test
	public void ciaoCategoriesPageByPageThenOffers() throws Exception {
		Activity main = Flow.main(false, false, true);
		SharedProd.getIstance().numberofItem[0] = 27; // the count that an earlier search left
		NewCiaoCategorieActivity ciao = Flow.search(main, "tv", NewCiaoCategorieActivity.class);
		List<String> first = Flow.rows(ciao);
		// Ciao lists 10 products a page, and this term has 15 in all, shown as 10 and then 5.
		assertEquals(10, first.size());
		assertEquals("1 / 2", Flow.text(ciao, R.id.txtNumPage));
		// Ciao rows show a price range that starts with "da ".
		assertTrue(rowText(ciao, 0, R.id.price).startsWith("da "));

		ciao.findViewById(R.id.btnNext).performClick();
		Flow.until(() -> Flow.text(ciao, R.id.txtNumPage).equals("2 / 2"));
		List<String> second = Flow.rows(ciao);
		assertEquals(5, second.size());
		// The second page shares no title with the first.
		for (String title : second)
			assertFalse(first.contains(title));
		assertFalse(ciao.findViewById(R.id.btnNext).isEnabled());

		Flow.tap(ciao, 0);
		NewResultsActivity results = Flow.next(ciao, NewResultsActivity.class);
		// Tapping the first product of the second page gives a results screen holding only that
		// product's Ciao offers, each marked "c".
		for (Product offer : products(results)) {
			assertEquals(second.get(0), offer.title);
			assertEquals("c", offer.prov);
		}
		assertEquals("1 / 1", Flow.text(results, R.id.txtNumPage));
	}

	@Test
	public void ciaoTermWithNoProductShowsEmptyList() throws Exception {
		Activity main = Flow.main(false, false, true);
		NewCiaoCategorieActivity ciao = Flow.search(main, "zzzz", NewCiaoCategorieActivity.class);
		assertTrue(Flow.rows(ciao).isEmpty());
		// An empty list still counts as page "1 / 1".
		assertEquals("1 / 1", Flow.text(ciao, R.id.txtNumPage));
	}

	@Test
	public void priceRangeReachesServices() throws Exception {
		IlPrezzoGiustoActivity main = Flow.main(true, false, false);
		main.findViewById(R.id.btnSettings).performClick();
		// The intent is taken before Flow.next so the result can later be matched to it.
		// Robolectric does not hand results back by itself, so receiveResult gives the settings
		// screen's code and intent to the main screen.
		Intent open = shadowOf(main).peekNextStartedActivityForResult().intent;
		UpdatePriceActivity settings = Flow.next(main, UpdatePriceActivity.class);
		((android.widget.TextView) settings.findViewById(R.id.txtminpr)).setText("300");
		((android.widget.TextView) settings.findViewById(R.id.txtmaxpr)).setText("400");
		settings.findViewById(R.id.btnokprice).performClick();
		shadowOf(main).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

		NewCategorieActivity kelkoo = Flow.search(main, "tv", NewCategorieActivity.class);
		// Within 300–400 only one Kelkoo category is left, and with a single category the flow
		// goes straight to results.
		assertEquals(List.of("Televisori"), Flow.rows(kelkoo));
		NewResultsActivity results = Flow.next(kelkoo, NewResultsActivity.class);
		List<Product> shown = products(results);
		assertFalse(shown.isEmpty());
		for (Product p : shown) {
			// Once " €" is removed, parseFloat needs a plain number: "349.00 €" gives 349.0, while
			// a comma decimal would throw.
			float price = Float.parseFloat(p.price.replace(" €", ""));
			assertTrue(p.price, price >= 300 && price <= 400);
		}
	}

	@Test
	public void shareResultBySmsWithShortLink() throws Exception {
		NewResultsActivity results = tvResults();
		Product first = products(results).get(0);
		ListView list = (ListView) results.findViewById(android.R.id.list);
		// Only the list is measured and laid out, which is enough for it to create the first child
		// that the context menu needs.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.showContextMenuForChild(list.getChildAt(0));
		// Item 0 of the context menu shares the row. The chooser wraps the real send intent in
		// EXTRA_INTENT, whose text is the trovatoprezzo string, the title, then "(price - short
		// link".
		shadowOf(Flow.dialog()).clickOnItem(0);
		Flow.until(() -> shadowOf(results).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(results).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(results.getString(R.string.trovatoprezzo) + " " + first.title + " ("
				+ first.price + " - http://localhost:18765/tiny/"));
		// The address holds "&", so the round trip through the short link proves the whole query
		// string survives.
		assertTrue(first.url.contains("&"));
		assertEquals(first.url, longLink(text));
	}

	@Test
	public void offerPageLoadsUrlSharesAndOpensBrowser() throws Exception {
		NewResultsActivity results = tvResults();
		Product first = products(results).get(0);
		Flow.tap(results, 0);
		// The offer page is checked after Flow.rotate, and its WebView must have last loaded the
		// offer's address.
		WebActivity web = Flow.rotate(Flow.next(results, WebActivity.class));
		assertEquals(first.url, shadowOf((android.webkit.WebView) web.findViewById(R.id.webProd)).getLastLoadedUrl());

		web.findViewById(R.id.shrFb).performClick();
		// The Facebook request runner writes each post to the log under the "Facebook" tag, so the
		// test waits for that line and reads the graph path and message from it.
		Flow.until(() -> !ShadowLog.getLogsForTag("Facebook").isEmpty());
		String post = ShadowLog.getLogsForTag("Facebook").get(0).msg;
		assertTrue(post, post.contains("/feed") && post.contains(first.title + " (" + first.price + " - http://localhost:18765/tiny/"));
		assertEquals(first.url, longLink(post));

		web.findViewById(R.id.btnWeb).performClick();
		// The browser button starts ACTION_VIEW with the offer's address as its data.
		Intent view = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(first.url, view.getDataString());
	}
}

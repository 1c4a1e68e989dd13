/*
 * Drives IlPrezzoGiustoActivityBak through whole searches against the services' replacement, which
 * is started before each test. One search goes from categories to paged results, rotating screens
 * along the way and re-sorting through the menu dialog. Another sets the provider field to Ciao
 * and goes from products to one product's offers, and a third sets TrovaPrezzi and checks that the
 * chosen order reverses the list. Background tasks post to the main looper, so every check on a
 * filled list or a page label waits through Flow.until or Flow.rows.
 */
package org.callarix;

import android.app.Activity;

import java.util.List;

import org.callarix.data.Product;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BakSearchTest {

	/**
	 * Flow.services brings up the replacement on its port with the catalog file, so the providers
	 * have something to call.
	 */
	@Before
	public void services() throws Exception {
		Flow.services();
	}

	@Test
	public void kelkooSearchReachesResults() throws Exception {
		Activity bak = Robolectric.buildActivity(IlPrezzoGiustoActivityBak.class).setup().get();
		// Flow.search types the term, taps search and asserts that the screen started is a
		// GenericCategorieActivity before building it.
		GenericCategorieActivity categories = Flow.search(bak, "tv", GenericCategorieActivity.class);
		// Flow.rows runs the main looper until the list has an adapter, which fails after 20
		// seconds, and then gives each category's name.
		assertEquals(List.of("Televisori", "Supporti TV"), Flow.rows(categories));
		// rotate recreates the screen through its saved controller. The rows are read again only
		// so that the recreated screen has to fill its list before the wait times out.
		categories = Flow.rotate(categories);
		Flow.rows(categories);
		// Row 0 is Televisori, as the assertion above shows.
		Flow.tap(categories, 0);
		// The results screen is rotated before its list is filled, so the task and its page have
		// to survive recreation.
		GenericResultsActivity results = Flow.rotate(Flow.next(categories, GenericResultsActivity.class));
		List<String> first = Flow.rows(results);
		// 27 products in pages of 20 give 20 rows here and 7 on page 2, hence "1 / 2".
		assertEquals(20, first.size());
		// Page 1 has nothing before it, so Prev stays disabled.
		assertEquals("1 / 2", Flow.text(results, R.id.txtNumPage));
		assertFalse(results.findViewById(R.id.btnPrev).isEnabled());

		results.findViewById(R.id.btnNext).performClick();
		// Next starts a background load; the label starting with "2 /" shows that the new page has
		// been posted.
		Flow.until(() -> Flow.text(results, R.id.txtNumPage).startsWith("2 /"));
		List<String> second = Flow.rows(results);
		assertEquals(7, second.size());
		// At least one row of page 2 is missing from page 1, so the page really changed.
		assertFalse(first.containsAll(second));

		// the dearest first, as chosen in the sort dialog
		org.robolectric.Shadows.shadowOf(results).clickMenuItem(R.id.mnOrdina);
		// Flow.dialog waits for an alert that is not a progress dialog; entry 2 is the sort choice
		// that the comment above names.
		org.robolectric.Shadows.shadowOf(Flow.dialog()).clickOnItem(2);
		// A new sort starts again from page 1.
		Flow.until(() -> Flow.text(results, R.id.txtNumPage).startsWith("1 /"));
		android.widget.ListView list = (android.widget.ListView) results.findViewById(android.R.id.list);
		// Each product compares greater than or equal to the next one, so the list does not rise
		// under Product's compareTo.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			assertTrue(((Product) list.getAdapter().getItem(i - 1)).compareTo((Product) list.getAdapter().getItem(i)) >= 0);
	}

	@Test
	public void ciaoSearchReachesProductsAndOffers() throws Exception {
		// The concrete type is needed to set its provider field.
		IlPrezzoGiustoActivityBak bak = Robolectric.buildActivity(IlPrezzoGiustoActivityBak.class).setup().get();
		// The field is set after setup and before the search, so the search goes to Ciao.
		bak.provider = "ciao";
		CiaoCategorieActivity products = Flow.search(bak, "tv led 24", CiaoCategorieActivity.class);
		Flow.rows(products);
		products = Flow.rotate(products);
		List<String> found = Flow.rows(products);
		// All 6 products fit on a single page.
		assertEquals(6, found.size());
		assertEquals("1 / 1", Flow.text(products, R.id.txtNumPage));
		assertFalse(products.findViewById(R.id.btnPrev).isEnabled());

		// a product with two offers: one page of them
		int row = found.indexOf("Visiona TV LED 24 pollici");
		// The row is found by title, so this does not depend on where the product sits in the
		// list.
		Flow.tap(products, row);
		GenericResultsActivity offers = Flow.next(products, GenericResultsActivity.class);
		// Both offer rows carry the product's title, because Flow.rows shows titles for products.
		assertEquals(List.of(found.get(row), found.get(row)), Flow.rows(offers));
		assertEquals("1 / 1", Flow.text(offers, R.id.txtNumPage));
		assertFalse(offers.findViewById(R.id.btnNext).isEnabled());
		// The offers screen gets the product's comparison page on the replacement as its term, not
		// the typed words.
		assertTrue(offers.getIntent().getStringExtra("term").startsWith("http://localhost:18765/ciao/compara/"));
	}

	@Test
	public void trovaResultsFollowTheChosenOrder() throws Exception {
		IlPrezzoGiustoActivityBak bak = Robolectric.buildActivity(IlPrezzoGiustoActivityBak.class).setup().get();
		// TrovaPrezzi goes through categories like the first test but is not rotated.
		bak.provider = "trovaprezzi";
		GenericCategorieActivity categories = Flow.search(bak, "tv", GenericCategorieActivity.class);
		Flow.rows(categories);
		Flow.tap(categories, 0);
		GenericResultsActivity results = Flow.next(categories, GenericResultsActivity.class);
		// The rows in the order the screen starts with, kept to compare against after the re-sort.
		List<String> cheapestFirst = Flow.rows(results);

		org.robolectric.Shadows.shadowOf(results).clickMenuItem(R.id.mnOrdina);
		org.robolectric.Shadows.shadowOf(Flow.dialog()).clickOnItem(2);
		android.widget.ListView list = (android.widget.ListView) results.findViewById(android.R.id.list);
		// The re-sorted list has arrived once its first title differs from the first one before.
		Flow.until(() -> !((Product) list.getAdapter().getItem(0)).title.equals(cheapestFirst.get(0)));
		List<String> dearestFirst = Flow.rows(results);
		// The two ends have swapped places, so the order reversed.
		assertEquals(cheapestFirst.get(cheapestFirst.size() - 1), dearestFirst.get(0));
		assertEquals(cheapestFirst.get(0), dearestFirst.get(dearestFirst.size() - 1));
	}
}

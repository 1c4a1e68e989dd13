/*
 * Tests of the SharedProd singleton: the order in which getNextActivity names the screens for the
 * enabled sources, the product list getAllProds builds from Kelkoo and Ciao with repeated titles
 * dropped, and the price order of Product.compareTo.
 */
package org.callarix;

import java.util.List;

import org.callarix.data.Product;
import org.callarix.data.providers.SharedProd;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SharedProdTest {

	/**
	 * Because of resetAll, nothing from an earlier test or call carries over. sources must hold at
	 * least three flags, and the result joins four calls of getNextActivity.
	 */
	private static String order(boolean... sources) {
		SharedProd sp = SharedProd.getIstance();
		sp.resetAll();
		for (int i = 0; i < 3; i++)
			sp.sources[i] = sources[i];
		String order = "";
		for (int i = 0; i < 4; i++)
			order += sp.getNextActivity();
		return order;
	}

	@Test
	public void sourcesComeInOrderThenResults() {
		// Each enabled source's screen comes once in order, as in "1230". When source 3 is on,
		// zeros follow, and when it is off, fours follow, so (true, false, false) gives "1444".
		assertEquals("1230", order(true, true, true));
		assertEquals("1300", order(true, false, true));
		assertEquals("2300", order(false, true, true));
		assertEquals("1444", order(true, false, false));
		assertEquals("4444", order(false, false, false));
	}

	@Test
	public void ciaoOffersWithAKelkooTitleComeOnce() throws Exception {
		Flow.services();
		SharedProd sp = SharedProd.getIstance();
		// This call resets the singleton and turns on sources 1 and 3; its string is not needed.
		order(true, false, true);
		sp.termine = "visiona 24";
		// Empty bounds mean no price range.
		sp.min_price = sp.max_price = "";
		sp.kelkooBaseUrl = ProvidersTest.KELKOO;
		sp.kelkooUs = ProvidersTest.USER;
		sp.kelkooTr = ProvidersTest.KEY;
		sp.ciaoParse = ProvidersTest.CIAO;
		sp.ciaoSelCat = sp.ciaoParse + "compara/visiona-tv-led-24-pollici/s-";
		List<Product> all = sp.getAllProds();
		// "visiona 24" gives two products, both from Kelkoo, so no Ciao offer whose title matches
		// a Kelkoo one is added.
		assertEquals(2, all.size());
		for (Product p : all)
			assertEquals("k", p.prov);
		assertEquals(1, sp.allpage);

		// 30 Kelkoo offers for "tv": a page of 20 of them, out of two pages
		sp.termine = "tv";
		assertEquals(20, sp.getAllProds().size());
		assertEquals(2, sp.allpage);
	}

	@Test
	public void pricesOrderWithUnreadableOnesLast() {
		// "1 299,90 €", with a space for thousands and a comma decimal, must still order after
		// "99.00 €". Unreadable prices such as "n/d" or "" sort after readable ones and equal each
		// other.
		Product cheap = new Product("", "a", "", "", "99.00 €", "", "", "k");
		Product dear = new Product("", "b", "", "", "1 299,90 €", "", "", "t");
		Product unknown = new Product("", "c", "", "", "n/d", "", "", "c");
		assertTrue(cheap.compareTo(dear) < 0);
		assertTrue(dear.compareTo(cheap) > 0);
		assertTrue(unknown.compareTo(cheap) > 0);
		assertTrue(cheap.compareTo(unknown) < 0);
		assertEquals(0, unknown.compareTo(new Product("", "d", "", "", "", "", "", "c")));
	}
}

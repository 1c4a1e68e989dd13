/*
 * Checks the launcher screen and the screens it opens. The launch intent resolves to
 * IlPrezzoGiustoActivity, which starts the promo screen on top. The source images write into
 * SharedProd's shared sources array and show their state as a red or white background. Gallery
 * selection sets the provider through the main looper, and the settings screen hands its values
 * back as an activity result. Each test after the first builds the main screen through Flow.main,
 * which sets the sources array first and then consumes the promo screen.
 */
package org.callarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import org.callarix.data.providers.SharedProd;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The source images show their state as a solid colour, so their background is a
	 * ColorDrawable.
	 */
	private static int background(Activity a, int id) {
		return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void launcherOpensMainScreenWithPromoOnTop() throws Exception {
		// Resolves the manifest's MAIN/LAUNCHER entry for the package.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("org.callarix");
		assertEquals(IlPrezzoGiustoActivity.class.getName(), launch.getComponent().getClassName());
		// The shared array is set before the screen is built, so that the screen colours Kelkoo's
		// image red when it is created.
		SharedProd.getIstance().sources[0] = true;
		Activity main = Robolectric.buildActivity(IlPrezzoGiustoActivity.class, launch).setup().get();
		for (int id : new int[] { R.id.txtSearch, R.id.btnSearch, R.id.btnSettings, R.id.btnFb, R.id.btnApriSconto,
				R.id.imgKelkoo, R.id.imgTrova, R.id.imgCiao, R.id.galleryA })
			assertTrue(main.findViewById(id).isShown());
		assertEquals(Color.RED, background(main, R.id.imgKelkoo));
		assertEquals(Color.WHITE, background(main, R.id.imgTrova));
		// One gallery entry per provider; indices 0, 1 and 2 give kelkoo, trovaprezzi and ciao in
		// the gallery test below.
		assertEquals(3, ((Gallery) main.findViewById(R.id.galleryA)).getAdapter().getCount());
		// Asserts that the promo screen was started on top of the main screen.
		Flow.next(main, PalankeActivity.class);
	}

	@Test
	public void promoOpensStoreLinkAndCloses() {
		// Built without an intent, since the promo screen needs none for this.
		Activity promo = Robolectric.buildActivity(PalankeActivity.class).setup().get();
		// Download opens a view intent on the store page and also finishes the promo.
		promo.findViewById(R.id.btnscarica).performClick();
		Intent view = shadowOf(promo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().startsWith("https://play.google.com/store/apps/details"));
		assertTrue(promo.isFinishing());
	}

	@Test
	public void searchWithEmptyFieldShowsError() throws Exception {
		Activity main = Flow.main(true, false, false);
		// The search field is empty, so the tap is expected to give an error and no new screen.
		main.findViewById(R.id.btnSearch).performClick();
		AlertDialog error = Flow.dialog();
		assertEquals(main.getString(R.string.notext), Flow.message(error));
		// The error stops the search before any screen starts.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void searchWithNoSourceOnShowsNoResults() throws Exception {
		// With every source off, the search still runs.
		Activity main = Flow.main(false, false, false);
		// The categories screen opens anyway and then reports that there are no results in a
		// dialog.
		Activity categories = Flow.search(main, "tv ", NewCategorieActivity.class);
		assertEquals(main.getString(R.string.noRes), Flow.message(Flow.dialog()));
		// The term is passed on trimmed, so "tv " arrives as "tv".
		assertEquals("tv", categories.getIntent().getStringExtra("term"));
	}

	@Test
	public void sourceImagesFlipTheirSourceAndColour() {
		Activity main = Flow.main(true, false, false);
		// The test reads this array after the clicks, so the clicks have to write into it.
		boolean[] sources = SharedProd.getIstance().sources;
		main.findViewById(R.id.imgKelkoo).performClick();
		main.findViewById(R.id.imgTrova).performClick();
		main.findViewById(R.id.imgCiao).performClick();
		// Each click flips its source: Kelkoo true to false, and TrovaPrezzi and Ciao false to
		// true.
		assertArrayEquals(new boolean[] { false, true, true }, sources);
		assertEquals(Color.WHITE, background(main, R.id.imgKelkoo));
		assertEquals(Color.RED, background(main, R.id.imgTrova));
		// A second click on Ciao turns it back off and its background back to white.
		main.findViewById(R.id.imgCiao).performClick();
		assertFalse(sources[2]);
		assertEquals(Color.WHITE, background(main, R.id.imgCiao));
	}

	@Test
	public void gallerySelectionChoosesProvider() throws Exception {
		IlPrezzoGiustoActivity main = Flow.main(true, false, false);
		Gallery gallery = (Gallery) main.findViewById(R.id.galleryA);
		// The selection listener runs through the main looper, so until idles it until the
		// provider changes.
		gallery.setSelection(1);
		Flow.until(() -> main.provider.equals("trovaprezzi"));
		gallery.setSelection(2);
		Flow.until(() -> main.provider.equals("ciao"));
		gallery.setSelection(0);
		Flow.until(() -> main.provider.equals("kelkoo"));
	}

	@Test
	public void likeButtonOpensPage() {
		Activity main = Flow.main(true, false, false);
		main.findViewById(R.id.btnFb).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().contains("facebook.com/pages/"));
	}

	@Test
	public void settingsRoundTrip() throws Exception {
		IlPrezzoGiustoActivity main = Flow.main(true, false, false);
		((Gallery) main.findViewById(R.id.galleryA)).setSelection(1);
		// The provider is changed before settings open, to check at the end that the result does
		// not reset it.
		Flow.until(() -> main.provider.equals("trovaprezzi"));
		main.findViewById(R.id.btnSettings).performClick();
		// peek leaves the record in place, and its intent is needed below for receiveResult;
		// Flow.next then consumes the same start, so the peek has to come first.
		Intent open = shadowOf(main).peekNextStartedActivityForResult().intent;
		UpdatePriceActivity settings = Flow.next(main, UpdatePriceActivity.class);
		// On the first open there is no minimum price, and ordprdown is the checked order.
		assertEquals("", Flow.text(settings, R.id.txtminpr));
		assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.ordprdown)).isChecked());

		((TextView) settings.findViewById(R.id.txtminpr)).setText("300");
		((TextView) settings.findViewById(R.id.txtmaxpr)).setText("300");
		// An equal minimum and maximum are refused with the minnomax dialog, and the screen stays
		// open.
		settings.findViewById(R.id.btnokprice).performClick();
		assertEquals(settings.getString(R.string.minnomax), Flow.message(Flow.dialog()));
		assertFalse(settings.isFinishing());

		((TextView) settings.findViewById(R.id.txtminpr)).setText("100");
		settings.findViewById(R.id.ordprup).performClick();
		// A minimum of 100 under a maximum of 300 is accepted together with the ordprup order, and
		// the screen finishes.
		settings.findViewById(R.id.btnokprice).performClick();
		assertTrue(settings.isFinishing());
		// The result is not delivered on its own here; receiveResult hands the code and intent to
		// main as onActivityResult would.
		shadowOf(main).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals("100", main.minPr);
		assertEquals("300", main.maxPr);
		assertEquals("ordprup", main.ordine);
		assertEquals("trovaprezzi", main.provider);

		// Reopening settings shows that main passes the saved values back in.
		main.findViewById(R.id.btnSettings).performClick();
		UpdatePriceActivity again = Flow.next(main, UpdatePriceActivity.class);
		assertEquals("100", Flow.text(again, R.id.txtminpr));
		assertEquals("300", Flow.text(again, R.id.txtmaxpr));
		assertTrue(((android.widget.RadioButton) again.findViewById(R.id.ordprup)).isChecked());
	}
}

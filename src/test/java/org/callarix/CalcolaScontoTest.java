/*
 * Opens CalcolaScontoActivity from the main screen's discount button and checks its arithmetic
 * both ways: from a start price and a discount to the end price, and, with the start cleared, from
 * the end price back to the start. It also checks that the clear buttons empty their fields, that
 * a missing discount leaves the fields alone, and that close finishes the screen.
 */
package org.callarix;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalcolaScontoTest {

	/**
	 * Sets a field's text directly, in place of typing.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	@Test
	public void computesEndThenStartPriceAndClears() {
		// Flow.main turns on only Kelkoo and consumes the promo screen started on top, so the next
		// activity started is the calculator.
		Activity main = Flow.main(true, false, false);
		main.findViewById(R.id.btnApriSconto).performClick();
		CalcolaScontoActivity calc = Flow.next(main, CalcolaScontoActivity.class);

		type(calc, R.id.txtstartpr, "200");
		type(calc, R.id.txtsconto, "15");
		calc.findViewById(R.id.btncalcolaSconto).performClick();
		// 200 less 15% is 170; the field shows the float as "170.0".
		assertEquals("170.0", Flow.text(calc, R.id.txtendpr));

		calc.findViewById(R.id.btnXstart).performClick();
		assertEquals("", Flow.text(calc, R.id.txtstartpr));
		// With no start price, it works back from end 170 and 15%: 170 / 0.85 = 200, shown as
		// "200.0".
		calc.findViewById(R.id.btncalcolaSconto).performClick();
		assertEquals("200.0", Flow.text(calc, R.id.txtstartpr));

		calc.findViewById(R.id.btnXSconto).performClick();
		// Both inputs are cleared, so the next compute has no discount to work with.
		calc.findViewById(R.id.btnXEnd).performClick();
		assertEquals("", Flow.text(calc, R.id.txtsconto));
		assertEquals("", Flow.text(calc, R.id.txtendpr));
		// no discount to compute with: the fields stay as they are
		calc.findViewById(R.id.btncalcolaSconto).performClick();
		assertEquals("", Flow.text(calc, R.id.txtendpr));

		calc.findViewById(R.id.blncloseSconto).performClick();
		// Close finishes the activity rather than starting another.
		assertTrue(calc.isFinishing());
	}
}

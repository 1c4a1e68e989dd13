package org.callarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.callarix.data.Category;
import org.callarix.data.Product;
import org.callarix.data.providers.SharedProd;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app's screens in tests as the program joins them, against the services' replacement. */
final class Flow {

	static void services() throws Exception {
		ShopServer.start(ShopServer.PORT, "stubs/shopserver/catalog.tsv");
	}

	/** The launcher screen, with the given sources on (Kelkoo, TrovaPrezzi, Ciao). */
	static IlPrezzoGiustoActivity main(boolean... sources) {
		for (int i = 0; i < 3; i++)
			SharedProd.getIstance().sources[i] = sources[i];
		IlPrezzoGiustoActivity main = Robolectric.buildActivity(IlPrezzoGiustoActivity.class).setup().get();
		next(main, PalankeActivity.class);
		return main;
	}

	/** Types the term and taps search on the main screen; gives the screen that opens. */
	static <T extends Activity> T search(Activity main, String term, Class<T> opens) {
		((TextView) main.findViewById(R.id.txtSearch)).setText(term);
		main.findViewById(R.id.btnSearch).performClick();
		return next(main, opens);
	}

	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	/** The activity that from started last, created as Android creates it. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The screen as Android makes it again on a rotation, from its saved state and retained object. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T rotate(T screen) {
		ActivityController<T> controller = (ActivityController<T>) controllers.remove(screen);
		controllers.put(controller.recreate().get(), controller);
		return controller.get();
	}

	/** Runs the main looper, where background tasks post their results, until done holds. */
	static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	/** The names or titles that a list screen shows, once its task has filled it. */
	static List<String> rows(Activity screen) throws InterruptedException {
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		until(() -> list.getAdapter() != null);
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			rows.add(item instanceof Category ? ((Category) item).name : ((Product) item).title);
		}
		return rows;
	}

	static void tap(Activity screen, int row) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() throws InterruptedException {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}

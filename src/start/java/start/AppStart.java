// The start of the app. Robolectric stands in for the device that hosts the activities: this
// brings up the services' replacement (stubs/shopserver) on localhost, launches the manifest's
// MAIN/LAUNCHER activity and prints its screen, laid out at 480x800: each shown view's id and text
// (for a list, its rows and how many are on the screen), then the activity
// that it starts on top, and that one's screen. Run (README): mvn -q test -Dtest=AppStart
// With -Dsearch=<term> [-Dsearch.on=ktc] it then taps the source images to turn on those sources
// (k Kelkoo, t TrovaPrezzi, c Ciao), types the term, taps search and follows the screens that open,
// taking the first row of each categories screen, and prints each screen with its rows or dialog.
package start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.callarix.NewResultsActivity;
import org.callarix.R;
import org.callarix.data.Category;
import org.callarix.data.Product;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import shopserver.ShopServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		if (ShopServer.start(ShopServer.PORT, "stubs/shopserver/catalog.tsv"))
			System.out.println("services' replacement up on http://localhost:" + ShopServer.PORT + "/");
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity main = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.print(screen(main));
		Intent onTop = shadowOf(main).getNextStartedActivity();
		if (onTop != null) {
			System.out.println("started on top: " + onTop.getComponent().getClassName());
			System.out.print(screen(open(onTop)));
		}
		String term = System.getProperty("search");
		if (term != null)
			search(main, term, System.getProperty("search.on", "k"));
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
				intent).setup().get();
	}

	private static void search(Activity main, String term, String sources) throws Exception {
		int[] images = { R.id.imgKelkoo, R.id.imgTrova, R.id.imgCiao };
		for (int i = 0; i < 3; i++) {
			ColorDrawable background = (ColorDrawable) main.findViewById(images[i]).getBackground();
			if ((background.getColor() == Color.RED) != (sources.indexOf("ktc".charAt(i)) >= 0))
				main.findViewById(images[i]).performClick();
		}
		((TextView) main.findViewById(R.id.txtSearch)).setText(term);
		System.out.println("search \"" + term + "\" with sources " + sources);
		main.findViewById(R.id.btnSearch).performClick();
		Activity screen = main;
		Intent next;
		while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
			screen = open(next);
			ListView list = (ListView) screen.findViewById(android.R.id.list);
			long end = System.currentTimeMillis() + 20000;
			while (list.getAdapter() == null && shadowOf(screen).getNextStartedActivity() == null
					&& !(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
							&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog))
					&& System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			System.out.print(screen(screen));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog))
				System.out.println("  dialog: " + shadowOf(dialog).getMessage());
			if (list.getAdapter() != null) {
				for (int i = 0; i < list.getAdapter().getCount(); i++)
					System.out.println("  row " + i + ": " + row(list.getAdapter().getItem(i)));
				if (list.getAdapter().getCount() > 0 && !(screen instanceof NewResultsActivity)
						&& shadowOf(screen).peekNextStartedActivity() == null)
					list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			}
		}
	}

	private static String row(Object item) {
		if (item instanceof Category)
			return ((Category) item).name + " (" + ((Category) item).match + ")";
		Product p = (Product) item;
		return p.title + " | " + p.price + " | " + (p.price.isEmpty() ? p.description : p.prov) + " | " + p.url;
	}

	static String screen(Activity activity) {
		StringBuilder out = new StringBuilder("== " + activity.getClass().getName() + " ==\n");
		View window = activity.getWindow().getDecorView();
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		print(activity.findViewById(android.R.id.content), out);
		return out.toString();
	}

	private static void print(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view.getId() > 0 && view.getId() != android.R.id.content) {
			out.append("  ").append(view.getResources().getResourceEntryName(view.getId())).append(" (")
					.append(view.getClass().getSimpleName()).append(")");
			if (view instanceof TextView)
				out.append(": \"").append(((TextView) view).getText()).append("\"");
			else if (view instanceof AdapterView)
				out.append(": ").append(((AdapterView<?>) view).getCount()).append(" items, ")
						.append(((AdapterView<?>) view).getChildCount()).append(" on a 480x800 screen");
			else if (view instanceof ImageView && view.getContentDescription() != null)
				out.append(": [").append(view.getContentDescription()).append("]");
			if (view.getBackground() instanceof ColorDrawable)
				out.append(String.format(" background #%06X", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF));
			out.append("\n");
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), out);
	}
}

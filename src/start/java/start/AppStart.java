// The start of the app. Robolectric stands in for the device that hosts the activities: this
// brings up the services' replacement (stubs/shopserver) on localhost, launches the manifest's
// MAIN/LAUNCHER activity and prints its screen: each shown view's id and text, then the activity
// that it starts on top, and that one's screen. Run (README): mvn -q test -Dtest=AppStart
package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
			System.out.print(screen(Robolectric.buildActivity(
					Class.forName(onTop.getComponent().getClassName()).asSubclass(Activity.class), onTop).setup().get()));
		}
	}

	static String screen(Activity activity) {
		StringBuilder out = new StringBuilder("== " + activity.getClass().getName() + " ==\n");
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
				out.append(": ").append(((AdapterView<?>) view).getCount()).append(" items");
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

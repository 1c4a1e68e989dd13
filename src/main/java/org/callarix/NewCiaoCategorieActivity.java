/*
 * Shows one page of Ciao Shopping categories at a time in a list, with first, previous, next and
 * last buttons. Each button calls UpdatePage, which sets page and changePage and then starts an
 * UpdateCategories task. That task gets the page off the UI thread, then fills the list adapter,
 * the button states and the page label. The activity and the task share risultati, page and
 * totpage. On rotation the list is handed over with a marker element that holds the page state,
 * which onCreate strips before redrawing without a new fetch; picking a category stores its
 * address and opens the next screen.
 */
package org.callarix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.easytracking.TrackedListActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.callarix.adapters.CiaoCategoryAdapter;
import org.callarix.data.Product;
import org.callarix.data.providers.SharedProd;

/**
 * Classe che gestisce la visualizzazione delle categorie di Ciao Shopping
 */
public class NewCiaoCategorieActivity extends TrackedListActivity {
	String source, category, min_price, max_price, termine, ordine;
	/**
	 * Set by UpdatePage and cleared by the task when it fetches; it is false on a fresh instance,
	 * so a restored list is reused.
	 */
	boolean changePage;
	/**
	 * Current page, counted from 1; it stays 0 until UpdatePage or a restored marker sets it.
	 */
	int page;

	/**
	 * risultati della ricerca
	 */
	List<Product> risultati = null;

	/**
	 * Runs one page load: onPreExecute shows a progress dialog on the UI thread, doInBackground
	 * returns the list, and onPostExecute dismisses the dialog and shows either the list or a
	 * notice.
	 */
	private class UpdateCategories extends AsyncTask<Void, Void, List<Product>> {
		ProgressDialog prog_dialog = null;

		@Override
		protected void onCancelled() {
			if (prog_dialog != null) {
				prog_dialog.dismiss();
				prog_dialog = null;
			}

			super.onCancelled();
		}

		@Override
		protected void onPostExecute(List<Product> result) {

			if (prog_dialog != null) {
				// An exception thrown by dismiss is ignored, so the list is still drawn.
				try {
					prog_dialog.dismiss();
				} catch (Exception e) {
				}
				prog_dialog = null;
			}

			risultati = result;
			// A null result shows the no-results message, and its OK button closes this screen.
			if (risultati == null) {
				AlertDialog ad = new AlertDialog.Builder(
						NewCiaoCategorieActivity.this)
						.setTitle("Info")
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										finish();
										dialog.dismiss();
									}
								})
						.setMessage(
								NewCiaoCategorieActivity.this
										.getString(R.string.noRes)).create();
				ad.show();
			} else {
				// The adapter is passed risultati itself, the same list that
				// onRetainNonConfigurationInstance hands over and that onListItemClick indexes.
				setListAdapter(new CiaoCategoryAdapter(
						NewCiaoCategorieActivity.this, R.layout.ciao_cat,
						risultati));
				// On the last page, or with no page count, forward navigation stays disabled, and
				// on the first page backward navigation, also when a rotation brings the list
				// back. With a single page the label reads, for example, "1 / 1".
				if (page >= totpage[0]) {
					((ImageButton) findViewById(R.id.btnNext)).setEnabled(false);
					((ImageButton) findViewById(R.id.btnLast))
							.setEnabled(false);
				}
				if (page == 1) {
					((ImageButton) findViewById(R.id.btnFirst)).setEnabled(false);
					((ImageButton) findViewById(R.id.btnPrev)).setEnabled(false);
				}
				((TextView) findViewById(R.id.txtNumPage)).setText(String
						.valueOf(page) + " / " + totpage[0]);

				super.onPostExecute(risultati);
			}
		}

		@Override
		protected void onPreExecute() {
			prog_dialog = ProgressDialog.show(NewCiaoCategorieActivity.this,
					"", getString(R.string.caricamento), true);
			super.onPreExecute();
		}

		@Override
		protected List<Product> doInBackground(Void... params) {
			List<Product> results;
			// The cached list is reused only when no page change is pending, such as after a
			// configuration change. UpdatePage sets changePage, which forces a fresh fetch of
			// that page; the first fetch fills totpage.
			if (risultati != null && changePage == false) {
				results = risultati;
			} else {
				changePage = false;
				// Each page replaces the list; the copy keeps it apart from the one that
				// SharedProd clears for the next page.
				sp.clearCiaoCats();
				try {
					results = new ArrayList<Product>(sp.getCiaoCats(sp.ciaoParse, sp.termine,
							sp.min_price, sp.max_price, page, totpage));
				} catch (NullPointerException e) {
					// no product for the term: an empty list
					results = new ArrayList<Product>();
				}
			}
			return results;
		}
	}

	/**
	 * Oggetto contenente le preferenze condivise.
	 */
	public SharedProd sp = SharedProd.getIstance();
	/**
	 * Holds -1 until the first fetch fills the page count, or a retained list restores it.
	 */
	int[] totpage = new int[] { -1 };

	/**
	 * Builds the category address from the base, compare and start string resources placed around
	 * the chosen product's url, as base + compare + "/" + url + "/" + start. It then opens the
	 * screen chosen by the number getNextActivity returns.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		sp.ciaoSelCat = getString(R.string.ciaoBaseUrl)
				+ getString(R.string.ciaoCompara) + "/"
				+ risultati.get((int) id).url + "/"
				+ getString(R.string.ciaoStart);

		sp.clearCiaoProds();

		Intent intent;
		// 2 opens NewCategorieActivity, 3 opens a new instance of this screen, and 4 or any other
		// value opens NewResultsActivity.
		switch (sp.getNextActivity()) {
		case 2:
			intent = new Intent(getBaseContext(), NewCategorieActivity.class);
			break;
		case 3:
			intent = new Intent(getBaseContext(), NewCiaoCategorieActivity.class);
			break;
		case 4:
			intent = new Intent(getBaseContext(), NewResultsActivity.class);
			break;
		default:
			intent = new Intent(getBaseContext(), NewResultsActivity.class);
		}
		// This screen closes, so the next one answers this screen's caller.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ciao_cat_page);

		((ImageButton) findViewById(R.id.btnPrev))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UpdatePage(-1);
					}
				});

		((ImageButton) findViewById(R.id.btnNext))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UpdatePage(1);
					}
				});

		((ImageButton) findViewById(R.id.btnFirst))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UpdatePage(-10);
					}
				});

		((ImageButton) findViewById(R.id.btnLast))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UpdatePage(10);
					}
				});

		// A non-null value is the list handed over by onRetainNonConfigurationInstance, with the
		// marker element first.
		risultati = (List<Product>) getLastNonConfigurationInstance();
		if (risultati != null) {
			// the first element carries the saved page state
			if (risultati.get(0).title.equals("Numero pagine")) {
				// The marker's category carries the page count and its description the current
				// page, matching what onRetainNonConfigurationInstance writes; for example, page 3
				// of 5 restores totpage 5 and page 3.
				totpage[0] = Integer.parseInt((risultati.get(0)).category);
				page = Integer.parseInt((risultati.get(0)).description);
				// Removing the marker before the task runs keeps it out of the adapter and out of
				// the item indexes.
				risultati.remove(0);
			}
			// changePage is still false here, so the task reuses the restored list instead of
			// fetching.
			new UpdateCategories().execute();
		} else {
			// On a first start with nothing retained, page 1 is loaded.
			UpdatePage(-10);
		}

		// Banner ads are built only when the ads string resource equals "ADS". The keyword set
		// pairs termine with "Ciao Shopping", and the view is added to the layout before loadAd is
		// called.
		if (getString(R.string.ads).equals("ADS")) {
			// admob
			AdView adView = new AdView(this, AdSize.BANNER,
					"YOUR_ADMOB_PUBLISHER_ID");

			LinearLayout layout = (LinearLayout) findViewById(R.id.admoblayout);

			AdRequest request = new AdRequest();
			Set<String> keywords = new HashSet<String>();
			keywords.add(termine);
			keywords.add("Ciao Shopping");
			request.setKeywords(keywords);

			layout.addView(adView);

			adView.loadAd(request);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A result code of 99 for request 10 is passed up with the same code and its chprov extra,
		// and then this screen closes.
		case 10:
			if (resultCode == 99) {
				source = data.getStringExtra("chprov");
				Intent returnIntent = new Intent();
				returnIntent.putExtra("chprov", source);
				setResult(99, returnIntent);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("term", termine);
		outState.putString("category", category);
	}

	/**
	 * Changes page: -1 previous, 1 next, -10 first, 10 last.
	 */
	private void UpdatePage(int num) {
		// Set before the task starts, so doInBackground fetches the new page instead of reusing
		// risultati.
		changePage = true;
		switch (num) {
		case -1:
			page--;
			// The button states below change right after the task starts, before its result
			// arrives; onPostExecute may disable them again once the page is shown.
			new UpdateCategories().execute();
			((ImageButton) findViewById(R.id.btnNext)).setEnabled(true);
			((ImageButton) findViewById(R.id.btnLast)).setEnabled(true);
			if (page == 1) {
				((ImageButton) findViewById(R.id.btnFirst)).setEnabled(false);
				((ImageButton) findViewById(R.id.btnPrev)).setEnabled(false);
			}
			break;
		case 1:
			page++;
			new UpdateCategories().execute();
			((ImageButton) findViewById(R.id.btnFirst)).setEnabled(true);
			((ImageButton) findViewById(R.id.btnPrev)).setEnabled(true);
			// Only an exact match with totpage disables the forward buttons here; onPostExecute
			// also covers a page beyond it.
			if (page == totpage[0]) {
				((ImageButton) findViewById(R.id.btnNext)).setEnabled(false);
				((ImageButton) findViewById(R.id.btnLast)).setEnabled(false);
			}
			break;
		case -10:
			page = 1;
			new UpdateCategories().execute();
			((ImageButton) findViewById(R.id.btnFirst)).setEnabled(false);
			((ImageButton) findViewById(R.id.btnPrev)).setEnabled(false);
			((ImageButton) findViewById(R.id.btnNext)).setEnabled(true);
			((ImageButton) findViewById(R.id.btnLast)).setEnabled(true);
			break;
		case 10:
			// Jumps to the page count from the last fetch or restore.
			page = totpage[0];
			new UpdateCategories().execute();
			((ImageButton) findViewById(R.id.btnFirst)).setEnabled(true);
			((ImageButton) findViewById(R.id.btnPrev)).setEnabled(true);
			((ImageButton) findViewById(R.id.btnNext)).setEnabled(false);
			((ImageButton) findViewById(R.id.btnLast)).setEnabled(false);
			break;
		}
	}

	/**
	 * Prepends a marker Product titled "Numero pagine" that holds totpage and page as strings, so
	 * the next instance can restore paging; for example, page 2 of 7 stores "7" and "2". It
	 * returns null when nothing has loaded yet, and onCreate then loads page 1.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		List<Product> risult = null;
		if (risultati != null) {
			// The marker is inserted into risultati itself rather than into a copy.
			risultati.add(0, new Product("", "Numero pagine", String
					.valueOf(totpage[0]), String.valueOf(page), "", "", "", ""));
			risult = risultati;
		}

		return risult;
	}

}

/*
 * Shows one page of product search results from the provider chosen by source, loading it off the
 * UI thread with UpdateResults and paging with the first, previous, next and last buttons. Search
 * parameters come from the saved state bundle or the launching intent's extras. Across a
 * configuration change, the fetched list travels through onRetainNonConfigurationInstance with a
 * marker Product in front carrying count, page, sort and direction, which onCreate reads and
 * strips. UpdatePage sets changePage so the background task refetches instead of reusing the held
 * list. A long press records a row, then TinyUrlAsync shortens its URL and shares it by text, mail
 * or a Facebook feed post.
 */
package org.callarix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.easytracking.TrackedListActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.callarix.adapters.GenericResultsAdapter;
import org.callarix.data.Product;
import org.callarix.data.providers.DataProviderCiao;
import org.callarix.data.providers.DataProviderKelkoo;
import org.callarix.data.providers.DataProviderShopping;
import org.callarix.data.providers.DataProviderTrovaPrezzi;
import org.callarix.facebook.AsyncRequestListener;
import org.json.JSONObject;

public class GenericResultsActivity extends TrackedListActivity {

	/**
	 * Search term sent to the providers and added as an ad keyword.
	 */
	String termine;
	String category;
	String sort = "rel";
	boolean isCat;
	/**
	 * The price bounds are passed unchanged as strings to the providers that accept them.
	 */
	String min_price;
	String max_price;
	/**
	 * A one-element array so a provider can write the total item count back through its argument;
	 * UpdateResults derives totpage from it.
	 */
	int numberofItem[] = new int[1];
	int page;
	int totpage;
	/**
	 * Set by UpdatePage and cleared in doInBackground; while false and a list is held, the task
	 * rebinds that list without a network call.
	 */
	boolean changePage;
	/**
	 * Picks the provider in doInBackground and is handed to the adapter; it is compared with
	 * equals, so it must not be null.
	 */
	String source;

	/**
	 * Position in risultati of the row whose context menu opened last; the share code reads it
	 * again only after the URL is shortened.
	 */
	int LastSelectedItem = 0;

	String direction;
	String tnurl = "";
	/**
	 * Tells TinyUrlAsync.onPostExecute which share to perform: "sms", "mail" or "fb".
	 */
	String shareto = "";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.opzioni, menu);
		return true;
	}

	/**
	 * The cast assumes the menu comes from the list registered in onCreate, whose menu info
	 * carries the pressed row's position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		menu.setHeaderTitle(getString(R.string.condividi));
		inflater.inflate(R.menu.opzioniresult, menu);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		LastSelectedItem = info.position;
	}

	/**
	 * Each entry only sets shareto and starts shortening; the share itself runs in
	 * TinyUrlAsync.onPostExecute, which reads shareto and LastSelectedItem at that time, so
	 * another long press before it ends changes what is shared.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.mnSms:
			shareto = "sms";
			new TinyUrlAsync().execute(risultati.get(LastSelectedItem).url);

			break;
		case R.id.mnMail:
			shareto = "mail";

			new TinyUrlAsync().execute(risultati.get(LastSelectedItem).url);
			break;
		case R.id.mnFB:
			shareto = "fb";

			new TinyUrlAsync().execute(risultati.get(LastSelectedItem).url);
			break;
		}
		return true;

	}

	/**
	 * The chosen order is stored in sort and the list reloads from page 1, since the order changes
	 * which items fall on each page.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.mnOrdina:
			CharSequence[] ordine = { getString(R.string.pertinenza),
					getString(R.string.prezzocresc),
					getString(R.string.prezzodesc) };

			AlertDialog ad = new AlertDialog.Builder(this).setTitle(
					getString(R.string.ordinaper)).setItems(ordine,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								sort = "rel";
								break;
							case 1:
								sort = "ordprup";
								break;
							case 2:
								sort = "ordprdown";
								break;
							}
							dialog.dismiss();
							UpdatePage(-10);
						}
					}).create();

			ad.show();

			break;
		}
		return true;
	}

	/**
	 * position indexes risultati directly, so the adapter must show the products in list order.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent webActivity = new Intent(getBaseContext(), WebActivity.class);
		webActivity.putExtra("url", risultati.get(position).url);
		webActivity.putExtra("title", risultati.get(position).title);
		webActivity.putExtra("price", risultati.get(position).price);

		startActivity(webActivity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		changePage = false;
		
		// A saved bundle takes precedence over the intent extras; both must hold the keys written
		// by onSaveInstanceState.
		Bundle bndl = null;

		if (savedInstanceState != null)
			bndl = savedInstanceState;
		else
			bndl = this.getIntent().getExtras();

		termine = bndl.getString("term");
		min_price = bndl.getString("minPrice");
		max_price = bndl.getString("maxPrice");
		category = bndl.getString("category");
		isCat = bndl.getBoolean("iscat");
		source = bndl.getString("source");
		totpage = bndl.getInt("totpage");

		// The page always restarts at 1 here; after a rotation it is recovered only from the
		// retained list below.
		page = 1;

		// The launching intent must also supply "ordine", or sort is null when passed to the
		// providers.
		sort = bndl.getString("ordine");

		direction = "0";

		setContentView(R.layout.gen_results_page);

		((ImageButton) findViewById(R.id.btnPrev))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						GenericResultsActivity.this.UpdatePage(-1);
					}
				});

		((ImageButton) findViewById(R.id.btnNext))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						GenericResultsActivity.this.UpdatePage(+1);
					}
				});

		((ImageButton) findViewById(R.id.btnFirst))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						GenericResultsActivity.this.UpdatePage(-10);
					}
				});
		((ImageButton) findViewById(R.id.btnLast))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						GenericResultsActivity.this.UpdatePage(+10);
					}
				});

		// On a rotation the previous instance's list comes back here; UpdateResults then runs with
		// changePage false and just rebinds it. A fresh start goes through UpdatePage(-10), which
		// loads page 1.
		risultati = (List<Product>) getLastNonConfigurationInstance();

		if (risultati != null) {
			// the first element carries the paging state saved by onRetainNonConfigurationInstance
			if (risultati.get(0).title.equals("Numero prodotti")) {
				numberofItem[0] = Integer.parseInt(risultati.get(0).category);
				page = Integer.parseInt(risultati.get(0).description);
				sort = risultati.get(0).price;
				direction = risultati.get(0).url;
				// Removing the marker leaves only products, so adapter positions match click
				// positions.
				risultati.remove(0);
			}
			new UpdateResults().execute();
		} else {
			UpdatePage(-10);
		}

		ListView listElement = (ListView) findViewById(android.R.id.list);
		registerForContextMenu(listElement);
		
		
		// Ads appear only when this resource string equals "ADS"; the search term is one of the
		// request keywords.
		if(getString(R.string.ads).equals("ADS")){
			/********** ads start *********/
			AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

			LinearLayout layout = (LinearLayout) findViewById(R.id.admoblayout);
			AdRequest request = new AdRequest();
			Set<String> keywords = new HashSet<String>();
			keywords.add(termine);
			keywords.add("Kelkoo Shopping");
			request.setKeywords(keywords);
			layout.addView(adView);
			adView.loadAd(request);
			/***************** ads stop **************/
		}
		
		//end onCreate
	}

	/**
	 * Only search parameters go here; page, sort order and the list survive a rotation through
	 * onRetainNonConfigurationInstance instead.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putString("term", termine);
		outState.putString("minPrice", min_price);
		outState.putString("maxPrice", max_price);
		outState.putString("category", category);
		outState.putString("nofres", String.valueOf(numberofItem));

		outState.putBoolean("iscat", isCat);
		outState.putInt("totpage", totpage);
		outState.putString("source", source);
		outState.putString("ordine", sort);

		super.onSaveInstanceState(outState);
	}

	/**
	 * num codes: -10 first page, -1 previous, +1 next, +10 last; any other value just sets
	 * changePage. Buttons change right after the load starts, not after it ends. Example: on page
	 * 2 of 5, -1 gives page 1 and disables first and previous.
	 */
	private void UpdatePage(int num) {

		changePage = true;
		switch (num) {
		// Next and last are enabled even when there is one page; onPostExecute disables them once
		// page equals the new totpage.
		case -10:
			page = 1;
			new UpdateResults().execute();

			((ImageButton) findViewById(R.id.btnFirst)).setEnabled(false);
			((ImageButton) findViewById(R.id.btnPrev)).setEnabled(false);
			((ImageButton) findViewById(R.id.btnNext)).setEnabled(true);
			((ImageButton) findViewById(R.id.btnLast)).setEnabled(true);

			break;
		case -1:
			page--;
			new UpdateResults().execute();
			((ImageButton) findViewById(R.id.btnNext)).setEnabled(true);
			((ImageButton) findViewById(R.id.btnLast)).setEnabled(true);
			if (page == 1) {
				((ImageButton) findViewById(R.id.btnFirst)).setEnabled(false);
				((ImageButton) findViewById(R.id.btnPrev)).setEnabled(false);
			}
			break;
		case 1:
			page++;
			new UpdateResults().execute();
			((ImageButton) findViewById(R.id.btnFirst)).setEnabled(true);
			((ImageButton) findViewById(R.id.btnPrev)).setEnabled(true);
			if (page == totpage) {
				((ImageButton) findViewById(R.id.btnNext)).setEnabled(false);
				((ImageButton) findViewById(R.id.btnLast)).setEnabled(false);
			}
			break;

		case 10:
			// totpage comes from the count of the previous load.
			page = totpage;
			new UpdateResults().execute();
			((ImageButton) findViewById(R.id.btnFirst)).setEnabled(true);
			((ImageButton) findViewById(R.id.btnPrev)).setEnabled(true);
			((ImageButton) findViewById(R.id.btnNext)).setEnabled(false);
			((ImageButton) findViewById(R.id.btnLast)).setEnabled(false);
			break;

		}
	}

	/**
	 * Products of the page shown, shared by the adapter, click handlers and sharing; null until a
	 * load finishes and after a failed one.
	 */
	List<Product> risultati = null;

	@Override
	public Object onRetainNonConfigurationInstance() {

		if (risultati != null) {
			// The marker is inserted into the live list handed to the new instance; its arguments
			// must line up with the fields onCreate reads: title as the tag, then count in
			// category, page in description, sort in price, direction in url.
			risultati.add(
					0,
					new Product("", "Numero prodotti", String.valueOf(numberofItem[0]), String
							.valueOf(page), sort, direction, "", ""));
			return risultati;
		}

		return null;
	}

	/**
	 * Shows a progress dialog, fetches or reuses the page in the background and binds it to the
	 * list.
	 */
	private class UpdateResults extends
			AsyncTask<Void, Void, List<Product>> {
		ProgressDialog prog_dialog = null;

		protected void onCancelled() {

			if (prog_dialog != null) {
				prog_dialog.dismiss();
				prog_dialog = null;
			}
			super.onCancelled();
		};

		protected void onPostExecute(List<Product> result) {

			// Any exception from dismiss is ignored so the results still bind.
			if (prog_dialog != null) {
				try {
					prog_dialog.dismiss();
				} catch (Exception e) {

				}
				prog_dialog = null;
			}

			risultati = result;

			// A null result comes from an unknown source or a provider returning null; pressing OK
			// closes the activity.
			if (risultati == null) {
				AlertDialog ad = new AlertDialog.Builder(
						GenericResultsActivity.this).setTitle("Info")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								GenericResultsActivity.this.finish();
								dialog.dismiss();
							}
						}).setMessage(getString(R.string.noRes)).create();

				ad.show();
			} else {

				setListAdapter(new GenericResultsAdapter(
						GenericResultsActivity.this, R.layout.gen_results, risultati, source));
				// Twenty items per page, rounded up: 45 items gives 45 / 20 = 2, remainder 5, so
				// totpage is 3.
				totpage = numberofItem[0] / 20;
				if ((numberofItem[0] % 20) > 0)
					totpage++;
				// The buttons follow the page shown, also when a rotation brings the list back.
				if (page == totpage) {
					((ImageButton) findViewById(R.id.btnNext)).setEnabled(false);
					((ImageButton) findViewById(R.id.btnLast)).setEnabled(false);
				}
				if (page == 1) {
					((ImageButton) findViewById(R.id.btnFirst)).setEnabled(false);
					((ImageButton) findViewById(R.id.btnPrev)).setEnabled(false);
				}
				TextView txtPage = (TextView) findViewById(R.id.txtNumPage);
				txtPage.setText(page + " / " + totpage);

				// For this source later loads send the category reported by the first returned
				// product.
				if (source.equals("trovaprezzi")) {
					category = risultati.get(0).category;
				}

				super.onPostExecute(result);
			}

		}

		protected void onPreExecute() {

			if (prog_dialog != null) {
				prog_dialog.dismiss();
			}

			// The dialog is indeterminate and closed in onPostExecute or onCancelled.
			prog_dialog = ProgressDialog.show(GenericResultsActivity.this, "", getString(R.string.caricamento), true);
			super.onPreExecute();
		};

		@Override
		protected List<Product> doInBackground(Void... params) {

			// The reuse path for a list restored after a rotation; any page change sets changePage
			// and forces a fetch.
			if (risultati != null && !changePage)
				return risultati;
			changePage = false;

			if (source.equals("kelkoo"))
				return new DataProviderKelkoo().getResultsInCategory(
						getString(R.string.kelkooBaseUrl), termine, category,
						page, sort, "", numberofItem, min_price, max_price,
						getString(R.string.kelkooUser), getString(R.string.kelkooTrack));
			if (source.equals("trovaprezzi"))
				return new DataProviderTrovaPrezzi().getResultsInCategory(
						getString(R.string.trovaBaseUrl), category,
						String.valueOf(page), sort, "", numberofItem,
						isCat, min_price, max_price);
			// Only the term and page reach this provider; sort and price bounds are not sent.
			if (source.equals("ciao")) {
				numberofItem[0] = -1; // asks for the offer count
				return new DataProviderCiao().getResultsInCategory(
						getString(R.string.ciaoBaseUrl), termine, String
								.valueOf(page), "", "", numberofItem);
			}
			if (source.equals("google"))
				return new DataProviderShopping().getResultsInCategory(
						getString(R.string.shoppingLang), termine, String
								.valueOf(page), sort, "", numberofItem,
						min_price, max_price);

			// An unrecognised source yields null, which onPostExecute turns into the no-results
			// dialog.
			return null;
		}
	}

	/**
	 * Sends the selected product URL to the TinyURL API and then performs the share chosen by
	 * shareto.
	 */
	private class TinyUrlAsync extends AsyncTask<String, Void, String> {
		ProgressDialog prog_dialog = null;

		protected void onCancelled() {

			if (prog_dialog != null) {
				prog_dialog.dismiss();
				prog_dialog = null;
			}
			super.onCancelled();
		};

		
		protected void onPreExecute() {

			if (prog_dialog != null) {
				prog_dialog.dismiss();
			}

			prog_dialog = ProgressDialog.show(GenericResultsActivity.this, "", getString(R.string.caricamento), true);
			super.onPreExecute();
		};

		@Override
		protected String doInBackground(String... params) {

			String T_URL = "http://tinyurl.com/api-create.php?url=";
			String tinyUrl = "";
			try {
				// The long URL is UTF-8 form-encoded so it survives as one query parameter.
				URL u = new URL(T_URL + URLEncoder.encode(params[0], "UTF-8"));

				BufferedReader br = new BufferedReader(new InputStreamReader(
						u.openStream()));

				try {
					String line;

					// Lines are joined with no separator, giving the short URL as a single string.
					while ((line = br.readLine()) != null)
						tinyUrl += line;
				} finally {
					br.close();
				}

				return tinyUrl;

			} catch (Exception e) {

			}
			return tinyUrl;

		}

		
		protected void onPostExecute(String result) {

			tnurl = result;

			if (prog_dialog != null) {
				try {
					prog_dialog.dismiss();
				} catch (Exception e) {

				}
				prog_dialog = null;
			}
			// The SMS share sends plain text through a chooser, so any app that accepts text can
			// handle it.
			if (shareto.equals("sms")) {
				String testo = getString(R.string.trovatoprezzo) + " "
						+ risultati.get(LastSelectedItem).title + " ("
						+ risultati.get(LastSelectedItem).price + " - "
						+ tnurl + ") " + getString(R.string.graziea)
						+ "(http://goo.gl/zSUhp)";
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, testo);
				GenericResultsActivity.this.startActivity(Intent
						.createChooser(sendIntent, "Invia SMS con ..."));

			}

			// The mail share adds a subject with the product title and sends the same message body
			// as the SMS share.
			if (shareto.equals("mail")) {
				final Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Prezzo " + risultati.get(LastSelectedItem).title);
				String testo = getString(R.string.trovatoprezzo) + " "
						+ risultati.get(LastSelectedItem).title + " ("
						+ risultati.get(LastSelectedItem).price + " - "
						+ tnurl + ") " + getString(R.string.graziea)
						+ "(http://goo.gl/zSUhp)";
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, testo);
				GenericResultsActivity.this.startActivity(Intent.createChooser(
						emailIntent, "Invia mail con..."));

			}

			// Authorizes with the listed permissions, then in onComplete posts the message and a
			// store link to a group feed through AsyncFacebookRunner; errors, cancellation and the
			// post response are ignored.
			if (shareto.equals("fb")) {

				final Facebook fb = new Facebook("YOUR_FACEBOOK_APP_ID");
				fb.authorize(GenericResultsActivity.this,
						new String[] { "publish_stream", "friends_groups",
								"read_stream", "user_groups" },
						new Facebook.DialogListener() {

							@Override
							public void onFacebookError(FacebookError e) {
							}

							@Override
							public void onError(DialogError e) {
							}

							@Override
							public void onComplete(Bundle values) {

								// risultati and LastSelectedItem are read when authorization
								// completes, not when the share began.
								String testo = getString(R.string.trovatoprezzo)
										+ " "
										+ risultati.get(LastSelectedItem).title
										+ " ("
										+ risultati.get(LastSelectedItem).price
										+ " - " + tnurl + ") "
										+ getString(R.string.graziea)
										+ "(http://goo.gl/zSUhp)";
								System.out.println("testo");
								AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(
										fb);
								Bundle params = new Bundle();
								params.putString(
										"link",
										"https://play.google.com/store/apps/details?id=org.callarix");
								params.putString("message", testo);
								System.out.println("fb request");
								mAsyncRunner.request("/YOUR_FACEBOOK_GROUP_ID/feed", params, "POST",
										new AsyncRequestListener() {

											@Override
											public void onComplete(
													JSONObject response,
													Object state) {

											}
										}, null);
							}

							@Override
							public void onCancel() {
							}
						});

			}

			super.onPostExecute(result);
		}

	}

}

/*
 * Shows each Ciao product as a row of the ciao_cat layout: its title, its description in the price
 * field and its image from AsyncImageLoader. getView fills a recycled row when given one and
 * inflates a new one otherwise. The image comes at once from the loader's cache, or later through
 * a callback that the loader posts on the UI thread.
 */
package org.callarix.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.callarix.R;
import org.callarix.data.Product;

/**
 * Rows of the Ciao products found for a term: image, name and price range.
 */
public class CiaoCategoryAdapter extends ArrayAdapter<Product> {

	/**
	 * Each adapter has its own loader, so its image cache lives only as long as this adapter.
	 */
	AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	public CiaoCategoryAdapter(Context context, int textViewResourceId, List<Product> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is refilled as it is; only without one is the layout inflated, here with
		// no parent.
		if (v == null)
			v = LayoutInflater.from(getContext()).inflate(R.layout.ciao_cat, null);

		((TextView) v.findViewById(R.id.nome)).setText(getItem(position).title);
		// Ciao products carry their price range in the description.
		((TextView) v.findViewById(R.id.price)).setText(getItem(position).description);

		final ImageView imageView = (ImageView) v.findViewById(R.id.immagine);
		// loadDrawable gives the cached image, or null while the download runs; null also clears
		// any image a recycled row still shows, and the callback sets the loaded one later.
		imageView.setImageDrawable(asyncImageLoader.loadDrawable(getItem(position).image,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						imageView.setImageDrawable(imageDrawable);
					}
				}));
		return v;
	}
}

/*
 * Renders Product search results as rows of the gen_results layout, showing title, price, product
 * image, shop logo and a logo chosen by the prov code. A ViewCache kept as each row's tag holds
 * the child views, so recycled rows skip repeated lookups. Images come through one
 * AsyncImageLoader per adapter. Each ImageView is tagged with the URL it should show, so a late
 * callback for a row since reused for another item is dropped. The source string fixed at
 * construction decides whether shop logos are hidden.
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
 * This class is the produce right view of the completion set (search products)
 *
 */
public class GenericResultsAdapter extends ArrayAdapter<Product> {

	/**
	 * One loader per adapter, so every row's image and shop-logo requests go through the same
	 * instance.
	 */
	AsyncImageLoader asyncImageLoader = null;
	/**
	 * Compared with "ciao" in getView. Because it is fixed per adapter, either every row hides the
	 * shop logo or none does.
	 */
	String source;
	
	public GenericResultsAdapter(Context context, int textViewResourceId, List<Product> objects,String src) {
		super(context, textViewResourceId, objects);
		asyncImageLoader =new AsyncImageLoader();
		source = src;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewCache viewCache;
		View v = convertView;
		if (v == null) {
			LayoutInflater vi;
			vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.gen_results, null);
			// The cache is only created for a freshly inflated row and travels with it through
			// setTag. The else branch therefore relies on every convertView having been inflated
			// by this method.
			viewCache = new ViewCache(v);
			v.setTag(viewCache);
		} else {
			viewCache = (ViewCache) v.getTag();
		}

		// The title view is found directly on each call rather than through the ViewCache.
		TextView nome = (TextView)v.findViewById(R.id.nome);
		nome.setText(getItem(position).title);

		// Carico l'immagine 
		final ImageView imageView = viewCache.getImageView();
		// Whatever loadDrawable returns is applied at once below; the callback sets the drawable
		// it is given on the same ImageView unless the row has been reused for another image.
		imageView.setTag(getItem(position).image);
		Drawable cachedImage = asyncImageLoader.loadDrawable(getItem(position).image,new AsyncImageLoader.ImageCallback() {

			@Override
			public void imageLoaded(Drawable imageDrawable,String imageUrl) {
				if (imageUrl.equals(imageView.getTag()))
					imageView.setImageDrawable(imageDrawable);

			}
		});
		// If loadDrawable returns null, this clears the image left over from a recycled row until
		// the callback supplies the loaded one.
		imageView.setImageDrawable(cachedImage);

		// carico logo shop
		final ImageView shopView = viewCache.getShopView();
		// The shop logo uses the same tag-and-check scheme as the product image, keyed on the shop
		// logo URL.
		shopView.setTag(getItem(position).shop);
		Drawable cachedShop = asyncImageLoader.loadDrawable(getItem(position).shop,new AsyncImageLoader.ImageCallback() {

			@Override
			public void imageLoaded(Drawable imageDrawable,String imageUrl) {
				if (imageUrl.equals(shopView.getTag()))
					shopView.setImageDrawable(imageDrawable);
			}
		});
		shopView.setImageDrawable(cachedShop);

		//carico logo comparatore
		if (getItem(position).prov.equals("k")) viewCache.getProvView().setImageResource(R.drawable.kelkoo_logo);
		if (getItem(position).prov.equals("t")) viewCache.getProvView().setImageResource(R.drawable.trova_logo);
		if (getItem(position).prov.equals("c")) viewCache.getProvView().setImageResource(R.drawable.ciao_logo);

		
		// The price string is shown as stored, with no parsing or formatting.
		viewCache.getTextView().setText(getItem(position).price);

		if (source.equals("ciao")) {
			ImageView iw = (ImageView)v.findViewById(R.id.imgshop);
			iw.setVisibility(View.GONE);
		}

		return v;
	}
	
	/**
	 * This class is for optimize the speed during the scroll
	 * keep the fine item found
	 *
	 */
	public class ViewCache {
	    private View baseView;
	    private TextView textView;
	    private ImageView imageView;
	    private ImageView shopView;
	    private ImageView provView;

	    public ViewCache(View baseView) {
	        this.baseView = baseView;
	    }

	    public TextView getTextView() {
	        // Each getter looks its view up on first use and returns the stored reference
	        // afterwards.
	        if (textView == null) {
	            textView = (TextView) baseView.findViewById(R.id.price);
	        }
	        return textView;
	    }

	    public ImageView getImageView() {
	        if (imageView == null) {
	            imageView = (ImageView) baseView.findViewById(R.id.immagine);
	        }
	        return imageView;
	    }

	    public ImageView getShopView() {
	        if (shopView == null) {
	            shopView = (ImageView) baseView.findViewById(R.id.imgshop);
	        }
	        return shopView;
	    }

	    public ImageView getProvView() {
	        if (provView == null) {
	            provView = (ImageView) baseView.findViewById(R.id.imgProv);
	        }
	        return provView;
	    }
	}
}

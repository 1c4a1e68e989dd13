/*
 * Supplies the logo images for a Gallery, building a new ImageView for every getView call. Whether
 * the app_name string equals the literal checked in getCount and getView decides which logo array
 * is used, two logos or three. Both methods must reach the same answer, or positions past the
 * shorter array would be out of range.
 */
package org.callarix.adapters;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import org.callarix.R;

public class ImageAdapter extends BaseAdapter
{
	private Context mContext;
	

	// references to our images
	private Integer[] mImageIds =
		{
		R.drawable.kelkoo_logo,
		R.drawable.trova_logo,
		R.drawable.ciao_logo};
	
	private Integer[] mImageIdsFr =
		{
		R.drawable.kelkoo_logo,
		R.drawable.ciao_logo};

	/**
	 * The context is used for the app_name lookup, the window service and creating each ImageView.
	 */
	public ImageAdapter(Context c)
	{
		mContext = c;
	}

	public int getCount()
	{
		if((mContext.getString(R.string.app_name).equals("Le Juste Prix")))
			return mImageIdsFr.length;
		else
			return mImageIds.length;
	}

	/**
	 * The position itself serves as both the item and its id.
	 */
	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
		
	    int height = display.getHeight();
	       
	    int imgw=250;
	    int imgh=60;
	        
	        // Screens taller than 1200 pixels get 350x90 logos instead of 250x60.
	        if (height>1200) {
	        	imgw=350;
	        	imgh=90;
	        }
		ImageView i = new ImageView(mContext);

		if((mContext.getString(R.string.app_name).equals("Le Juste Prix")))
			i.setImageResource(mImageIdsFr[position]);
		else
			i.setImageResource(mImageIds[position]);
			
		i.setLayoutParams(new Gallery.LayoutParams(imgw, imgh));
		// FIT_CENTER keeps each logo's aspect ratio inside the fixed gallery cell.
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);

		i.setBackgroundResource(mGalleryItemBackground);

		return i;
	}

	int mGalleryItemBackground;
}

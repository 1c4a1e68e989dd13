package org.callarix.adapters;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images off the UI thread and keeps them in a cache by url.
 */
public class AsyncImageLoader {

	private final Map<String, SoftReference<Drawable>> imageCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Returns the cached image, or null after starting its load; the callback then gets it on the
	 * UI thread. An image that cannot be read gives no callback.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		SoftReference<Drawable> cached = imageCache.get(imageUrl);
		if (cached != null && cached.get() != null)
			return cached.get();
		new Thread() {
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				if (drawable == null)
					return;
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				handler.post(new Runnable() {
					public void run() {
						imageCallback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	private static Drawable loadImageFromUrl(String imageUrl) {
		try {
			InputStream is = new URL(imageUrl).openStream();
			try {
				return Drawable.createFromStream(is, "src");
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}

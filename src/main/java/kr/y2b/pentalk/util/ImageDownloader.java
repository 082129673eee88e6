package kr.y2b.pentalk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads thumbnails into ImageViews. A bitmap comes from the memory cache when it is there.
 * Otherwise it is downloaded on its own thread, kept in the memory cache, saved as
 * /data/data/<package>/<cacheName>.jpeg for later reads, and set on the view unless the view has
 * asked for another image in the meantime.
 */
public class ImageDownloader {
	private static ImageDownloader mInstance = null;

	public static final synchronized ImageDownloader getInstance() {
		if (mInstance == null) {
			mInstance = new ImageDownloader();
		}
		return mInstance;
	}

	private LruCache<String, Bitmap> mCache = null;

	/**
	 * Creates the memory cache, sized in bytes of bitmap data.
	 */
	public synchronized void init(final int maxBytes) {
		mCache = new LruCache<String, Bitmap>(maxBytes) {
			protected int sizeOf(final String key, final Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public void download(final String url, final ImageView view, final String cacheName) {
		if (url == null || view == null || cacheName == null) {
			return;
		}
		// The view is tagged with the image it wants now; a recycled row gets a new tag, or another
		// image from its caller in place of the placeholder below, so a late download for its old
		// image is not shown.
		view.setTag(cacheName);

		final LruCache<String, Bitmap> cache = mCache;
		Bitmap cached = (cache != null) ? cache.get(cacheName) : null;
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		// Clear the previous image of a recycled row while this one loads.
		final ColorDrawable loading = new ColorDrawable(Color.TRANSPARENT);
		view.setImageDrawable(loading);

		final String path = "/data/data/" + view.getContext().getPackageName();
		new Thread() {
			public void run() {
				try {
					final Bitmap bitmap = fetch(url);
					if (bitmap == null) {
						return;
					}
					if (cache != null) {
						cache.put(cacheName, bitmap);
					}
					view.post(new Runnable() {
						public void run() {
							if (cacheName.equals(view.getTag()) && view.getDrawable() == loading) {
								view.setImageBitmap(bitmap);
							}
						}
					});
					save(bitmap, path, cacheName);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					clearCache();
				}
			}
		}.start();
	}

	/**
	 * Empties the memory cache. It is called when memory runs out, so it never throws.
	 */
	public void clearCache() {
		try {
			LruCache<String, Bitmap> cache = mCache;
			if (cache != null) {
				cache.evictAll();
			}
		} catch (Throwable t) {
			// Nothing more can be freed here.
		}
	}

	private static Bitmap fetch(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() >= 400) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Writes to a temporary file first, so a reader never sees a half-written <cacheName>.jpeg.
	 */
	private static void save(Bitmap bitmap, String path, String cacheName) throws IOException {
		File dir = new File(path);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		File temp = new File(dir, cacheName + ".jpeg.tmp");
		FileOutputStream fos = new FileOutputStream(temp);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
		} finally {
			fos.close();
		}
		if (!temp.renameTo(new File(dir, cacheName + ".jpeg"))) {
			temp.delete();
		}
	}
}

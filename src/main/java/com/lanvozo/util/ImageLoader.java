/*
 * Loads app icons into ImageViews off the main thread and caches each drawable by name in a
 * MemoryCache shared across calls. Each loadImage call starts a new thread that either takes the
 * cached drawable or loads the icon through the package manager and caches it. Either way,
 * setImageDrawable is then posted to the Handler.
 */
package com.lanvozo.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.lanvozo.data.AppInformation;

public class ImageLoader {
	private MemoryCache memoryCache = new MemoryCache();
	private static ImageLoader sInstance;
	private Context mContext;
	/**
	 * Bound to the Looper of the thread that constructs this loader, so the posted
	 * setImageDrawable calls run on that thread.
	 */
	private Handler mHandler = new Handler();

	public ImageLoader(Context context) {
		this.mContext = context;
	}

	/**
	 * The first context passed is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static ImageLoader getInstance(Context context) {
		if (sInstance == null)
			sInstance = new ImageLoader(context);

		return sInstance;
	}

	public void loadImage(final ImageView imv, final AppInformation infor, final String name) {
		new Thread() {
			public void run() {

				final Drawable imageCache = memoryCache.get(name);
				if (imageCache != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							imv.setImageDrawable(imageCache);
						}
					});
				} else {

					final Drawable image = infor.loadIcon(mContext.getPackageManager());
					memoryCache.put(name, image);

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							imv.setImageDrawable(image);
						}
					});
				}

			};
		}.start();

	}

}

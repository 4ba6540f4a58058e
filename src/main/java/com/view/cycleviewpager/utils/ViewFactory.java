package com.view.cycleviewpager.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Banner images, filled by Universal Image Loader (which the caller has initialised). The system
 * property banner.server, when set, replaces the origin of each image's URL.
 */
public class ViewFactory {

	public static ImageView getImageView(Context context, String url) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		String server = System.getProperty("banner.server");
		if (server != null) {
			url = server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
		}
		ImageLoader.getInstance().displayImage(url, imageView);
		return imageView;
	}
}

/*
 * Loads an image from a URL into an ImageView with Glide, showing a placeholder while loading and
 * an error drawable on failure; the two-argument form uses the app's default drawables.
 */
package com.xiaomi.ecom.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.xiaomi.ecom.R;

public class ImageUtil {

	public static void loadImage(ImageView imageView, String url) {
		loadImage(imageView, url, R.drawable.default_placeholder,
				R.drawable.default_errorholder);
	}

	public static void loadImage(ImageView imageView, String url, int placeholder, int errorholder) {
		// SIZE_ORIGINAL for both dimensions makes Glide decode at the source image's own size, not
		// the view's size.
		Glide.with(imageView.getContext()).load(url)
				.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
				.placeholder(placeholder).error(errorholder)
				.into(imageView);
	}
}

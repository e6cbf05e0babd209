// Stand-in for the ad network SDK (com.facebook.ads), which no registry here serves: only the members
// this app calls. An ad renders as a plain placeholder: one solid colour and the word "Ad".
package com.facebook.ads;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NativeAdView {
	public enum Type {
		HEIGHT_100(100), HEIGHT_120(120), HEIGHT_300(300), HEIGHT_400(400);

		private final int heightDp;

		Type(int heightDp) {
			this.heightDp = heightDp;
		}
	}

	/**
	 * Ignores nativeAd and returns a fixed placeholder, where the ad SDK renders the ad's own
	 * content.
	 */
	public static View render(Context context, NativeAd nativeAd, Type type) {
		TextView view = new TextView(context);
		view.setText("Ad");
		view.setGravity(Gravity.CENTER);
		view.setTextColor(0xFF000000);
		view.setBackgroundColor(0xFFFFD54F);
		int height = (int) (type.heightDp * context.getResources().getDisplayMetrics().density);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		return view;
	}
}

// Stand-in for the ad network SDK (com.facebook.ads), which no registry here serves: only the members
// this app calls. Every load succeeds and is reported on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd implements Ad {
	private AdListener listener;

	public NativeAd(Context context, String placementId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Always calls onAdLoaded, whereas the ad SDK fetches the ad and may call onError.
	 */
	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onAdLoaded(NativeAd.this);
			}
		});
	}
}

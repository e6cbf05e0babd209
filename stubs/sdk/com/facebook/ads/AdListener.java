// Stand-in for the ad network SDK (com.facebook.ads), which no registry here serves: only the members
// this app calls.
package com.facebook.ads;

public interface AdListener {
	void onError(Ad ad, AdError adError);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);

	void onLoggingImpression(Ad ad);
}

/*
 * Fills two optional containers from a JSON config. configure copies three strings, then load
 * requests a native ad into the banner container and puts a plain button in the cross container.
 * Each half runs only when its container is non-null and its string is non-empty, so an instance
 * that was never configured adds nothing. pause and resume toggle only the banner container's
 * visibility, and destroy empties both containers.
 */
package com.garvoria.music.plus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;

import org.json.JSONObject;

/**
 * A banner from the placement "bannerId" in the banner container and, where the config names the
 * maker's other app ("crossName", "crossUrl"), a cross-promotion banner in the cross container.
 */
public class BannerAd {
	private final Activity activity;
	private final ViewGroup bannerContainer;
	private final ViewGroup crossContainer;
	/**
	 * These start as empty strings rather than null so the isEmpty checks in load work even before
	 * configure runs, and optString keeps that true by returning an empty string for a missing
	 * key.
	 */
	private String bannerId = "";
	private String crossName = "";
	private String crossUrl = "";

	public BannerAd(Activity activity, ViewGroup bannerContainer, ViewGroup crossContainer) {
		this.activity = activity;
		this.bannerContainer = bannerContainer;
		this.crossContainer = crossContainer;
	}

	/**
	 * Returns this so a caller can chain configure(...).load().
	 */
	public BannerAd configure(JSONObject config) {
		bannerId = config.optString("bannerId");
		crossName = config.optString("crossName");
		crossUrl = config.optString("crossUrl");
		return this;
	}

	public void load() {
		if (bannerContainer != null && !bannerId.isEmpty()) {
			NativeAd nativeAd = new NativeAd(activity, bannerId);
			nativeAd.setAdListener(new AdListener() {
				@Override
				public void onError(Ad ad, AdError adError) {
				}

				@Override
				public void onAdLoaded(Ad ad) {
					// Clears earlier content first, so a repeated load replaces the ad instead of
					// stacking another view.
					bannerContainer.removeAllViews();
					bannerContainer.addView(NativeAdView.render(activity, (NativeAd) ad, NativeAdView.Type.HEIGHT_100));
				}

				@Override
				public void onAdClicked(Ad ad) {
				}

				@Override
				public void onLoggingImpression(Ad ad) {
				}
			});
			nativeAd.loadAd();
		}
		if (crossContainer != null && !crossName.isEmpty()) {
			Button crossBanner = new Button(activity);
			crossBanner.setText(crossName);
			crossBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The field is read at tap time, so a later configure changes where an
					// existing button leads.
					InterstitialManager.openLink(activity, crossUrl);
				}
			});
			crossContainer.removeAllViews();
			crossContainer.addView(crossBanner);
		}
	}

	public void pause() {
		if (bannerContainer != null) bannerContainer.setVisibility(View.INVISIBLE);
	}

	public void resume() {
		if (bannerContainer != null) bannerContainer.setVisibility(View.VISIBLE);
	}

	public void destroy() {
		if (bannerContainer != null) bannerContainer.removeAllViews();
		if (crossContainer != null) crossContainer.removeAllViews();
	}
}

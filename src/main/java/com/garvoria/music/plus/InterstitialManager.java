/*
 * Keeps at most one dialog, held in the dialog field. show loads a native ad and, once it arrives,
 * opens it in a full-screen dialog. showCrossPromo opens an alert whose positive button follows
 * crossUrl. Both call destroy before creating their dialog, so the previous one is dismissed
 * first. configure must run before either, because with an empty id or name each returns without
 * doing anything. openLink is static and is also used by BannerAd's cross button.
 */
package com.garvoria.music.plus;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;

import org.json.JSONObject;

/**
 * Full-screen ads from the placement "interId", and the cross promotion of the config's
 * "crossName" and "crossUrl" (the maker's other app).
 */
public class InterstitialManager {
	private final Activity activity;
	private String interId = "";
	private String crossName = "";
	private String crossUrl = "";
	private Dialog dialog = null;

	public InterstitialManager(Activity activity) {
		this.activity = activity;
	}

	public void configure(JSONObject config) {
		interId = config.optString("interId");
		crossName = config.optString("crossName");
		crossUrl = config.optString("crossUrl");
	}

	public void show() {
		if (interId.isEmpty()) {
			return;
		}
		NativeAd nativeAd = new NativeAd(activity, interId);
		nativeAd.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// Dismisses any dialog still open, because the next line overwrites the only
				// reference to it.
				destroy();
				dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
				View adView = NativeAdView.render(activity, (NativeAd) ad, NativeAdView.Type.HEIGHT_400);
				adView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap anywhere on the rendered ad closes the dialog.
						dialog.dismiss();
					}
				});
				dialog.setContentView(adView);
				dialog.show();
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

	public void showCrossPromo() {
		if (crossName.isEmpty()) {
			return;
		}
		destroy();
		dialog = new android.support.v7.app.AlertDialog.Builder(activity).setMessage(crossName).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openLink(activity, crossUrl);
			}
		}).setNegativeButton(R.string.close, null).show();
	}

	public void destroy() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	static void openLink(Activity activity, String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

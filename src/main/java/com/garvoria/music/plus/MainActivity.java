package com.garvoria.music.plus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends android.support.v7.app.AppCompatActivity {
	private static MediaPlayer mediaPlayer = null;
	private static Context appContext = null;
	private static MusicService musicService = null;
	protected final static NativeAdView.Type[] adSizes = {NativeAdView.Type.HEIGHT_100, NativeAdView.Type.HEIGHT_120, NativeAdView.Type.HEIGHT_300, NativeAdView.Type.HEIGHT_400};
	static private int numShort = 2;
	static private int numLong = 6;
	static private int shortRemaining = numShort;
	static private int longRemaining = numLong;
	public static JSONArray configArray = null;
	private ProgressDialog progressDialog;
	private String rateTitle;
	private String rateMessage;
	private final String installDayKey = "installday";
	private String[] cidList = {"", "", "", "", ""};
	private int cidIndex = 0;
	private FrameLayout resultsContainer = null;
	private FrameLayout contentContainer = null;
	private int currentPage = 0;
	private LinearLayout[] pages = {null, null};
	private final String blank = "";
	private String musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();
	private List<String> fileNames = new ArrayList<>();
	private NonScrollListView fileList = null;
	private FileAdapter fileAdapter = null;
	private ImageButton playingButton = null;
	private String errorMessage = blank;
	private String multiErrorMessage = blank;
	private RemoteConfig configLoader = new RemoteConfig();
	private BannerAd[] bannerManagers = {null, null};
	private InterstitialManager[] interstitialManagers = {null, null};
	private StringCipher stringCipher = new StringCipher("CIPHER_KEY_HERE_");
	private String encryptedConfigUrl = "alxrqRjlp6zqFjwCY2Cqg5I/ZMtHK0TvQhIaYavdLaeW9GNWB9QF5c8m9oLv1+u6AIBn+h652TpF\nQRdzZzMPQA==";
	private String searchLimit = "50";
	private String nativeId = blank;
	private NativeAd[] nativeAds = {null, null};
	private int nativeStep = 8;
	private int nativeSizeSearch = 0;
	private int nativeSizeList = 0;
	private int nativeSizeTop = 0;
	private boolean nativeAtTop = true;
	private boolean showInterOnFirstClick = false;
	int rateAfter = 5;
	int rateAfterDown = 2;
	int rateTop = 4;
	boolean rateNever = false;
	com.b.a.a_2.a_3 rateAction = com.b.a.a_2.a_3.SEND_MAIL;
	private int maxSimDown = 1;
	private int activeDownloads = 0;
	private int failureCount = 0;
	private int failureShowDialog = 3;
	private AtomicBoolean showDown = new AtomicBoolean(false);
	private boolean installedToday = false;
	private boolean showDownDefault = showDown.get();
	private boolean showDownToday = showDown.get();
	private boolean showTodayMessage = false;
	private boolean paused = false;
	private String messageOfTheDay = blank;
	private boolean autoWeek = false;
	private interface PermissionCallback {
		void onGranted();
		void onDenied();
	}
	private PermissionCallback permissionCallback = null;

	public static String encodeQuery(String str) {
		try {
			str = URLEncoder.encode(str.trim(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str.replace("+", "%20");
	}

	private class FileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return fileNames.size();
		}

		@Override
		public Object getItem(int pos) {
			return fileNames.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public View getView(int pos, View row, ViewGroup container) {
			row = getLayoutInflater().inflate(R.layout.file, null);
			((TextView) row.findViewWithTag("name")).setText(fileNames.get(pos));
			return row;
		}
	}

	private void loadNativeAd(final ViewGroup container, String placementId, final int nativeAdViewType) {
		if (container == null || placementId == null || placementId.isEmpty()) {
			return;
		}
		final Context context = getAppContext();
		final NativeAd nativeAd = new NativeAd(context, placementId);
		nativeAd.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
			}

			@Override
			public void onAdLoaded(Ad ad) {
				container.removeAllViews();
				View adView;
				try {
					adView = NativeAdView.render(context, (NativeAd) ad, adSizes[nativeAdViewType]);
					container.addView(adView);
				} catch (Exception e) {
					e.printStackTrace();
				}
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

	private static class FileUtils {
		public static String[] listFiles(String directoryPath) {
			String[] files;
			try {
				File directory = new File(directoryPath);
				files = directory.list();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			return files;
		}

		public static List<String> filterByExtension(String[] files, String extension) {
			List<String> ret = new ArrayList<>();

			for (String item : files) {
				if (item.endsWith("." + extension)) {
					ret.add(item);
				}
			}
			return ret;
		}
	}

	public static void setMusicService(MusicService mService) {
		musicService = mService;
	}

	private boolean requestStoragePermission(PermissionCallback callback) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED || checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
				permissionCallback = callback;
				requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 1);
				return false;
			}
		}
		return true;
	}

	private void startPlayback(final String streamUrl) {
		if (mediaPlayer.isPlaying()) mediaPlayer.reset();
		try {
			// Setting the data source
			mediaPlayer.setDataSource(this, Uri.parse(streamUrl + "?client_id=" + cidList[cidIndex]));
			// Listening for when the player starts and display a message
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					progressDialog.dismiss();
					mp.start();
					Toast.makeText(getAppContext(), getResources().getString(R.string.playing), Toast.LENGTH_SHORT).show();
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mp.reset();
					if (cidIndex < cidList.length - 1) {
						cidIndex++;
						mp.reset();
						startPlayback(streamUrl);
					} else {
						stopPlayback();
						playingButton = null;
						progressDialog.dismiss();
						cidIndex = 0;
						Toast.makeText(appContext, appContext.getResources().getString(R.string.hasError), Toast.LENGTH_LONG).show();
						showErrorDialog(getString(R.string.service_overloaded));
					}
					return true;
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.stop();
					mp.reset();
				}
			});
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			stopPlayback();
			playingButton = null;
			Toast.makeText(getAppContext(), getString(R.string.hasError), Toast.LENGTH_SHORT).show();
			cidIndex++;
			if (cidIndex >= cidList.length) {
				cidIndex = 0;
				showErrorDialog(getString(R.string.service_overloaded));
			}
		}
	}

	private void showErrorDialog(final String text) {
		final Activity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new android.support.v7.app.AlertDialog.Builder(activity).setMessage(text).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		});
	}

	class SearchTask extends AsyncTask {
		ProgressDialog progressDialog;
		LinearLayout resultsLayout = new LinearLayout(getAppContext());
		Context context = null;
		AtomicBoolean hasError = new AtomicBoolean(false);

		public SearchTask(Context context) {
			this.context = context;
		}

		private void parseResults(String json) {
			if (json == null) {
				System.out.println("Search: error");
			} else {
				// Parsing JSON results and adding a row for each track
				JSONArray tracks = null;
				try {
					tracks = new JSONArray(json);
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("Search: JSON error");
					hasError.set(true);
					return;
				}
				if (tracks.length() == 0) {
					showToast("No results");
				}
				// Native ad
				int nativeCount = nativeStep;
				for (int i = 0; i < tracks.length(); ++i) {
					LinearLayout row;
					try {
						final JSONObject line = tracks.getJSONObject(i);
						final Track t = new Track(line.getString("title"), line.getString("stream_url"));
						row = (LinearLayout) getLayoutInflater().inflate(R.layout.result, resultsLayout, false);
						row.setTag(t);
						((TextView) row.findViewWithTag("title")).setText(t.getTitle());
						resultsLayout.addView(row);
						if (nativeCount > 0) {
							nativeCount--;
							if (nativeCount == 0) {
								nativeCount = nativeStep;
								final FrameLayout nativeAdContainer = new FrameLayout(context);
								nativeAdContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loadNativeAd(nativeAdContainer, nativeId, nativeSizeSearch);
									}
								});
								resultsLayout.addView(nativeAdContainer);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		protected String readUrl(URL url) throws IOException {
			String text = blank;
			BufferedReader buffer = new BufferedReader(new InputStreamReader(url.openStream()));
			String line;

			try {
				while ((line = buffer.readLine()) != null) {
					text += line;
				}
			} finally {
				buffer.close();
			}
			return text;
		}

		protected String doSearch(String... query) {
			boolean errorFlag;
			String ret = null;
			do {
				errorFlag = false;
				try {
					// Downloading
					ret = readUrl(new URL("https://api.soundcloud.com/tracks/?client_id=" + cidList[cidIndex] + "&q=" + encodeQuery(query[0]) + "&streamable=true" + "&limit=" + searchLimit));
					if (ret != null) {
						parseResults(ret);
					}
				} catch (Exception e) {
					e.printStackTrace();
					errorFlag = true;
				}
				if (errorFlag) {
					cidIndex++;
				}
			} while (errorFlag && cidIndex < cidList.length);
			if (errorFlag) {
				cidIndex = 0;
				hasError.set(true);
				showErrorDialog(getString(R.string.service_overloaded));
			} else {
				return ret;
			}
			return null;
		}

		protected void onSearchDone(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result != null) {
				// If search completed activate the result view, else do nothing
				resultsContainer.addView(resultsLayout);
			}
			if (hasError.get()) {
				Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Object doInBackground(Object[] query) {
			return doSearch((String[]) query);
		}

		@Override
		protected void onPostExecute(Object result) {
			onSearchDone((String) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getAppContext(), "", getAppContext().getResources().getString(R.string.searching), true);
			resultsContainer.removeAllViews();
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			resultsLayout.setLayoutParams(layout);
			resultsLayout.setOrientation(LinearLayout.VERTICAL);
		}
	}

	class DownloadTask extends AsyncTask {
		private Track track;
		private Context context = null;
		private LinearLayout row = null;
		private ProgressBar progressBar = null;
		private AtomicBoolean failed = new AtomicBoolean(false);
		private AtomicBoolean fileExists = new AtomicBoolean(false);

		public DownloadTask(Context context, LinearLayout row) {
			this.context = context;
			this.row = row;
			progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
			progressBar.setIndeterminate(false);
			progressBar.setMax(100);
			progressBar.setProgress(0);
		}

		private synchronized void copyStream(URL url, OutputStream out) throws IOException {
			InputStream in = null;
			try {
				in = url.openStream();
				byte[] buffer = new byte[2048];
				int total = 0;
				int count = in.read(buffer);
				int size = url.openConnection().getContentLength();
				while (count != -1) {
					total += count;
					out.write(buffer, 0, count);
					count = in.read(buffer);
					publishProgress(new Integer[]{(int) (((float) total / size) * 100)});
				}
			} finally {
				if (in != null) in.close();
				out.close();
			}
		}

		protected Void downloadInBackground(Void... v) {
			final String streamUrl = track.getStreamUrl();
			final String title = track.getTitle();
			boolean errorFlag;

			// Downloading
			final File musicDirectory = new File(musicDir, blank);
			musicDirectory.mkdirs();
			File musicFile = new File(musicDirectory, title.replaceAll("[^\\w ]", "") + ".mp3");
			fileExists.set(musicFile.exists());

			if (fileExists.get()) {
				// Alert message if music file with the same name already exists
				return null;
			}
			do {
				errorFlag = false;
				try {
					musicFile.createNewFile();
					if (streamUrl.length() > 0) {
						System.out.println("Download url: " + streamUrl);
						copyStream(new URL(streamUrl + "?client_id=" + cidList[cidIndex]), new FileOutputStream(musicFile));
						if (musicFile.length() < 200000) {
							failed.set(true);
							musicFile.delete();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					errorFlag = true;
				}
				if (errorFlag) {
					cidIndex++;
				}
			} while (errorFlag && cidIndex < cidList.length);
			if (errorFlag) {
				if (!musicFile.delete()) {
					System.out.println("No delete");
				}
				cidIndex = 0;
				failed.set(true);
				showErrorDialog(getString(R.string.service_overloaded));
			}
			return null;
		}

		protected void onDownloadDone(Void v) {
			if (activeDownloads > 0) activeDownloads--;
			row.removeView(progressBar);
			row.findViewWithTag("download").setVisibility(View.VISIBLE);
			if (failed.get()) {
				Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
				row.setBackgroundColor(Color.RED);
				onDownloadFailure();
			} else {
				if (fileExists.get()) {
					new android.support.v7.app.AlertDialog.Builder(context).setTitle(blank).setMessage(getResources().getString(R.string.file_exists)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.file_ok), Toast.LENGTH_SHORT).show();
					row.setBackgroundColor(Color.GREEN);
					onDownloadSuccess();
				}
			}
		}

		protected void onProgressStep(Integer... percent) {
			progressBar.setProgress(percent[0]);
		}

		@Override
		protected Object doInBackground(Object[] v) {
			return downloadInBackground((Void[]) v);
		}

		@Override
		protected void onPostExecute(Object v) {
			onDownloadDone((Void) v);
		}

		@Override
		protected void onPreExecute() {
			track = (Track) row.getTag();
			row.findViewWithTag("download").setVisibility(View.GONE);
			row.addView(progressBar);
		}

		@Override
		protected void onProgressUpdate(Object[] percent) {
			onProgressStep((Integer[]) percent);
		}
	}

	private boolean isWeekend() {
		int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
	}

	private void updateInstallState() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		String installDay = preferences.getString(installDayKey, "");
		String day = "" + Calendar.getInstance().get(Calendar.YEAR) + Calendar.getInstance().get(Calendar.MONTH) + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

		installedToday = installDay.isEmpty() || installDay.equals(day);
		if (autoWeek && isWeekend()) installedToday = false;
		if (installedToday) {
			showDown.set(showDownToday);
		} else {
			showDown.set(showDownDefault);
		}
	}

	private void applyRemoteConfig() {
		// Apply config array
		JSONObject config = new JSONObject();
		try {
			configArray = configLoader.getConfig();
			config = configLoader.getConfig().getJSONObject(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String split = " ";
		try {
			split = config.getString("split");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			cidList = config.getString("cidList").split(split);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			boolean show = RemoteConfig.resolveValue(config.getJSONObject("showDown"), this).equals("true") ? true : false;
			showDown.set(show);
			showDownDefault = showDown.get();
			showDownToday = showDown.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			searchLimit = config.getString("limit");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			maxSimDown = config.getInt("maxSimDown");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			failureShowDialog = config.getInt("failureShowDialog");
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < 2; ++i) {
			bannerManagers[i] = new BannerAd(this, (ViewGroup) pages[i].findViewById(R.id.banner_ad), (ViewGroup) pages[i].findViewById(R.id.crossbanner_ad));
			bannerManagers[i].configure(config).load();
			interstitialManagers[i] = new InterstitialManager(this);
			interstitialManagers[i].configure(config);
		}
		try {
			autoWeek = config.getBoolean("autoWeek");
		} catch (Exception e) {
		}
		if (autoWeek && isWeekend()) {
			installedToday = false;
			showDown.set(true);
			showDownDefault = true;
			showDownToday = true;
			// Apply weekend properties if they exists
			if (config.has("wend")) {
				JSONObject weekend = null;
				try {
					weekend = config.getJSONObject("wend");
				} catch (Exception e) {
				}
				if (weekend != null) {
					try {
						boolean show = RemoteConfig.resolveValue(weekend.getJSONObject("showDown"), this).equals("true") ? true : false;
						showDown.set(show);
						showDownDefault = show;
						showDownToday = show;
					} catch (Exception e) {
					}
				}
			}
		}
		if (installedToday) {
			try {
				String currentShow = RemoteConfig.resolveValue(config.getJSONObject("viewDownToday"), this);
				showDown.set(currentShow.equals("true") ? true : false);
				showDownToday = showDown.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				showTodayMessage = config.getBoolean("showTodayMessageOnDownload");
			} catch (Exception e) {
			}
			try {
				messageOfTheDay = RemoteConfig.resolveValue(config.getJSONObject("messageOfTheDayToday"), this);
				if (messageOfTheDay != null && !messageOfTheDay.isEmpty()) {
					new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageOfTheDay).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			numShort = config.getInt("numShort");
			shortRemaining = numShort;
		} catch (Exception e) {
		}
		try {
			numLong = config.getInt("numLong");
			longRemaining = numLong;
		} catch (Exception e) {
		}
		try {
			rateTitle = RemoteConfig.localizedText(config.getJSONObject("rateTitle"));
		} catch (Exception e) {
		}
		try {
			rateMessage = RemoteConfig.localizedText(config.getJSONObject("rateMessage"));
		} catch (Exception e) {
		}
		try {
			errorMessage = RemoteConfig.localizedText(config.getJSONObject("errorMessage"));
		} catch (Exception e) {
		}
		try {
			multiErrorMessage = RemoteConfig.localizedText(config.getJSONObject("multiError"));
		} catch (Exception e) {
		}
		try {
			nativeSizeSearch = config.getInt("nativeSize");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			nativeSizeList = config.getInt("nativeSizeList");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			nativeSizeTop = config.getInt("nativeSizeTop");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			nativeStep = config.getInt("nativeStep");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			nativeAtTop = config.getBoolean("nativeAtTop");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			nativeId = config.getString("nativeId");
		} catch (Exception e) {
		}
		if (nativeId != null && !nativeId.isEmpty()) {
			for (int i = 0; i < 2; ++i) {
				final int nativeAdIndex = i;
				final Activity activity = this;
				nativeAds[i] = new NativeAd(activity, nativeId);
				nativeAds[i].setAdListener(new AdListener() {
					@Override
					public void onError(Ad ad, AdError adError) {
					}

					@Override
					public void onAdLoaded(Ad ad) {
						ViewGroup nativeAdLayout = (ViewGroup) pages[nativeAdIndex].findViewById(R.id.native_ad);
						nativeAdLayout.removeAllViews();
						View adView;
						try {
							adView = NativeAdView.render(activity, (NativeAd) ad, nativeAdIndex == 0 ? adSizes[nativeSizeTop] : adSizes[nativeSizeList]);
							nativeAdLayout.addView(adView);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onAdClicked(Ad ad) {
					}

					@Override
					public void onLoggingImpression(Ad ad) {
					}
				});
				nativeAds[i].loadAd();
			}
		}
		int viewCross = 0;
		try {
			viewCross = config.getInt("viewCross");
		} catch (Exception e) {
		}
		int p = new Random().nextInt(100);
		if (p < viewCross) interstitialManagers[currentPage].showCrossPromo();
		if (config.has("bootInter")) {
			try {
				JSONObject bootInter = config.getJSONObject("bootInter");
				InterstitialManager interstitialAd = new InterstitialManager(this);

				interstitialAd.configure(bootInter);
				interstitialAd.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		try {
			showInterOnFirstClick = config.getBoolean("showInterOnFirstClick");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Apply rate dialog settings
		try {
			rateAfter = config.getInt("rate_after");
		} catch (Exception e) {
		}
		try {
			rateAfterDown = config.getInt("rate_after_down");
		} catch (Exception e) {
		}
		try {
			rateTop = config.getInt("rate_top");
		} catch (Exception e) {
		}
		try {
			rateNever = config.getBoolean("rate_never");
		} catch (Exception e) {
		}
		String rateActionString = "send_mail";
		try {
			rateActionString = config.getString("rate_action");
		} catch (Exception e) {
		}
		switch (rateActionString) {
			case "show_dialog":
				rateAction = com.b.a.a_2.a_3.SHOW_COMMENT_DIALOG;
				break;
			default:
				rateAction = com.b.a.a_2.a_3.SEND_MAIL;
		}
		// Show rate dialog if needed
		showRateDialog();
	}

	private void showRateDialog() {
		new com.b.a.a_2(this, "feedback@music.example").b(rateTop).g(rateTitle).h(rateMessage).a(getResources().getString(R.string.rate_positive)).b(getResources().getString(R.string.rate_negative)).c(getResources().getString(R.string.rate_neutral)).d(getResources().getString(R.string.rate_comment)).e(getResources().getString(R.string.rate_post_comment)).f(getResources().getString(R.string.app_name) + " feedback").a(rateAction).a(rateNever).a(rateAfter);
	}

	private void showRateDialogAfterDown() {
		new com.b.a.a_2(this, "feedback@music.example").b(rateTop).g(rateTitle).h(rateMessage).a(getResources().getString(R.string.rate_positive)).b(getResources().getString(R.string.rate_negative)).c(getResources().getString(R.string.rate_neutral)).d(getResources().getString(R.string.rate_comment)).e(getResources().getString(R.string.rate_post_comment)).f(getResources().getString(R.string.app_name) + " feedback").a(rateAction).a(rateNever).a(rateAfterDown);
	}

	private void showInterstitial() {
		if (interstitialManagers[currentPage] != null) interstitialManagers[currentPage].show();
	}

	private void countShortSearch() {
		shortRemaining--;
		if (shortRemaining < 0) {
			shortRemaining = numShort;
			showInterstitial();
		}
	}

	private void countLongAction() {
		longRemaining--;
		if (longRemaining < 0) {
			longRemaining = numLong;
			showInterstitial();
		}
	}

	private void stopPlayback() {
		if (playingButton != null) {
			playingButton.setBackgroundResource(android.R.drawable.ic_media_play);
		}
		mediaPlayer.stop();
		mediaPlayer.reset();
	}

	private void openPlayer() {
		Intent i = new Intent(this, Player.class);
		i.putExtra("newPlay", false);
		try {
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void refreshFileList() {
		if (fileAdapter != null) {
			try {
				fileNames = FileUtils.filterByExtension(FileUtils.listFiles(musicDir), "mp3");
				fileAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void onDownloadSuccess() {
		failureCount = 0;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, appContext.getResources().getString(R.string.file_ok), Toast.LENGTH_SHORT).show();
				refreshFileList();
				showRateDialogAfterDown();
			}
		});
	}

	private void onDownloadFailure() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
				failureCount++;
				if (failureCount >= failureShowDialog) {
					failureCount = 0;
					new android.support.v7.app.AlertDialog.Builder(appContext).setTitle(blank).setMessage(multiErrorMessage).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}
		});
	}

	private void showHelpDialog() {
		View view = getLayoutInflater().inflate(R.layout.help, null);

		if (showDown.get()) {
			((TextView) view.findViewById(R.id.help_cloud_text)).setText(R.string.help_cloud2);
		}
		new android.support.v7.app.AlertDialog.Builder(this).setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setView(view).show();
	}

	public void playLocalFile(final int pos) {
		if (mediaPlayer.isPlaying()) stopPlayback();
		Player.setSongs(fileNames);
		Intent i = new Intent(this, Player.class);
		i.putExtra("newPlay", true);
		i.putExtra("position", pos);
		try {
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getAppContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void deleteFile(final View v) {
		if (!requestStoragePermission(new PermissionCallback() {
			@Override
			public void onGranted() {
				deleteFile(v);
			}

			@Override
			public void onDenied() {
			}
		})) return;

		if (musicService != null)
			try {
				musicService.resetPlayer();
				musicService.setSongs(null);
				musicService.onDestroy();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				invalidateOptionsMenu();
				musicService = null;
			}
		// Getting file name to delete
		String fileName = ((TextView) ((ViewGroup) v.getParent()).findViewWithTag("name")).getText().toString();
		if (new File(musicDir, fileName).delete()) {
			System.out.println("File deleted: " + fileName);
			Toast.makeText(getAppContext(), getAppContext().getResources().getString(R.string.file_deleted), Toast.LENGTH_SHORT).show();
			refreshFileList();
		} else {
			System.out.println("Error deleting file");
		}
	}

	public static MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public void downloadMusic(final View v) {
		if (showDown.get()) {
			// Downloads are enabled
			if (activeDownloads < maxSimDown) {
				activeDownloads++;
				if (requestStoragePermission(new PermissionCallback() {
					@Override
					public void onGranted() {
						downloadMusic(v);
					}

					@Override
					public void onDenied() {
					}
				})) {
					new DownloadTask(this, (LinearLayout) v.getParent()).execute(new Void[0]);
					countShortSearch();
					com.a.a.a_2.a("Download");
				} else {
					// The download is counted again when the permission is granted
					activeDownloads--;
				}
			} else {
				Toast.makeText(this, getResources().getString(R.string.max_sim_reach), Toast.LENGTH_LONG).show();
			}
		} else {
			String text = getString(R.string.hasError);
			try {
				final Track track = (Track) ((LinearLayout) v.getParent()).getTag();
				text = track.getTitle();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!showDown.get() && messageOfTheDay != null && !messageOfTheDay.isEmpty() && showTodayMessage) {
				text = messageOfTheDay;
			}
			new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		contentContainer = (FrameLayout) findViewById(R.id.content);

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		String installDay = preferences.getString(installDayKey, "");
		String day = "" + Calendar.getInstance().get(Calendar.YEAR) + Calendar.getInstance().get(Calendar.MONTH) + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

		installedToday = installDay.isEmpty() || installDay.equals(day);
		if (installDay.isEmpty()) {
			SharedPreferences.Editor editor = preferences.edit();

			editor.putString(installDayKey, day);
			editor.apply();
		}
		errorMessage = getResources().getString(R.string.hasError);
		multiErrorMessage = getResources().getString(R.string.multiError);
		rateTitle = getResources().getString(R.string.rateTitle);
		rateMessage = getResources().getString(R.string.rateMessage);
		cidList[0] = stringCipher.decrypt("xTfE+P2hKUfTvEFvM2vDkLBzg/bBQtQgQTDcW1l3z5qO4dmxT1UlFPYsGAC5AmL8");
		cidList[1] = stringCipher.decrypt("mhhLguXFailcyyUnLNotO1cjvWH+RwHK/2IcZaYBDseO4dmxT1UlFPYsGAC5AmL8");
		cidList[2] = stringCipher.decrypt("3Do3KUn4JH3PA5/tnoMmlSRHpqqs83AiRZYczRMHMb2O4dmxT1UlFPYsGAC5AmL8");
		cidList[3] = stringCipher.decrypt("7cuC72BFvBfHiFH4/m3pD+fshn2pAbEwPWg10Klxl9qO4dmxT1UlFPYsGAC5AmL8");
		cidList[4] = stringCipher.decrypt("UIITC5pXWjTZ+OjBs08omjhAYhTtRhpIencQnKkTQO+O4dmxT1UlFPYsGAC5AmL8");

		// Create files page
		contentContainer.removeAllViews();
		getLayoutInflater().inflate(R.layout.files, contentContainer);
		pages[1] = (LinearLayout) contentContainer.getChildAt(0);
		fileList = (NonScrollListView) pages[1].findViewById(R.id.listView);
		if (requestStoragePermission(new PermissionCallback() {
			@Override
			public void onGranted() {
				fileAdapter = new FileAdapter();
				fileList.setAdapter(fileAdapter);
				refreshFileList();
				invalidateOptionsMenu();
			}

			@Override
			public void onDenied() {
				fileAdapter = null;
				invalidateOptionsMenu();
				new android.support.v7.app.AlertDialog.Builder(MainActivity.this).setTitle(R.string.no_read_permission).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		})) {
			fileAdapter = new FileAdapter();
			fileList.setAdapter(fileAdapter);
		}
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				loadNativeAd((ViewGroup) findViewById(R.id.native_ad), nativeId, nativeSizeList);
				try {
					playLocalFile(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
				com.a.a.a_2.a("Player");
			}
		});

		// Create home page
		contentContainer.removeAllViews();
		getLayoutInflater().inflate(R.layout.search, contentContainer);
		pages[0] = (LinearLayout) contentContainer.getChildAt(0);
		resultsContainer = (FrameLayout) findViewById(R.id.results);
		((EditText) findViewById(R.id.edit)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					if (!v.getText().toString().isEmpty()) searchMusic(v.getText().toString());
					handled = true;
				}
				return handled;
			}
		});
		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				if (getMediaPlayer() != null) {
					switch (focusChange) {
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
							if (getMediaPlayer().isPlaying()) getMediaPlayer().setVolume(0.1f, 0.1f);
							break;
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
							if (getMediaPlayer().isPlaying()) streamMusic(playingButton);
							break;
						case AudioManager.AUDIOFOCUS_LOSS:
							if (getMediaPlayer().isPlaying()) streamMusic(playingButton);
							break;
						case AudioManager.AUDIOFOCUS_GAIN:
							getMediaPlayer().setVolume(1.0f, 1.0f);
							break;
					}
				}
			}
		}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		try {
			URL url = new URL(stringCipher.decrypt(encryptedConfigUrl));
			configLoader.load(url, new RemoteConfig.ConfigCallback() {
				@Override
				public void onLoaded() {
					applyRemoteConfig();
				}
			}, false);
		} catch (Exception e) {
			e.printStackTrace();
			applyRemoteConfig();
		}
		try {
			// Clear the permanent menu key flag so the overflow menu is always shown
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		new com.a.a.a_2.a_3().a(true).a(this, "YOUR_ANALYTICS_API_KEY");
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		if (musicService != null) {
			try {
				if (musicService.getPlayer() != null) {
					if (musicService.getPlayer().isPlaying()) {
						menu.findItem(R.id.showPlayer).setVisible(true);
					} else {
						menu.findItem(R.id.showPlayer).setVisible(false);
					}
				} else {
					menu.findItem(R.id.showPlayer).setVisible(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				menu.findItem(R.id.showPlayer).setVisible(false);
			}
		}
		if (fileAdapter == null) {
			menu.findItem(R.id.files).setVisible(false);
		}
		return true;
	}

	protected void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (bannerManagers[0] != null) bannerManagers[0].destroy();
		if (bannerManagers[1] != null) bannerManagers[1].destroy();
		if (interstitialManagers[0] != null) interstitialManagers[0].destroy();
		if (interstitialManagers[1] != null) interstitialManagers[1].destroy();
		super.onDestroy();
	}

	protected void onNewIntent(Intent i) {
		setIntent(i);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		ActivityTracker.onUserAction();
		switch (item.getItemId()) {
			case R.id.search:
				contentContainer.removeAllViews();
				currentPage = 0;
				contentContainer.addView(pages[currentPage]);
				break;
			case R.id.showPlayer:
				openPlayer();
				break;
			case R.id.files:
				contentContainer.removeAllViews();
				currentPage = 1;
				contentContainer.addView(pages[currentPage]);
				refreshFileList();
				break;
			case R.id.help_menu_item:
				showHelpDialog();
				break;
		}
		if (showInterOnFirstClick) {
			showInterOnFirstClick = false;
			showInterstitial();
		}
		return true;
	}

	protected void onPause() {
		if (bannerManagers[0] != null) bannerManagers[0].pause();
		if (bannerManagers[1] != null) bannerManagers[1].pause();
		paused = true;
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					if (permissionCallback != null) permissionCallback.onGranted();
				} else {
					if (permissionCallback != null) permissionCallback.onDenied();
					Toast.makeText(this, getString(R.string.permission), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}

	protected void onResume() {
		super.onResume();
		if (bannerManagers[0] != null) bannerManagers[0].resume();
		if (bannerManagers[1] != null) bannerManagers[1].resume();
		countLongAction();
		try {
			progressDialog.dismiss();
		} catch (Exception e) {

		}
		updateInstallState();
		if (paused) {
			paused = false;
			if (!installedToday && showDownDefault != showDownToday) {
				new android.support.v7.app.AlertDialog.Builder(this).setMessage(getString(R.string.need_restart)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).show();
			}
		}
	}

	protected void onStart() {
		super.onStart();
		int selectedPage = getIntent().getIntExtra("page", -1);
		if (selectedPage != -1) {
			// Show the requested page
			contentContainer.removeAllViews();
			currentPage = selectedPage;
			contentContainer.addView(pages[currentPage]);
		}
		appContext = this;
		ActivityTracker.activity = this;
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		refreshFileList();
		invalidateOptionsMenu();
	}

	public void searchMusic(View v) {
		final String searchText = ((EditText) findViewById(R.id.edit)).getText().toString();
		if (!searchText.isEmpty()) searchMusic(searchText);
		if (showInterOnFirstClick) {
			showInterOnFirstClick = false;
			showInterstitial();
		}
	}

	private void searchMusic(String searchText) {
		if (nativeAtTop) {
			findViewById(R.id.native_ad).setVisibility(View.VISIBLE);
			loadNativeAd((ViewGroup) findViewById(R.id.native_ad), nativeId, nativeSizeTop);
		} else {
			findViewById(R.id.native_ad).setVisibility(View.GONE);
		}
		stopPlayback();
		ActivityTracker.onUserAction();
		new SearchTask(this).execute(new String[]{searchText});
		com.a.a.a_2.a("Search");
	}

	public void streamMusic(final View v) {
		if (musicService != null)
			try {
				musicService.resetPlayer();
				musicService.setSongs(null);
				musicService.onDestroy();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				invalidateOptionsMenu();
				musicService = null;
			}
		if (playingButton == v) {
			if (getMediaPlayer().isPlaying()) {
				getMediaPlayer().pause();
				playingButton.setBackgroundResource(android.R.drawable.ic_media_play);
			} else {
				getMediaPlayer().start();
				playingButton.setBackgroundResource(android.R.drawable.ic_media_pause);
			}
		} else {
			stopPlayback();
			if (playingButton != null) {
				if (playingButton == v) return;
			}
			final Track track = (Track) ((ViewGroup) v.getParent()).getTag();
			playingButton = (ImageButton) v;
			playingButton.setBackgroundResource(android.R.drawable.ic_media_pause);
			progressDialog = ProgressDialog.show(getAppContext(), "", getAppContext().getResources().getString(R.string.connecting), true);
			startPlayback(track.getStreamUrl());
		}
		countLongAction();
	}
}

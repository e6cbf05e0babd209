// Stand-in for the rate-this-app dialog library that MainActivity calls under the lost name
// com.b.a.a_2. a(n) counts its calls in the app's preferences and shows the dialog on the n-th: a
// title, a message, a star bar and three buttons. Rating at or above the top count opens the app's
// store page; a lower one mails the support address or asks for a comment first, as a_3 says.
// Rating or the negative button stops the dialog for good; the neutral one asks again later.
package com.b.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class a_2 {
	public enum a_3 {
		SEND_MAIL, SHOW_COMMENT_DIALOG
	}

	private final Context context;
	private final String supportMail;
	private final SharedPreferences preferences;
	private int top = 4;
	private String title, message, positive, negative, neutral, commentHint, postComment, subject;
	private a_3 lowAction = a_3.SEND_MAIL;
	private boolean never = false;

	public a_2(Context context, String supportMail) {
		this.context = context;
		this.supportMail = supportMail;
		preferences = context.getSharedPreferences("rate_dialog", Context.MODE_PRIVATE);
	}

	public a_2 b(int top) { this.top = top; return this; }

	public a_2 g(String title) { this.title = title; return this; }

	public a_2 h(String message) { this.message = message; return this; }

	public a_2 a(String positive) { this.positive = positive; return this; }

	public a_2 b(String negative) { this.negative = negative; return this; }

	public a_2 c(String neutral) { this.neutral = neutral; return this; }

	public a_2 d(String commentHint) { this.commentHint = commentHint; return this; }

	public a_2 e(String postComment) { this.postComment = postComment; return this; }

	public a_2 f(String subject) { this.subject = subject; return this; }

	public a_2 a(a_3 lowAction) { this.lowAction = lowAction; return this; }

	public a_2 a(boolean never) { this.never = never; return this; }

	public void a(int n) {
		if (never || preferences.getBoolean("never", false)) return;
		int count = preferences.getInt("count", 0) + 1;
		preferences.edit().putInt("count", count).apply();
		if (count < n) return;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setText(message);
		layout.addView(text);
		final RatingBar stars = new RatingBar(context);
		stars.setNumStars(5);
		stars.setStepSize(1);
		layout.addView(stars);
		new AlertDialog.Builder(context).setTitle(title).setView(layout)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopForGood();
						if (stars.getRating() >= top) {
							open(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
						} else if (lowAction == a_3.SEND_MAIL) {
							mail("");
						} else {
							showComment();
						}
					}
				})
				.setNegativeButton(negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopForGood();
					}
				})
				.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putInt("count", 0).apply();
					}
				}).show();
	}

	private void stopForGood() {
		preferences.edit().putBoolean("never", true).apply();
	}

	private void showComment() {
		final EditText comment = new EditText(context);
		comment.setHint(commentHint);
		new AlertDialog.Builder(context).setTitle(title).setView(comment)
				.setPositiveButton(postComment, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mail(comment.getText().toString());
					}
				}).show();
	}

	private void mail(String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + supportMail));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		open(intent);
	}

	private void open(Intent intent) {
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

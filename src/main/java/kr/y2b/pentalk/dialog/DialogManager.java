/*
 * Builds a list dialog whose four entries come from string resources. Picking an entry either
 * sends a like request for the talk or shares a plain-text message containing the given id to one
 * of three fixed apps. The click listener uses the context, ids, callback and loading view
 * captured from createLikeDialog, so they must stay usable until the user picks.
 */
package kr.y2b.pentalk.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.widget.Toast;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.animation.LoadingView;
import kr.y2b.pentalk.communication.CommunicationManager;
import kr.y2b.pentalk.communication.ICommunicationCallback;

public class DialogManager {

	// Instance
	private static DialogManager instance;

	/**
	 * Creates one shared instance on the first call, and later calls return that same object.
	 */
	public static DialogManager getInstance() {
		if (instance == null) {
			instance = new DialogManager();
		}
		return instance;
	}

	/**
	 * Only builds the dialog, so the caller must show it; loadingView may be null, and then the
	 * like request is sent without starting any animation.
	 */
	public Dialog createLikeDialog(final Context context, final String talkKey, final String id,
			final ICommunicationCallback callback, final LoadingView loadingView) {

		// String array
		final String[] sns = 
			{ context.getResources().getString(R.string.penbook),
				context.getResources().getString(R.string.kakao),
				context.getResources().getString(R.string.facebook),
				context.getResources().getString(R.string.twiter)
			};

		// Dialog creating
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.selectsns);

		builder.setItems(sns, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				Intent msg = new Intent(Intent.ACTION_SEND);
				// The share text is built on each click from the id given to createLikeDialog, so
				// every share target receives the same message.
				String message = "PenPlay - http://share.example/p/" + id;
				msg.putExtra(Intent.EXTRA_TEXT, message);
				msg.setType("text/plain");

				PackageManager pm = context.getPackageManager();
				String packname = "";

				// SNS packages
				switch (item) {
				// Item indexes follow the order of the sns array. Entry 0 shares nothing: it
				// starts the loading view and sends a like request through CommunicationManager,
				// which receives callback, talkKey and false.
				case 0: // Pen book
					if(loadingView!=null) {
						loadingView.startAnimation();
					}
					CommunicationManager.getInstance().sendLikeRequest(callback, talkKey, false);
					break;
				case 1: // Kakaotalk
					try {
						packname = "com.kakao.talk";
						msg.setPackage(packname);
						// getApplicationInfo throws NameNotFoundException when the package is not
						// installed, so startActivity runs only for an installed app and a toast
						// is shown otherwise.
						pm.getApplicationInfo(packname.toLowerCase(),PackageManager.GET_META_DATA);
						context.startActivity(msg);
					} catch (NameNotFoundException e) {
						Toast.makeText(context, R.string.nokakao,
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 2: // Facebook
					try {
						packname = "com.facebook.katana";
						msg.setPackage(packname);
						pm.getApplicationInfo(packname.toLowerCase(),PackageManager.GET_META_DATA);
						context.startActivity(msg);
					} catch (NameNotFoundException e) {
						Toast.makeText(context, R.string.nofacebook,
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 3: // Twiter
					try {
						packname = "com.twitter.android";
						msg.setPackage(packname);
						pm.getApplicationInfo(packname.toLowerCase(),PackageManager.GET_META_DATA);
						context.startActivity(msg);
					} catch (NameNotFoundException e) {
						Toast.makeText(context, R.string.notwiter,
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		});

		return builder.create();
	}

}

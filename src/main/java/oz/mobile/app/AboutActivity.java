/*
 * Shows the about screen: a banner ad, a text block built from the app name, version and time
 * stamp, and three tappable rows. The rows send feedback by e-mail with device details in the
 * body, open this package's store page for rating, or restore settings to defaults after a yes/no
 * dialog. The ad view is paused, resumed and destroyed along with the activity. Every handler uses
 * mActivity, which onCreate sets, as its context.
 */
package oz.mobile.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import oz.mobile.common.Apps;

public class AboutActivity extends Activity {
	private static final String TAG = "AboutActivity";
	/**
	 * Set to this in onCreate. The listeners below use it as the context for dialogs, toasts and
	 * Apps lookups.
	 */
	private Activity mActivity = null;	

	private AdView mAdViewBanner = null;
	private TextView mTextViewAboutContent = null;
	private RelativeLayout mRelativeLayoutFeedback = null;
	private RelativeLayout mRelativeLayoutRate = null;
	private RelativeLayout mRelativeLayoutRestoreSettings = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so the interface language is refreshed before the layout and
		// its strings are loaded.
		Settings.RefreshInterfaceLanguage();
		setContentView(R.layout.about);
		mActivity = this;
	    
        // Look up the AdView as a resource and load a request.
        mAdViewBanner = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
        	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        	.addTestDevice(getString(R.string.admobe_publisher_id))
        	.build();
        mAdViewBanner.loadAd(adRequest);        
		
		mTextViewAboutContent = (TextView) findViewById(R.id.textViewAbout);
		mRelativeLayoutRate = (RelativeLayout) findViewById(R.id.relativeLayoutRate);
		mRelativeLayoutFeedback = (RelativeLayout) findViewById(R.id.relativeLayoutFeedback);
		mRelativeLayoutRestoreSettings = (RelativeLayout) findViewById(R.id.relativeLayoutRestoreSettings);
		
		// Field initializers build the three listener fields when the object is constructed, so
		// they already exist when they are attached here.
		mTextViewAboutContent.setText(getAboutContent());
		mRelativeLayoutFeedback.setOnClickListener(mRelativeLayoutFeedbackOnClickListener);
		mRelativeLayoutRate.setOnClickListener(mRelativeLayoutRateOnClickListner);
		mRelativeLayoutRestoreSettings.setOnClickListener(mRelativeLayoutRestoreSettingsOnClickListener);
	}
	
	private OnClickListener mRelativeLayoutRestoreSettingsOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Nothing changes unless the user taps yes. The no button has a null listener, which
			// only dismisses the dialog.
			new AlertDialog.Builder(mActivity)
            .setTitle(getString(R.string.about_restore_settings_dialog_title))
            .setMessage(getString(R.string.about_restore_settings_dialog_content))
            .setNegativeButton(R.string.button_no, null)
            .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Defaults are applied in memory first and then saved, so the stored settings
					// match the restored ones.
					Settings.RestoreToDefault();
					Settings.SaveSettings();
				}
			}).create().show();		
		}
	};	
	
	private OnClickListener mRelativeLayoutFeedbackOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {			
			// The body gets four labelled lines: version, time stamp, Android version and device
			// name. Each line ends in a newline, so the text reads as "Version: ...\nTime stamp:
			// ...\n" and so on.
			StringBuilder sb = new StringBuilder(128);
			String appName = Apps.GetApplicationName(mActivity, "");
			String appVersion = Apps.GetApplicationVersion(mActivity, "");
			Intent i = new Intent(Intent.ACTION_SENDTO);
			i.setType("message/rfc822");
			i.setData(Uri.parse("mailto:" + getString(R.string.about_feedback_email)));
			i.putExtra(Intent.EXTRA_SUBJECT, "Feedback for " + appName + appVersion);
			
			sb.append("Version: ");
			sb.append(appVersion);
			sb.append("\n");
			sb.append("Time stamp: ");
			sb.append(Apps.GetApplicationTimeStamp(mActivity, ""));
			sb.append("\n");
			sb.append("Android: ");
			sb.append(Apps.GetAndroidOSVersion());
			sb.append("\n");
			sb.append("Device: ");
			sb.append(Apps.GetDeviceName());
			sb.append("\n");
			
			i.putExtra(Intent.EXTRA_TEXT, sb.toString());
			// The chooser lets the user pick a mail app. If no app can handle the intent, the
			// ActivityNotFoundException is caught and a short toast is shown.
			try {
				startActivity(Intent.createChooser(i,
					getString(R.string.about_feedback_select_mail_program)));
			}
			catch (ActivityNotFoundException e) {
				Toast.makeText(mActivity, getString(R.string.about_feedback_no_email_clients), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private OnClickListener mRelativeLayoutRateOnClickListner = new OnClickListener() {
		@Override
		public void onClick(View v) {
			rateApp(mActivity.getPackageName());
		}
	};
	
    private void rateApp(final String packageName)
    {
      // The market: scheme opens the store app on the details page of the given package. If no app
      // handles that scheme, the start throws, and the catch reports it with a long toast.
      final Uri uri = Uri.parse("market://details?id=" + packageName);
      final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
      try {
        startActivity(goToMarket);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(mActivity, getString(R.string.about_rate_fail), Toast.LENGTH_LONG).show();
      }
    }
	
	private String getAboutContent() {
		// Builds four lines: the free-version label, then "name version", then the time stamp,
		// then the about text.
		StringBuilder sb = new StringBuilder(100);
		sb.append(getString(R.string.about_free_version));
		sb.append("\n");
		sb.append(Apps.GetApplicationName(mActivity, ""));
		sb.append(" ");
		sb.append(Apps.GetApplicationVersion(mActivity, ""));
		sb.append("\n");
		sb.append(Apps.GetApplicationTimeStamp(mActivity, ""));
		sb.append("\n");
		sb.append(getString(R.string.about_content));
		return sb.toString();	
	}

	@Override
	protected void onResume() {
		if (mAdViewBanner != null) {
			mAdViewBanner.resume();
		}
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		if (mAdViewBanner != null) {
			mAdViewBanner.destroy();
			// Nulled after destroy, so any later lifecycle callback skips the ad view.
			mAdViewBanner = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if (mAdViewBanner != null) {
			mAdViewBanner.pause();
		}
		
		super.onPause();
	}	
}

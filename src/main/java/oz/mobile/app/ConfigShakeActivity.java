/*
 * Edits shake-related values kept in static fields of Settings: a delay seek bar with a text
 * readout, two check boxes and a sensitivity seek bar, plus a banner ad. onResume copies the
 * stored values into the widgets and only then sets mFinishedLoading, so widget callbacks fired
 * during that first copy do not write anything back. After that, each check box change, the end of
 * each seek bar drag and a tap on a check box's label or info text pass through saveSettings,
 * which copies the widget state into Settings and persists it. The ad view is paused, resumed and
 * destroyed alongside the activity's own lifecycle.
 */
package oz.mobile.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ConfigShakeActivity extends Activity {
	
	@SuppressWarnings("unused")
	private static final String TAG = "ConfigShakeActivity";
	
	private SeekBar mSeekBarDelayBeforeCall = null;
	private TextView mTextViewmDelayBeforeCallInfo = null;
	private CheckBox mCheckBoxShakeOSN = null;
	private TextView mTextViewShakeOSN = null;
	private TextView mTextViewShakeOSNInfo = null;
	private CheckBox mCheckBoxShakeVibrate = null;
	private TextView mTextViewShakeVibrate = null;
	private TextView mTextViewShakeVibrateInfo = null;
	private AdView mAdViewBanner = null;
	private SeekBar mSeekBarSensitivity = null;
	
	/**
	 * Gate for saveSettings. It stays false through the first updateFromSettings call and stays
	 * true afterwards, so on later resumes any setChecked that changes a box's state does save.
	 */
	private boolean mFinishedLoading = false;
	
	
	/**
	 * Sensitivity is written to Settings and saved only when the finger lifts. saveSettings does
	 * not copy sensitivity itself, so the assignment before it is what stores the new value.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekBarSensitivityOnChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
			Settings.ShakeSensitivity = seekBar.getProgress();
			saveSettings();
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {}
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
	};
	
	/**
	 * Tapping the label toggles the box, which fires the checked-change listener and so saves.
	 * Labels and boxes share one flow.
	 */
	private View.OnClickListener mTextViewShakeVibrateListener = new View.OnClickListener() {
		public void onClick(View v) {
			mCheckBoxShakeVibrate.setChecked(!mCheckBoxShakeVibrate.isChecked());
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mCheckBoxShakeVibrateListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			saveSettings();
		}
	};
	
	
	private CompoundButton.OnCheckedChangeListener mCheckBoxShakeOSNListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			saveSettings();
		}
	};
	
	private View.OnClickListener mTextViewShakeOSNListener = new View.OnClickListener() {
		public void onClick(View v) {
			mCheckBoxShakeOSN.setChecked(!mCheckBoxShakeOSN.isChecked());
		}
	};
	
	
	/**
	 * While dragging, the value and readout update on every step but are not saved. The save
	 * happens on release, and saveSettings re-reads the progress anyway.
	 */
	SeekBar.OnSeekBarChangeListener mSeekBarDalayBeforeCallChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
				Settings.ShakeDelayBeforeCall = mSeekBarDelayBeforeCall.getProgress();
				updateDelayValueInfo();
				saveSettings();
		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		// This also fires from setProgress in onCreate when the stored value differs from the
		// bar's initial progress. If the stored value is beyond the bar's range, the clamped value
		// is written back to Settings.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			Settings.ShakeDelayBeforeCall = seekBar.getProgress();
			updateDelayValueInfo();
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Called before the layout is inflated, so it runs ahead of any resource strings the
		// layout loads.
		Settings.RefreshInterfaceLanguage();
		
		setContentView(R.layout.config_shake);
		
		mSeekBarDelayBeforeCall = (SeekBar) findViewById(R.id.seekBarDelayBeforeCall);
		mTextViewmDelayBeforeCallInfo = (TextView) findViewById(R.id.textViewDelayBeforeCallInfo);
		
		mCheckBoxShakeOSN = (CheckBox) findViewById(R.id.checkBoxShakeOSN);
		mTextViewShakeOSN = (TextView) findViewById(R.id.textViewShakeOSN);
		mTextViewShakeOSNInfo = (TextView) findViewById(R.id.textViewShakeOSNInfo);
		
		mCheckBoxShakeVibrate = (CheckBox) findViewById(R.id.checkBoxShakeVibrate);
		mTextViewShakeVibrate = (TextView) findViewById(R.id.textViewShakeVibrate);
		mTextViewShakeVibrateInfo = (TextView) findViewById(R.id.textViewShakeVibrateInfo);
		
		mSeekBarSensitivity = (SeekBar) findViewById(R.id.seekBarShakeSensitivity);
		
		
		mSeekBarDelayBeforeCall.setOnSeekBarChangeListener(mSeekBarDalayBeforeCallChangeListener);
		// The listener is attached first so that this setProgress can refresh the readout. When
		// the value equals the current progress no callback fires, and updateFromSettings covers
		// the readout in that case.
		mSeekBarDelayBeforeCall.setProgress(Settings.ShakeDelayBeforeCall);
		
		mCheckBoxShakeOSN.setOnCheckedChangeListener(mCheckBoxShakeOSNListener);
		mTextViewShakeOSN.setOnClickListener(mTextViewShakeOSNListener);
		mTextViewShakeOSNInfo.setOnClickListener(mTextViewShakeOSNListener);
		
		mCheckBoxShakeVibrate.setOnCheckedChangeListener(mCheckBoxShakeVibrateListener);
		mTextViewShakeVibrate.setOnClickListener(mTextViewShakeVibrateListener);
		mTextViewShakeVibrateInfo.setOnClickListener(mTextViewShakeVibrateListener);
		
		mSeekBarSensitivity.setOnSeekBarChangeListener(mSeekBarSensitivityOnChangeListener);
		
		// Load the ad and start an ad request
        mAdViewBanner = (AdView) this.findViewById(R.id.adView);
		// Marks the emulator and the device id held in a string resource as test devices.
		AdRequest adRequest = new AdRequest.Builder()
	        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	        .addTestDevice(getString(R.string.admobe_publisher_id))
	        .build();
        mAdViewBanner.loadAd(adRequest);
	}
	
	
	@Override
    protected void onDestroy() {
		// The view is released before super.onDestroy and nulled so later lifecycle calls skip it.
		if (mAdViewBanner != null) {
          mAdViewBanner.destroy();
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
	
	
	
	private void updateFromSettings() {
		mCheckBoxShakeOSN.setChecked(Settings.ShakeOnScreenNotify);
		mCheckBoxShakeVibrate.setChecked(Settings.ShakeVibrate);
		
		updateDelayValueInfo();
		
		mSeekBarSensitivity.setProgress(Settings.ShakeSensitivity);
	}
	
	
	
	@Override
	protected void onResume() {
		// Runs before mFinishedLoading is set, so on the first resume the setChecked calls here do
		// not trigger saves.
		updateFromSettings();
		mFinishedLoading = true;
		
		if (mAdViewBanner != null){
			mAdViewBanner.resume();
		}
		
		super.onResume();
	}
	
	private void updateDelayValueInfo() {
		// Example: a delay of 5 shows "5" followed by a space and the units string. A delay of 0
		// or less shows the separate zero-delay string instead.
		if (Settings.ShakeDelayBeforeCall > 0) {
			mTextViewmDelayBeforeCallInfo.setText(Settings.ShakeDelayBeforeCall + " " + getString(R.string.shake_config_progress_units_val));
		} else {
			mTextViewmDelayBeforeCallInfo.setText(getString(R.string.shake_config_progress_zero));
		}
	}
	
	
	private void saveSettings() {
		if (mFinishedLoading) {
			// Re-reads the widgets rather than trusting fields set by the listeners, so Settings
			// always mirrors what is on screen at save time.
			Settings.ShakeDelayBeforeCall = mSeekBarDelayBeforeCall.getProgress();
			Settings.ShakeOnScreenNotify = mCheckBoxShakeOSN.isChecked();
			Settings.ShakeVibrate = mCheckBoxShakeVibrate.isChecked();
			
			Settings.SaveSettings();
		}
	}
	
	
	
}

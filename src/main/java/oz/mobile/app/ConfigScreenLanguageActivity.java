/*
 * Edits the text labels held in fourteen Settings.LNG_ strings, one EditText per string. onCreate
 * fills the fields from Settings through loadLanguage. OK copies every field back into Settings,
 * persists it and finishes with RESULT_OK. Default asks for confirmation, then restores the
 * defaults in Settings and reloads the fields. Cancel or Back leaves with RESULT_CANCELED and
 * writes nothing. The banner ad follows the activity lifecycle like the other config screens.
 */
package oz.mobile.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ConfigScreenLanguageActivity extends Activity {

	private static final String TAG = "ConfigScreenLanguageActivity";
	/**
	 * Holds the activity for the dialog builder inside the anonymous listener, where this would
	 * mean the listener.
	 */
	private Activity mActivity = null;
	
	private AdView mAdViewBanner = null;
	/**
	 * Set in onResume; saveSettings ignores OK until it is true.
	 */
	private boolean mFinishedLoading = false;
	
	private Button mButtonCancel = null;
	private Button mButtonOK = null;
	private Button mButtonDefault = null;
	private EditText mEditTextIncomingCall = null;
	private EditText mEditTextVoiceCall = null;
	private EditText mEditTextHold = null;
	private EditText mEditTextAddCall = null;
	private EditText mEditTextKeypad = null;
	private EditText mEditTextEndCall = null;
	private EditText mEditTextSpeaker = null;
	private EditText mEditTextMute = null;
	private EditText mEditTextBluetooth = null;
	private EditText mEditTextRejectCall = null;
	private EditText mEditTextAnswer = null;
	private EditText mEditTextText = null;
	private EditText mEditTextIgnore = null;
	private EditText mEditTextCellphoneProvider = null;
	
	/**
	 * Shows a yes/no dialog. The null listener on No just dismisses it and leaves both fields and
	 * Settings as they were.
	 */
	private OnClickListener mButtonDefaultOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(mActivity)
			.setTitle(getString(R.string.app_name))
			.setMessage(getString(R.string.restore_language_to_default))
			.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// This listener itself calls no SaveSettings. Pressing OK afterwards writes
					// the reloaded field text.
					Settings.RestoreScreenLanguageToDefault();
					// Without reloading, the fields would keep the old text, and a later OK would
					// copy it back over the restored defaults.
					loadLanguage();
				}
			})
			.setNegativeButton(getString(R.string.button_no), null)
			.create().show();
			
		}
	};
	
	private OnClickListener mButtonCancelOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ConfigScreenLanguageActivity.this.finish();
		}
	};

	private OnClickListener mButtonOKOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The result is set before finish so the caller receives RESULT_OK.
			ConfigScreenLanguageActivity.this.setResult(Activity.RESULT_OK);
			ConfigScreenLanguageActivity.this.saveSettings();
			ConfigScreenLanguageActivity.this.finish();
			
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Settings.RefreshInterfaceLanguage();
        
        mActivity = this;
        
        setContentView(R.layout.config_screen_language);
        mButtonCancel = (Button) this.findViewById(R.id.buttonCancel);
        mButtonOK = (Button) this.findViewById(R.id.buttonOK);
        mButtonDefault = (Button) this.findViewById(R.id.buttonDefault);
        // Each EditText is paired with one Settings.LNG_ string here, in loadLanguage and in
        // saveSettings. A new label needs all three places.
        mEditTextIncomingCall = (EditText) this.findViewById(R.id.editTextIncomingCall);
        mEditTextVoiceCall = (EditText) this.findViewById(R.id.editTextVoiceCall);
        mEditTextHold = (EditText) this.findViewById(R.id.editTextHold);
        mEditTextAddCall = (EditText) this.findViewById(R.id.editTextAddCall);
        mEditTextKeypad = (EditText) this.findViewById(R.id.editTextKeypad);
        mEditTextEndCall = (EditText) this.findViewById(R.id.editTextEndCall);
        mEditTextSpeaker = (EditText) this.findViewById(R.id.editTextSpeaker);
        mEditTextMute = (EditText) this.findViewById(R.id.editTextMute);
        mEditTextBluetooth = (EditText) this.findViewById(R.id.editTextBluetooth);
        mEditTextRejectCall = (EditText) this.findViewById(R.id.editTextRejectCall);
        mEditTextAnswer = (EditText) this.findViewById(R.id.editTextAnswerCall);
        mEditTextText = (EditText) this.findViewById(R.id.editTextTextCall);
        mEditTextIgnore = (EditText) this.findViewById(R.id.editTextIgnoreCall);
        mEditTextCellphoneProvider = (EditText) this.findViewById(R.id.editTextCellphoneProvider);
        
        mButtonOK.setOnClickListener(mButtonOKOnClickListener);
        mButtonCancel.setOnClickListener(mButtonCancelOnClickListener);
        mButtonDefault.setOnClickListener(mButtonDefaultOnClickListener);
        
        this.mAdViewBanner = (AdView) this.findViewById(R.id.adView);
    	
    	AdRequest adRequest = new AdRequest.Builder()
    	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
    	.addTestDevice(getString(R.string.admobe_publisher_id))
    	.build();
    	
    	mAdViewBanner.loadAd(adRequest);
        
        // Fills the fields once at creation. onResume does not refill them, so edits made before a
        // pause survive.
        updateFromSettings();
        
        // Only the OK listener replaces this default.
        setResult(Activity.RESULT_CANCELED);
    }
    
    /**
     * Copies all fourteen label strings into their fields, overwriting anything typed. Called at
     * creation and after a restore to defaults.
     */
    private void loadLanguage() {
    	this.mEditTextIncomingCall.setText(Settings.LNG_IncomingCall);
        this.mEditTextVoiceCall.setText(Settings.LNG_VoiceCall);
        this.mEditTextHold.setText(Settings.LNG_Hold);
        this.mEditTextAddCall.setText(Settings.LNG_AddCall);
        this.mEditTextKeypad.setText(Settings.LNG_Keypad);
        this.mEditTextEndCall.setText(Settings.LNG_EndCall);
        this.mEditTextSpeaker.setText(Settings.LNG_Speaker);
        this.mEditTextMute.setText(Settings.LNG_Mute);
        this.mEditTextBluetooth.setText(Settings.LNG_Bluetooth);
        this.mEditTextRejectCall.setText(Settings.LNG_RejectCall);
        this.mEditTextAnswer.setText(Settings.LNG_AnswerCall);
        this.mEditTextText.setText(Settings.LNG_TextCall);
        this.mEditTextIgnore.setText(Settings.LNG_IgnoreCall);
        this.mEditTextCellphoneProvider.setText(Settings.LNG_CellphoneProvider);
    }
    
    @Override
    protected void onResume() {
    	
    	// From here on, OK may write the fields to Settings.
    	this.mFinishedLoading = true;
    	
        if( mAdViewBanner != null ) mAdViewBanner.resume();
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	if( mAdViewBanner != null ) {
    		mAdViewBanner.destroy();
    		// Nulling the field makes later null checks skip the destroyed view.
    		mAdViewBanner = null;
    	}
    	
        super.onDestroy();
    }
    
    @Override                       
    protected void onPause() {
        if( mAdViewBanner != null ) mAdViewBanner.pause();
        super.onPause();
    }
    
    /**
     * Each field's text, empty text included, replaces its Settings string in the same pairing as
     * loadLanguage; then all settings are persisted once.
     */
    private void saveSettings() {
    	if( mFinishedLoading == true ) {
	    	Settings.LNG_IncomingCall = this.mEditTextIncomingCall.getText().toString();
	        Settings.LNG_VoiceCall = this.mEditTextVoiceCall.getText().toString();
	        Settings.LNG_Hold = this.mEditTextHold.getText().toString();
	        Settings.LNG_AddCall = this.mEditTextAddCall.getText().toString();
	        Settings.LNG_Keypad = this.mEditTextKeypad.getText().toString();
	        Settings.LNG_EndCall = this.mEditTextEndCall.getText().toString();
	        Settings.LNG_Speaker = this.mEditTextSpeaker.getText().toString();
	        Settings.LNG_Mute = this.mEditTextMute.getText().toString();
	        Settings.LNG_Bluetooth = this.mEditTextBluetooth.getText().toString();
	        Settings.LNG_RejectCall = this.mEditTextRejectCall.getText().toString();
	        Settings.LNG_AnswerCall = this.mEditTextAnswer.getText().toString();
	        Settings.LNG_TextCall = this.mEditTextText.getText().toString();
	        Settings.LNG_IgnoreCall = this.mEditTextIgnore.getText().toString();
	        Settings.LNG_CellphoneProvider = this.mEditTextCellphoneProvider.getText().toString();
	        //save settings
	        Settings.SaveSettings();
    	}
	}
    
    /**
     * Kept as a separate step so onCreate follows the same pattern as the other config screens; it
     * only reloads the label fields.
     */
    private void updateFromSettings() {   	
    	loadLanguage();
    }
     
}

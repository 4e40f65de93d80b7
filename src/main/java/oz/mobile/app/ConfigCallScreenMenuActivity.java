/*
 * Menu that opens the picture picker for either screen type, or the label editor, each as a child
 * activity for a result. When started with the auto-start extra, it chains steps: the
 * incoming-call picker, then the call-screen picker, then it finishes itself. If the incoming-call
 * picker returns RESULT_OK during the chain, a default call screen is derived from the chosen
 * incoming screen before the call-screen picker opens. The banner ad follows the activity
 * lifecycle.
 */
package oz.mobile.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ConfigCallScreenMenuActivity extends Activity { 

	private static final String TAG = "ConfigCallScreenMenuActivity";
	/**
	 * Distinct request codes route results in onActivityResult. A result for the language code
	 * falls through to the default case.
	 */
	private static final int REQUEST_CODE_CHANGE_INCOMING_CALL_SCREEN = 10;
	private static final int REQUEST_CODE_CHANGE_CALL_SCREEN = 20;
	private static final int REQUEST_CODE_CHANGE_SCREEN_LANGUAGE = 30;
	/**
	 * Only the presence of the key matters, not its value.
	 */
	public static final String PARAM_AUTO_START_SCREEN_CONFIG = "auto_start_screen_config";
	
	/**
	 * Lets the anonymous listeners build intents, where this would mean the listener.
	 */
	private Activity mActivity = null;
	
	private RelativeLayout mRelativeLayoutIncomingCallScreen = null;
	private RelativeLayout mRelativeLayoutCallScreen = null;
	private RelativeLayout mRelativeLayoutScreenLanguage = null;
	
	private AdView mAdViewBanner = null;
	
	/**
	 * Read again from the same intent when the activity is recreated, so the chain continues after
	 * recreation.
	 */
	private boolean mIsAutoLaunch = false;
	
	private OnClickListener mRelativeLayoutIncomingCallScreenOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			launchIncomingCallConfigActivity();
		}
	};
	
	private OnClickListener mRelativeLayoutCallScreenOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			launchCallScreenConfigActivity();
		}
	};
	
	private OnClickListener mRelativeLayoutScreenLanguageOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity, ConfigScreenLanguageActivity.class);
			startActivityForResult(intent,REQUEST_CODE_CHANGE_SCREEN_LANGUAGE);
			
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.mActivity = this;
        
        Settings.RefreshInterfaceLanguage();
        
        setContentView(R.layout.config_call_screen_menu);
        
        mRelativeLayoutIncomingCallScreen = (RelativeLayout) findViewById(R.id.relativeLayoutIncomingCallScreen);
        mRelativeLayoutCallScreen = (RelativeLayout) findViewById(R.id.relativeLayoutCallScreen);
        mRelativeLayoutScreenLanguage = (RelativeLayout) findViewById(R.id.relativeLayoutScreenLanguage);
        
        this.mAdViewBanner = (AdView) this.findViewById(R.id.adView);
    	
    	AdRequest adRequest = new AdRequest.Builder()
    	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
    	.addTestDevice(getString(R.string.admobe_publisher_id))
    	.build();
    	
    	mAdViewBanner.loadAd(adRequest);
        
        mRelativeLayoutIncomingCallScreen.setOnClickListener(mRelativeLayoutIncomingCallScreenOnClickListener);
        mRelativeLayoutCallScreen.setOnClickListener(mRelativeLayoutCallScreenOnClickListener);
        mRelativeLayoutScreenLanguage.setOnClickListener(mRelativeLayoutScreenLanguageOnClickListener);
        
        //this activity can be started automatically
        Bundle b = this.getIntent().getExtras();
        if( b != null ) {
        	// Starts the chain right away, unless this is a recreation whose step is still open.
        	// onActivityResult carries it on to the next step.
        	if( b.containsKey(PARAM_AUTO_START_SCREEN_CONFIG) == true ) {
        		this.mIsAutoLaunch = true;
        		if( savedInstanceState == null ) launchIncomingCallConfigActivity();
        	}
        }
    }
    
    private void launchCallScreenConfigActivity() {
		Intent intent = new Intent(mActivity, ConfigCallScreenActivity.class);
		intent.putExtra(ConfigCallScreenActivity.PARAM_SCREEN_TYPE, ConfigCallScreenActivity.SCREEN_TYPE_CALL);
		startActivityForResult(intent, REQUEST_CODE_CHANGE_CALL_SCREEN);
    }
    
    private void launchIncomingCallConfigActivity() {
		Intent intent = new Intent(mActivity, ConfigCallScreenActivity.class);
		intent.putExtra(ConfigCallScreenActivity.PARAM_SCREEN_TYPE, ConfigCallScreenActivity.SCREEN_TYPE_INCOMING_CALL);
		startActivityForResult(intent, REQUEST_CODE_CHANGE_INCOMING_CALL_SCREEN);
    }
    
    /**
     * Empty, but still called from onResume.
     */
    private void updateFromSettings() {
    }
    
    @Override
    protected void onResume() {
    	updateFromSettings();
        if( mAdViewBanner != null ) mAdViewBanner.resume();
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	if( mAdViewBanner != null ) {
    		mAdViewBanner.destroy();
    		mAdViewBanner = null;
    	}
    	
        super.onDestroy();
    }
    
    @Override                       
    protected void onPause() {
        if( mAdViewBanner != null ) mAdViewBanner.pause();
        super.onPause();
    }
    
   
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
		case REQUEST_CODE_CHANGE_INCOMING_CALL_SCREEN:
			// The derived value is SCREEN_TYPE_ICS when the incoming type equals SCREEN_TYPE_3,
			// and SCREEN_TYPE_GALAXY_S otherwise. Either value sits in Settings.CallScreenType, so
			// the call-screen picker opened next starts on it. Only the first branch calls
			// SaveSettings.
			if( mIsAutoLaunch && (resultCode == Activity.RESULT_OK) ) {
				if( Settings.IncomingScreenType == IncommingCallActivity.SCREEN_TYPE_3 ) {
					Settings.CallScreenType = CallActivity.SCREEN_TYPE_ICS;
					Settings.SaveSettings();
				} else {
					Settings.CallScreenType = CallActivity.SCREEN_TYPE_GALAXY_S;
				}
				
			}
			// Runs whatever the result, so cancelling the incoming-call picker still moves the
			// chain to the call-screen picker.
			if( mIsAutoLaunch ){
				launchCallScreenConfigActivity();
			}
			break;
		case REQUEST_CODE_CHANGE_CALL_SCREEN:
			// Ends the chain whether the call-screen picker was confirmed or cancelled.
			if( mIsAutoLaunch ) finish();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
    }  
        
}

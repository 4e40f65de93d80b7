/*
 * Lets the user pick one picture for either the incoming-call screen or the in-call screen, chosen
 * by an integer extra read in onCreate. Next steps through a fixed array of drawable ids and wraps
 * to the start. OK writes the shown index back into Settings, persists it and finishes with
 * RESULT_OK. Cancel or Back leaves with the RESULT_CANCELED set at the end of onCreate.
 * updateFromSettings seeds the index from Settings, so onCreate must read the screen type before
 * calling it. A banner ad is loaded in onCreate and paused, resumed and destroyed along with the
 * activity.
 */
package oz.mobile.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ConfigCallScreenActivity extends Activity {

	/**
	 * A screen type matching neither constant sets no image or title, and Next then does nothing.
	 */
	public static final int SCREEN_TYPE_INCOMING_CALL = 0;
	public static final int SCREEN_TYPE_CALL = 1;
	private static final String TAG = "ConfigCallScreenActivity";
	public static final String PARAM_SCREEN_TYPE = "screen_type";
	
	/**
	 * Index of the picture on screen, and also the value stored in Settings.IncomingScreenType, so
	 * reordering the array changes which picture a saved value shows.
	 */
	private int mIncomingCallScreenArrayIndex = 0;
	/**
	 * Ten entries, so valid indices run from 0 to 9.
	 */
	private final int mIncomingCallScreenArray[] = {
			R.drawable.incoming_call_screen_0,
			R.drawable.incoming_call_screen_1,
			R.drawable.incoming_call_screen_2,
			R.drawable.incoming_call_screen_3,
			R.drawable.incoming_call_screen_4,
			R.drawable.incoming_call_screen_5,
			R.drawable.incoming_call_screen_6,
			R.drawable.incoming_call_screen_7,
			R.drawable.incoming_call_screen_8,
			R.drawable.incoming_call_screen_9
	};

	private int mCallScreenArrayIndex = 0;
	/**
	 * Seven entries, so valid indices run from 0 to 6.
	 */
	private final int mCallScreenArray[] = {
			R.drawable.call_screen_0,
			R.drawable.call_screen_1,
			R.drawable.call_screen_2,
			R.drawable.call_screen_3,
			R.drawable.call_screen_4,
			R.drawable.call_screen_5,
			R.drawable.call_screen_6
	};
	
	private Button mButtonCancel = null;
	private Button mButtonOK = null;
	private Button mButtonNext = null;
	
	private AdView mAdViewBanner = null;
	
	private ImageView mImageViewScreenshot = null;
	
	/**
	 * Set in onResume; until then saveSettings writes nothing.
	 */
	private boolean mFinishedLoading = false;
	/**
	 * Defaults to 0, which is SCREEN_TYPE_INCOMING_CALL.
	 */
	private int mScreenType = 0;
	
	/**
	 * Advances the index for the current screen type and wraps at the array end; with ten incoming
	 * pictures, index 9 becomes 10, which is not below the length, so it resets to 0.
	 */
	private OnClickListener mButtonNextOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if( ConfigCallScreenActivity.this.mScreenType == SCREEN_TYPE_INCOMING_CALL ) {
				// Remembered so the catch below can put the index back when the new picture cannot
				// be shown.
				int shownIndex = ConfigCallScreenActivity.this.mIncomingCallScreenArrayIndex;
				ConfigCallScreenActivity.this.mIncomingCallScreenArrayIndex++;
				if( ConfigCallScreenActivity.this.mIncomingCallScreenArrayIndex >= mIncomingCallScreenArray.length ) {
					ConfigCallScreenActivity.this.mIncomingCallScreenArrayIndex = 0;
				}
				
				// A failed decode keeps the previous picture and choice rather than crashing the screen.
				try {
					ConfigCallScreenActivity.this.mImageViewScreenshot.setImageResource(mIncomingCallScreenArray[mIncomingCallScreenArrayIndex]);
				} catch(OutOfMemoryError e) {
					// keep the current image, and its index, if the next one can't be loaded
					ConfigCallScreenActivity.this.mIncomingCallScreenArrayIndex = shownIndex;
				}
				
			} else if(  ConfigCallScreenActivity.this.mScreenType == SCREEN_TYPE_CALL ) {
				// With seven call pictures, index 6 becomes 7 and wraps to 0.
				int shownIndex = ConfigCallScreenActivity.this.mCallScreenArrayIndex;
				ConfigCallScreenActivity.this.mCallScreenArrayIndex++;
				if( ConfigCallScreenActivity.this.mCallScreenArrayIndex >= mCallScreenArray.length ) {
					ConfigCallScreenActivity.this.mCallScreenArrayIndex = 0;
				}
				
				try {
					ConfigCallScreenActivity.this.mImageViewScreenshot.setImageResource(mCallScreenArray[mCallScreenArrayIndex]);
				} catch(OutOfMemoryError e) {
					// keep the current image, and its index, if the next one can't be loaded
					ConfigCallScreenActivity.this.mCallScreenArrayIndex = shownIndex;
				}

			}
			
		}
	};
	
	
	private OnClickListener mButtonCancelOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ConfigCallScreenActivity.this.finish();
		}
	};
	
	private OnClickListener mButtonOKOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// ConfigCallScreenMenuActivity checks for RESULT_OK before deriving a default call
			// screen.
			ConfigCallScreenActivity.this.setResult(Activity.RESULT_OK);
			ConfigCallScreenActivity.this.saveSettings();
			ConfigCallScreenActivity.this.finish();
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Settings.RefreshInterfaceLanguage();
        
        setContentView(R.layout.config_call_screen);
        
        mButtonNext = (Button) this.findViewById(R.id.buttonNext);
        mImageViewScreenshot = (ImageView) this.findViewById(R.id.imageViewScreenSample);
        mButtonCancel = (Button) this.findViewById(R.id.buttonCancel);
        mButtonOK = (Button) this.findViewById(R.id.buttonOK);
        mButtonNext.setOnClickListener(mButtonNextOnClickListener);
        mButtonOK.setOnClickListener(mButtonOKOnClickListener);
        mButtonCancel.setOnClickListener(mButtonCancelOnClickListener);
        
        // The launching intent must carry extras or getExtras returns null. A missing key makes
        // getInt return 0, which selects the incoming-call screen.
        Bundle b = this.getIntent().getExtras();
		mScreenType = b.getInt(PARAM_SCREEN_TYPE);     
		
		this.mAdViewBanner = (AdView) this.findViewById(R.id.adView);
    	
    	// Requests from the emulator and from the device id held in the string resource are marked
    	// as test requests.
    	AdRequest adRequest = new AdRequest.Builder()
    	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
    	.addTestDevice(getString(R.string.admobe_publisher_id))
    	.build();
    	
    	mAdViewBanner.loadAd(adRequest);
        
        // Must come after mScreenType is read, since it branches on it.
        updateFromSettings();
        
        // Only the OK listener replaces this, so Cancel and Back both report RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
    }
    
    /**
     * Shows the saved choice and sets the matching title. The Settings value is used directly as
     * an array index.
     */
    private void updateFromSettings() {
    	if( mScreenType == SCREEN_TYPE_INCOMING_CALL ) {
    		this.mIncomingCallScreenArrayIndex = Settings.IncomingScreenType;
    		this.mImageViewScreenshot.setImageResource(mIncomingCallScreenArray[this.mIncomingCallScreenArrayIndex]);

        	((TextView) this.findViewById(R.id.textViewCategoryTitle)).setText(R.string.config_incoming_call_screen);
    	} else if( mScreenType == SCREEN_TYPE_CALL ) {
    		this.mCallScreenArrayIndex = Settings.CallScreenType;
    		this.mImageViewScreenshot.setImageResource(mCallScreenArray[this.mCallScreenArrayIndex]);

        	((TextView) this.findViewById(R.id.textViewCategoryTitle)).setText(R.string.config_call_screen);
    	}
    }
    
    @Override
    protected void onResume() {
    	
    	mFinishedLoading = true;
    	
        if( mAdViewBanner != null ) mAdViewBanner.resume();
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	if( mAdViewBanner != null ) {
    		// Nulling the field makes the null checks in onPause and onResume skip the destroyed
    		// view.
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
    
	private void saveSettings() {
		if( mFinishedLoading == true ) {
			if( mScreenType == SCREEN_TYPE_INCOMING_CALL ) {
				Settings.IncomingScreenType = mIncomingCallScreenArrayIndex;
			} else if( mScreenType == SCREEN_TYPE_CALL ) {
    			Settings.CallScreenType = mCallScreenArrayIndex;
    		}
			// Runs only when OK is pressed after onResume.
			Settings.SaveSettings();
		}
	}

}

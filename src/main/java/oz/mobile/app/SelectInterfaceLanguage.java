/*
 * Shows a screen where the user picks English or Hebrew as the interface language, and reports the
 * choice through the activity result. onCreate defaults the result to RESULT_CANCELED, so leaving
 * with Back or tapping the language already in use returns cancel. Only tapping a different
 * language updates and saves Settings and switches the result to RESULT_OK before finishing. An ad
 * banner is loaded in onCreate, and its pause, resume and destroy calls follow the activity
 * lifecycle.
 */
package oz.mobile.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import oz.mobile.common.Languages;

public class SelectInterfaceLanguage extends Activity 
{
	/*==============================================================
     * CONSTANTS
     * =============================================================
     */
	private final static String TAG = "SelectInterfaceLanguage";
	
	/*==============================================================
     * VARIABLES
     * =============================================================
     */
	private RelativeLayout mRelativeLayoutEnglish = null;
	private RelativeLayout mRelativeLayoutHebrew = null;
	private AdView mAdViewBanner = null;
	
	private View.OnClickListener mRelativeLayoutEnglishOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Compares against the current language so that picking it again writes nothing and
			// keeps the cancel result.
			if(Settings.UILanguage.compareTo(Languages.LANGUAGE_ENGLISH) != 0)
			{
				Settings.SetInterfaceLanguage(Languages.LANGUAGE_ENGLISH);
				Settings.SaveSettings();
				setResult(Activity.RESULT_OK);
			}
			finish();			
		}
	};
	
	private View.OnClickListener mRelativeLayoutHebrewOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Follows the same rule as the English listener, for LANGUAGE_HEBREW.
			if(Settings.UILanguage.compareTo(Languages.LANGUAGE_HEBREW) != 0)
			{
				Settings.SetInterfaceLanguage(Languages.LANGUAGE_HEBREW);
				Settings.SaveSettings();
				setResult(Activity.RESULT_OK);
			}
			finish();			
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Runs before setContentView, so the layout is inflated after the language has been
        // refreshed.
        Settings.RefreshInterfaceLanguage();
        
        setContentView(R.layout.select_ui_language);
        
        setResult(Activity.RESULT_CANCELED);
        
        mRelativeLayoutEnglish = (RelativeLayout)findViewById(R.id.relativeLayoutEnglish);
        
        mRelativeLayoutHebrew = (RelativeLayout)findViewById(R.id.relativeLayoutHebrew);
        
        mAdViewBanner = (AdView)findViewById(R.id.adView);
        // Marks the emulator and the device ID from a string resource as test devices for this
        // request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(
				AdRequest.DEVICE_ID_EMULATOR).addTestDevice(
				getString(R.string.admobe_publisher_id)).build();

		// Start loading the ad.
        mAdViewBanner.loadAd(adRequest);
        
        mRelativeLayoutEnglish.setOnClickListener(mRelativeLayoutEnglishOnClickListener);
        
        mRelativeLayoutHebrew.setOnClickListener(mRelativeLayoutHebrewOnClickListener);
    }
    
    /*==============================================================
     * PRIVATE FUNCTIONS
     * =============================================================
     */
    private void updateFromSettings()
    {
    }
    
    @Override
	protected void onResume() 
	{
    	updateFromSettings();
    	
    	if(mAdViewBanner != null)
		{
			mAdViewBanner.resume();
		}
		
		super.onResume();
	}
    
    @Override
	protected void onDestroy() 
    {
    	if(mAdViewBanner != null)
		{
    		mAdViewBanner.destroy();
    		// Cleared so the null checks in onPause and onResume skip the released banner.
    		mAdViewBanner = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		if(mAdViewBanner != null)
		{
			mAdViewBanner.pause();
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

}

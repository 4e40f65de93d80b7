package oz.mobile.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import oz.mobile.common.AudioPlayer;
import oz.mobile.common.Stopwatch;

/*************************************************************************************************
  This activity emulates an outgoing call, taking into consideration differences in screen layouts 
  and voice call styles of Samsung Galaxy S, Android 4.0 (ICS), Android 3.0 (Samsung Galaxy Note) and Sony Xperia screens.
 *************************************************************************************************/

public class CallActivity extends Activity implements SensorEventListener
{
	public final static int SCREEN_TYPE_GALAXY_S = 0;
	public final static int SCREEN_TYPE_ICS = 1;
	public final static int SCREEN_TYPE_SDK_3_US = 2;	//Galaxy Note or Galaxy Tab
	public final static int SCREEN_TYPE_SDK_3_PLUS = 3;	//Galaxy Note or Galaxy Tab
	public final static int SCREEN_TYPE_SONY_EXPERIA = 4;	//Sony Experia
	public final static int SCREEN_TYPE_HTC_ONE = 5;	//HTC One
	public final static int SCREEN_TYPE_LG_KITKAT = 6;	//LG Kitkat
	
	private static final String TAG = "CallActivity";
	private Activity mActivity				= null;
	private Timer mTimerStopper;
	private boolean mUsingSpeaker			= false;
	private boolean mIsMute					= false;
	private Stopwatch mStopwatch			= null;
	private TextView mTextViewDuration		= null;
	private Timer mTimerSanity				= null;
	private ImageView mImageViewMute		= null;
	private ImageView mImageViewEndCall		= null;
	private ImageView mImageViewSpeaker		= null;
	private TextView mTextViewVoiceCall		= null;
	private TextView mTextViewAddCall		= null;
	private TextView mTextViewHold			= null;
	private TextView mTextViewKeypad		= null;
	private TextView mTextViewEndCall		= null;
	private TextView mTextViewBluetooth		= null;
	private TextView mTextViewMute			= null;
	private TextView mTextViewSpeaker		= null;
	private TextView mTextViewContactName	= null;
	private TextView mTextViewPhoneNumber	= null;
	private TextView mTextViewCellphoneProvider = null;
	private ImageView mImageViewContactImage = null;
	private RelativeLayout mRelativeLayoutEndCall = null;
	private String mContactName 			= null;
	private PowerManager.WakeLock mWakeLock	= null;
	private int mScreenType					= SCREEN_TYPE_GALAXY_S;
	private long mCallStartDate				= 0L;
	private String mPhoneNumber 			= null;
	private LinearLayout mLinearLayoutMain100 = null;
    private LinearLayout mLinearLayoutTopScreen = null;
    private RelativeLayout mRelativeLayoutTopScreen = null;
    private LinearLayout mLinearLayoutButtonsRow2 = null;
    private RelativeLayout mRelativeLayoutCall = null;
    private RelativeLayout mRelativeLayoutButtons = null;
    private View mLinearLayoutMute = null;
    private View mLinearLayoutSpeaker = null;
	
	private SensorManager mSensorManager = null;
	private Sensor mProximitySensor = null;
		
	private AudioManager mAudioManagerMode = null;
	/**
	 * Ringer modes are non-negative, so -100 means getRingerMode was never read. stopConversation
	 * then leaves the ringer untouched.
	 */
	private int mOriginalAudioManagerMode = -100;	//not read yet
	private ScheduleTask mTask = null;

	/*************************************************************************************************
	 * The following events listeners implement the mute and speaker buttons. The mute action
	 * is not implemented; it just changes the corresponding graphics.
	 *************************************************************************************************/

	//Mute/Unmute
	View.OnClickListener mMuteOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			if (mIsMute)
			{
				switch(mScreenType)		//change graphic according to which screen type is selected
				{
					case SCREEN_TYPE_GALAXY_S:
						mImageViewMute.setBackgroundResource(R.drawable.call_bottom_button_off);
						break;
					// This screen type has no mute graphic; only the flag changes.
					case SCREEN_TYPE_ICS:
						break;
					case SCREEN_TYPE_SDK_3_US:
						mImageViewMute.setBackgroundResource(R.drawable.button_mute_2_off);
						break;
					case SCREEN_TYPE_SDK_3_PLUS:
						mImageViewMute.setBackgroundResource(R.drawable.button_mute_2_off);
						break;
					case SCREEN_TYPE_SONY_EXPERIA:
						// One background image covers all four mute and speaker combinations. This
						// picks the image using the current speaker flag together with the new
						// mute state.
						if (mUsingSpeaker)
							mRelativeLayoutButtons.setBackgroundResource(R.drawable.call_5_buttons_speaker);
						else
							mRelativeLayoutButtons.setBackgroundResource(R.drawable.call_5_buttons);
						break;
					case SCREEN_TYPE_HTC_ONE:
						mImageViewMute.setImageResource(R.drawable.call_6_mute);
						break;
                    case SCREEN_TYPE_LG_KITKAT:
                        mImageViewMute.setImageResource(R.drawable.ic_call_screen_7_mute);
                        break;
				
					default:
						// Any screen type outside the seven constants ends the whole process here
						// and in every other switch on mScreenType.
						System.exit(0);		//invalid screen type, commit suicide
						break;
				}
				// The flag flips only after the switch, because the switch reads the old state to
				// choose the new graphic.
				mIsMute = false;
			}
			else
			{
				switch(mScreenType)
				{
					case SCREEN_TYPE_GALAXY_S:
						mImageViewMute.setBackgroundResource(R.drawable.call_bottom_button_on);
						break;
					case SCREEN_TYPE_ICS:
						break;
					case SCREEN_TYPE_SDK_3_US:
						mImageViewMute.setBackgroundResource(R.drawable.button_mute_2_on);
						break;
					case SCREEN_TYPE_SDK_3_PLUS:
						mImageViewMute.setBackgroundResource(R.drawable.button_mute_2_on);
						break;
					case SCREEN_TYPE_SONY_EXPERIA:
						if (mUsingSpeaker)
							mRelativeLayoutButtons.setBackgroundResource(R.drawable.call_5_buttons_speaker_mute);
						else
							mRelativeLayoutButtons.setBackgroundResource(R.drawable.call_5_buttons_mute);
						break;
					case SCREEN_TYPE_HTC_ONE:
						mImageViewMute.setImageResource(R.drawable.call_6_mute_active);
						break;
                    case SCREEN_TYPE_LG_KITKAT:
                        mImageViewMute.setImageResource(R.drawable.ic_call_screen_7_mute_on);
                        break;
					default:
						System.exit(0);		//invalid screen type
						break;
				}
				mIsMute = true;
			}
		}
	};
	
	//Speaker on/off
	View.OnClickListener mSpeakerOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			if (mUsingSpeaker)
			{
				AudioPlayer.getInstance(Settings.AppContext).setSoundOutput(AudioPlayer.SOUND_OUTPUT_EARPIECE);	//use headphones
				switch(mScreenType)		//use appropriate graphic according to selected screen type
				{
					case SCREEN_TYPE_GALAXY_S:
						mImageViewSpeaker.setBackgroundResource(R.drawable.call_bottom_button_off);
						break;
					case SCREEN_TYPE_ICS:
						mImageViewSpeaker.setImageResource(R.drawable.call_screen_ics_speaker);
						break;
					case SCREEN_TYPE_SDK_3_US:
						mImageViewSpeaker.setBackgroundResource(R.drawable.button_speaker_2_off);
						break;
					case SCREEN_TYPE_SDK_3_PLUS:
						mImageViewSpeaker.setBackgroundResource(R.drawable.button_speaker_2_off);
						break;
					case SCREEN_TYPE_SONY_EXPERIA:
						// Reads the mute flag, so that both the mute and speaker toggles choose
						// from the same four combined images.
						if (mIsMute)
							mRelativeLayoutButtons.setBackgroundResource(R.drawable.call_5_buttons_mute);
						else
							mRelativeLayoutButtons.setBackgroundResource(R.drawable.call_5_buttons);
						break;
					case SCREEN_TYPE_HTC_ONE:
						mImageViewSpeaker.setImageResource(R.drawable.call_6_speaker);
						break;
                    case SCREEN_TYPE_LG_KITKAT:
                        mImageViewSpeaker.setImageResource(R.drawable.ic_call_screen_7_speaker);
                        break;
					default:
						System.exit(0);		//invalid screen type
						break;
				}
				mUsingSpeaker = false;
			}
			else
			{
				AudioPlayer.getInstance(Settings.AppContext).setSoundOutput(AudioPlayer.SOUND_OUTPUT_NORMAL);	//use phone's speaker
				switch(mScreenType)
				{
					case SCREEN_TYPE_GALAXY_S:
						mImageViewSpeaker.setBackgroundResource(R.drawable.call_bottom_button_on);
						break;
					case SCREEN_TYPE_ICS:
						mImageViewSpeaker.setImageResource(R.drawable.call_screen_ics_speaker_on);
						break;
					case SCREEN_TYPE_SDK_3_US:
						mImageViewSpeaker.setBackgroundResource(R.drawable.button_speaker_2_on);
						break;
					case SCREEN_TYPE_SDK_3_PLUS:
						mImageViewSpeaker.setBackgroundResource(R.drawable.button_speaker_2_on);
						break;
					case SCREEN_TYPE_SONY_EXPERIA:
						if (mIsMute)
							mRelativeLayoutButtons.setBackgroundResource(R.drawable.call_5_buttons_speaker_mute);
						else
							mRelativeLayoutButtons.setBackgroundResource(R.drawable.call_5_buttons_speaker);
						break;
					case SCREEN_TYPE_HTC_ONE:
						mImageViewSpeaker.setImageResource(R.drawable.call_6_speaker_active);
						break;
                    case SCREEN_TYPE_LG_KITKAT:
                        mImageViewSpeaker.setImageResource(R.drawable.ic_call_screen_7_speaker_on);
                        break;
					default:
						System.exit(0);		//invalid screen type
						break;
				}
				mUsingSpeaker = true;
			}
		}
	};
	
	//Sony Xperia: speaker and mute share one buttons image, pick the button by the touch position
	View.OnTouchListener mButtonsOnTouchListener = new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event) 
		{
			v.performClick();
			if (event.getActionIndex() == 0)
			{
				// The shared image is split into quarters by x position. With a width of 400, x
				// between 100 and 200 toggles the speaker and x between 200 and 300 toggles mute.
				// Exactly 200 and the outer quarters do nothing. The integer divisions truncate
				// for widths that are not multiples of 4.
				if (event.getX() < v.getWidth() / 2 && event.getX() > v.getWidth() / 4)
				{
					mSpeakerOnClickListener.onClick(v); 
				}
				else if (event.getX() > v.getWidth() / 2 && event.getX() < v.getWidth() / 4 * 3)
				{
					mMuteOnClickListener.onClick(v); 
				}
			}
			
			// Returning false leaves the event unconsumed, so the view's own touch handling still
			// runs.
			return false;
		}
	};


	/*************************************************************************************************
	 * Event listener for the End Call image.
	 * 
	 *************************************************************************************************/
	View.OnClickListener mImageViewEndCallOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			finish();		//end activity
			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mActivity = this;		//will be accessible from within listeners
		
		// Must be called before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		//Hide the title bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN 
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 			//show over the lock screen
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON 
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN 
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 			//show over the lock screen
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON 
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// The starting intent must carry a ScheduleTask under PARAM_TASK. Otherwise mTask is null and
		// the getPhoneNumber call below throws.
		mTask = (ScheduleTask)this.getIntent().getSerializableExtra(IncommingCallActivity.PARAM_TASK);		//get intent, which contains call's data
		
		// This value selects the layout and every per-screen branch in the activity, and it must
		// be one of the SCREEN_TYPE constants.
		mScreenType = Settings.CallScreenType;		//choose screen type (screen layout)
		
		//set layout according to chosen screen type
		switch(mScreenType)
		{
			case SCREEN_TYPE_GALAXY_S:
				setContentView(R.layout.call);
				break;
			case SCREEN_TYPE_ICS:
				setContentView(R.layout.call2);
				break;
			case SCREEN_TYPE_SDK_3_US:
				setContentView(R.layout.call3);
				break;
			case SCREEN_TYPE_SDK_3_PLUS:
				setContentView(R.layout.call4);
				break;
			case SCREEN_TYPE_SONY_EXPERIA:
				setContentView(R.layout.call5);
				break;
			case SCREEN_TYPE_HTC_ONE:
				setContentView(R.layout.call6);
				break;
            case SCREEN_TYPE_LG_KITKAT:
                setContentView(R.layout.call7);
                break;
			default:
				System.exit(0);		//invalid screen type, commit suicide
				break;
		}
		
		//Initialize graphics
		mTextViewCellphoneProvider = (TextView)findViewById(R.id.textViewCellphoneProvider);
		mTextViewPhoneNumber = (TextView)findViewById(R.id.textViewContactPhoneNumber);
		mImageViewMute = (ImageView)this.findViewById(R.id.imageViewMute);
		mImageViewEndCall = (ImageView)this.findViewById(R.id.imageViewEndCall);
		mImageViewSpeaker = (ImageView)this.findViewById(R.id.imageViewSpeaker);
		
		mTextViewVoiceCall = (TextView)this.findViewById(R.id.textViewCallType);
		mTextViewAddCall = (TextView)this.findViewById(R.id.textViewButtonAddCall);
		mTextViewHold = (TextView)this.findViewById(R.id.textViewHold);
		mTextViewKeypad = (TextView)this.findViewById(R.id.textViewButtonKeypad);
		mTextViewEndCall = (TextView)this.findViewById(R.id.textViewButtonEndCall);
		mTextViewBluetooth = (TextView)this.findViewById(R.id.textViewButtonBluetooth);
		mTextViewMute = (TextView)this.findViewById(R.id.textViewButtonMute);
		mTextViewSpeaker = (TextView)this.findViewById(R.id.textViewButtonSpeaker);
		mTextViewContactName = (TextView)this.findViewById(R.id.textViewContactName);
		mTextViewDuration = (TextView)this.findViewById(R.id.textViewDuration);

		mImageViewContactImage = (ImageView)this.findViewById(R.id.imageViewContactImage);
		
        mLinearLayoutMain100 = (LinearLayout)this.findViewById(R.id.LinearLayoutMain100);
        mLinearLayoutTopScreen = (LinearLayout)this.findViewById(R.id.linearLayoutTopScreen);
        mLinearLayoutButtonsRow2 = (LinearLayout)this.findViewById(R.id.linearLayoutButtonsRow2);
        mRelativeLayoutTopScreen = (RelativeLayout)this.findViewById(R.id.relativeLayoutTopScreen);
        mRelativeLayoutCall = (RelativeLayout)this.findViewById(R.id.relativeLayoutCall);
        mRelativeLayoutButtons = (RelativeLayout)findViewById(R.id.relativeLayoutButtonsRow2);
        mLinearLayoutMute = findViewById(R.id.linearLayoutMute);
        mLinearLayoutSpeaker = findViewById(R.id.linearLayoutSpeaker);


		
        // The SCREEN_TYPE_LG_KITKAT layout wires end-call and speaker on other views in the switch
        // below. The null checks cover layouts that lack these image views.
        if(mScreenType != SCREEN_TYPE_LG_KITKAT)
        {
        	if (mImageViewEndCall != null)
            	mImageViewEndCall.setOnClickListener(mImageViewEndCallOnClickListener);	//Set event listener for the end-call click event

        	if (mImageViewSpeaker != null)
            	mImageViewSpeaker.setOnClickListener(mSpeakerOnClickListener);	//Set event listener for the "use speaker" click event
        }
        
		//for Logging
		mCallStartDate = System.currentTimeMillis();
		mPhoneNumber = mTask.getPhoneNumber();
		
		//configure screen (graphics and listeners)
		switch(mScreenType)
		{
			// No null check here, so the call, call3 and call4 layouts must contain imageViewMute.
			case SCREEN_TYPE_GALAXY_S:
				mImageViewMute.setOnClickListener(mMuteOnClickListener);	//Set event listener for the Mute/Unmute click event
				break;
			case SCREEN_TYPE_ICS:
				// mRelativeLayoutEndCall is only assigned in these branches. For the other screen
				// types it stays null, which turnScreenOff and turnScreenOn allow for.
				mRelativeLayoutEndCall = (RelativeLayout)this.findViewById(R.id.relativeLayoutEndCall);
				mRelativeLayoutEndCall.setOnClickListener(mImageViewEndCallOnClickListener);
				break;
			case SCREEN_TYPE_SDK_3_US:
				mImageViewMute.setOnClickListener(mMuteOnClickListener);	//Set event listener for the Mute/Unmute click event
				break;
			case SCREEN_TYPE_SDK_3_PLUS:
				mImageViewMute.setOnClickListener(mMuteOnClickListener);	//Set event listener for the Mute/Unmute click event
				break;
			case SCREEN_TYPE_SONY_EXPERIA:
				mRelativeLayoutEndCall = (RelativeLayout)this.findViewById(R.id.relativeLayoutEndCall);
				mRelativeLayoutEndCall.setOnClickListener(mImageViewEndCallOnClickListener);
				mRelativeLayoutButtons.setOnTouchListener(mButtonsOnTouchListener);
				break;
			case SCREEN_TYPE_HTC_ONE:
				mRelativeLayoutEndCall = (RelativeLayout)this.findViewById(R.id.relativeLayoutEndCall);
				mRelativeLayoutEndCall.setOnClickListener(mImageViewEndCallOnClickListener);
				mLinearLayoutMute.setOnClickListener(mMuteOnClickListener);
				mLinearLayoutSpeaker.setOnClickListener(mSpeakerOnClickListener);
				// Only this screen type shows the number in the phone-number view.
				// SCREEN_TYPE_SDK_3_PLUS shows it in the call-type view instead, in loadLanguage.
				if (mPhoneNumber != null)
					mTextViewPhoneNumber.setText(mPhoneNumber);
				break;
            case SCREEN_TYPE_LG_KITKAT	:
                // This layout uses other ids, so the views found above are replaced before
                // listeners are attached.
                mLinearLayoutMute = findViewById(R.id.relativeLayoutMute);
                mLinearLayoutSpeaker = findViewById(R.id.relativeLayoutSpeaker);
                mLinearLayoutMute.setOnClickListener(mMuteOnClickListener);
                mLinearLayoutSpeaker.setOnClickListener(mSpeakerOnClickListener);
                mRelativeLayoutEndCall = (RelativeLayout)this.findViewById(R.id.relativeLayoutEndCall);
                mRelativeLayoutEndCall.setOnClickListener(mImageViewEndCallOnClickListener);
                break;
            
			default:
				System.exit(0);		//invalid screen type
				break;
		}
		

		
		//apply phrases in local language
		loadLanguage();
		
		//start showing duration
		//Timer event
		mStopwatch = new Stopwatch(); 
		mStopwatch.start();
		// TimerTask runs on this timer's own thread, not the UI thread.
		mTimerStopper = new Timer("CallDurationTimer");
		// mUpdateDurationTask can be scheduled only once, which is why it is scheduled from
		// onCreate alone.
		mTimerStopper.schedule(mUpdateDurationTask, 100, 200);	//fire every 200ms, starting in 100ms
		
    	mContactName = mTask.getContactName();
    	// Not null-checked, so every layout must contain textViewContactName.
    	mTextViewContactName.setText(mContactName);
    	
    	displayContactImage();
		
    	//Start playing the conversation sounds.
		//Keep in mind that the conversation will not necessarily start exactly at the moment that the phone "rings".
		//Designers of this application may randomly include empty spaces of time in conversations, so 
		//there may be some silence or noise until two people "start" talking. 
    	startPlayingConversation();
    	
    	
    	
    	//get distance sensor
    	mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
    	mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);        
    	// On a device without a proximity sensor, mProximitySensor is null, registration fails,
    	// and the screen is never dimmed.
    	mSensorManager.registerListener(this, mProximitySensor , SensorManager.SENSOR_DELAY_NORMAL); 

	}
	
	/**
	 * Hides the content and dims the window instead of powering the display off, so the activity
	 * and audio keep running.
	 */
	private void turnScreenOff() {
		switch (mScreenType) {
		case SCREEN_TYPE_GALAXY_S:
			if (mLinearLayoutTopScreen != null)
				mLinearLayoutTopScreen.setVisibility(View.INVISIBLE);
			if (mLinearLayoutMain100 != null)
				mLinearLayoutMain100.setVisibility(View.INVISIBLE);
			break;
		case SCREEN_TYPE_ICS:
			if (mRelativeLayoutEndCall != null)
				mRelativeLayoutEndCall.setVisibility(View.INVISIBLE);
			if (mLinearLayoutButtonsRow2 != null)
				mLinearLayoutButtonsRow2.setVisibility(View.INVISIBLE);
            if (mRelativeLayoutTopScreen != null)
                mRelativeLayoutTopScreen.setVisibility(View.INVISIBLE);
			break;
		case SCREEN_TYPE_SDK_3_US:
			if (mRelativeLayoutTopScreen != null)
				mRelativeLayoutTopScreen.setVisibility(View.INVISIBLE);
			if (mLinearLayoutMain100 != null)
				mLinearLayoutMain100.setVisibility(View.INVISIBLE);
			break;
		case SCREEN_TYPE_SDK_3_PLUS:
			if (mRelativeLayoutTopScreen != null)
				mRelativeLayoutTopScreen.setVisibility(View.INVISIBLE);
			if (mLinearLayoutMain100 != null)
				mLinearLayoutMain100.setVisibility(View.INVISIBLE);
			break;
		case SCREEN_TYPE_SONY_EXPERIA:
			if (mRelativeLayoutCall != null)
				mRelativeLayoutCall.setVisibility(View.INVISIBLE);
			break;
		case SCREEN_TYPE_HTC_ONE:
			if (mRelativeLayoutCall != null)
				mRelativeLayoutCall.setVisibility(View.INVISIBLE);
			break;
		case SCREEN_TYPE_LG_KITKAT:
			if (mRelativeLayoutTopScreen != null)
				mRelativeLayoutTopScreen.setVisibility(View.INVISIBLE);
			if (mLinearLayoutMain100 != null)
				mLinearLayoutMain100.setVisibility(View.INVISIBLE);
			break;
		default:
			System.exit(0);		//invalid screen type
			break;
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// 0.01 is 1% of full brightness, applied only while this window is showing.
		lp.screenBrightness = 0.01F;
		getWindow().setAttributes(lp);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	private void turnScreenOn() {
		switch (mScreenType) {
		case SCREEN_TYPE_GALAXY_S:
			if (mLinearLayoutTopScreen != null)
				mLinearLayoutTopScreen.setVisibility(View.VISIBLE);
			if (mLinearLayoutMain100 != null)
				mLinearLayoutMain100.setVisibility(View.VISIBLE);
			break;
		case SCREEN_TYPE_ICS:
			if (mRelativeLayoutEndCall != null)
				mRelativeLayoutEndCall.setVisibility(View.VISIBLE);
			if (mLinearLayoutButtonsRow2 != null)
				mLinearLayoutButtonsRow2.setVisibility(View.VISIBLE);
            if (mRelativeLayoutTopScreen != null)
                mRelativeLayoutTopScreen.setVisibility(View.VISIBLE);
			break;
		case SCREEN_TYPE_SDK_3_US:
		case SCREEN_TYPE_SDK_3_PLUS:
			if (mRelativeLayoutTopScreen != null)
				mRelativeLayoutTopScreen.setVisibility(View.VISIBLE);
			if (mLinearLayoutMain100 != null)
				mLinearLayoutMain100.setVisibility(View.VISIBLE);
			break;
		case SCREEN_TYPE_SONY_EXPERIA:
			if (mRelativeLayoutCall != null)
				mRelativeLayoutCall.setVisibility(View.VISIBLE);
			break;
		case SCREEN_TYPE_HTC_ONE:
			if (mRelativeLayoutCall != null)
				mRelativeLayoutCall.setVisibility(View.VISIBLE);
			break;
		case SCREEN_TYPE_LG_KITKAT:
			if (mRelativeLayoutTopScreen != null)
				mRelativeLayoutTopScreen.setVisibility(View.VISIBLE);
			if (mLinearLayoutMain100 != null)
				mLinearLayoutMain100.setVisibility(View.VISIBLE);
			break;
		default:
			System.exit(0);		//invalid screen type
			break;
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Hands brightness back to the system setting.
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(lp);
		// Keeps FLAG_FULLSCREEN, as set in onCreate.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	//get all phrases in "call" activity in local language
	private void loadLanguage()
	{
		if (mTextViewMute != null)
			mTextViewMute.setText(Settings.LNG_Mute);
		if (mTextViewSpeaker != null)
			mTextViewSpeaker.setText(Settings.LNG_Speaker);
		if (mTextViewAddCall != null)
			mTextViewAddCall.setText(Settings.LNG_AddCall);
		if (mTextViewBluetooth != null)
			mTextViewBluetooth.setText(Settings.LNG_Bluetooth);
		if (mTextViewEndCall != null)
			mTextViewEndCall.setText(Settings.LNG_EndCall);
		if (mTextViewHold != null)
			mTextViewHold.setText(Settings.LNG_Hold);
		if (mTextViewKeypad != null)
			mTextViewKeypad.setText(Settings.LNG_Keypad);
		if (mTextViewVoiceCall != null)
			mTextViewVoiceCall.setText(Settings.LNG_VoiceCall);
		
		// Runs after the label is set so that the number replaces it. It is not null-checked, so
		// the call4 layout must have textViewCallType.
		if (mScreenType == SCREEN_TYPE_SDK_3_PLUS && mPhoneNumber != null) //SDK3
			mTextViewVoiceCall.setText(mPhoneNumber);
		
		if (mTextViewCellphoneProvider != null)
			mTextViewCellphoneProvider.setText(Settings.LNG_CellphoneProvider);
	}

	/*
	 * displays the user's contact image, or set the default one (according to screen type) if not available.
	 * */
	private void displayContactImage()
	{
		if (mImageViewContactImage != null)
		{
			// With a URI, only a NullPointerException falls back to the per-screen default image.
			// Without a URI, only three screen types get a default here; the rest keep whatever
			// the layout shows.
			if (mTask.getContactImageURI() != null)
			{						
				try
				{
		    		//set the user's contact image
					mImageViewContactImage.setBackgroundDrawable(null);	//first set background to null, and then the image.
					mImageViewContactImage.setImageURI(Uri.parse(mTask.getContactImageURI()));
				}
				catch(NullPointerException e)
				{
					switch(mScreenType)
					{
						case SCREEN_TYPE_GALAXY_S:
							mImageViewContactImage.setImageResource(R.drawable.call_contact_image);
							break;
						case SCREEN_TYPE_ICS:
							mImageViewContactImage.setImageResource(R.drawable.call_ics_default_contact);
							break;
						case SCREEN_TYPE_SDK_3_US:
							mImageViewContactImage.setImageResource(R.drawable.call_2_default_contact);
							break;
						case SCREEN_TYPE_SDK_3_PLUS:
							mImageViewContactImage.setImageResource(R.drawable.call_2_default_contact);
							break;
						case SCREEN_TYPE_SONY_EXPERIA:
							mImageViewContactImage.setImageResource(R.drawable.incoming_call_6_contact);
							break;
						case SCREEN_TYPE_HTC_ONE:
							mImageViewContactImage.setImageResource(R.drawable.incoming_call_6_contact);
							break;
                        case SCREEN_TYPE_LG_KITKAT:
                            mImageViewContactImage.setImageResource(R.drawable.incoming_call_9_default_contact);
                            break;
						default:
							System.exit(0);		//invalid screen type
							break;
					}
					
					e.printStackTrace();
				}
			}
			else	//no contact graphic, just use the phone graphic
			{
				if (mScreenType == SCREEN_TYPE_ICS)
					mImageViewContactImage.setImageResource(R.drawable.call_ics_default_contact);
				else if (mScreenType == SCREEN_TYPE_GALAXY_S)
					mImageViewContactImage.setImageResource(R.drawable.call_contact_image);
				else if (mScreenType == SCREEN_TYPE_SDK_3_US)
					mImageViewContactImage.setImageResource(R.drawable.call_2_default_contact);
			}
		}
	}
	
    /*************************************************************************************************
     * Randomly picks one of the selected conversations and starts playing it.
     * 
     *************************************************************************************************/
    
    public void startPlayingConversation()
    {
    	int selectedSound = 0;
    	Random r = new Random();
    	// The bit index of each set bit identifies one conversation.
    	long sounds = mTask.getConversations();		//get selected conversation (conversation characteristics are saved in a long variable, 
    												//where each bit represents a sound).
    	AudioPlayer.getInstance(Settings.AppContext).Stop();	//stop current playing, if any

		//start with the speaker off
		AudioPlayer.getInstance(Settings.AppContext).setSoundOutput(AudioPlayer.SOUND_OUTPUT_EARPIECE);
		
		//Set stream for volume buttons to control volume of the voice call (I think this affects the current active activity only, as
		//all activities are usually on the same thread).
		try
		{
			// Makes the hardware volume keys adjust the stream chosen by setSoundOutput.
			setVolumeControlStream(AudioPlayer.getInstance(Settings.AppContext).getSoundOutputType());
		}
		catch(Exception e)
		{
			//catch IllegalStateException which can happen if the player hasn't been initialized/setup.
		}
		
		//silence the ringer during the call
		mAudioManagerMode = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		if (mAudioManagerMode != null)
		{
			try
			{
				// The mode is saved before silencing so stopConversation can put it back.
				mOriginalAudioManagerMode = mAudioManagerMode.getRingerMode();
				if (mOriginalAudioManagerMode >= 0)
					mAudioManagerMode.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
			catch(Exception e) {}			
		}
		
		if (sounds != 0L)
		{
	    	// Picks the n-th set bit of the mask, with n drawn uniformly from 0 to bitCount-1, so
	    	// every selected conversation is equally likely. For example, sounds = 0b10110 has
	    	// bits 1, 2 and 4 set, so bitCount is 3. If n is 2, the loop skips bit 1 (n becomes 1)
	    	// and bit 2 (n becomes 0), then lands on bit 4. The enclosing check on sounds != 0 is
	    	// required, because nextInt(0) would throw.
	    	selectedSound = r.nextInt(Long.bitCount(sounds));	//selectedSound: randomly, 0 to #ofSelected conversations
	    	//find which conversation (bit index) corresponds to selectedSound (random number)
	    	for (int i = 0; i < 64; i++)
	    	{
	    		if ((sounds & (0x01L << i)) != 0L)
	    		{
	    			if (selectedSound == 0)
	    			{
	    				selectedSound = i;	//Conversation found
	    				break;
	    			}
	    			else
	    			{
	    				selectedSound--;
	    			}
	    		}
	    	}
	    	
	    	// Bit indexes below SoundList.length are built-in resources; higher indexes continue
	    	// into CustomConversationsList. For example, with 10 built-in sounds, bit 12 plays
	    	// custom entry 2. A custom pick plays nothing when external storage is not mounted.
	    	if (selectedSound < Settings.SoundList.length)	//sound resource
			{
				AudioPlayer.getInstance(Settings.AppContext).Play(Settings.SoundList[selectedSound], true, true);
			}
	    	else	//it's a custom sound
	    	{
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					String audioFile = Settings.CustomConversationsList.get(selectedSound - Settings.SoundList.length);
					AudioPlayer.getInstance(Settings.AppContext).PlayURI(Uri.parse(audioFile), true, true);		//play external sound
				}
	    	}
		}
    }
   
    @Override
    protected void onResume()
    {
    	// The wake lock is taken once and held until onDestroy.
    	keepCPUOn();	//make sure CPU is always on (even if screen is turned off), or heavy load can crash the conversation.
    	
    	//run a sanity timer that will trigger intermittently to make sure user doesn't exit
    	//the activity (i.e., maybe through task manager, or by "clicking" the phone's Home button) without actually finishing call.
    	if (mTimerSanity != null)
    		mTimerSanity.cancel();	//the timer of an earlier resume
    	mTimerSanity = new Timer("CallSanityTimer");
    	// This runs on the timer thread. If any other activity is on top, such as the home screen
    	// or another app, the call ends and is logged. The 3000 ms delay gives this activity time
    	// to reach the top first.
    	mTimerSanity.schedule(new TimerTask()
    							{ 
    								@Override 
    								public void run() 
    								{
    									ActivityManager taskList = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);
    									// getRunningTasks(1) returns at most the frontmost task.
    									List<ActivityManager.RunningTaskInfo> RunningTasks = taskList.getRunningTasks(1);
    									try
    									{
		    										String currentActivity = RunningTasks.get(0).topActivity.getClassName();
		    										if (!currentActivity.equals(CallActivity.class.getName()))
		    										{
		    											stopConversation();
		    											finish();
		    											// Cancels this TimerTask so the check stops after
		    											// ending the call.
		    											cancel();	//stop timer
		    										}									
    									}
    									catch(NullPointerException e) {}	//if RunningTasks is null, don't do anything.
    								} 
    							},
     					   3000, 500);	//will run first after 3000ms, then every 500ms
    	

    	
    	super.onResume();
    }
    
    /*********************************
     * Make sure CPU won't go offline, even if screen is off. If CPU going off-line while the call is running, 
     * then the call will not work nicely (typically the voice will choke), specially if the CPU is busy doing 
     * other stuff. 
     ********************************/
    private void keepCPUOn()
    {
    	// Repeated onResume calls reuse the first lock instead of acquiring another.
    	if (mWakeLock == null)
    	{
	        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        // PARTIAL_WAKE_LOCK keeps only the CPU awake.
	        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "keepCPUPartialOn" );	//will only keep CPU awake, screen will still go off
	        mWakeLock.acquire();
    	}
    }
    
    
    @Override
    protected void onDestroy()
    {
    	// Must run before the sanity timer is cleared below. stopConversation only restores the
    	// ringer and logs while mTimerSanity is still non-null.
    	stopConversation();
    	
		//Remove duration timer
		if (mTimerStopper != null)
		{
			mTimerStopper.cancel();
			mTimerStopper = null;
		}
		
		//Remove sanity timer
		if (mTimerSanity != null)
		{
			mTimerSanity.cancel();
			mTimerSanity.purge();
			mTimerSanity = null;
		}
		
		//restore default sound output
		AudioPlayer.getInstance(Settings.AppContext).setSoundOutput(AudioPlayer.SOUND_OUTPUT_NORMAL);

		if (mWakeLock != null)
		{
			mWakeLock.release();
			mWakeLock = null;	
		}
		
		// Without this the sensor manager keeps calling a destroyed activity.
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this); 
		
		super.onDestroy();	
    }

    private void stopConversation()
    {
		//Stop playing Media sound directly
    	AudioPlayer.getInstance(Settings.AppContext).Stop();
    	AudioPlayer.getInstance(Settings.AppContext).setSoundOutput(AudioPlayer.SOUND_OUTPUT_NORMAL);	//restore default sound output
		
		//Imitate end-of-call

		if (mTimerSanity != null)	//don't log more than once.
		{
			mTimerSanity.cancel();	//stop sanity timer
			mTimerSanity.purge();
			mTimerSanity = null;
			
			if (mAudioManagerMode != null)
			{
				try
				{
					if (mOriginalAudioManagerMode >= 0)
						mAudioManagerMode.setRingerMode(mOriginalAudioManagerMode);	//return ringer mode to what it was
				}
				catch(Exception e) {}
			}

			if (Settings.LogCall)
			{	
				// Logged as an incoming call. The duration runs from mCallStartDate, set in onCreate,
				// until this call.
				InsertPlaceholderCall(mActivity, mActivity.getContentResolver(), mCallStartDate, mContactName, mPhoneNumber, CallLog.Calls.INCOMING_TYPE);
			}
		}
    }


    /**********************************************************
     * InsertPlaceholderCall()
     * Insert a call into the phone's call log. No actual phone call will be performed (these are placeholder calls).
     * 
     * @param c					Calling context (could be anything)
     * @param contentResolver	ContentResolver required in order to access the phone's CallLog content
     * @param date				Time when call started in milliseconds since 1/1/1970.
     * @param name				Caller's name: this can be anything, not necessarily an actual contact. It is used as the number
     * when no phone number is given or the number is the default one.
     * @param number			Caller's phone number.
     * @param callType			Type of call: incoming = 1, outgoing = 2, missed = 3.     
     **********************************************************/
    public static void InsertPlaceholderCall(Context c, ContentResolver contentResolver, long date, String name, String number, int callType)
    {
		if (contentResolver != null)
		{
	    	ContentValues values = new ContentValues();
	    	
			//number
			String phoneNumber = number;
			// A null number or the default-number string is replaced by the name. If both are
			// null, an empty number is stored.
			if (phoneNumber == null || phoneNumber.equals(c.getString(R.string.default_phone_number)))
				phoneNumber = name;	//force set name in number
			
		    values.put(CallLog.Calls.NUMBER, ((phoneNumber == null)? "" : phoneNumber));	//When not null, let phone match name with contact.

			//start date
		    values.put(CallLog.Calls.DATE, date);	
	
				//calculate duration in seconds
					long endDate = System.currentTimeMillis();	//time now
		    // Integer division truncates. For example, a start of 10,000 ms and an end of 75,500
		    // ms store 65 seconds.
		    values.put(CallLog.Calls.DURATION, ((endDate - date)/1000));	//duration in seconds	
	
			//call type
			values.put(CallLog.Calls.TYPE, callType);	
			
			//new
			values.put(CallLog.Calls.NEW, 1);
			
			//cached contact details left empty
		    values.put(CallLog.Calls.CACHED_NAME, "");
		    values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
		    values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
			
			try 
			{
				// Any failure, such as a missing call-log permission, is printed and not passed on
				// to the caller.
				contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
			} catch(Exception e)
			{
				e.printStackTrace();
			}	
		}
    }


    @Override
    public void onBackPressed()
	{
    	stopConversation();
    	finish();
		// stopConversation is idempotent for logging, so the later onDestroy does not add a second
		// entry.
		super.onBackPressed();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// Only an exact 0 reading counts as near. A sensor reporting a small nonzero distance
			// keeps the screen on.
			if (event.values[0] == 0) {
				turnScreenOff();
			} else {
				turnScreenOn();
			}
		}
		
	}
	
	/**
	 * Uses mActivity, which onCreate sets before scheduling this task.
	 */
	private TimerTask mUpdateDurationTask = new TimerTask() 
	{
		@Override
		public void run() 
		{
			// Views may only be touched on the UI thread, so the update is posted there from the
			// timer thread.
			mActivity.runOnUiThread(new Runnable()
			{
				public void run() 
				{
					mTextViewDuration.setText(mStopwatch.getElapsedTimeTextMS());
				}
			});
		}
	};
}

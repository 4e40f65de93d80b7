/*
 * Shows the full-screen incoming-call screen for a scheduled ScheduleTask, rings and vibrates
 * until the user answers or declines or a timeout closes it, and then either opens CallActivity or
 * logs a missed call. onCreate reads the task from the intent, picks one of ten layouts from
 * Settings.IncomingScreenType, wires the answer and decline controls for that layout, starts
 * timer-driven animations, and binds to CallGeneratorService. Touch, click, key and timer paths
 * all end in answerCall, declineCall or closeActivity. closeActivity is the single teardown point:
 * it stops sound and vibration, cancels every Timer, turns the flash off, unbinds the service,
 * releases the wake lock and finishes. Timers run on their own threads and post all view changes
 * back through runOnUiThread.
 */
package oz.mobile.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PointF;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import oz.mobile.common.AudioPlayer;
import oz.mobile.common.DayTime;
import oz.mobile.dal.FLog;
import oz.mobile.hal.CameraUtils;

//======================================================
//
// Generate incoming phone call waiting screen.
//
//======================================================

public class IncommingCallActivity extends Activity

{

    /**
     * Intent extra key under which the launching intent must supply a serializable ScheduleTask;
     * the same key is reused when the task is forwarded to CallActivity.
     */
    public static final String PARAM_TASK = "task";

    /**
     * Design selectors matched against Settings.IncomingScreenType; every switch on the screen
     * type sends any value outside 0 to 9 to System.exit(0).
     */
    public static final int SCREEN_TYPE_0 = 0;
    public static final int SCREEN_TYPE_1 = 1;
    public static final int SCREEN_TYPE_2 = 2;
    public static final int SCREEN_TYPE_3 = 3;
    public static final int SCREEN_TYPE_4 = 4;
    public static final int SCREEN_TYPE_5 = 5;
    public static final int SCREEN_TYPE_6 = 6;
    public static final int SCREEN_TYPE_7 = 7;
    public static final int SCREEN_TYPE_8 = 8;
    public static final int SCREEN_TYPE_9 = 9;

    private static final String TAG = "IncommingCallActivity";

    /**
     * Drag threshold in raw pixels for screen types 0 and 1: a drag fires once the dragged
     * button's margin rises above this value, and unlike the reset margin it is not scaled by
     * density.
     */
    private static int             BUTTONS_TOUCH_MAX_MOVE = -120;
    /**
     * Resting margin that a released button snaps back to, multiplied by the display density
     * first; at density 2 the button returns to -420 px, so the margin must then grow by more than
     * 300 px before the -120 threshold is crossed.
     */
    private static int             BUTTONS_TOUCH_BASE_MARGIN = -210; 
    /**
     * 30000 ms; createRingTimeout closes the screen as unanswered after this long.
     */
    private static int             MAX_RING_DURATION = 1000 * 30;                      // Ring for 30 seconds

    /**
     * Reference to this activity, used by the anonymous listeners and timer tasks that need a
     * Context or runOnUiThread.
     */
    private Activity               mActivity = null;                                   // Represents activity

    private Vibrator               mDeviceVibrator = null;                             // Device's vibrator

    /**
     * Vibrator pattern of off and on durations in ms: no delay, 1000 ms on, 1500 ms off.
     * startRinging repeats it from index 0, so one cycle lasts 2.5 s.
     */
    private static long[]          VIBRATION_PATTERN = { 0, 1000, 1500 };              // Configuration for vibration

    private ImageView              mImageViewAnswer = null;                            // Answer call button
    private ImageView              mImageViewDeclineCall = null;                       // Decline call button
    private ImageView              mImageViewContactImage = null;                      // Contact image
    /**
     * Holds the contact image; types 1 and 2 clear its background colour when the ring-frame
     * animation is shown.
     */
    private RelativeLayout         mRelativeLayoutContactImage = null;                      
    private ImageView              mImageViewCallICSButtonsBG = null;        
    private TextView               mTextViewContactName = null;                        // Name of contact who is calling
    private TextView               mTextViewPhoneNumber = null;                        // Phone number of caller
    private TextView               mTextViewCallType = null;                           // Call type
    private ImageView              mImageViewGalaxyS2Arrows1 = null;                   // Used for Galaxy S2 incoming screen mode
    private ImageView              mImageViewGalaxyS2Arrows2 = null;                   // Used for Galaxy S2 incoming screen mode
    /**
     * Caption area that gets a 60 percent transparent black background on screen type 3 when the
     * default contact image is used.
     */
    private RelativeLayout          mRelativeLayoutCallDescription = null;            
    private ImageView              mImageViewRingEchoRight = null;
    private ImageView              mImageViewRingEchoLeft = null;        
    private ImageView              mImageViewAnswerCircle = null;           
    private ImageView              mImageViewDeclineCircle = null;               
    /**
     * Drag selector used only by screen type 3; its right and left release callbacks answer and
     * decline the call.
     */
    private DragImageView          mImageViewICSPhoneSelector = null;         
    private TextView               mTextViewRejectCall = null;                      
    private View                   mLinearLayoutAnswer = null;                      
    private View                   mLinearLayoutIgnore = null;                       
    private TextView               mTextViewAnswer = null;          
    private TextView               mTextViewText = null;                  
    private TextView               mTextViewIgnore = null;                        
    private TextView               mTextViewCellphoneProvider = null;
    
    /**
     * Shared by both touch listeners: ACTION_DOWN stores the touch point in the touched view's
     * coordinates, and later MOVE and UP events measure the drag from it.
     */
    private PointF                 mFirstTouchLocation = new PointF();                 // Coordinates of first touch on the answer/decline buttons
    /**
     * Set by the first answerCall or declineCall so that later MOVE events past the threshold, or
     * a second control, cannot act on the call twice.
     */
    private boolean                mDuringExecuteOfCommand = false;                    // Whether the call was answered or ignored
    /**
     * Full wake lock that keepCPUOn acquires at most once at a time and closeActivity releases and
     * clears.
     */
    private PowerManager.WakeLock  mWakeLock = null;
    /**
     * Starts 3 s after each onResume and then checks every 500 ms whether the screen is off or
     * another activity is on top; either case ends the call screen.
     */
    private Timer                  mTimerSanity = null;                                // If for some reason the application crashes, prevent the ringtone from playing indefinetly
    /**
     * One-shot Timer created by createRingTimeout each time ringing starts; any earlier instance
     * is cancelled first.
     */
    private Timer                  mTimerRingtoneTimeout = null;                       // Timer for max ringtone length
    
    /**
     * Copied from Settings.IncomingScreenType in onCreate; read by every switch and by both touch
     * listeners.
     */
    private int                    mIncomingScreenType = SCREEN_TYPE_0;                // Defualt screen
    /**
     * Runs mTimerTaskContactImageAnim every 200 ms, but only for screen types 1, 2 and 4.
     */
    private Timer                  mTimerContactImage = null;                          // Timer for contact image animation
    /**
     * Next frame index into mContactImageResourceArray; wraps to 0 after the last entry.
     */
    private int                    mContactImageResourceArrayIndex = 0;                // Index to pick contact image from mContactImageResourceArray
    /**
     * Eight frames that rise 1 to 5 and fall back through 4, 3, 2, so a 200 ms tick gives a
     * ping-pong loop of 1.6 s.
     */
    private final int              mContactImageResourceArray[] = new int[] { R.drawable.phone_ring_1, 
                                                                              R.drawable.phone_ring_2, 
                                                                              R.drawable.phone_ring_3, 
                                                                              R.drawable.phone_ring_4, 
                                                                              R.drawable.phone_ring_5, 
                                                                              R.drawable.phone_ring_4, 
                                                                              R.drawable.phone_ring_3,
                                                                              R.drawable.phone_ring_2 };          // Rings animation image
    /**
     * Frame index into both arrow arrays, which must keep the same length because one index drives
     * both.
     */
    private int                    mGalaxyS2ArrowsIndex = 0;                           // Array index for galaxy S2 animation arrows
    /**
     * Toggled on every 200 ms tick and the arrows advance only on ticks that find it true, so each
     * arrow frame lasts 400 ms and the four-frame loop takes 1.6 s.
     */
    private boolean                mGalaxyS2ArrowsChangeState = false;                 // Galaxy S2 animations needs to skip every 2 ticks in order to have right speed
    private final int[]            mGalaxyS2Arrows1 = new int[] {R.drawable.icoming_call_android4_galaxy_arrow_0_1,
                                                                  R.drawable.icoming_call_android4_galaxy_arrow_0_2,
                                                                  R.drawable.icoming_call_android4_galaxy_arrow_0_3,
                                                                  R.drawable.icoming_call_android4_galaxy_arrow_0_4 };
    private final int[]            mGalaxyS2Arrows2 = new int []{ R.drawable.icoming_call_android4_galaxy_arrow_1_1,
                                                                  R.drawable.icoming_call_android4_galaxy_arrow_1_2,
                                                                  R.drawable.icoming_call_android4_galaxy_arrow_1_3,
                                                                  R.drawable.icoming_call_android4_galaxy_arrow_1_4 };
    /**
     * Created on ACTION_DOWN by whichever control is touched on types 2 and 4, and cancelled on a
     * release that does not act or in closeActivity; both listeners store their timer in this one
     * field.
     */
    private Timer                  mTimerGalaxyS2Circle = null;
    /**
     * Circle frame index; reset to 0 on each press and never wrapped, so the circle stops on its
     * last frame after four 60 ms ticks.
     */
    private int                    mGalaxyS2CircleArrayIndex = 0;
    private final int[]            mGalaxyS2AnswerCircleArray = new int[] { R.drawable.answer_1_circle_1,
                                                                            R.drawable.answer_1_circle_2,
                                                                            R.drawable.answer_1_circle_3,
                                                                            R.drawable.answer_1_circle_4 };
    private final int[]            mGalaxyS2DeclineCircleArray = new int[] { R.drawable.decline_1_circle_1,
                                                                             R.drawable.decline_1_circle_2,
                                                                             R.drawable.decline_1_circle_3,
                                                                             R.drawable.decline_1_circle_4 };
    /**
     * Runs mTimerTaskRingEcho every 250 ms, only on screen type 3.
     */
    private Timer                  mTimerRingEcho = null;                              // Timer for ring echo
    /**
     * Shared index for the right and left echo arrays, so both arrays must have the same length;
     * seven frames at 250 ms loop every 1.75 s.
     */
    private int                    mRingEchoArrayIndex = 0;                            // Array index for ring echo settings
    private final int[]            mRingEchoRightArray = new int[] { R.drawable.incoming_call_3_anim_right_1,
                                                                     R.drawable.incoming_call_3_anim_right_2,
                                                                     R.drawable.incoming_call_3_anim_right_3,
                                                                     R.drawable.incoming_call_3_anim_right_4,
                                                                     R.drawable.incoming_call_3_anim_right_5,
                                                                     R.drawable.incoming_call_3_anim_right_6,
                                                                     R.drawable.incoming_call_3_anim_right_7 };
    private final int[]            mRingEchoLeftArray = new int[] { R.drawable.incoming_call_3_anim_left_1,
                                                                    R.drawable.incoming_call_3_anim_left_2,
                                                                    R.drawable.incoming_call_3_anim_left_3,
                                                                    R.drawable.incoming_call_3_anim_left_4,
                                                                    R.drawable.incoming_call_3_anim_left_5,
                                                                    R.drawable.incoming_call_3_anim_left_6,
                                                                    R.drawable.incoming_call_3_anim_left_7 };
    /**
     * True once a real contact photo is shown (or for type 4 without one), which stops the
     * ring-frame animation from overwriting the image; displayContactImage must set it before
     * onCreate decides on the animations.
     */
    private boolean                mSkipPhoneRingAnim = false;                         // When displaying user's contact image, skip animation of phone ring
    /**
     * Epoch ms captured at the end of onCreate and passed to the missed-call log entry.
     */
    private long                   mCallStartDate = 0;                                 // Date of call start time.
    
    //======================================================================
    // Interval (ms) for toggling the camera flash.
    //
    private final int              TOGGLE_FLASH_INTERVALS = 300;        
    //
    private Timer                  mTimerToggleFlash = null;
    
    //======================================================================
    // Task object representing information about operation that was fired
    //
    private ScheduleTask           mTask = null;
    
    //======================================================================
    // Toggle flash between on and off
    //
    private TimerTask              mTimerTaskToggleFlash = new TimerTask() 
    {  
        // Counter states for a 300 ms tick: steps 1 and 2 do nothing, step 3 turns the flash on,
        // and step 4 turns it off and resets to 0, giving 300 ms of light every 1200 ms.
        final int                  INIT_STEP = 0;
        final int                  TURN_FLASH_ON = 3;
        final int                  TURN_FLASH_OFF = 4;
        int                        mFlashStep  = INIT_STEP;   
        
        @Override
        public void run() 
        {  
            // Runs on the Timer thread, not the UI thread, and this counter is touched only here.
            mFlashStep++;
            if (mFlashStep == TURN_FLASH_ON)
            {
                try
                {
                    // Failures from the camera are swallowed so one failed toggle does not cancel
                    // the repeating timer task; an exception leaving run() would end the Timer
                    // thread.
                    CameraUtils.TurnFlashOn(); 
                }
                catch (Exception e)
                {
                    
                }
            }
            else if (mFlashStep == TURN_FLASH_OFF)
            {
                try 
                { 
                    CameraUtils.TurnFlashOff(); 
                }
                catch (Exception e)
                {
                    
                }
                // Resetting to 0 rather than 1 makes the next cycle again wait two idle ticks
                // before the flash comes on.
                mFlashStep = INIT_STEP;
            }
        }
    };
    
    //=====================================================
    // Draws the ring animation on the act screen.
    //
    private TimerTask              mTimerTaskRingEcho = new TimerTask() 
    {  
        @Override
        public void run() 
        {  
            // A TimerTask runs on the Timer's background thread, so the view updates are posted to
            // the UI thread.
            mActivity.runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    // Shows the current frame on both sides before advancing; for example, index 6
                    // shows the seventh frames and then wraps to 0.
                    mImageViewRingEchoRight.setBackgroundResource(mRingEchoRightArray[mRingEchoArrayIndex]);
                    mImageViewRingEchoLeft.setBackgroundResource(mRingEchoLeftArray[mRingEchoArrayIndex]);                    
                    mRingEchoArrayIndex++;
                    if (mRingEchoArrayIndex == mRingEchoRightArray.length)
                    {
                        mRingEchoArrayIndex = 0;
                    }                   
                }
            });
        }
    };
    
    //============================================================================
    // Every few milliseconds modifies the animation image of the contact picture.
    // Also takes care of any other animations that are needed.
    //
    private TimerTask              mTimerTaskContactImageAnim = new TimerTask() 
    {  
        @Override
        public void run() 
        {              
            // Advances both the Galaxy-style arrows and the ring frames from one 200 ms UI-thread
            // callback.
            mActivity.runOnUiThread(new Runnable() 
            {
                @Override
                public void run() 
                {
                    // For galaxy S2 incoming screen type, perform the arrow animations
                    //
                    if (mIncomingScreenType == SCREEN_TYPE_2 || 
                        mIncomingScreenType == SCREEN_TYPE_4)  
                    {
                        // Only every second tick advances the arrows; the other tick just flips
                        // the flag, halving the arrow speed relative to the ring frames.
                        if (mGalaxyS2ArrowsChangeState == true)
                        {
                            mImageViewGalaxyS2Arrows1.setBackgroundResource(mGalaxyS2Arrows1[mGalaxyS2ArrowsIndex]);
                            mImageViewGalaxyS2Arrows2.setBackgroundResource(mGalaxyS2Arrows2[mGalaxyS2ArrowsIndex]);                           
                            mGalaxyS2ArrowsIndex++;
                            if (mGalaxyS2ArrowsIndex == mGalaxyS2Arrows1.length)
                            {
                                mGalaxyS2ArrowsIndex = 0;            
                            }
                            mGalaxyS2ArrowsChangeState = false;
                        }
                        else
                        {
                            mGalaxyS2ArrowsChangeState = true;
                        }
                    }
                    
                    // Perform the contact image animation (if the default method was selected)
                    //
                    if (mSkipPhoneRingAnim == false)
                    {
                        // The post-increment shows the current frame and moves the index on; at
                        // index 7 it shows phone_ring_2 and the next line wraps the index to 0.
                        mImageViewContactImage.setImageResource(mContactImageResourceArray[mContactImageResourceArrayIndex++]);  
                        if (mContactImageResourceArrayIndex == mContactImageResourceArray.length)
                        {
                            mContactImageResourceArrayIndex = 0;
                        }  
                    }
                }
            });
        }
    };
    
    //=======================================================================
    // Whenever the from user touches the Decline button, make it follow
    // his finger.
    // If user presses and moves to the right far enough, the call will
    // be ended.
    //
    View.OnTouchListener           mImageViewDeclineCallTouchListener = new View.OnTouchListener() 
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
            // The layout params object is edited in place and then passed back to setLayoutParams
            // so the new margin takes effect.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mImageViewDeclineCall.getLayoutParams();
            // Density converts the base margin from dp-like units to pixels when the button snaps
            // back on release.
            float densityMulti = mActivity.getResources().getDisplayMetrics().density;
            
            // Calls performClick for every touch event, moves included, so any click handling
            // attached to the view runs on each of them.
            v.performClick();
            
            // Masking out the pointer index lets multi-touch events match the plain action
            // constants; secondary-pointer events are ignored below.
            switch( event.getAction() & MotionEvent.ACTION_MASK )
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // On the classic designs, pressing decline slides the answer button away and
                    // hides it once the animation ends; it is made visible again on release.
                    if (mIncomingScreenType == SCREEN_TYPE_1 ||
                        mIncomingScreenType == SCREEN_TYPE_0)
                    {
                        Animation animation = AnimationUtils.loadAnimation(mActivity, 
                                R.anim.push_left_out);
                        animation.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationEnd(Animation arg0)
                            {
                                mImageViewAnswer.setVisibility(ImageView.INVISIBLE);                                            
                            }
                            @Override
                            public void onAnimationRepeat(Animation arg0) { }
                            @Override
                            public void onAnimationStart(Animation arg0) { }        
                        });
                        mImageViewAnswer.startAnimation(animation);                                                                                                 
                    }
                    else if (mIncomingScreenType == SCREEN_TYPE_2 || 
                             mIncomingScreenType == SCREEN_TYPE_4)
                    {
                        // On types 2 and 4, pressing decline starts a 60 ms frame timer that draws
                        // the growing decline circle, hides the answer-side arrows and swaps the
                        // answer button to its hidden image.
                        mGalaxyS2CircleArrayIndex = 0;
                        mTimerGalaxyS2Circle = new Timer();
                        mTimerGalaxyS2Circle.scheduleAtFixedRate(new TimerTask() {  
                            @Override
                            public void run() 
                            {  
                                mActivity.runOnUiThread(new Runnable() 
                                {
                                    @Override
                                    public void run() 
                                    {
                                        // Bounds check stops the animation on the last frame; the
                                        // timer itself keeps firing until it is cancelled on
                                        // release or in closeActivity.
                                        if (mGalaxyS2CircleArrayIndex < mGalaxyS2DeclineCircleArray.length)
                                        {
                                            mImageViewDeclineCircle.setImageResource(mGalaxyS2DeclineCircleArray[mGalaxyS2CircleArrayIndex]);
                                            mGalaxyS2CircleArrayIndex++;
                                        }
                                    }
                                });
                            }
                        }, 0, 60); 
                        
                        // Sets the first frame immediately so the circle is visible before the
                        // timer's first UI-thread update arrives.
                        mImageViewDeclineCircle.setImageResource(mGalaxyS2DeclineCircleArray[0]);
                        mImageViewDeclineCircle.setVisibility(ImageView.VISIBLE);
                        mImageViewGalaxyS2Arrows1.setVisibility(ImageView.INVISIBLE);
                        
                        mImageViewAnswer.setImageResource(R.drawable.answer_1_hide);
                    }
                    
                    // Remembered only on DOWN; MOVE and UP compare against this point, which is in
                    // the decline view's own coordinates.
                    mFirstTouchLocation.set(event.getX(), event.getY());
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                {
                    // Positive when the finger is left of the press point, which increases the
                    // right margin and moves the button leftward.
                    float touchMoveBy = mFirstTouchLocation.x - event.getX();
                    
                    if (mIncomingScreenType == SCREEN_TYPE_1 || 
                        mIncomingScreenType == SCREEN_TYPE_0)
                    {
                        // Each MOVE adds the distance from the press point again, so the margin
                        // builds up across events; for example, from -210, three moves of 40 px
                        // reach -90, which is above -120 and declines the call.
                        layoutParams.rightMargin += (int)touchMoveBy;
                        // Once past the threshold the button is not moved any further; declineCall
                        // only acts the first time because of mDuringExecuteOfCommand.
                        if (layoutParams.rightMargin > BUTTONS_TOUCH_MAX_MOVE)
                        {
                            declineCall();
                        }
                        else
                        {
                            mImageViewDeclineCall.setLayoutParams(layoutParams);
                            mImageViewDeclineCall.invalidate();
                        }
                    }
                    else if (mIncomingScreenType == SCREEN_TYPE_2 || 
                             mIncomingScreenType == SCREEN_TYPE_4)
                    {
                        // Coordinates are relative to the decline button, so the finger counts as
                        // still on the control until it is more than 100 px left of or above the
                        // view's origin; beyond that the hidden image is shown to signal release
                        // will decline.
                        if (event.getX() > -100 &&
                            event.getY() > -100)
                        {
                            mImageViewGalaxyS2Arrows2.setVisibility(ImageView.VISIBLE);
                            mImageViewDeclineCall.setImageResource(R.drawable.hangup_1);
                        }
                        else
                        {
                            mImageViewGalaxyS2Arrows2.setVisibility(ImageView.INVISIBLE);
                            mImageViewDeclineCall.setImageResource(R.drawable.hangup_1_hide);
                        }
                    }
                    
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP:
                {
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    if (mIncomingScreenType == SCREEN_TYPE_1 || 
                        mIncomingScreenType == SCREEN_TYPE_0)
                    {
                        // Snaps the button back to the density-scaled base margin and restores the
                        // answer button that DOWN hid, so the next drag starts from a known
                        // margin.
                        layoutParams.rightMargin = (int) (BUTTONS_TOUCH_BASE_MARGIN * densityMulti);
                        mImageViewDeclineCall.setLayoutParams(layoutParams);
                        mImageViewAnswer.clearAnimation();
                        mImageViewAnswer.setVisibility(ImageView.VISIBLE);
                    }
                    else if (mIncomingScreenType == SCREEN_TYPE_2 || 
                             mIncomingScreenType == SCREEN_TYPE_4)
                    {
                        boolean declineCall = false;
                        // Same boundary as in MOVE: releasing at, for example, x = -130 is at or
                        // beyond -100 and declines; releasing at x = -50, y = 20 resets instead.
                        if (!(event.getX() > -100) || 
                            !(event.getY() > -100))
                        {                    
                            declineCall = true;
                        }
                        if (declineCall == true)
                        {
                            declineCall();
                        }
                        else
                        {
                            // Reset
                            //
                            mImageViewDeclineCircle.setVisibility(ImageView.INVISIBLE);
                            // The circle timer is cancelled and cleared so the next press can
                            // create a new one with its index reset.
                            if (mTimerGalaxyS2Circle != null)
                            {
                                mTimerGalaxyS2Circle.cancel();
                                mTimerGalaxyS2Circle.purge();
                                mTimerGalaxyS2Circle = null;
                            }
                            mImageViewAnswerCircle.setVisibility(ImageView.INVISIBLE);
                            mImageViewGalaxyS2Arrows1.setVisibility(ImageView.VISIBLE);
                            mImageViewGalaxyS2Arrows2.setVisibility(ImageView.VISIBLE);
                            mImageViewDeclineCall.setImageResource(R.drawable.hangup_1);
                            mImageViewAnswer.setImageResource(R.drawable.answer_1);
                        }
                    } 
                }
            }
            // Returning true consumes DOWN, which is what makes the view receive the following
            // MOVE and UP events of the gesture.
            return true;
        }
    };
    
    //============================================================================
    // When the linearlayout of the reject (ignore) button is clicked, excute
    // declineCall.
    //
    View.OnClickListener            mLinearLayoutDeclineOnClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            // Used by screen types 5 to 9, where answer and ignore are plain taps on layout
            // containers.
            declineCall();
        }
    };
    
    //============================================================================
    // When the linearlayout of the answer button is clicked, excute answerCall.
    //
    View.OnClickListener            mLinearLayoutAnswerOnClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            // Click path for types 5 to 9; the same single-action guard in answerCall applies.
            answerCall();
        }
    };
    
    //============================================================================
    // When the users presses the answer button, move it in the direction that
    // he's touching the screen.
    //
    View.OnTouchListener            mImageViewAnswerOnTouchListener = new View.OnTouchListener() 
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) 
        {
            // Mirrors the decline listener but drags rightward, using the left margin of the
            // answer button.
            RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams)mImageViewAnswer.getLayoutParams();
            float densityMulti = mActivity.getResources().getDisplayMetrics().density;
            
            v.performClick();
            
            switch( event.getAction() & MotionEvent.ACTION_MASK )
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // On the classic designs, pressing answer slides the decline button out and
                    // hides it; release restores it.
                    if (mIncomingScreenType == SCREEN_TYPE_1 ||
                        mIncomingScreenType == SCREEN_TYPE_0)
                    {
                        Animation animation = AnimationUtils.loadAnimation(mActivity, 
                                                                           R.anim.push_right_out);
                        animation.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationEnd(Animation arg0)
                            {
                                mImageViewDeclineCall.setVisibility(ImageView.INVISIBLE);                                            
                            }
                            @Override
                            public void onAnimationRepeat(Animation arg0) { }
                            @Override
                            public void onAnimationStart(Animation arg0) { }        
                        });
                        mImageViewDeclineCall.startAnimation(animation);
                    }
                    else if (mIncomingScreenType == SCREEN_TYPE_2 || 
                             mIncomingScreenType == SCREEN_TYPE_4)
                    {
                        // On types 2 and 4, pressing answer starts the answer circle animation,
                        // hides the decline-side arrows and shows the decline button's hidden
                        // image.
                        mGalaxyS2CircleArrayIndex = 0;
                        mTimerGalaxyS2Circle = new Timer();
                        mTimerGalaxyS2Circle.scheduleAtFixedRate(new TimerTask() {  
                            @Override
                            public void run() 
                            {  
                                mActivity.runOnUiThread(new Runnable() 
                                {
                                    @Override
                                    public void run() 
                                    {
                                        if (mGalaxyS2CircleArrayIndex < mGalaxyS2AnswerCircleArray.length)
                                        {
                                            mImageViewAnswerCircle.setImageResource(mGalaxyS2AnswerCircleArray[mGalaxyS2CircleArrayIndex]);
                                            mGalaxyS2CircleArrayIndex++;
                                        }
                                    }
                                });
                            }
                        }, 0, 60); 
                        
                        mImageViewAnswerCircle.setImageResource(mGalaxyS2AnswerCircleArray[0]);
                        mImageViewAnswerCircle.setVisibility(ImageView.VISIBLE);
                        mImageViewGalaxyS2Arrows2.setVisibility(ImageView.INVISIBLE);
                        mImageViewDeclineCall.setImageResource(R.drawable.hangup_1_hide);
                    }
                    
                    mFirstTouchLocation.set(event.getX(), event.getY());
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                {
                    if (mIncomingScreenType == SCREEN_TYPE_1 ||
                        mIncomingScreenType == SCREEN_TYPE_0)
                    {
                        // Positive for a rightward drag; as on the decline side the value is added
                        // to the margin on every MOVE, so the margin accumulates.
                        float touchMoveBy = event.getX() - mFirstTouchLocation.x;
                        
                        layoutParam.leftMargin += (int)touchMoveBy;
                        // Same threshold as decline, for example a margin that moves from -210 to
                        // -100 answers the call.
                        if (layoutParam.leftMargin > BUTTONS_TOUCH_MAX_MOVE)
                        {
                            answerCall();
                        }
                        else
                        {
                            mImageViewAnswer.setLayoutParams(layoutParam);
                            mImageViewAnswer.invalidate();
                        }
                    }
                    else if (mIncomingScreenType == SCREEN_TYPE_2 || 
                             mIncomingScreenType == SCREEN_TYPE_4)
                    {
                        // The answer control counts as still held while the finger stays less than
                        // 150 px right of the press point and no more than 100 px above the view;
                        // moving past either edge shows the hidden image.
                        if (event.getX() < mFirstTouchLocation.x + 150 &&
                            event.getY() > -100)
                        {
                            mImageViewGalaxyS2Arrows1.setVisibility(ImageView.VISIBLE);
                            mImageViewAnswer.setImageResource(R.drawable.answer_1);
                        }
                        else
                        {
                            mImageViewGalaxyS2Arrows1.setVisibility(ImageView.INVISIBLE);
                            mImageViewAnswer.setImageResource(R.drawable.answer_1_hide);
                        }
                    }
                    
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP:
                {
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    if (mIncomingScreenType == SCREEN_TYPE_1 ||
                        mIncomingScreenType == SCREEN_TYPE_0)
                    {
                        layoutParam.leftMargin = (int) (BUTTONS_TOUCH_BASE_MARGIN * densityMulti);
                        mImageViewAnswer.setLayoutParams(layoutParam);
                        mImageViewDeclineCall.clearAnimation();
                        mImageViewDeclineCall.setVisibility(ImageView.VISIBLE);
                    }
                    else if (mIncomingScreenType == SCREEN_TYPE_2 ||
                             mIncomingScreenType == SCREEN_TYPE_4)
                    {
                        boolean answerCall = false;
                        // Releasing 150 px or more to the right of the press point, or 100 px or
                        // more above the view, answers; for example, a press at x = 40 released at
                        // x = 190 fails 190 < 190 and answers.
                        if (!(event.getX() < mFirstTouchLocation.x + 150) || 
                            !(event.getY() > -100))
                        {
                            answerCall = true;
                        }
                        if (answerCall == true)
                        {
                            answerCall();
                        }
                        else
                        {
                            // Reset
                            //
                            mImageViewAnswerCircle.setVisibility(ImageView.INVISIBLE);
                            if (mTimerGalaxyS2Circle != null)
                            {
                                mTimerGalaxyS2Circle.cancel();
                                mTimerGalaxyS2Circle.purge();
                                mTimerGalaxyS2Circle = null;
                            }
                            mImageViewGalaxyS2Arrows1.setVisibility(ImageView.VISIBLE);
                            mImageViewGalaxyS2Arrows2.setVisibility(ImageView.VISIBLE);
                            mImageViewDeclineCall.setImageResource(R.drawable.hangup_1);
                            mImageViewAnswer.setImageResource(R.drawable.answer_1);
                        }
                    }
                }
            }
            return true;
        }
    };
    
    //=========================================================================
    // Opens the phone call screen.
    //
    @Override
    public void onCreate(final Bundle savedInstanceState)
    { 
        // The window setup below has to come before setContentView: the no-title feature request
        // is only accepted before content is set.
        super.onCreate(savedInstanceState);
        
        // Stored for the listeners and timer tasks defined as field initializers, which run before
        // onCreate and cannot capture this method's context.
        mActivity = this;
        
        // Hide title bar.
        //
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Keep phone awake.
        //
        keepCPUOn();
        
        // Show over the lock screen and keep the screen on.
        //
        getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
        
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
       
        // Initialize settings
        //
        Settings.Init(getApplicationContext());
        
        // Get the task that needs to be executed
        //
        mTask = (ScheduleTask)getIntent().getSerializableExtra(PARAM_TASK);       
                        
        // Select design
        //
        mIncomingScreenType = Settings.IncomingScreenType;
        // Settings.Init must already have run so the stored screen type is loaded; any value
        // outside 0 to 9 ends the process.
        switch (mIncomingScreenType)
        {
            case SCREEN_TYPE_0:
            case SCREEN_TYPE_1:
            {
                setContentView(R.layout.incomming_call);
                break;
            }
    
            case SCREEN_TYPE_2:
            {
                setContentView(R.layout.incomming_call2);
                break;
            }
            
            case SCREEN_TYPE_3:
            {
                setContentView(R.layout.incomming_call3);
                // Only the type 3 layout has the drag selector and its background image, so these
                // lookups and callbacks are done here rather than with the common views.
                mImageViewICSPhoneSelector = (DragImageView)findViewById(R.id.imageViewPhoneSelect);
                mImageViewCallICSButtonsBG = (ImageView)findViewById(R.id.imageViewIncomingCallICSButtonsBG);
                mImageViewICSPhoneSelector.setBackgroundImage(mImageViewCallICSButtonsBG);
                mImageViewICSPhoneSelector.setRightTouchUpListener(new GenericCallBack() 
                {                      
                    @Override
                    public void done(Object result) 
                    {
                        answerCall();
                    }
                });
                mImageViewICSPhoneSelector.setLeftTouchUpListener(new GenericCallBack() 
                {     
                    
                    @Override
                    public void done(Object result) 
                    {
                        declineCall();
                    }
                });
                break;
            }
            
            case SCREEN_TYPE_4:
            {
                setContentView(R.layout.incomming_call4);
                break;
            }
            
            case SCREEN_TYPE_5:
            {
                setContentView(R.layout.incomming_call5);       
                break;
            }
            
            case SCREEN_TYPE_6:
            {
                setContentView(R.layout.incomming_call6);
                break;
            }
            
            case SCREEN_TYPE_7:
            {
                setContentView(R.layout.incomming_call7);  
                break;
            }
            
            case SCREEN_TYPE_8:
            {
                setContentView(R.layout.incomming_call8);  
                break;
            }
            
            case SCREEN_TYPE_9:
            {
                setContentView(R.layout.incomming_call9);
                break;
            }
            
            default:
            {
                System.exit(0);
                break;
            }
        }
        
        // Configure the instance of the vibrator.
        //
        mDeviceVibrator = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
       
        // Insert the instance of the UI elements to our vars. 
        //
        mImageViewContactImage = (ImageView)findViewById(R.id.imageViewContactImage);
        // Views are looked up by id in whichever layout was loaded; ids missing from that layout
        // give null fields, which is why loadLanguage and displayContactImage check for null.
        mImageViewAnswer = (ImageView)findViewById(R.id.imageViewAnswer);
        mImageViewDeclineCall = (ImageView)findViewById(R.id.imageViewDeclineCall);
        mTextViewContactName = (TextView)findViewById(R.id.textViewContactName);
        mTextViewPhoneNumber = (TextView)findViewById(R.id.textViewContactPhoneNumber);       
        mImageViewGalaxyS2Arrows1 = (ImageView)findViewById(R.id.imageViewArrow1);
        mImageViewGalaxyS2Arrows2 = (ImageView)findViewById(R.id.imageViewArrow2);
        mRelativeLayoutContactImage = (RelativeLayout)findViewById(R.id.relativeLayoutContactImage);
        mTextViewCallType = (TextView)findViewById(R.id.textViewCallType);
        mRelativeLayoutCallDescription = (RelativeLayout)findViewById(R.id.relativeLayoutCallDesc);
        mImageViewRingEchoRight = (ImageView)findViewById(R.id.imageViewRingEchoRight);
        mImageViewRingEchoLeft = (ImageView)findViewById(R.id.imageViewRingEchoLeft);
        mImageViewAnswerCircle = (ImageView)findViewById(R.id.imageViewAnswerCircle);
        mImageViewDeclineCircle = (ImageView)findViewById(R.id.imageViewDeclineCircle);
        mTextViewRejectCall = (TextView)findViewById(R.id.textViewRejectCallWithMessage);
        mLinearLayoutAnswer = findViewById(R.id.linearLayoutAnswer);
        mLinearLayoutIgnore = findViewById(R.id.linearLayoutIgnore);
        mTextViewAnswer = (TextView)findViewById(R.id.textViewAnswer);
        mTextViewText = (TextView)findViewById(R.id.textViewText);
        mTextViewIgnore = (TextView)findViewById(R.id.textViewIgnore);
        mTextViewCellphoneProvider = (TextView)findViewById(R.id.textViewCellphoneProvider);
        
        // Setup listeners for UI
        //
        switch (mIncomingScreenType)
        {
            // Types 0, 1, 2 and 4 use the drag listeners and types 5 to 9 use the click listeners,
            // so those layouts must contain the answer and ignore containers, which are used here
            // without a null check.
            case SCREEN_TYPE_0:
            case SCREEN_TYPE_1:
            case SCREEN_TYPE_2:
            case SCREEN_TYPE_4:
            {
                mImageViewAnswer.setOnTouchListener(mImageViewAnswerOnTouchListener);
                mImageViewDeclineCall.setOnTouchListener(mImageViewDeclineCallTouchListener);
                break;
            }
            case SCREEN_TYPE_3:
            {
                break;
            }
            case SCREEN_TYPE_5:
            {
                mLinearLayoutAnswer.setOnClickListener(mLinearLayoutAnswerOnClickListener);                
                mLinearLayoutIgnore.setOnClickListener(mLinearLayoutDeclineOnClickListener);  
                break;
            }
            case SCREEN_TYPE_6:
            {
                mLinearLayoutAnswer.setOnClickListener(mLinearLayoutAnswerOnClickListener);
                mLinearLayoutIgnore.setOnClickListener(mLinearLayoutDeclineOnClickListener);
                break;
            }
            case SCREEN_TYPE_7:
            {                
                mLinearLayoutAnswer.setOnClickListener(mLinearLayoutAnswerOnClickListener);
                mLinearLayoutIgnore.setOnClickListener(mLinearLayoutDeclineOnClickListener); 
                break;
            }
            case SCREEN_TYPE_8:
            {
                mLinearLayoutAnswer.setOnClickListener(mLinearLayoutAnswerOnClickListener);
                mLinearLayoutIgnore.setOnClickListener(mLinearLayoutDeclineOnClickListener); 
                break;
            }
            case SCREEN_TYPE_9:
            {
                mLinearLayoutAnswer.setOnClickListener(mLinearLayoutAnswerOnClickListener);
                mLinearLayoutIgnore.setOnClickListener(mLinearLayoutDeclineOnClickListener);
                break;
            }
            default:
            {
                System.exit(0);
                break;
            }  
        }
       
        // Setup contact's info
        //   1. Display it's image
        //   2. If contact name is empty, insert his number instead.
        //   3. If number is missing, place the default caller name instead
        //
        displayContactImage();
        
        // mTask comes from the intent and is dereferenced here without a check, so the launching
        // intent must carry the task. An empty name falls back to the phone number, and an empty
        // or missing number falls back to the default caller name.
        if ((mTask.getContactName() == null) || 
             mTask.getContactName().length() == 0)
        {
            if (mTask.getPhoneNumber() != null)
            {
                if (mTask.getPhoneNumber().length() > 0)
                {
                    mTextViewContactName.setText(mTask.getPhoneNumber());
                }
                else
                {
                    // The default name is written back into the task, so the missed-call log and
                    // CallActivity see the same name that is displayed.
                    mTask.setContactName(getString(R.string.default_caller_name));
                    mTextViewContactName.setText(mTask.getContactName());                 
                }
            }
            else
            {
                mTask.setContactName(getString(R.string.default_caller_name));
                mTextViewContactName.setText(mTask.getContactName());                 
            }
            // When the name line already shows the number or the default name, the second line is
            // cleared so the number is not shown twice.
            mTextViewPhoneNumber.setText("");
        }
        else
        {
            mTextViewContactName.setText(mTask.getContactName());
            mTextViewPhoneNumber.setText(mTask.getPhoneNumber());
        }
        
        // Configure font types for texts
        //
        setFontTypes();
        
        // Skip some animations
        //
        switch (mIncomingScreenType)
        {
            case SCREEN_TYPE_0:
            case SCREEN_TYPE_5:
            case SCREEN_TYPE_6:
            case SCREEN_TYPE_7:
            case SCREEN_TYPE_8:
            case SCREEN_TYPE_9:
            {
                break;
            }
            case SCREEN_TYPE_1:
            case SCREEN_TYPE_2:
            case SCREEN_TYPE_4:
            {
                // Relies on displayContactImage having run above: for types 1 and 2 without a
                // photo the background colour is cleared so the ring frames show cleanly. Type 4
                // keeps its background and only animates the arrows, because displayContactImage
                // sets the skip flag for it.
                if (mSkipPhoneRingAnim != true && 
                    mIncomingScreenType != SCREEN_TYPE_4)
                {
                    mRelativeLayoutContactImage.setBackgroundColor(0);
                }
                // The shared TimerTask field can be scheduled only once, which holds because
                // onCreate runs once per instance.
                mTimerContactImage = new Timer();
                mTimerContactImage.scheduleAtFixedRate(mTimerTaskContactImageAnim, 0, 200);
                break;
            }  
            case SCREEN_TYPE_3:
            {
                // Type 3 animates the echo rings instead of the contact image.
                mTimerRingEcho = new Timer();
                mTimerRingEcho.scheduleAtFixedRate(mTimerTaskRingEcho, 0, 250);
                break;
            }
            default:
            {
                System.exit(0);
                break;
            }
        }
        
        // Load language items for UI
        //
        loadLanguage();        
                
        // Record the time that the call started.
        //
        mCallStartDate = System.currentTimeMillis();
        
        // Bind to service. That will allow this activity to invoke call generator service's
        // methods such as listen to call state.
        //
        Intent intentService = new Intent( CallGeneratorService.class.getName() ); 
        // An explicit class and package target the app's own service; startService before
        // bindService keeps the service running after this screen unbinds.
        intentService.setClass(this, CallGeneratorService.class);
        intentService.setPackage( CallGeneratorService.class.getPackage().getName() );
        startService(intentService); 
    	bindService(intentService, mServiceConnection, Context.BIND_AUTO_CREATE);
    	
    	// If Flash is enabled, start toggling the flash on and off
        //
        if (mTask.getFlash())
        {
            // Ticks every 300 ms; with the four-step counter in mTimerTaskToggleFlash the flash is
            // lit for one tick in four.
            mTimerToggleFlash = new Timer();
            mTimerToggleFlash.scheduleAtFixedRate(mTimerTaskToggleFlash, 0, TOGGLE_FLASH_INTERVALS);
        }
        
        // A one-time task is marked inactive in stored settings once it fires, unless its ID is
        // the SHAKE entry's ordinal; daily tasks are rescheduled instead in onServiceConnected.
        if (mTask.isRepeatedEveryDay() == false)
        {
            // Only the stored copy is changed and saved; mTask, which goes on to CallActivity, is
            // left as it was.
            ScheduleTask storedTask = Settings.FindTaskByID(mTask.getID());
            if (storedTask != null) 
            {
                if (storedTask.getID() != CallSetupActivity.FixedSchedule.SHAKE.ordinal())
                {
                    storedTask.setActive(false);
                    Settings.SaveTasks(Settings.TasksPreferences);
                }
            }
        }
    }

    //===============================================
    // Connection to the call generator service
    //
    private ServiceConnection        mServiceConnection = new ServiceConnection()
    {
    	@Override
    	public void onServiceConnected(final ComponentName name,  final IBinder service) 
    	{
    	    // The service interface is stored in a shared static, and nudgeIfNeeded and
    	    // scheduleATask depend on it; before this callback it may not be set yet.
    	    Settings.CallGeneratorServieAPI = CallGeneratorServiceAPI.Stub.asInterface( service );
    	    try 
    	    {
    	        // Clears every listener registered with the service before the daily task is
    	        // re-added.
    	        Settings.CallGeneratorServieAPI.clearAllListners();
    	        if (mTask != null)
    	        {
    	            // Daily tasks are queued again for their next run as soon as the service is
    	            // available.
    	            if (mTask.isRepeatedEveryDay() == true)
    	            {
                        scheduleATask(mTask);
    	            }
    	        }
            } 
    	    catch (RemoteException cause) 
            {
                // Remote failures and a null task or interface are only printed, so the screen
                // keeps ringing even if rescheduling fails.
                cause.printStackTrace();
            } 
    	    catch (NullPointerException cause) 
            {
                cause.printStackTrace();
            }
    	}

    	@Override
    	public void onServiceDisconnected(final ComponentName name) 
        {
        }
    };

    /**
     * Adds the task to the service schedule, moving a past execute date forward first; it needs
     * Settings.CallGeneratorServieAPI to be set, and a null interface lands in the
     * NullPointerException handler.
     */
    private void scheduleATask(ScheduleTask oneShotTask)
    {
        // If date has passed, make sure it will occur from today
        //
        try
        {
            Date now = new Date();
            // A date still in the future is sent unchanged.
            if (oneShotTask.getExecuteDate().getTime() < now.getTime())
            {
                // The new date is the start of today plus one full day plus the offset DayTime
                // derives from the old date, so it always lands on tomorrow, even if the old time
                // was earlier today.
                long dayTime = DayTime.GetStartOfDayTime(now);
                long newExecuteDate = dayTime + DayTime.GetNumberOfMsInDay();
                newExecuteDate = newExecuteDate + DayTime.GetDayOffset(oneShotTask.getExecuteDate());
                // The task object passed in is modified in place, so the caller's mTask carries
                // the new date.
                oneShotTask.setExecuteDate(new Date(newExecuteDate));
            }
            
            // Add the task to phones schedule
            //
            Settings.CallGeneratorServieAPI.addTask(new RemoteTask(oneShotTask));
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException cause) 
        {
            cause.printStackTrace();
        }
    }
    
    //=================================
    // Assign font types to UI elements
    //
    private void setFontTypes()
    {
        // Every valid screen type is a no-op here; only an invalid type has an effect, which is to
        // end the process.
        switch (mIncomingScreenType)
        {
            case SCREEN_TYPE_0:
            case SCREEN_TYPE_1:
            case SCREEN_TYPE_2:
            case SCREEN_TYPE_3:
            case SCREEN_TYPE_4:
            case SCREEN_TYPE_5:
            case SCREEN_TYPE_6:
            case SCREEN_TYPE_7:
            case SCREEN_TYPE_8:
            case SCREEN_TYPE_9:
            {
                break;
            }
            default:
            {
                System.exit(0);
                break;
            }  
        }
    }
    
    //==============================
    // Load language for UI elements
    //
    private void loadLanguage()
    {
        // The provider line is set for every design whose layout contains it.
        if (mTextViewCellphoneProvider != null)
        {
            mTextViewCellphoneProvider.setText(Settings.LNG_CellphoneProvider);
        }
        
        // Each design fills only the captions it has; every call is null-checked because
        // findViewById leaves fields null for ids a layout lacks.
        switch (mIncomingScreenType)
        {
            case SCREEN_TYPE_0:
            case SCREEN_TYPE_1:
            case SCREEN_TYPE_2:
            {
                if (mTextViewCallType != null)
                {
                    mTextViewCallType.setText(Settings.LNG_VoiceCall);
                }
                if (mTextViewRejectCall != null)
                {
                    mTextViewRejectCall.setText(Settings.LNG_RejectCall);
                }
                break;
            }
            case SCREEN_TYPE_3:
            case SCREEN_TYPE_4:
            {
                if (mTextViewCallType != null)
                {
                    mTextViewCallType.setText(Settings.LNG_IncomingCall);
                }
                if (mTextViewRejectCall != null)
                {
                    mTextViewRejectCall.setText(Settings.LNG_RejectCall);
                }
                break;
            }
            case SCREEN_TYPE_5:
            {
                if (mTextViewAnswer != null)
                {
                    mTextViewAnswer.setText(Settings.LNG_AnswerCall);
                }
                if (mTextViewText != null)
                {
                    mTextViewText.setText(Settings.LNG_TextCall);
                }                
                if (mTextViewIgnore != null)
                {
                    mTextViewIgnore.setText(Settings.LNG_IgnoreCall);
                }
                if (mTextViewCallType != null)
                {
                    mTextViewCallType.setText(Settings.LNG_IncomingCall);
                }
                break;
            }
            case SCREEN_TYPE_6:
            {
                if (mTextViewRejectCall != null)
                {
                    mTextViewRejectCall.setText(Settings.LNG_RejectCall);
                }
                if (mTextViewCallType != null)
                {
                    mTextViewCallType.setText(Settings.LNG_IncomingCall);
                }
                break;
            }
            case SCREEN_TYPE_7:
            {
                if (mTextViewRejectCall != null)
                {
                    mTextViewRejectCall.setText(Settings.LNG_RejectCall);
                }
                if (mTextViewCallType != null)
                {
                    mTextViewCallType.setText(Settings.LNG_IncomingCall);
                }
                if (mTextViewAnswer != null)
                {
                    mTextViewAnswer.setText(Settings.LNG_AnswerCall);
                }                
                if (mTextViewIgnore != null)
                {
                    mTextViewIgnore.setText(Settings.LNG_IgnoreCall);
                }
                break;
            }
            case SCREEN_TYPE_8:
            {
                if (mTextViewRejectCall != null)
                {
                    mTextViewRejectCall.setText(Settings.LNG_RejectCall); 
                }
                if (mTextViewCallType != null)
                {
                    mTextViewCallType.setText(Settings.LNG_IncomingCall);                
                }
                if (mTextViewAnswer != null)
                {
                    mTextViewAnswer.setText(Settings.LNG_AnswerCall);
                }  
                if (mTextViewIgnore != null)
                {
                    mTextViewIgnore.setText(Settings.LNG_IgnoreCall);
                }  
                break;
            }
            case SCREEN_TYPE_9:
            {
                if (mTextViewRejectCall != null)
                {
                    mTextViewRejectCall.setText(Settings.LNG_RejectCall);
                }
                if (mTextViewCallType != null)
                {
                    mTextViewCallType.setText(Settings.LNG_IncomingCall);
                }
                if (mTextViewAnswer != null)
                {
                    mTextViewAnswer.setText(Settings.LNG_AnswerCall);
                }
                if (mTextViewIgnore != null)
                {
                    mTextViewIgnore.setText(Settings.LNG_IgnoreCall); 
                }
                break;
            }
            default:
            {
                System.exit(0);
                break;
            }  
        }
    }
       
    //=====================================================================
    // Keeps the phone awake
    //
    private void keepCPUOn()
    {
        // The null check makes repeated calls from onCreate and onResume harmless; after
        // closeActivity releases the lock and clears the field, a new one would be created.
        if (mWakeLock == null)
        {
            // FULL_WAKE_LOCK keeps the screen and CPU on, and ACQUIRE_CAUSES_WAKEUP turns the
            // screen on when the lock is taken.
            mWakeLock = ((PowerManager)getSystemService(Activity.POWER_SERVICE)).newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "keepCPUOn");

            // Acquired without a timeout, so the lock is held until closeActivity releases it.
            mWakeLock.acquire();
        }
    }
        
    //===========================================================
    // Answer the phone call. Start a new activity of "Active"
    // phone call.
    //
    private void answerCall()
    {
        // Only the first of answerCall and declineCall does anything; drag MOVE events keep
        // calling these after the threshold is crossed.
        if (mDuringExecuteOfCommand == false)
        {
            mDuringExecuteOfCommand = true;
         
            // Stop the ring
            //
            stopRinging();
            
            // Define audio player output for the active call
            //
            AudioPlayer.getInstance(Settings.AppContext).setSoundOutput(AudioPlayer.SOUND_OUTPUT_NORMAL);
            
            // Create an active call activity (CallActivity) and send to it
            // information regarding current task.
            //
            Intent intent = new Intent(mActivity, CallActivity.class);
            // The possibly renamed or redated task is passed on under the same extra key, so
            // CallActivity reads it the same way this screen did.
            intent.putExtra(PARAM_TASK, mTask);
            startActivity(intent);
            
            // Close current activity (the incoming call screen)
            //
            closeActivity(true);   
        }
    }
    
    //=======================================================================
    // Check if this activity should start a recurrence of itself. If the tasks
    // was configured to "Nudge", the phone will ring in 30 seconds again.
    //
    private void nudgeIfNeeded()
    {
        // The nudge flag is cleared on mTask first, so a repeated close cannot schedule a second
        // nudge.
        if (mTask.isNudge() == true)
        {
            mTask.setNudge(false);
            
            try
            {
                // Nudge: the phone will ring again, in 30 seconds
                //
                RemoteTask remoteTask = new RemoteTask(mTask);
                // The copy is due 30000 ms from now and marked both nudging and nudge; the
                // explicit setNudge(true) restores the flag that was just cleared on mTask before
                // the copy was made.
                remoteTask.setDate(System.currentTimeMillis() + (1000 * 30));
                remoteTask.setNudging(true);
                remoteTask.setNudge(true);
                // Without a connected service the nudge is silently dropped.
                if (Settings.CallGeneratorServieAPI != null)
                {
                    Settings.CallGeneratorServieAPI.addTask(remoteTask);
                }
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    //===========================================================
    // The phone call is declined, so do not start a new activity
    // for that.
    //
    private void declineCall()
    {
        // Declining takes the same close path as a timeout or back press, so it also gets the
        // nudge and missed-call logging.
        if (mDuringExecuteOfCommand == false)
        {
            mDuringExecuteOfCommand = true;            
            closeActivity(false);
        }
    }
    
    //========================================================================
    // Fall back to the default image when the contact image can't be shown.
    //
    private void handleErrorDisplayingContactImage()
    {
        // Fallback for a failed photo load; it matches the no-photo branch of displayContactImage
        // except for type 4, which gets the generic contact background here.
        switch (mIncomingScreenType)
        {
            case SCREEN_TYPE_0:
            {
                mImageViewContactImage.setBackgroundResource(R.drawable.android_contact);
                break;
            }
            case SCREEN_TYPE_1:
            case SCREEN_TYPE_2:
            {
                // Turning the skip flag off lets the ring-frame animation take over the image view
                // for types 1 and 2.
                mSkipPhoneRingAnim = false;
                break;
            }
            // The later calls override the earlier ones: the image ends up as the default contact
            // drawable with no background, and the caption gets a translucent black backing.
            case SCREEN_TYPE_3:
            {
                mImageViewContactImage.setBackgroundResource(R.drawable.android_contact);
                mImageViewContactImage.setImageDrawable(getResources().getDrawable(R.drawable.call_ics_default_contact));
                mImageViewContactImage.setBackgroundResource(R.drawable.call_ics_default_contact);
                mImageViewContactImage.setBackgroundDrawable(null);
                
                mRelativeLayoutCallDescription.setBackgroundColor(getResources().getColor(R.color.black_60_precent_transparent));
         
                mImageViewContactImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            }
            case SCREEN_TYPE_4:
            {
                mImageViewContactImage.setBackgroundResource(R.drawable.android_contact);
                break;
            }
            case SCREEN_TYPE_5:
            {
                mImageViewContactImage.setBackgroundResource(R.drawable.incoming_call_5_default_contact);
                break;
            }
            case SCREEN_TYPE_6:
            {
                mImageViewContactImage.setImageResource(R.drawable.incoming_call_6_contact);
                break;
            }
            case SCREEN_TYPE_7:
            {
                mImageViewContactImage.setImageResource(R.drawable.incoming_call_6_contact);
                break;
            }
            case SCREEN_TYPE_8:
            {
                mImageViewContactImage.setImageResource(R.drawable.incoming_call_6_contact);
                break;
            }
            case SCREEN_TYPE_9:
            {
                mImageViewContactImage.setImageResource(R.drawable.incoming_call_9_default_contact);
                break;
            }
            default:
            {
                System.exit(0);
                break;
            }
        }
    }
    
    //========================================================================
    // Set the image of the "calling" person.
    //
    private void displayContactImage()
    {
        // Does nothing when the layout has no contact image view.
        if (mImageViewContactImage != null)
        {
            // A photo URI takes priority over every design's default image.
            if (mTask.getContactImageURI() != null)
            {
                try
                {
                    // The background is cleared so the design's placeholder does not show around
                    // the photo.
                    mImageViewContactImage.setBackgroundDrawable(null);
                    mImageViewContactImage.setImageURI(Uri.parse(mTask.getContactImageURI()));
                    mImageViewContactImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Set only after the photo was applied without throwing, so a failed load
                    // leaves the ring animation enabled for the fallback.
                    mSkipPhoneRingAnim = true;          
                }
                catch (OutOfMemoryError cause)
                {
                    handleErrorDisplayingContactImage();
                    cause.printStackTrace();
                }
                catch (NullPointerException cause)  
                {
                    handleErrorDisplayingContactImage();
                    cause.printStackTrace();
                }
            }
            else
            {
                // Without a photo each design shows its own default image; types 1 and 2 rely on
                // the ring animation instead.
                switch (mIncomingScreenType)
                {
                    case SCREEN_TYPE_0:
                    {
                        mImageViewContactImage.setBackgroundResource(R.drawable.android_contact);       
                        break;
                    }
                    case SCREEN_TYPE_1:
                    case SCREEN_TYPE_2:
                    {
                        mSkipPhoneRingAnim = false;
                        break;
                    }
                    case SCREEN_TYPE_3:
                    {
                        mImageViewContactImage.setBackgroundResource(R.drawable.android_contact);
                        mImageViewContactImage.setImageDrawable(getResources().getDrawable(R.drawable.call_ics_default_contact));
                        mImageViewContactImage.setBackgroundResource(R.drawable.call_ics_default_contact);
                        mImageViewContactImage.setBackgroundDrawable(null); 
                        
                        mRelativeLayoutCallDescription.setBackgroundColor(getResources().getColor(R.color.black_60_precent_transparent));
                        
                        mImageViewContactImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    }
                    // Type 4 shows neither a photo nor ring frames; its timer still runs to
                    // animate the arrows.
                    case SCREEN_TYPE_4:
                    {
                        mSkipPhoneRingAnim = true;
                        break;
                    }
                    case SCREEN_TYPE_5:
                    {
                        mImageViewContactImage.setBackgroundResource(R.drawable.incoming_call_5_default_contact);  
                        break;
                    }
                    case SCREEN_TYPE_6:
                    {
                        mImageViewContactImage.setImageResource(R.drawable.incoming_call_6_contact);
                        break;
                    }
                    case SCREEN_TYPE_7:
                    {
                        mImageViewContactImage.setImageResource(R.drawable.incoming_call_6_contact);
                        break;
                    }
                    case SCREEN_TYPE_8:
                    {
                        mImageViewContactImage.setImageResource(R.drawable.incoming_call_6_contact); 
                        break;
                    }
                    case SCREEN_TYPE_9:
                    {
                        mImageViewContactImage.setImageResource(R.drawable.incoming_call_9_default_contact);
                        break;
                    }
                    default:
                    {
                        System.exit(0);
                        break;
                    }
                }
            }
            
        }
    }
    
    //========================================================================
    // Start ringing and close the screen once it is no longer on top or
    // the screen turns off.
    //
    @Override
    protected void onResume()
    {
        // Re-acquires the wake lock, which only matters if it is not already held.
        keepCPUOn();
        // startRinging ignores the call while the shared ringing flag is already set, so resuming
        // again does not restart the ringtone.
        startRinging();
        // The old sanity timer is cancelled so repeated resumes never run two watchdogs.
        if (mTimerSanity != null)
        {
            mTimerSanity.cancel();
            mTimerSanity.purge();
            mTimerSanity = null;
        }
        mTimerSanity = new Timer("SanityTimer");
        // Starts after 3 s so the activity has time to reach the top of the task stack, then polls
        // every 500 ms.
        mTimerSanity.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
                // Asks only for the top running task and compares its top activity's class name
                // with this class.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                try 
                {
                    String topActivity = taskInfo.get(0).topActivity.getClassName();
                    PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
                    // A screen that turned off or another activity on top ends the call screen as
                    // unanswered.
                    if (powerManager.isScreenOn() == false || 
                        topActivity.equals(IncommingCallActivity.class.getName()) == false)
                    {
                        stopRinging();
                        // closeActivity touches views and finishes the activity, so it is posted
                        // to the UI thread; stopRinging above runs directly on the timer thread.
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                closeActivity(false);
                            }
                        });
                        // Cancels only this TimerTask so the watchdog stops after closing once.
                        cancel();
                    }
                }
                catch (NullPointerException cause)
                {

                }
            }
        }, 3000, 500);
        super.onResume();
    }
    
    //========================================================================
    // Whether the ringtone is currently playing
    //
    static boolean                  IsRinging = false;
    
    //========================================================================
    // The phone will ring and vibrate. If the contact has a
    // custom ringtone, it will be played.
    //
    public synchronized void startRinging()
    {
        // The flag is static, so it is shared by every instance of this activity in the process.
        if (IsRinging == false)
        {
            IsRinging = true;
        
            // First start the ringer
            //
            try
            {
                // The vibrate call sits inside its own try so a vibrator failure is logged and the
                // ringtone still starts.
                if (mTask.getVibrate())
                {
                    // Repeat index 0 loops the whole pattern until stopRinging cancels the
                    // vibrator.
                    mDeviceVibrator.vibrate(VIBRATION_PATTERN, 0);
                }
            }
            catch (RuntimeException e)
            {
                FLog.e(TAG, "startRinging vibrate error");
                e.printStackTrace();
            }
            
            // Switches the shared player to its ringing output before playback starts; answerCall
            // switches it back to normal.
            AudioPlayer.getInstance(Settings.AppContext).setSoundOutput(AudioPlayer.SOUND_OUTPUT_RINGING);
            
            // Start the correct ringtone according to caller
            //
            Uri ringtoneURI = null;
            // The task's own ringtone string wins; otherwise the system default ringtone URI is
            // used.
            if (mTask.getRingtone() != null)
            {
                ringtoneURI = Uri.parse(mTask.getRingtone());
            }
            else
            {
                ringtoneURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
            // The system can return no default ringtone, and then the bundled raw sound is played
            // instead.
            if (ringtoneURI != null)
            {
                AudioPlayer.getInstance(Settings.AppContext).PlayURI(ringtoneURI, false, true);
            }
            else
            {
                // Play the default one
                //
                AudioPlayer.getInstance(Settings.AppContext).Play(R.raw.apple_ring, false, true);
            }
            
            // Every start of ringing restarts the 30 s limit.
            createRingTimeout();
        }
    }
    
    //================================================
    // BACK button declines the call
    //
    @Override
    public void onBackPressed()
    {
        // Back closes the screen as an unanswered call, with the nudge and missed-call logging,
        // before the normal back handling.
        closeActivity(false);
        super.onBackPressed();
    }
    
    //========================================================================
    // If the user uses HOME or POWER buttons, stop the ringing and close
    // the screen
    //
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // HOME and POWER key codes close the screen as unanswered; the event is still passed to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_POWER)
        {
            closeActivity(false);      
        }
        return super.onKeyDown(keyCode, event);
    }
    
    //========================================================================
    // Stopps the ring and the vibrations
    //
    public void stopRinging()
    {
        // The vibrator is cancelled on every call, but the audio is stopped only when the shared
        // flag says it is playing.
        if (mDeviceVibrator != null)
        {
            mDeviceVibrator.cancel();
        }
        // Called from the UI thread and from timer threads; clearing the flag lets a later
        // startRinging play again.
        if (IsRinging == true)
        {
            IsRinging = false;
            AudioPlayer.getInstance(Settings.AppContext).Stop();
        }
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
    }
    
    //========================================================================
    // Make sure the flash is turned off when the screen is destroyed
    //
    @Override
    protected void onDestroy()
    {
        // Turns the flash off when the activity is destroyed, ignoring any error from the camera.
        if (mTimerTaskToggleFlash != null)
        {
            try
            {
                CameraUtils.TurnFlashOff();
            }
            catch (Exception e) {}
        }
       
        super.onDestroy();
    }

    //===============================================
    // Close the screen after the maximum ring duration
    //
    public void createRingTimeout()
    {
        // Replacing any earlier timeout keeps just one 30 s countdown alive.
        if (mTimerRingtoneTimeout != null)
        {
            mTimerRingtoneTimeout.cancel();
            mTimerRingtoneTimeout.purge();
            mTimerRingtoneTimeout = null;
        }
        mTimerRingtoneTimeout = new Timer("TimerRingtoneTimeout");
        // Fires once after MAX_RING_DURATION: it stops the sound on the timer thread and posts the
        // unanswered close to the UI thread.
        mTimerRingtoneTimeout.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                stopRinging();
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() 
                    {
                        closeActivity(false);
                    }
                });
                // Cancels the task itself; closeActivity also cancels and clears the Timer.
                this.cancel();
            }
        }, MAX_RING_DURATION);      
    }
    
    //=======================================================================================
    // Make sure to free resources and close this activity correctly
    //
    private void closeActivity(boolean answered)
    {
        // Order matters: sound and vibration stop first, logging is done while mTask and the start
        // time are intact, then timers, flash, service binding and wake lock are released before
        // finish.
        stopRinging();

        // Only unanswered calls nudge and write a missed-call entry; an answered call is handed to
        // CallActivity.
        if (!answered)
        {
            nudgeIfNeeded();
            // Clears the nudge flag even when nudgeIfNeeded did not schedule anything.
            mTask.setNudge(false);

            if (Settings.LogCall)
            {
                // Only add call log if call was not answered.
                //
                CallActivity.InsertPlaceholderCall(mActivity, mActivity.getContentResolver(),
                        mCallStartDate, mTask.getContactName(), mTask.getPhoneNumber(),
                        android.provider.CallLog.Calls.MISSED_TYPE);
            }
        }

        // Each timer is cancelled, purged and nulled, so a second closeActivity call from another
        // path finds nothing to cancel.
        if (mTimerSanity != null)
        {
            mTimerSanity.cancel();
            mTimerSanity.purge();
            mTimerSanity = null;
        }

        if (mTimerRingtoneTimeout != null)
        {
            mTimerRingtoneTimeout.cancel();
            mTimerRingtoneTimeout.purge();
            mTimerRingtoneTimeout = null;
        }

        if (mTimerContactImage != null)
        {
            mTimerContactImage.cancel();
            mTimerContactImage.purge();
            mTimerContactImage = null;
        }

        if (mTimerRingEcho != null)
        {
            mTimerRingEcho.cancel();
            mTimerRingEcho.purge();
            mTimerRingEcho = null;
        }

        if (mTimerGalaxyS2Circle != null)
        {
            mTimerGalaxyS2Circle.cancel();
            mTimerGalaxyS2Circle.purge();
            mTimerGalaxyS2Circle = null;
        }

        // The flash is switched off explicitly because cancelling the timer can leave it lit in
        // the middle of a cycle.
        if (mTimerToggleFlash != null)
        {
            mTimerToggleFlash.cancel();
            mTimerToggleFlash.purge();
            mTimerToggleFlash = null;
            try
            {
                CameraUtils.TurnFlashOff();
            }
            catch (Exception e)
            {
            }
        }

        // Unbinding errors are swallowed, which covers a second close after the connection is
        // already released.
        unbindFromService();

        // Null-checked so a repeated close does not release the lock twice.
        if (mWakeLock != null)
        {
            mWakeLock.release();
            mWakeLock = null;
        }

        // Called last, after every resource this screen started has been released.
        finish();
    }
    
    //=======================================================================================
    // Unbinds from the service that we used for tasks
    //
    private void unbindFromService()
    {
        // Catches every Throwable, including the exception thrown when the connection is not
        // bound, so closing cannot fail here.
        try 
        {
            unbindService(mServiceConnection);              
        } 
        catch (Throwable cause) 
        {
        }
    }
}

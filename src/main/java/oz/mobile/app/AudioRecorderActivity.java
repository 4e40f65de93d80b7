/*
 * Records up to one minute of microphone audio into one fixed file on external storage, lets the
 * user play it back, and then save or discard it. The buttons drive startRecording/stopRecording
 * and startPlaying/stopPlaying through the onRecord and onPlay toggles, which read the
 * mIsDuringRecording and mIsPlaying flags. The show* methods swap which buttons and button rows
 * are visible. A timer refreshes the duration text every 100 ms from either the playing or the
 * recording stopwatch. The activity result stays RESULT_CANCELED unless Save sets RESULT_OK.
 */
package oz.mobile.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import oz.mobile.common.Stopwatch;

public class AudioRecorderActivity 
	extends Activity implements MediaRecorder.OnInfoListener {
	public static final String DEFAULT_FILE_NAME = "call_me_audio_rec.3gp";
	/**
	 * In milliseconds: 1000 * 60 = 60000, a one-minute cap that is passed to setMaxDuration.
	 */
	private static final int MAX_RECORD_DURATION = 1000 * 60;
	private static final String TAG = "AudioRecorder";
	/**
	 * Static, so every instance shares it. onCreate sets it to the external storage path plus
	 * DEFAULT_FILE_NAME, so each new recording writes over the same file that playback reads.
	 */
	private static String mFileName = null;
	private Activity mActivity = null;

	private MediaRecorder mRecorder = null;
	private MediaPlayer   mPlayer = null;
	private AdView mAdViewBanner = null;
	private Button mButtonCancel = null;
	private Button mButtonRecord = null;
	private Button mButtonStopRecord = null;
	private Button mButtonPlay = null;
	private Button mButtonStopPlaying = null;
	private Button mButtonSave = null;
	private Button mButtonExit = null;
	private TextView mTextViewStatus = null;
	private TextView mTextViewDuration = null;
	private LinearLayout mLinearLayout2Buttons = null;
	private LinearLayout mLinearLayout3Buttons = null;
	
	/**
	 * True from a successful recorder start until stopRecording. onRecord reads it to choose
	 * between start and stop.
	 */
	boolean mIsDuringRecording = false;
	/**
	 * Set only after the player has started and mPlayingStopwatch exists, so the timer task can
	 * read that stopwatch whenever this is true.
	 */
	boolean mIsPlaying = false;
	
	Stopwatch mRecordStopwatch = null;
	Stopwatch mPlayingStopwatch = null;
	Timer mTimerUpdateDuration = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		Settings.RefreshInterfaceLanguage();
		setContentView(R.layout.audio_recorder);		
		mButtonRecord = (Button) findViewById(R.id.buttonRecord);
		mButtonStopRecord = (Button) findViewById(R.id.buttonStopRecord);
		mButtonPlay = (Button) findViewById(R.id.buttonPlay);
		mButtonCancel = (Button) findViewById(R.id.buttonCancel);
		mButtonStopPlaying = (Button) findViewById(R.id.buttonStopPlaying);
		mButtonExit = (Button) findViewById(R.id.buttonExit);
		mButtonSave = (Button) findViewById(R.id.buttonSave);
		mTextViewStatus = (TextView) findViewById(R.id.textViewStatus);
		mTextViewDuration = (TextView) findViewById(R.id.textViewDuration);
		mLinearLayout2Buttons = (LinearLayout) findViewById(R.id.linearLayoutButtons1);
		mLinearLayout3Buttons = (LinearLayout) findViewById(R.id.linearLayoutButtons2);
		
		mButtonRecord.setOnClickListener(mButtonRecordOnClickListener);
		mButtonStopRecord.setOnClickListener(mButtonStopOnClickListener);
		mButtonPlay.setOnClickListener(mButtonPlayOnClickListener);
		mButtonCancel.setOnClickListener(mButtonCancelOnClickListener);		
		mButtonStopPlaying.setOnClickListener(mButtonPlayOnClickListener);
		mButtonExit.setOnClickListener(mButtonExitOnClickListener);
		mButtonSave.setOnClickListener(mButtonSaveOnClickListener);
		
     	
        // Look up the AdView as a resource and load a request.
        mAdViewBanner = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
        	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        	.addTestDevice(getString(R.string.admobe_publisher_id))
        	.build();
        mAdViewBanner.loadAd(adRequest);        
        
        updateFromSettings();
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileName += "/" + DEFAULT_FILE_NAME;
		
		// The default result, so leaving by back, exit or cancel reports no recording. Only the
		// save button changes it to RESULT_OK.
		setResult(RESULT_CANCELED);
		// Created before the timer is scheduled, because the timer task reads this stopwatch on
		// every tick.
		mRecordStopwatch = new Stopwatch();
		mTextViewDuration.setText(mRecordStopwatch.getElapsedTimeText());
		mTimerUpdateDuration = new Timer();
		// No initial delay and a 100 ms period. The task runs on the timer's own thread.
		mTimerUpdateDuration.scheduleAtFixedRate(mTimerTaskRecordUpdateDuration, 0, 100);
	}
	
    @Override
    public void onBackPressed() {
        // Back button pressed
        if (mButtonRecord.getVisibility() == Button.GONE) {
        	// A recording has been made and the action of playing/saving is not finished yet.
        	// Show a warning to the user.
			new AlertDialog.Builder(mActivity)
	        .setTitle(getString(R.string.app_name))
	        .setMessage(getString(R.string.delete_current_recording))
	        .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton(getString(R.string.button_no), null)
			.create().show();
        }
        else {
        	finish();
        }
    }	
	
	private void updateFromSettings() {
		// TODO:: Update the audio record settings to the UI.
	}
	
	private OnClickListener mButtonPlayOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The play and stop-playing buttons share this listener. An active recording is
			// stopped first, so playback reads a finished file.
			if (mIsDuringRecording) {
				onRecord(true);
			}
			
			// onPlay toggles on mIsPlaying. Only when it succeeds are the buttons swapped, and the
			// play button's current visibility picks the direction.
			if (onPlay(mIsPlaying))	{
				// TODO:: Add play animation.
				if (mButtonPlay.getVisibility() == Button.VISIBLE) {
					showStopPlayingButton();
				}
				else {
					showPlayButton();
				}
			}
		}
	};	
	
	private OnClickListener mButtonStopOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mTextViewStatus.setText(R.string.empty_string);
			// Passes the current flag, so while recording this calls stopRecording. showPlayButton
			// then replaces the stop button with the play row.
			onRecord(mIsDuringRecording);
			showPlayButton();
		}
	};
	
	private OnClickListener mButtonCancelOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(mActivity)
	        .setTitle(getString(R.string.app_name))
	        .setMessage(getString(R.string.delete_current_recording))
	        .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Passing true always goes to stopPlaying, which checks for a null player, so
					// playback stops whether or not it was running. The record stopwatch is then
					// reset and the record row shown again.
					onPlay(true);
					if (mRecordStopwatch != null) {
						mRecordStopwatch.reset();
					}					
					showRecordButton();
				}
			})
			.setNegativeButton(getString(R.string.button_no), null)
			.create().show();
		}
	};		
	
	private OnClickListener mButtonExitOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only an active recording asks for confirmation. Otherwise the activity finishes with
			// the RESULT_CANCELED that onCreate set.
			if (mIsDuringRecording) {
				new AlertDialog.Builder(mActivity)
		        .setTitle(getString(R.string.app_name))
		        .setMessage(getString(R.string.delete_current_recording))
		        .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(getString(R.string.button_no), null)
				.create().show();
			}	
			else {
				finish();
			}
		}
	};
	
	private void showStopPlayingButton() {
		mButtonPlay.setVisibility(Button.GONE);
		mButtonStopPlaying.setVisibility(Button.VISIBLE);
	}
	
	private void showPlayButton() {
		mLinearLayout2Buttons.setVisibility(LinearLayout.GONE);
		mButtonStopRecord.setVisibility(Button.GONE);
		mButtonPlay.setVisibility(Button.VISIBLE);
		mButtonStopPlaying.setVisibility(Button.GONE);
		mLinearLayout3Buttons.setVisibility(LinearLayout.VISIBLE);
	}
	
	private void showRecordButton() {
		mLinearLayout3Buttons.setVisibility(LinearLayout.GONE);
		mButtonRecord.setVisibility(Button.VISIBLE);
		mLinearLayout2Buttons.setVisibility(LinearLayout.VISIBLE);
	}
	
	private void showStopButton() {
		mButtonRecord.setVisibility(Button.GONE);
		mButtonStopRecord.setVisibility(Button.VISIBLE);
	}
		
	private OnClickListener mButtonRecordOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Playback of the file is stopped before a new recording writes to that same file.
			if (mIsPlaying) {
				onPlay(true);
			}
			
			if (onRecord(mIsDuringRecording)) {
				showStopButton();
			}
		}
	};
	
	private OnClickListener mButtonSaveOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Recorder and player are stopped and released before RESULT_OK is returned, so the
			// saved file is no longer held.
			if (mIsDuringRecording) {
				stopRecording();
			}
			
			if (mIsPlaying) {
				stopPlaying();
			}

			setResult(RESULT_OK);
			finish();			
		}
	};	
	
	@Override
	protected void onResume() {
		if (mAdViewBanner != null) {
			mAdViewBanner.resume();
		}
		
		super.onResume();
	}	
	
	/**
	 * A true argument stops and false starts, and the callee's result is returned. Stopping always
	 * returns true, while starting returns false on failure.
	 */
	private boolean onRecord(boolean isCurrentlyRecording) {
		boolean retVal;
		if (isCurrentlyRecording) {
			retVal = stopRecording();
		} 
		else {
			retVal = startRecording();
		}
		return retVal;
	}

	/**
	 * The same toggle for playback: stop when playing, otherwise start a new player.
	 */
	private boolean onPlay(boolean isCurrentlyPlaying) {
		boolean retVal;
		if (isCurrentlyPlaying) {
			retVal = stopPlaying();
		}
		else {
			retVal = startPlaying();
		}
		return retVal;
	}

	private void showMessageBox(String message) {
		new AlertDialog.Builder(mActivity).setTitle(getString(R.string.app_name)).setMessage(message)
				.setNeutralButton(getString(R.string.button_ok), null).create().show();
	}	
	
	/**
	 * Creates a new player for each playback. On any failure the player is released, the flag stays
	 * false and an error box is shown.
	 */
	private boolean startPlaying() {
		boolean retVal = false;
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
			// When the file plays to its end, the player is released and the play button restored,
			// so mIsPlaying is cleared without a user tap.
			mPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlaying();
					showPlayButton();
				}
			});
			// A fresh stopwatch for each playback, started right after the player so the shown
			// time follows the audio.
			mPlayingStopwatch = new Stopwatch();
			mPlayingStopwatch.start();
			mIsPlaying = true;
			retVal = true;
		} 
		catch (IOException e) {
			mPlayer.release();
			mPlayer = null;
			showMessageBox(getString(R.string.error_playing));
		}
		catch (Exception e) {
			mPlayer.release();
			mPlayer = null;
			showMessageBox(getString(R.string.error_playing));
		}
		
		return retVal;
	}

	private boolean stopPlaying() {
		if (mPlayingStopwatch != null) {
			mPlayingStopwatch.stop();
		}
		
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mIsPlaying = false;
		return true;
	}

	private TimerTask mTimerTaskRecordUpdateDuration = new TimerTask() {
		@Override
		public void run() {
			// Timer callbacks run off the UI thread, so the view update is posted to it. The
			// playing stopwatch takes precedence while mIsPlaying is set.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mIsPlaying) {
						mTextViewDuration.setText(mPlayingStopwatch.getElapsedTimeText());
					}
					else if (mRecordStopwatch != null) {
						mTextViewDuration.setText(mRecordStopwatch.getElapsedTimeText());
					}
				}
			});
		}
	};

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Fires when the MAX_RECORD_DURATION limit is reached. The recording is stopped and the
		// play row shown, the same as tapping stop.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			// The recording has been completed because of the max duration time reached.
			onRecord(mIsDuringRecording);
			showPlayButton();
		}
	}	
	
	private boolean startRecording() {
		boolean retVal = false;
		mRecorder = new MediaRecorder();
		// MediaRecorder needs the audio source before the output format, and the format before the
		// output file and encoder, all before prepare. The info listener and max duration are
		// likewise set before prepare.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		
		mRecorder.setOnInfoListener(this);
		mRecorder.setMaxDuration(MAX_RECORD_DURATION);
		
		try {
			mRecorder.prepare();
			mRecorder.start();
			mTextViewStatus.setText(getString(R.string.audio_recorder_status_recording));
			mTextViewStatus.setTextColor(getResources().getColor(R.color.red));
			// The stopwatch is reset and started only after start succeeds, so a failed start
			// leaves the previous duration on screen.
			mRecordStopwatch.reset();
			mRecordStopwatch.start();
			mIsDuringRecording = true;
			retVal = true;
		} 
		catch (IOException e) {
			mRecorder.release();
			mRecorder = null;
			showMessageBox(getString(R.string.error_recording));
		}
		catch (Exception e) {
			mRecorder.release();
			mRecorder = null;
			showMessageBox(getString(R.string.error_recording));
		}

		return retVal;
	}

	private boolean stopRecording() {
		if (mRecordStopwatch != null) {
			mRecordStopwatch.stop();
		}
		
		// Clears the red recording status that startRecording set.
		mTextViewStatus.setText(getString(R.string.empty_string));
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// Stopped before any audio was captured: the file holds no recording.
			}
			mRecorder.release();
			mRecorder = null;
		}
		// Always returns true, even when no recorder existed.
		mIsDuringRecording = false;
		return true;
	}
	
	@Override
	protected void onDestroy() {
		if (mAdViewBanner != null) {
			mAdViewBanner.destroy();
			mAdViewBanner = null;
		}
		
		// Releases the recorder, the player and the duration timer when the screen goes away so
		// the microphone and file are not held.
		stopRecording();
		stopPlaying();
		// The timer is cancelled so no more update tasks are posted after the screen goes away.
		mTimerUpdateDuration.cancel();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		if (mAdViewBanner != null) {
			mAdViewBanner.pause();
		}
		
		super.onPause();
	}	
}

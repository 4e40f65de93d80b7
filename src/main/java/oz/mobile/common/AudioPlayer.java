/*
 * Plays raw resources or URIs through a shared singleton, gating playback on the Enabled flag and
 * the phone's ringer mode. getInstance creates the one instance lazily with the first caller's
 * Context, which UpdateContext can replace later. The stream used by the next Play or PlayURI
 * comes from the stored output type via getSoundOutputType, and setSoundOutput also switches the
 * speakerphone when a player exists. Stop only halts playback; the player is released when the
 * next sound starts.
 */
package oz.mobile.common;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * One process-wide player that owns a single MediaPlayer; each new Play or PlayURI releases the
 * current one first, so sounds never overlap.
 */
public class AudioPlayer {

	private static final String TAG = "AudioPlayer";
	
	private Context mContext;
	private MediaPlayer mMediaPlayer;
	private static AudioPlayer sInstance = null;
	
	public boolean Enabled = true;
	public static final int SOUND_OUTPUT_NORMAL = 0;
	public static final int SOUND_OUTPUT_EARPIECE = 1;
	public static final int SOUND_OUTPUT_RINGING = 2;
	private int mSoundOutputType = SOUND_OUTPUT_NORMAL;
	
	private AudioPlayer(Context context){
		this.mContext = context;
	}
	
	/**
	 * Synchronized and rechecking null, so two threads that both pass the unsynchronized check in
	 * getInstance still create only one instance.
	 */
	private static synchronized void createInstance(Context context){
		if(sInstance == null){
			sInstance = new AudioPlayer(context);
		}
	}
	
	public static AudioPlayer getInstance(Context context){
		if(sInstance == null){
			createInstance(context);
		}
				
		return sInstance;
	}
	
	public void UpdateContext(Context context){
		mContext = context;
	}
	
	public void Play(int resourceID, boolean ignoreSoundMode, boolean loop){
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		// Plays only when Enabled is true and the ringer is in normal mode, so silent or vibrate
		// suppresses the sound; ignoreSoundMode overrides both conditions.
		if ((Enabled && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) || ignoreSoundMode) {
			if(mMediaPlayer != null)
				mMediaPlayer.release();
			AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resourceID);
			mMediaPlayer = new MediaPlayer();
			try {
				mMediaPlayer.reset();
				// The raw resource lives inside the APK, so the offset and declared length select
				// its bytes within the shared file descriptor; the descriptor can be closed once
				// setDataSource has returned.
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
				afd.close();
				// The stream type has to be set before prepare for it to take effect.
				mMediaPlayer.setAudioStreamType(getSoundOutputType());
				try {
					mMediaPlayer.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mMediaPlayer.setLooping(loop);
				mMediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure here, including start after a failed prepare, releases the new
				// player and clears the field so Stop and setSoundOutput skip it.
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}
	
	public void PlayURI(Uri url, boolean ignoreSoundMode, boolean loop){
		AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		if ((Enabled && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) || ignoreSoundMode) {
			if(mMediaPlayer != null)
				mMediaPlayer.release();
			mMediaPlayer = new MediaPlayer();
			try {
				mMediaPlayer.setDataSource(mContext, url);
				mMediaPlayer.setAudioStreamType(getSoundOutputType());
				mMediaPlayer.prepare();
				mMediaPlayer.setLooping(loop);
				mMediaPlayer.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void Stop(){
		if(mMediaPlayer != null){
			mMediaPlayer.stop();
		}
	}
	
	public int getSoundOutputType(){
		int returnValue = AudioManager.STREAM_MUSIC;
		// Maps the stored output constant to an AudioManager stream; any unknown value falls back
		// to STREAM_MUSIC.
		switch (mSoundOutputType) {
		case AudioPlayer.SOUND_OUTPUT_NORMAL:
			returnValue = AudioManager.STREAM_MUSIC;
			break;
		case AudioPlayer.SOUND_OUTPUT_EARPIECE:
			returnValue = AudioManager.STREAM_VOICE_CALL;
			break;
		case AudioPlayer.SOUND_OUTPUT_RINGING:
			returnValue = AudioManager.STREAM_RING;
			break;
		default:
			returnValue = AudioManager.STREAM_MUSIC;
			break;
		}
		return returnValue;
	}
	
	public void setSoundOutput(int value){
		mSoundOutputType = value;
		// The new type only affects the stream of later Play or PlayURI calls; with a player
		// present, earpiece mode turns the speakerphone off and every other mode turns it on.
		if (mMediaPlayer != null){
			AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			if (mSoundOutputType == SOUND_OUTPUT_EARPIECE){
				audioManager.setSpeakerphoneOn(false);
			}
			else{
				audioManager.setSpeakerphoneOn(true);
			}
		}
	}
}

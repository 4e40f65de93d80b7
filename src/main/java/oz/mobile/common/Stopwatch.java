/*
 * Measures elapsed time with System.nanoTime, adding the running segment to an accumulated total
 * held in nanoseconds. pause toggles between folding the current segment into that total and
 * resuming, while stop ends a segment without folding it in. setInitTime seeds the total, so a
 * later pause resumes from it. The text getters format the milliseconds from getElapsedTimeMilli.
 */
package oz.mobile.common;

import java.util.Locale;

public class Stopwatch {

	private final int NUM_OF_NANOS_IN_MILLI = 1000000;
	private long mTotalTime;
	private long mStartTime;
	private long mStopTime;
	private long mElapsedTime;
	private boolean mIsRunning;
	
	public Stopwatch(){
		reset();
	}
	
	public String getElapsedTimeTextC(){
		long milliseconds = getElapsedTimeMilli();
		Locale locale = Locale.getDefault();
	    // For 3723456 ms this gives hundredths 45, seconds 3, minutes 2 and hours 1, shown as
	    // 01:02:03:45.
	    final int hundreds_of_a_second = (int)((milliseconds / 10 % 100));
	    final int seconds = (int)((milliseconds / 1000) % 60) ;
	    final int minutes = (int)(((milliseconds / 1000) / 60) % 60);
	    final int hours = (int)((milliseconds / 1000) / 3600);
	    final String time = String.format(locale, "%02d:%02d:%02d:%02d", hours, minutes, seconds, hundreds_of_a_second);
	    return time;
	}
	
public String getElapsedTimeText(){
		long milliseconds = getElapsedTimeMilli();
		Locale locale = Locale.getDefault();
	    final int seconds = (int)((milliseconds / 1000) % 60) ;
	    final int minutes = (int)(((milliseconds / 1000) / 60) % 60);
	    final int hours = (int)((milliseconds / 1000) / 3600);
	    final String time = String.format(locale, "%02d:%02d:%02d", hours, minutes, seconds);
	    return time;
	}
	
	public String getElapsedTimeTextMS(){
		final long milliseconds = getElapsedTimeMilli();
		final Locale locale = Locale.getDefault();
	    final int seconds = (int)((milliseconds / 1000) % 60) ;
	    // Minutes are not wrapped at 60, so 3723456 ms shows as 62:03.
	    final int minutes = (int)((milliseconds / 1000) / 60);
	    final String time = String.format(locale, "%02d:%02d", minutes, seconds);
	    return time;
	}
	
	public void setInitTime(long nanoSecondes){
		mTotalTime = nanoSecondes;
	}
	
	public boolean isRunning(){
		return mIsRunning;
	}
	
	public void start(){
		if (!mIsRunning){
			// After stop, a new start measures from now and the stopped segment is not kept; only
			// pause carries time forward.
			mStartTime = System.nanoTime();
			mIsRunning = true;
		}
	}
	
	public void pause(){
		if (mIsRunning){
			stop();
			mTotalTime = getElapsedTimeNano();
			final long tTotalTime = mTotalTime;
			// reset also zeroes mTotalTime, so the folded total is saved and restored around it;
			// start and stop times become 0, so the segment part reads 0 until resumed.
			reset();
			mTotalTime = tTotalTime;
		}
		else{
			// A stopwatch that was never started and has no seeded total stays idle.
			if(mTotalTime > 0)
				start();
		}
	}
	
	
	public void stop(){
		if (mIsRunning){
			mStopTime = System.nanoTime();
			mIsRunning = false;
		}
	}
	
	public void reset(){
		mStartTime = 0;
		mStopTime = 0;
		mTotalTime = 0;
		mIsRunning = false;
	}
	
	public long getElapsedTimeNano(){
		if (mIsRunning){
			mElapsedTime = (System.nanoTime() - mStartTime);
		}
		else{
			mElapsedTime = (mStopTime - mStartTime);
		}
		return mElapsedTime + mTotalTime;
	}
	
	public long getElapsedTimeMilli(){
		if (mIsRunning){
			mElapsedTime = (System.nanoTime() - mStartTime)/NUM_OF_NANOS_IN_MILLI;
		}
		else{
			mElapsedTime = (mStopTime - mStartTime)/NUM_OF_NANOS_IN_MILLI;
		}
		// Each part is truncated to milliseconds separately, so the sum can fall short of
		// getElapsedTimeNano() / 1000000 by one millisecond.
		return (mElapsedTime + (mTotalTime/NUM_OF_NANOS_IN_MILLI));
	}
	
}

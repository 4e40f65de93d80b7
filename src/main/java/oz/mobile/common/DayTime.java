/*
 * Converts between times of day and epoch milliseconds using android.text.format.Time in the
 * default time zone, with a time of day counted in seconds since midnight.
 */
package oz.mobile.common;

import android.text.format.Time;

import java.util.Date;

public class DayTime {

	public static final int MINUTES_IN_HOUR = 60;
	public static final int SECONDS_IN_HOUR = (MINUTES_IN_HOUR * 60);
	public static final int HOURS_IN_DAY = 24;
	public static final int MS_IN_SECOND = 1000;
	
	public static int GetCurrentDayTimeInSeconds(){
		Time t = new Time();
		t.setToNow();
		int currentTime = t.hour * SECONDS_IN_HOUR;
		currentTime += t.minute * MINUTES_IN_HOUR;
		currentTime += t.second;
		return currentTime;
	}
	
	public static long GetDayOffset(Date selectedDate){
		return selectedDate.getTime() - GetStartOfDayTime(selectedDate);
	}
	
	public static long GetStartOfDayTime(Date date){
		Time t = new Time();
		t.set(date.getTime());
		long currentTime = t.hour * SECONDS_IN_HOUR;
		currentTime += t.minute * MINUTES_IN_HOUR;
		currentTime += t.second;
		currentTime = currentTime * MS_IN_SECOND;
		// Subtracting the hour, minute and second of date leaves that day's local midnight plus
		// date's own milliseconds; for 01:02:03 that is (3600 + 120 + 3) * 1000 = 3723000 ms
		// removed.
		return date.getTime() - currentTime;
	}
	
	public static long GetNumberOfMsInDay(){
		long milliseconds = (HOURS_IN_DAY * SECONDS_IN_HOUR * MS_IN_SECOND);
		return milliseconds;
	}
	
	public static int CalculateTimeDiff(int startTime, int endTime){
		int timeDiff = 0;
		if (endTime > startTime){
			// When endTime is later, the span wraps back past midnight: start 3600 and end 7200
			// give 86400 - 7200 + 3600 = 82800; otherwise it is simply startTime - endTime, and 0
			// when they are equal.
			timeDiff = DayTime.HOURS_IN_DAY * DayTime.SECONDS_IN_HOUR - endTime + startTime;
		}
		else{
			timeDiff = startTime - endTime;
		}
		return timeDiff;
	}
}

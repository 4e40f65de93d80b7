/*
 * Keeps ScheduleTasks in a sorted list and runs one java.util.Timer armed for the first task. When
 * the timer fires, that task goes to the ITaskHandler, is removed, and the timer is re-armed for
 * the new first task. The class changes the list and the timer only between acquire and release of
 * mManagerSemaphore, created with a count of 1. The timer callback already holds it and so removes
 * with lockDB false. run() arms the first timer; stop() and close() cancel it.
 */
package oz.mobile.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import oz.mobile.common.Semaphore;

public class UserTaskManager {
	
	/*
	 * Static consts
	 */
	private static final String TAG = "UserTaskManager";
	
	/*
	 * Data Members
	 */
	private List<ScheduleTask> mUserTasks = null;
	private ITaskHandler mTaskHandler = null;
	private Timer mTimer = null;
	private Semaphore mManagerSemaphore = null;
	
	/*
	 * Constructors
	 */
	public UserTaskManager( ITaskHandler taskHandler ) {
		mUserTasks = new ArrayList<ScheduleTask>();
		mManagerSemaphore = new Semaphore( 1 );
		setHandler( taskHandler );
	}
	
	/*
	 * Methods
	 */
	public void setHandler( ITaskHandler taskHand ) {
		mTaskHandler = taskHand;
	}
	
	public void addTask( ScheduleTask newTask ) {		
		if ( newTask != null ) {
			mManagerSemaphore.acquire();
			// A task with an existing ID replaces the earlier one; only the task getTask finds,
			// the last with that ID, is removed.
			ScheduleTask prevTask = getTask( newTask.getID() );
			if( prevTask != null ) {
				mUserTasks.remove( prevTask );
			}
			mUserTasks.add( newTask );
	        // If the new task isn't first after sorting, the head and its timer are unchanged, so
	        // no re-arm is needed.
	        Collections.sort( mUserTasks );			
			if( mUserTasks.get( 0 ).equals( newTask ) ) {
				setupNewTimer( false );
			}
			mManagerSemaphore.release();
		}
	}
	
	public ScheduleTask getFirstTask() {	
		ScheduleTask task = null;
		
		if( mUserTasks.size() > 0 ) {
			task = mUserTasks.get( 0 );
		}
		
		return task;
	}
	
	private void killTimer() {		
		if ( mTimer != null ) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	/**
	 * With calledFromTimer false, the current timer is cancelled first. Returns the head, or null
	 * when the list is empty, in which case no new timer is made.
	 */
	private ScheduleTask setupNewTimer( boolean calledFromTimer ) {		
		ScheduleTask firstTask = getFirstTask();
		
		if( calledFromTimer == false ) {
			killTimer();
		}
		if ( firstTask != null ) {
			mTimer = new Timer();
			mTimer.schedule( new TimerTaskCountdown( firstTask ), firstTask.getExecuteDate() );			
		}
		
		return firstTask;
	}
	
	public boolean removeTask( ScheduleTask task, boolean lockDB ) {
		if ( lockDB == true ) {
			mManagerSemaphore.acquire();
		}
		boolean needToSetupTimer = false;
		// Checked before removal, since only losing the head changes which task the timer must
		// wait for.
		if( mUserTasks.indexOf( task ) == 0 ) {
			needToSetupTimer = true;
		}
		boolean success = mUserTasks.remove( task );
		if ( needToSetupTimer ) {
			setupNewTimer( false );
		}
		if ( lockDB == true ) {
			mManagerSemaphore.release();
		}
		
		return success;
	}
	
	/**
	 * The loop doesn't stop at a match, so this returns the last task with the ID, or null.
	 */
	public ScheduleTask getTask( int taskID ) {
		ScheduleTask retVal = null;
		for ( ScheduleTask task : mUserTasks ) {
			if ( task.getID() == taskID ) {
				retVal = task;
			}
		}
		return retVal;
	}
	
	public boolean removeTask( int taskID ) {
		boolean success = false;
		
		/*
		 * Need to delete all occurrences of task; iterate over a copy
		 * since the list is modified while looping
		 */
		for ( ScheduleTask task : new ArrayList<ScheduleTask>( mUserTasks ) ) {
			if( task.getID() == taskID ) {
				// Ends as the result of the last removal, or false when no task has this ID.
				success = removeTask( task, true );
			}
		}
		
		return success;
	}
	
	public boolean removeTask( ScheduleTask task ) {
		return removeTask( task, true );
	}
	
	public void run() {
		mManagerSemaphore.acquire();
		setupNewTimer( false );
		mManagerSemaphore.release();
	}
	
	public void stop() {
		mManagerSemaphore.acquire();
		killTimer();
		mManagerSemaphore.release();
	}
	
	/*
	 * Inner classes
	 */
	private class TimerTaskCountdown extends TimerTask {
		private ScheduleTask mTask	= null;
		
		public TimerTaskCountdown( ScheduleTask task ) {
			mTask = task;
		}
		
		public void run() {
			mManagerSemaphore.acquire();
			/*
			 * First check validity of urgent task
			 */
			ScheduleTask urgentTask = getFirstTask();
			/*
			 * Check if task still exists?
			 */
			if ( ( urgentTask != null ) && ( urgentTask.equals( mTask ) ) ) {
				mTaskHandler.HandleTask( urgentTask );
				// lockDB is false because this callback already holds the semaphore.
				removeTask( urgentTask, false );
			}
			// Cancels the timer that removeTask may have set up, or this one, before the next.
			setupNewTimer( false );
			mManagerSemaphore.release();
		}
	}

	public int getNumberOfTasks() {
		return mUserTasks.size();
	}

	public void removeAllTasks() {
		mManagerSemaphore.acquire();
		killTimer();
		mUserTasks.clear();
		mManagerSemaphore.release();
	}

	public List<ScheduleTask> getAllTasks() {
		return mUserTasks;
	}

	public void close() {
		// Cancels the timer, then empties the list, each under its own acquire.
		stop();
		removeAllTasks();
	}
}

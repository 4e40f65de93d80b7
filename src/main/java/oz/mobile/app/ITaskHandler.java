/*
 * Single-method contract for handling a ScheduleTask passed to HandleTask.
 */
package oz.mobile.app;

public interface ITaskHandler {
    public void HandleTask(ScheduleTask task);
}

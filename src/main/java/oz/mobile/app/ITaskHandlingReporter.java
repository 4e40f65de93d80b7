/*
 * Reports a handled ScheduleTask; TaskType lists only GENERATED_CALL.
 */
package oz.mobile.app;

public interface ITaskHandlingReporter {
    public enum TaskType {
        GENERATED_CALL,
    }
    void TaskHandled(ScheduleTask task);
}

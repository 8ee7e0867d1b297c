// Stand-in for the platform class kd.bos.schedule.api.ScheduleManager (skeleton; members as the code uses them).
package kd.bos.schedule.api;

public class ScheduleManager {
    public ScheduleManager() { }
    public void afterUpdateJob(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}

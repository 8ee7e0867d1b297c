// Stand-in for the platform's kd.bos.schedule.api.ScheduleManager: no scheduler runs in process; job updates are only recorded.
package kd.bos.schedule.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScheduleManager {
    private static final List<String> UPDATED_JOBS = Collections.synchronizedList(new ArrayList<>());

    public ScheduleManager() { }

    /** Records that the job was saved; jobs are run by the runner, not on a timer. */
    public void afterUpdateJob(String jobId) {
        UPDATED_JOBS.add(jobId);
    }

    /** The ids passed to afterUpdateJob, in order; for the runner to print. */
    public static List<String> getUpdatedJobs() {
        synchronized (UPDATED_JOBS) {
            return new ArrayList<>(UPDATED_JOBS);
        }
    }
}

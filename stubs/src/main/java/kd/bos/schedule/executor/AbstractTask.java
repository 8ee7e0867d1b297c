// Stand-in for the platform's kd.bos.schedule.executor.AbstractTask: the base of scheduled tasks; the runner creates a task by class name and calls execute.
package kd.bos.schedule.executor;

public class AbstractTask {
    public AbstractTask() { }

    /** The task's work; subclasses override it. */
    public void execute(kd.bos.context.RequestContext ctx, java.util.Map<String, Object> params) throws kd.bos.exception.KDException {
    }
}

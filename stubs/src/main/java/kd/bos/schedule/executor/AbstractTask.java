// Stand-in for the platform class kd.bos.schedule.executor.AbstractTask (skeleton; members as the code uses them).
package kd.bos.schedule.executor;

public class AbstractTask {
    public AbstractTask() { }
    public void execute(kd.bos.context.RequestContext p0, java.util.Map<String, Object> p1) throws kd.bos.exception.KDException {
    }
}

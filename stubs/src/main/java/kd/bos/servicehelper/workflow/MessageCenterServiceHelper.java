// Stand-in for the platform class kd.bos.servicehelper.workflow.MessageCenterServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper.workflow;

public class MessageCenterServiceHelper {
    public static void sendMessage(kd.bos.workflow.engine.msg.info.MessageInfo p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}

// Stand-in for the platform class kd.bos.workflow.engine.msg.info.MessageInfo (skeleton; members as the code uses them).
package kd.bos.workflow.engine.msg.info;

public class MessageInfo {
    public MessageInfo() { }
    public void setMessageContent(kd.bos.dataentity.entity.LocaleString p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setMessageTag(kd.bos.dataentity.entity.LocaleString p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setMessageTitle(kd.bos.dataentity.entity.LocaleString p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setNotifyType(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setUserIds(java.util.List<Long> p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}

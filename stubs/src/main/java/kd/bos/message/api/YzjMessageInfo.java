// Stand-in for the platform class kd.bos.message.api.YzjMessageInfo (skeleton; members as the code uses them).
package kd.bos.message.api;

public class YzjMessageInfo {
    public YzjMessageInfo() { }
    public void setContent(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setReceiverList(java.util.List<Long> p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setToAllUser(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}

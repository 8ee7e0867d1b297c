// Stand-in for the platform's kd.bos.message.api.YzjMessageInfo: a chat-app message (content, receivers); the code builds it but never sends it.
package kd.bos.message.api;

import java.util.List;

public class YzjMessageInfo {
    private String content;
    private List<Long> receiverList;
    private boolean toAllUser;

    public YzjMessageInfo() { }

    public void setContent(String content) {
        this.content = content;
    }

    public void setReceiverList(List<Long> receiverList) {
        this.receiverList = receiverList;
    }

    public void setToAllUser(boolean toAllUser) {
        this.toAllUser = toAllUser;
    }

    @Override
    public String toString() {
        return (toAllUser ? "to all users" : "to " + receiverList) + ": " + content;
    }
}

// Stand-in for the platform's kd.bos.workflow.engine.msg.info.MessageInfo: a message-center message (receivers, channel, title, tag, content).
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {
    private List<Long> userIds;
    private String notifyType;
    private LocaleString messageTitle;
    private LocaleString messageTag;
    private LocaleString messageContent;

    public MessageInfo() { }

    public void setMessageContent(LocaleString content) {
        this.messageContent = content;
    }

    public void setMessageTag(LocaleString tag) {
        this.messageTag = tag;
    }

    public void setMessageTitle(LocaleString title) {
        this.messageTitle = title;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public LocaleString getMessageTitle() {
        return messageTitle;
    }

    public LocaleString getMessageTag() {
        return messageTag;
    }

    public LocaleString getMessageContent() {
        return messageContent;
    }

    @Override
    public String toString() {
        return "to " + userIds + " via " + notifyType + ": [" + text(messageTag) + "] " + text(messageTitle) + " - " + text(messageContent);
    }

    private static String text(LocaleString s) {
        return s == null ? "" : s.getLocaleValue();
    }
}

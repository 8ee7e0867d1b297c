/*
 * Prepares user notifications about automatic execution schemes. sendMCMessage builds a
 * message-center MessageInfo with a localized title and tag and the given content, then hands it
 * to MessageCenterServiceHelper. sendYzjMessage fills a YzjMessageInfo for one receiver.
 */
package kd.macc.sca.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.api.YzjMessageInfo;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 消息辅助操作类
 *
 **/
public class SendMessageHelper {

    public static void sendYzjMessage(Long receiverId, String message) {
        YzjMessageInfo yzjMessageInfo = new YzjMessageInfo();
        yzjMessageInfo.setContent(message);
        List<Long> receiverList = new ArrayList<>();
        // The receiver list has exactly one entry, and toAllUser is false, so only that receiver
        // is addressed.
        receiverList.add(receiverId);
        yzjMessageInfo.setReceiverList(receiverList);
        yzjMessageInfo.setToAllUser(false);
    }

    public static void sendMCMessage(List<Long> userIdList, String messageContent) {
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setUserIds(userIdList);
        // Delivery is restricted to the message-center channel.
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setMessageTitle(ResManager.getLocaleString(ResManager.loadKDString("自动执行方案", "SendMessageHelper_0", "macc-sca-common", new Object[0]), "SendMessageHelper_0", "macc-sca-common"));
        msgInfo.setMessageTag(ResManager.getLocaleString(ResManager.loadKDString("自动执行方案-执行结果", "SendMessageHelper_1", "macc-sca-common", new Object[0]), "SendMessageHelper_1", "macc-sca-common"));
        // The caller's text becomes the content under resource key SendMessageHelper_2.
        msgInfo.setMessageContent(ResManager.getLocaleString(messageContent, "SendMessageHelper_2", "macc-sca-common"));
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }
}

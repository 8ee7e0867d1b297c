// Stand-in for the platform's kd.bos.servicehelper.workflow.MessageCenterServiceHelper: sent messages are kept in an in-process list the runner prints.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    public static void sendMessage(MessageInfo message) {
        SENT.add(message);
    }

    /** The messages sent so far, in order. */
    public static List<MessageInfo> getSentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    /** Forgets the sent messages (after the runner has printed them). */
    public static void clearSentMessages() {
        SENT.clear();
    }
}

/*
 * Serializable callback that takes one message string; DiffCalcEngine passes a lambda that logs
 * it.
 */
package kd.macc.sca.algox.costrec;

import java.io.Serializable;

/**
 * 接收计算过程中按成本对象输出的调试信息
 */
public interface DebugInfoMsgHandler extends Serializable {

    void dealInfoMsg(String message);
}

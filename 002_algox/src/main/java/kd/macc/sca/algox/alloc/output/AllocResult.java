/*
 * Holds a mutable map from bill id to failure reason for a material allocation run.
 */
package kd.macc.sca.algox.alloc.output;

import java.util.HashMap;
import java.util.Map;

/**
 * 材料耗用分配结果：按单据id（字符串）记录失败原因，值非空表示该单据分配失败
 */
public class AllocResult {

    private Map<String, String> reasonMap = new HashMap<>(16);

    public Map<String, String> getReasonMap() {
        return reasonMap;
    }
}

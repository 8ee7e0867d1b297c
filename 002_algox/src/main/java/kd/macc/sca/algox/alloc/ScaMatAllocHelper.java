package kd.macc.sca.algox.alloc;

import java.util.List;
import java.util.Map;

import kd.macc.cad.common.output.AllocResult;

/**
 * 按成本账簿引入材料耗用数据生成材料耗用分配单并分配
 */
public class ScaMatAllocHelper {

    public static AllocResult toAlloc(List<Map<String, Object>> costAccountList, String progressId) {
        throw new UnsupportedOperationException("The application's own calculation: material consumption allocation");
    }
}

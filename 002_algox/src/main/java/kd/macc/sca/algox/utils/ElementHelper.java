package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 物料对应的成本要素
 */
public class ElementHelper {

    /**
     * 按成本对象取物料（物料@物料版本@辅助属性）对应的 要素id@子要素id，键为成本对象id
     */
    public static Map<String, String> getElementInfos(Set<Long> costObjectIds, String subMatInfo, Date bizDate, long costAccountId, Long orgId, Long manuOrgId) {
        throw new UnsupportedOperationException("The application's own calculation: material consumption allocation");
    }
}

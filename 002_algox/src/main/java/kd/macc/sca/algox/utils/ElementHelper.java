/*
 * Resolves one material-type cost element with its default subelement and assigns that pair to a
 * set of cost objects. getMaterialElement finds the pair with two queries, and getElementInfos
 * copies that single result to every cost object id.
 */
package kd.macc.sca.algox.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料对应的成本要素
 */
public class ElementHelper {

    /** 成本要素类型：材料 */
    private static final String ELEMENT_TYPE_MATERIAL = "001";

    /**
     * 按成本对象取物料（物料@物料版本@辅助属性）对应的 要素id@子要素id，键为成本对象id。
     * 材料耗用计入已审核、可用的材料类成本要素下的默认子要素；没有时返回空 Map
     */
    public static Map<String, String> getElementInfos(Set<Long> costObjectIds, String subMatInfo, Date bizDate, long costAccountId, Long orgId, Long manuOrgId) {
        Map<String, String> elementInfos = new HashMap<>(16);
        String elementInfo = getMaterialElement();
        // Either no matching element or a null id set gives an empty map.
        if (elementInfo == null || costObjectIds == null) {
            return elementInfos;
        }
        for (Long costObjectId : costObjectIds) {
            // Every key gets the same value: ids 101 and 102 with element 5 and subelement 7 give
            // {"101":"5@7","102":"5@7"}.
            elementInfos.put(String.valueOf(costObjectId), elementInfo);
        }
        return elementInfos;
    }

    /**
     * 材料类成本要素及其默认子要素：要素id@子要素id
     */
    private static String getMaterialElement() {
        // Elements are sorted by number, so the nested loop below picks the lowest-numbered
        // element that has a default subelement.
        DynamicObjectCollection elements = QueryServiceHelper.query("cad_element", "id",
                new QFilter[] { new QFilter("type", "=", ELEMENT_TYPE_MATERIAL), new QFilter("enable", "=", true),
                        new QFilter("status", "=", "C") }, "number");
        if (elements.isEmpty()) {
            return null;
        }
        Set<Long> elementIds = new HashSet<>(16);
        elements.forEach(row -> elementIds.add(row.getLong("id")));
        DynamicObjectCollection details = QueryServiceHelper.query("cad_elementdetail", "element,subelement",
                new QFilter[] { new QFilter("element", "in", elementIds), new QFilter("subelement.defaultvalue", "=", true) });
        for (DynamicObject element : elements) {
            for (DynamicObject detail : details) {
                // When one element has several default subelement rows, the first returned detail
                // row wins.
                if (detail.getLong("element") == element.getLong("id")) {
                    return detail.getLong("element") + "@" + detail.getLong("subelement");
                }
            }
        }
        return null;
    }
}

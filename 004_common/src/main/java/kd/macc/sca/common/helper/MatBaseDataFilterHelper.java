/*
 * Builds one bd_material base-data filter that covers several orgs, returning 1=1 when no filter
 * results.
 */
package kd.macc.sca.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料基础资料辅助功能类
 */
public class MatBaseDataFilterHelper {
    /**
     * 多组织获取物料公共Filter
     *
     * @param orgIds
     * @return
     */
    public static QFilter getBaseFilter(List<Long> orgIds) {
        QFilter qfilter = null;
        try {
            // If the runtime lacks this multi-org overload, the per-org filters are ORed together
            // instead.
            qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgIds, true);
        } catch (NoSuchMethodError ex) {
            for (Long org : orgIds) {
                if (qfilter == null) {
                    qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", org);
                } else {
                    qfilter.or(BaseDataServiceHelper.getBaseDataFilter("bd_material", org));
                }
            }

        }
        // An empty org list in that path, or a null result, falls back to 1=1, which matches all
        // materials.
        if (qfilter == null) {
            qfilter = QFilter.of("1=1");
        }
        return qfilter;
    }
}

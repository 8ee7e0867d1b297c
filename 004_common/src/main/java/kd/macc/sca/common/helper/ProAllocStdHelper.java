/*
 * Builds lookup maps of product allocation standards and resolves the allocation standard for a
 * cost center and sub-element. Standards with billstatus "C" for an org and cost account are
 * queried from sca_proallocstd or aca_proallocstd. For difference calculation they are read from
 * sca_proallocstd using the diff-calc driver columns. getProAllocStdMap flattens the rows into
 * string keys and closes the DataSet, and getProAllocStd then reads that map from the most
 * specific key down to the catch-all "0".
 */
package kd.macc.sca.common.helper;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 产品分配标准帮助类
 */
public class ProAllocStdHelper {
    private final static Log logger = LogFactory.getLog(ProAllocStdHelper.class);

    /**
     * 获取产品分配标准
     *
     * @param orgId
     * @param costAccountId
     * @param effectStatus
     * @return
     */
    public static Map<String, String> getProAllocStdMap(Long orgId, Long costAccountId, String effectStatus, String appNum) {
        // A null DataSet, caused by an invalid argument or an unsupported app, gives an empty map.
        DataSet proAllocStdDataSet = getProAllocStdDataSet(orgId, costAccountId, effectStatus, appNum);
        return getProAllocStdMap(proAllocStdDataSet);
    }


    /**
     * 获取差异计算的产品分配标准
     *
     * @param orgId
     * @param costAccountId
     * @return
     */
    public static Map<String, String> getDiffProAllocStdMap(Long orgId, Long costAccountId) {
        // The diff-calc driver is used, falling back to the normal driver when it is blank.
        DataSet proAllocStdDataSet = getDiffProAllocStdDs(orgId, costAccountId);
        return getProAllocStdMap(proAllocStdDataSet);
    }


    private static Map<String, String> getProAllocStdMap(DataSet proAllocStdDs) {
        Map<String, String> proAllocStdMap = Maps.newHashMapWithExpectedSize(64);
        // 参数错误或应用不支持时无数据集
        if (proAllocStdDs == null) {
            return proAllocStdMap;
        }
        try {
            // Each row maps costCenterId to its driver, and when its detail is non-empty it also
            // maps costCenterId@subElementId to the detail. Later rows overwrite earlier ones that
            // share a key; e.g. a row (101, D1, sub-element 7, X) stores "101"→D1 and "101@7"→X.
            for (Row row : proAllocStdDs) {
                String costCenterId = row.getString("costCenterId");
                String costDriver = row.getString("costdriver");
                proAllocStdMap.put(costCenterId, costDriver);
                String costdriverDetail = row.getString("costdriverdetail");
                if (costdriverDetail != null && StringUtils.isNotEmpty(costdriverDetail)) {
                    String subElementId = row.getString("subElementId");
                    String key = costCenterId + "@" + subElementId;
                    proAllocStdMap.put(key, costdriverDetail);
                }
            }
        } finally {
            // Closing in finally releases the DataSet even when reading a row fails, so a DataSet
            // passed in here is used up.
            proAllocStdDs.close();
        }
        return proAllocStdMap;
    }

    /**
     * 查找产品分配标准：先查按成本中心+按成本要素按成本动因，再查按成本中心按成本动因，最后查所有按成本动因
     */
    public static String getProAllocStd(Map<String, String> proAllocStdMap, long costAccountId, long costCenterId, long subElementId) {
        // A null or empty map returns null before any key is built.
        if (CadEmptyUtils.isEmpty(proAllocStdMap)) {
            return null;
        }

        // 先检查按成本中心+按成本要素按成本动因的成本动因明细
        String key = String.format("%s@%s", costCenterId, subElementId);
        String allocStd = proAllocStdMap.get(key);

        // 再检查按成本中心按成本动因成本动因
        if (StringUtils.isEmpty(allocStd)) {
            key = String.valueOf(costCenterId);
            allocStd = proAllocStdMap.get(key);
        }
        if (StringUtils.isEmpty(allocStd)) {
            // 最后检查所有按成本动因成本动因的成本动因明细
            key = String.format("%s@%s", "0", subElementId);
            allocStd = proAllocStdMap.get(key);
            if (StringUtils.isEmpty(allocStd)) {
                allocStd = proAllocStdMap.get("0");
            }
        }
        return allocStd;
    }

    /**
     * 获取产品分配标准的DataSet
     *
     * @param orgId
     * @param costAccountId
     * @param effectStatus
     * @return
     */
    private static DataSet getProAllocStdDataSet(Long orgId, Long costAccountId, String effectStatus, String appNum) {
        // Any argument that CadEmptyUtils judges empty returns null instead of running a query.
        if (CadEmptyUtils.isEmpty(orgId)
                || CadEmptyUtils.isEmpty(costAccountId)
                || CadEmptyUtils.isEmpty(effectStatus)
                || CadEmptyUtils.isEmpty(appNum)) {
            logger.info("查询参数传入错误，返回Null");
            return null;
        }

        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("effectstatus", "=", effectStatus);
        filter.and("billstatus", "=", "C");
        // The column aliases must match the names getProAllocStdMap reads: costCenterId,
        // costdriver, subElementId and costdriverdetail.
        String selectFields = " allocentry.costcenter as costCenterId,"
                + "allocentry.costdriver as costdriver,"
                + "allocentry.productsubentry.element as elementId,"
                + "allocentry.productsubentry.subelement as subElementId,"
                + "allocentry.productsubentry.costdriverdetail as costdriverdetail";
        // Only "sca" and "aca" map to an entity; both use the same filter and columns.
        if ("sca".equals(appNum)) {
            return QueryServiceHelper.queryDataSet("ProAllocStdHelper.getProAllocStdDataSet",
                    "sca_proallocstd", selectFields, filter.toArray(), null);
        } else if ("aca".equals(appNum)) {
            return QueryServiceHelper.queryDataSet("ProAllocStdHelper.getProAllocStdDataSet",
                    "aca_proallocstd", selectFields, filter.toArray(), null);
        } else {
            return null; // 其他应用产品
        }
    }


    /**
     * 获取差异计算的产品分配标准DataSet
     *
     * @param orgId
     * @param costAccountId
     * @return
     */
    private static DataSet getDiffProAllocStdDs(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("effectstatus", "=", "1");
        filter.and("billstatus", "=", "C");
        String selectFields = " allocentry.costcenter as costCenterId,"
                + "allocentry.diffcalccostdriver as costdriver,"
                + "allocentry.costdriver as costdriverbak,"
                + "allocentry.productsubentry.element as elementId,"
                + "allocentry.productsubentry.subelement as subElementId,"
                + "allocentry.productsubentry.diffcalccdriverdetail as costdriverdetail";
        DataSet ds = QueryServiceHelper.queryDataSet("ProAllocStdHelper.getProAllocStdDataSet", "sca_proallocstd", selectFields, filter.toArray(), null);
        // costdriver is replaced by costdriverbak when it is a single space, empty or null, so
        // getProAllocStdMap sees a single costdriver column; e.g. a null diff driver with normal
        // driver D2 gives D2. The detail column has no such fallback.
        ds = ds.select("costCenterId,elementId,subElementId,costdriverdetail,case when costdriver =' ' then costdriverbak when costdriver ='' then costdriverbak when costdriver is null then costdriverbak else costdriver end costdriver");
        return ds;
    }

}

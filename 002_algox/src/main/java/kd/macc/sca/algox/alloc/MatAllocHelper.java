package kd.macc.sca.algox.alloc;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.output.AllocResult;

/**
 * 材料耗用分配
 */
public class MatAllocHelper {

    /**
     * 按分配标准把材料耗用分配单的数量、金额分配到成本对象；结果按单据id记录失败原因
     */
    public static AllocResult doAlloc(Set<Long> matAllocBillIds) {
        throw new UnsupportedOperationException("The application's own calculation: material consumption allocation");
    }

    public static AllocResult doAlloc(DynamicObject matAllocBill) {
        throw new UnsupportedOperationException("The application's own calculation: material consumption allocation");
    }

    /**
     * 在期间内生效的自定义成本动因：生效日期不晚于期间结束日期，且失效日期不早于期间开始日期
     */
    public static QFilter getEffectDateFilter(long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter[] { new QFilter("id", "=", periodId) });
        if (period == null) {
            return new QFilter("id", "=", 0L);
        }
        QFilter filter = new QFilter("effectdate", "<=", period.getDate("enddate"));
        filter.and(new QFilter("expdate", ">=", period.getDate("begindate")));
        return filter;
    }
}

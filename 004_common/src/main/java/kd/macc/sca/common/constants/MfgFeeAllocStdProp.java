package kd.macc.sca.common.constants;

import kd.macc.cad.common.constants.BaseProp;

/**
 * Description:制造费用标准分配实力的BillKey
 */
public class MfgFeeAllocStdProp extends BaseProp {

    //费用受益成本中心
    public static final String BENFCOSTCENTER = "benefcostcenter";

    //批量填充
    public static final String BATCHFILL = "batchfillentry";
    //新增一行
    public static final String ADDENTRYROW = "addentryrow";
    //删除所有行
    public static final String DELENTRYROW = "delentryrow";
    // 新增子分录
    public static final String ADDSUBENTRY = "addsubentry";

    //核算组织
    public static final String ACCOUNTORGOFCC = "accountorg";

    //产品组
    public static final String PRODUCTGROUP = "productgroup";

    //受益规划
    public static final String BENIFITCOSTCENTERPLANE = "benifitcostcenterplane";

    //分配层次
    public static final String ALLOCMOLD = "allocmold";

    //批量生命申请编号
    public static final String APPNUM = "appnum";
}

/*
 * Field keys of an initial difference carry-over record: organization, cost account, currency and
 * cost center, a carry-over rate and remark, and the total carry-over amount split by element and
 * sub-element.
 */
package kd.macc.sca.common.prop;

public class UnabsorbInitProp {
    // 单据编号
    public static final String BILLNO = "billno";
    // 组织
    public static final String ORG = "org";
    // 成本账簿
    public static final String COSTACCOUNT = "costaccount";
    // 币别
    public static final String CURRENCY = "currency";
    // 成本中心
    public static final String COSTCENTER = "costcenter";
    // 差异结转率
    public static final String CARRYRATE = "carryrate";
    // 备注
    public static final String REMARK = "remark";
    // 差异结转合计金额
    public static final String DIFFTOTAL = "difftotal";
    // 要素
    public static final String ELEMENT = "element";
    // 子要素
    public static final String SUBELEMENT = "subelement";
    // 差异结转金额
    public static final String AMOUNT = "amount";
}

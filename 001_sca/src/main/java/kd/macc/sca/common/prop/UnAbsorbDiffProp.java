/*
 * Field keys of a difference carry-over bill: bill number, period, organization, cost account,
 * cost center, difference type and its total, voucher number, and a carry-over amount per element
 * and sub-element.
 */
package kd.macc.sca.common.prop;

public class UnAbsorbDiffProp {
    // 单据编号
    public static final String BILLNO = "billno";
    // 期间
    public static final String PERIOD = "period";
    // 组织
    public static final String ORG = "org";
    // 成本账簿
    public static final String COSTACCOUNT = "costaccount";
    // 成本中心
    public static final String COSTCENTER = "costcenter";
    // 差异结转类型
    public static final String DIFFTYPE = "difftype";
    // 差异结转合计金额
    public static final String DIFFTOTAL = "difftotal";
    // 凭证字号
    public static final String VOUCHERNUM = "vouchernum";
    // 要素
    public static final String ELEMENT = "element";
    // 子要素
    public static final String SUBELEMENT = "subelement";
    // 差异结转金额
    public static final String AMOUNT = "amount";
}

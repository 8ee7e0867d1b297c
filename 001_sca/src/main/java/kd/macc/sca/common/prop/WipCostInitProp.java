/*
 * Field keys of the initial work-in-process cost record: organization, cost account, cost center,
 * cost object, material, currency, initial quantity, amount and accumulated difference, then
 * cost-detail entry keys per element and sub-element with standard cost, standard amount, actual
 * amount and difference.
 */
package kd.macc.sca.common.prop;

public class WipCostInitProp {
    // 组织
    public static final String ORG = "org";
    // 成本账簿
    public static final String COSTACCOUNT = "costaccount";
    // 成本中心
    public static final String COSTCENTER = "costcenter";
    // 成本对象编码
    public static final String COSTOBJECT = "costobject";
    // 币别
    public static final String CURRENCY = "currency";
    // 初始在制数量
    public static final String INITQTY = "initqty";
    // 初始在制金额
    public static final String INITAMT = "initamt";
    // 初始在制累计差异
    public static final String TOTALDIFFAMT = "totaldiffamt";
    // 物料编码
    public static final String MATERIAL = "material";
    // 物料型号
    public static final String AUXPTY = "auxpty";
    // 基本计量单位
    public static final String BASEUNIT = "baseunit";
    // 成本明细
    public static final String SHOWENTRYENTITY = "showentryentity";
    // 成本明细
    public static final String ENTRYENTITY = "entryentity";
    // 成本明细要素
    public static final String ELEMENT = "element";
    /**
     * From here on most fields come in pairs, the second being the first key with "show" in front;
     * SHOWENTRYENTITY and ENTRYENTITY follow the same pattern.
     */
    public static final String SHOWELEMENT = "showelement";
    // 子要素
    public static final String SUBELEMENT = "subelement";
    public static final String SHOWSUBELEMENT = "showsubelement";
    // 标准成本
    public static final String STDCOST = "stdcost";
    public static final String SHOWSTDCOST = "showstdcost";
    // 标准成本金额
    public static final String STDAMT = "stdamt";
    public static final String SHOWSTDAMT = "showstdamt";
    // 实际成本
    public static final String REALAMT = "realamt";
    public static final String SHOWREALAMT = "showrealamt";
    // 成本差异
    public static final String DIFFAMT = "diffamt";
    public static final String SHOWDIFFAMT = "showdiffamt";
    // 可编辑字段
    public static final String DATATYPE = "datatype";

    /**
     * RESOURCE and CALCBASIS follow the same paired pattern, each with a show counterpart.
     */
    public static final String RESOURCE = "resource";
    public static final String SHOWRESOURCE = "showresource";

    public static final String CALCBASIS = "calcbasis";
    public static final String SHOWCALCBASIS = "showcalcbasis";

}

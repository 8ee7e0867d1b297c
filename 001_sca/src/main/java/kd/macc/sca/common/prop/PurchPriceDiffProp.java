/*
 * Standalone string keys for a purchase price difference bill. Header keys come first, then entry
 * keys from COSTCENTER on. The class does not extend BaseBillProp, though ID, BILLNO, ORG and
 * ENTRYENTITY repeat its values.
 */
package kd.macc.sca.common.prop;

public class PurchPriceDiffProp {

    public final static String ID = "id";
    public final static String BILLNO = "billno";//单据编号
    public final static String ORG = "org";//核算组织
    public final static String COSTACCOUNT  = "costaccount";//成本账簿
    public final static String CURRENCY  = "currency";//币别
    public final static String COSTADJUSTNUM  = "costadjustnum";//核算单号
    public final static String CREATETYPE  = "createtype";//来源
    public final static String BILLTYPE  = "billtype";//单据类型
    public final static String BIZDATE  = "bizdate";//记账日期
    public final static String ENTRYENTITY  = "entryentity";//单据体

    /**
     * Keys from here on belong to the entry rows of ENTRYENTITY rather than to the header.
     */
    public final static String COSTCENTER  = "costcenter";//成本中心
    public final static String STORAGEORGUNIT = "storageorgunit";//物料收发组织
    public final static String MATERIAL  = "material";//物料
    public final static String AUXPTY  = "auxpty";//辅助属性
    public final static String ELEMENT  = "element";//成本要素
    public final static String SUBELEMENT  = "subelement";//子要素
    public final static String ADJUSTAMT  = "adjustamt";//调整金额
    public final static String INTOSTATUS  = "intostatus";//是否已记入
    public final static String INTOAMOUNT  = "intoamount";//已记入金额

}

/*
 * Standalone string keys for an allocation standard bill. Each constant's own comment labels the
 * field it names.
 */
package kd.macc.sca.common.prop;

public class MatAllocStdProp {

    public final static String ORG = "org";//所属组织
    public final static String MANUORG = "manuorg";//生产组织
    public final static String BILLNO = "billno";//单据编号
    public final static String APPNUM = "appnum";//应用账套
    /**
     * Named STATUS but mapped to "billstatus", matching BaseBillProp.BILLSTATUS rather than
     * BaseProp.STATUS ("status").
     */
    public final static String STATUS = "billstatus";//单据状态
    public final static String ALLOCENTRY = "allocentry";//分配库存清单
    public final static String COSTCENTER = "costcenter";//成本中心
    /**
     * The key is "bmaterial", not the "material" used elsewhere in this package.
     */
    public final static String BMATERIAL = "bmaterial";//物料
    public final static String MATVERSION = "matversion";//物料版本
    public final static String AUXPTY = "auxpty";//物料辅助属性
    public final static String MATERIALGROUP = "materialgroup"; //物料分组
    public final static String COSTDRIVER = "costdriver"; //成本动因
    public final static String AUDITOR = "auditor";
    public final static String AUDITDATE = "auditdate";
    public final static String EFFECTDATE = "effectdate";
    public final static String EXPDATE = "expdate";

}

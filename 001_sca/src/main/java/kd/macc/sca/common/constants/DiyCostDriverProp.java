package kd.macc.sca.common.constants;

/**
 *  自定义成本动因常量类
 */

public class DiyCostDriverProp {

    //分录
    public static final String ENTRYENTITY = "entryentity";
    //表头：核算组织
    public static final String ACCOUNTORG = "org";

    //成本核算类别
    public static final String COSTACCOUNT = "costaccount";

    //单据编号
    public static final String BILLNO = "billno";

    //成本动因类型
    public static final String COSTDRIVER = "costdriver";

    //成本中心costcenter
    public static final String COSTCENTER = "costcenter";

    //备注
    public static final String REMARK = "remark";

    //分配方式
    public static final String ALLOCCLASS = "allocclass";

    //生效日期
    public static final String EFFECTDATE = "effectdate";

    //失效日期
    public static final String EXPDATE = "expdate";

    //表头生效状态
    public static final String EFFECTSTATUS = "effectstatus";

    //表头生效期间
    public static final String EFFECTPERIOD = "effectperiod";

    //表头失效期间
    public static final String EXPPERIOD = "expperiod";

    //原始单据ID
    public static final String SOURCEID = "sourceid";

    //表体 成本核算组织(manuorg)
    public static final String MANUORG = "manuorg";

    //表体单据状态
    public static final String BILLSTATUS = "billstatus";

    //本位币
    public static final String COSTBASEUNIT = "costbaseunit";

    //标准总量
    public static final String QTY = "qty";

    //受益成本中心(benefcostcenter)
    public static final String BENEFCOSTCENTER = "benefcostcenter";

    //组织职能名称
    public static final String ORGDUTYNAME = "orgdutyname";

    //分录数量
    public static final String ENTRYQTY = "entryqty";

    //表头：成本核算对象
    public static final String COSTOBJECT = "costobject";

    //生产组织
    public static final String CBMANUORG = "cbmanuorg";

    //物料material
    public static final String MATERIAL = "material";

    //型号modelnum
    public static final String MODELNUM = "modelnum";

    //基本单位
    public static final String BASEUNIT = "baseunit";

    //辅助属性
    public static final String AUXPTY = "auxpty";

    //版本号
    public static final String VERSION = "version";

    //是否委托加工
    public static final String SOTYPE = "sotype";

    //原始单据
    public static final String SRCBILLNUMBER = "srcbillnumber";

    //原始单据行
    public static final String SRCBILLROW = "srcbillrow";

    //表头：物料分类标准
    public static final String MATERIAL_GROUP_STD = "materialgroupstd";

    //表头：物料组
    public static final String MATERIAL_GROUP = "materialgroup";

    //子表：物料编码(不是核心)
    public static final String MATNUM = "matnum";

    //子表：物料名称
    public static final String MATNAME = "matname";

    //子表：型号
    public static final String MATMODELNUM = "matmodelnum";

    //子表：辅助属性
    public static final String MATAUXPTY = "matauxpty";

    //子表：版本号
    public static final String MATVERSION = "matversion";

}

/*
 * Holds entity and form keys as string constants, with no behavior. The values fall into prefix
 * groups (cal_, bos_, bd_, im_, ap_, ar_, bal_, cad_ and one t_) that are mostly, but not
 * strictly, kept together. Several pairs of names share one value, so changing a key under one
 * name leaves the other name on the old value.
 */
package kd.macc.sca.common.constants;

public class CalEntityConstant {
	/**
	 * COSTRECORD and COSTDETAIL lack the CAL_ prefix that most names here carry, though their
	 * values still start with cal_.
	 */
	public static final String COSTRECORD="cal_costrecord";
	public static final String COSTDETAIL="cal_costdetail";
	public static final String CAL_INCALBILL="cal_incalbill";
	public static final String CAL_OUTCALBILL="cal_outcalbill";
	public static final String CAL_BALANCE="cal_balance";
	public static final String CAL_PURPRICEDIFF="cal_purpricediff";
	/**
	 * The value puts an underscore between costdiff and share that the constant name does not
	 * have.
	 */
	public static final String CAL_COSTDIFFSHARE="cal_costdiff_share";
	public static final String CAL_BD_SELECTFIELD="cal_bd_selectfield";
	public static final String CAL_SYNCBIZBILLRECORD="cal_syncbizbillrecord";
	public static final String CAL_COSTADJUSTBILL="cal_costadjustbill";
	public static final String CAL_ACTIONCHAIN="cal_actionchain";
	/**
	 * CAL_CALRANGE and CAL_BD_CALRANGE both hold cal_bd_calrange; editing only one would make the
	 * two names point at different entities.
	 */
	public static final String CAL_CALRANGE ="cal_bd_calrange";
	public static final String CAL_QUEUESETTING="cal_queuesetting";
	/**
	 * CAL_COSTACCOUNT below holds the same value, so code may reach this key under either name.
	 */
	public static final String CAL_BD_COSTACCOUNT="cal_bd_costaccount";
	public static final String CAL_SYSCTRLENTITY="cal_sysctrlentity";
	public static final String CAL_BD_ACCOUNTTYPE="cal_bd_accounttype";
    public static final String CAL_BD_CALDIMENSION="cal_bd_caldimension";
    /**
     * CAL_POLICY below repeats this value.
     */
    public static final String CAL_BD_CALPOLICY="cal_bd_calpolicy";
    public static final String CAL_BD_CALRANGE="cal_bd_calrange";
    public static final String CAL_BD_DIVIDEBASIS="cal_bd_dividebasis";
    /**
     * CAL_COSTACCOUNT and CAL_POLICY are second names for the values of CAL_BD_COSTACCOUNT and
     * CAL_BD_CALPOLICY above.
     */
    public static final String CAL_COSTACCOUNT="cal_bd_costaccount";
    public static final String CAL_POLICY="cal_bd_calpolicy";
    public static final String CAL_BD_MATERIALDIMENSION="cal_bd_materialdimension";
    public static final String CAL_COSTCOMPUTRPT="cal_costcomputerpt";
    public static final String CAL_CLOSEACCOUNTTABLE="cal_closeaccounttable";
    public static final String CAL_CLOSEACCOUNT="cal_closeaccount";

    
    /**
     * Base-data keys follow with bos_ and bd_ values; BD_MATERIAL and BD_WAREHOUSE are repeated
     * later as ENTITY_MATERIAL and ENTITY_WAREHOUSE.
     */
    public static final String BOS_ORG="bos_org";
    public static final String BD_WAREHOUSE="bd_warehouse";
    public static final String BD_MATERIAL="bd_material";
    public static final String BD_MATERIALGROUP="bd_materialgroup";
    public static final String BD_MATERIALGROUPSTANDARD="bd_materialgroupstandard";
    public static final String BD_MATERIALGROUPDETAIL="bd_materialgroupdetail";
    public static final String BD_LOCATION="bd_location";
    public static final String BD_SUPPLIER="bd_supplier";
    public static final String BD_CUSTOMER="bd_customer";
    public static final String BD_CURRENCY="bd_currency";
    
    /**
     * The value ends in accountingsys_base, longer than the ACCOUNTSYS in the constant name, so a
     * search by name fragment will not match the value.
     */
    public static final String BD_ACCOUNTSYS_BASE="bd_accountingsys_base";
    
    public static final String CAL_BILLGROUPSETTING="cal_billgroupsetting";
    public static final String CAL_BILLGROUPRECORD="cal_billgrouprecord";
    public static final String CAL_GROUPBILLRECORD="cal_groupbillrecord";

    public static final String CAL_DEBUGLOG = "cal_debuglog";
    
    public static final String CAL_SETTLEACCOUNTLOG="cal_settleaccountlog";
    public static final String CAL_SETTLEACCOUNT="cal_settleaccount";
    /**
     * The key is spelled snapshoot in both name and value, so searching for snapshot finds
     * neither.
     */
    public static final String CAL_BALANCE_SNAPSHOOT = "cal_balance_snapshoot";
    
    public static final String CAL_CALBILLRULE = "cal_calbillrule";
    public static final String CAL_SERVICELOG = "cal_servicelog";
    
    public static final String CAL_VOUCHER = "cal_voucher";
    
    public static final String CAL_STOCKDETAILRPT = "cal_stockdetailrpt";
    
    /**
     * The stem estimatedetai, without a final l, appears in both name and value;
     * CAL_SALE_ESTIMATE_DETAIL uses the same stem.
     */
    public static final String CAL_STOCKESTIMATEDETAIRPT = "cal_stockestimatedetairpt";
    
    public static final String CAL_STOCKGATHERRPT = "cal_stockgatherrpt";
    
    public static final String CAL_IN_CALCULATE = "cal_in_calculate";
    
    /**
     * The AP_ and AR_ keys carry their own ap_ and ar_ prefixes instead of cal_.
     */
    public static final String AP_VERIFYRECORD = "ap_verifyrecord";
    
    public static final String AR_VERIFYRECORD = "ar_verifyrecord";
    
    public static final String CAL_IN_EXPBILLCOST = "cal_in_expbillcost";
    
    public static final String CAL_OUT_CALLOG = "cal_out_callog";
    
    public static final String CAL_APPHOME = "cal_apphome";
    
    public static final String CAL_FEE_SHARE = "cal_fee_share";
    
    public static final String CAL_WRITEOFFTYPE = "cal_writeofftype";
    
    public static final String CAL_WRITEOFFSOLUTION = "cal_writeoffsolution";
    
    public static final String CAL_SETTING = "cal_setting";
    
    public static final String  CAL_MATCHRULE = "cal_matchrule";
    
    public static final String CAL_COSTESTIMATERECORD = "cal_costestimaterecord";
    
    public static final String CAL_COSTESTIMATEBILL = "cal_costestimatebill";
    
    public static final String CAL_FEESHARERECORD = "cal_fee_sharerecord";
    
    /**
     * Unlike the cal_fee_ keys around it, this value starts with t_cal_ and has no underscore
     * after fee.
     */
    public static final String CAL_FEERECORDENTRY = "t_cal_feerecordentry";
    
    public static final String CAL_FEESHAREDETAIL = "cal_fee_sharedetail";
    
    public static final String CAL_FEETOTALSHAREFEE = "cal_fee_totalsharefee";

	/**
	 * The constant name speaks of a cost sum bill plugin while the value is
	 * cal_excebalancesumlist, so usages are easier to find by the value.
	 */
	public static final String CAL_EXCECOSTSUMBILLPLUGIN = "cal_excebalancesumlist";
	
	public static final String CAL_BALANCE_COSTADJUST = "cal_balance_costadjust";

	public static final String CAL_STOCK_ESTIMATE_SUMRPT = "cal_stockestimatesumrpt";

	/**
	 * The value says sales while the constant name says SALE; CAL_SALE_ESTIMATE_SUMRPT does the
	 * same.
	 */
	public static final String CAL_SALE_ESTIMATE_DETAIL = "cal_salesestimatedetairpt"; 

	public static final String CAL_SALE_ESTIMATE_SUMRPT = "cal_salesestimatesumrpt"; 
    
    /**
     * From here the inventory keys use ENTITY_ names with im_ values.
     */
    public static final String ENTITY_PURRECEIVEBILL="im_purreceivebill";

    public static final String ENTITY_PURINBILL = "im_purinbill";
    
    /**
     * ENTITY_SALEOUTBILL and ENTITY_SALOUTBILL both hold im_saloutbill, so either name reaches the
     * same key.
     */
    public static final String ENTITY_SALEOUTBILL = "im_saloutbill";
    
    public static final String ENTITY_PURRETURNBILL = "im_purreturnbill";

    public static final String ENTITY_SALOUTBILL="im_saloutbill";
    
    public static final String ENTITY_SALRETURNBILL = "im_salreturnbill";
    
    public static final String ENTITY_OTHERINBILL = "im_otherinbill";
    
    public static final String ENTITY_OTHEROUTBILL = "im_otheroutbill";
    
    public static final String ENTITY_PROINBILL = "im_proinbill";
    
    public static final String ENTITY_PRORETURNBILL = "im_proreturnbill";
    
    public static final String ENTITY_PICOUTBILL = "im_picoutbill";
    
    public static final String ENTITY_PICRETURNBILL = "im_picreturnbill";
    
    /**
     * The three adjust keys drop the bill suffix in their values: im_lotadjust, im_statusadjust
     * and im_typeadjust.
     */
    public static final String ENTITY_LOTADJUSTBILL = "im_lotadjust";

    public static final String ENTITY_STATUSADJUSTBILL = "im_statusadjust";

    public static final String ENTITY_TYPEADJUSTBILL = "im_typeadjust";


    public static final String ENTITY_TRANSINBILL = "im_transinbill";
    public static final String ENTITY_TRANSOUTBILL = "im_transoutbill";
    public static final String ENTITY_TRANSAPPLY = "im_transapply";
    public static final String ENTITY_TRANSDIRBILL = "im_transdirbill";
    /**
     * ENTITY_MATERIAL and ENTITY_WAREHOUSE repeat the values of BD_MATERIAL and BD_WAREHOUSE.
     */
    public static final String ENTITY_MATERIAL = "bd_material";
    public static final String ENTITY_WAREHOUSE = "bd_warehouse";
    public static final String AP_FINAPBILL = "ap_finapbill";

    public static final String BOS_BILLTYPE= "bos_billtype";

    public static final String CAL_FEESHARE_SETTING = "cal_feeshare_setting";
    
    public static final String CAL_RECENTCOST = "cal_recentcost";

    /**
     * These four values have no cal_ prefix, and CAL_SETTING_OPBIZTYPE holds outsplitebiztype,
     * which does not echo its own name.
     */
    public static final String CAL_SETTING_PURBIZTYPE = "purbiztype";
    public static final String CAL_SETTING_OPBIZTYPE = "outsplitebiztype";
    public static final String CAL_SETTING_INBIZTYPE = "inbiztype";
    public static final String CAL_SETTING_OUTBIZTYPE = "outbiztype";  
    public static final String CAL_BALANCE_CALRANGE = "cal_balance_calrange";
    public static final String CAL_SORTRESULT = "cal_sortresult";
    public static final String CAL_INVCKACCOUNT="cal_invckaccount";

    
    public static final String CAL_BALANCEMODEL = "cal_balancemodel";
    
    public static final String CAL_PURPRICEDIFFMODEL = "cal_purpricediffmodel";
    
    /**
     * The only bal_ value in the class, under a matching BAL_ name.
     */
    public static final String BAL_BALANCEUPDATERULE = "bal_balanceupdaterule";
    
    public static final String  CAL_OUT_CALCULATE = "cal_out_calculate";   
    public static final String  CAL_COSTRECORD_DETAIL = "cal_costrecord_detail";
    public static final String  CAL_COSTADJUST_DETAIL = "cal_costadjust_detail";
    public static final String  CAL_BALANCE_DETAIL = "cal_balance_detail";
    public static final String  CAL_COSTRECORD_SUBENTITY  = "cal_costrecord_subentity";
    /**
     * The cad_ values sit under CAD_ names, while the detail and subentity keys just above keep
     * cal_ values.
     */
    public static final String  CAD_MATCOSTINFO = "cad_matcostinfo";
    public static final String  CAD_SUBELEMENT_MATERIAL  = "cad_subelement_material";
    public static final String  CAD_ELEMENTDETAIL  = "cad_elementdetail";
    public static final String  CAD_SUBELEMENT  = "cad_subelement";
    public static final String  CAD_ELEMENT  = "cad_element";
    
    /**
     * Follows the same subentity pattern as CAL_COSTRECORD_SUBENTITY.
     */
    public static final String CAL_COSTADJUST_SUBENTITY = "cal_costadjust_subentity";

    /**
     * Another cad_ key kept apart from the CAD_ block above, next to bd_ keys.
     */
    public static final String CAD_SUBELEMENTENTRY="cad_subelemententry";
    public static final String BD_EXRATETABLE="bd_exratetable";
    
    public static final String BD_PROJECT="bd_project";
    public static final String BD_MEASUREUNITS="bd_measureunits";
    
    public static final String CAL_GATHERDETAILRPT = "cal_gatherdetailrpt";
    
    public static final String CAL_PRICELIB = "cal_pricelib";
    public static final String CAL_COSTPRICE = "cal_costprice";
    public static final String CAL_PRICESCHEME = "cal_pricescheme";
    
    public static final String CAL_BALANCE_RECAL = "cal_balance_recal";
    
    public static final String CAL_BALANCE_UPDATERECORD = "cal_balance_updaterecord";

}

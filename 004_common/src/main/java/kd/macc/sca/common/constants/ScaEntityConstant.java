/*
 * Lists entity keys as interface constants, which are implicitly public static final and inlined
 * into the classes that use them. The interface extends CadEntityConstant, so any implementer or
 * reference through this type reaches both sets of keys. Most values start with sca_, while the
 * rest carry prefixes such as cad_, gl_, sch_, im_, mdc_, pom_, er_, aca_, cal_ and eca_.
 */
package kd.macc.sca.common.constants;

import kd.macc.cad.common.constants.CadEntityConstant;

/**
 * Description:算法作业的 EntityConstant
 *
 */
public interface ScaEntityConstant extends CadEntityConstant {

	/**
	 * The data check item, task and result keys share the sca_datacheck prefix and differ only in
	 * their last word.
	 */
	String ENTITY_SCA_DATACHECKITEM = "sca_datacheckitem";

	String ENTITY_SCA_DATACHECKTASK = "sca_datachecktask";

	String ENTITY_SCA_DATACHECKRESULT = "sca_datacheckresult";

	/**
	 * These two keys use the sch_ prefix rather than sca_, so their values do not follow the
	 * module's own naming.
	 */
	String ENTITY_SCH_SCHEDULE = "sch_schedule";

	String ENTITY_SCH_JOB = "sch_job";

	String ENTITY_SCA_MATUSECOLLECT = "sca_matusecollect";

	/** 生产领料汇总单 */
	String ENTITY_IM_MATERIALREQOUTBILL ="im_materialreqoutbill";

	/** 领料单 */
	String ENTITY_MDC_MFTREQOUTBILL ="mdc_mftreqoutbill";

	/**精益生产领料汇总单 */
	String ENTITY_IM_MDC_MFTREQOUTBILL ="im_mdc_mftproorder";
	/**物料回冲工单 */
	String ENTITY_IM_MDC_MFTFEEDORDER ="im_mdc_mftfeedorder";

	/**退料单 */
	String ENTITY_IM_MDC_MFTRETURNORDER ="im_mdc_mftreturnorder";

	/**报工单**/
	String ENTITY_POM_PROCESSREPORTBILL = "pom_processreportbill";

	String ENTITY_GL_VOUCHER = "gl_voucher";

	String ENTITY_SCA_MATALLOCSTD = "sca_matallocstd";

	/**分配策略实体 */
	String ENTITY_SCA_MATALLOC = "sca_matalloc";

	/**制造费用分配策略实体 */
	String ENTITY_SCA_MFGFEEBILL = "sca_mfgfeebill";

	/** 试算结果实体 */
	String ENTITY_SCA_STARTSTDCOST = "sca_startstdcost";

	/** 未吸差异核算策略 */
	String ENTITY_SCA_UNABSORBDIFF = "sca_unabsorbdiff";
	/** 制造费用月末归集实体 */
	String ENTITY_SCA_TOTALMFGFEE = "sca_totalmfgfee";

	/** 试算结果记录实体 */
	String ENTITY_SCA_CALCRESULT = "sca_calcresult";
	/** 成本成本确认实体 */
    String ENTITY_SCA_COSTCONFIRM = "sca_costconfirm";
	String ENTITY_CAD_COSTOBJECT = "cad_costobject";
	String ENTITY_SCA_FINISHDIFFBILL = "sca_finishdiffbill";
	/**
	 * 汇报选单向导
	 */
	String ENTITY_SCA_WIPCALWIZARDS = "sca_wipcalwizards";

	/** DIY成本动因 */
	String ENTITY_SCA_DIYCOSTDRIVER = "sca_diycostdriver";

	String ENTITY_SCA_WORKQTYCOLLEC = "sca_workqtycollec";

	/**
	 * These report keys end in rpt, matching their constant names.
	 */
	String ENTITY_SCA_CALCRESULTRPT = "sca_calcresultrpt";

	/**
	 * The value ends in prt, not rpt as the constant name does, so the string must be used exactly
	 * as written.
	 */
	String ENTITY_SCA_CALCDETAILITEMRPT = "sca_calcdetailitemprt";

	String ENTITY_SCA_CALCALLITEMRPT = "sca_calcallitemrpt";

	String ENTITY_SCA_UNABSORBDIFFRPT = "sca_unabsorbdiffrpt";
	/** 产品差异结转单 */
	String ENTITY_SCA_PRODIFFBILL = "sca_prodiffbill";
	/** 计算汇总报告 */
	String ENTITY_SCA_CALCREPORT = "sca_calcreport";
	/** 计算汇总报告明细 */
	String ENTITY_SCA_CALCREPORTDETAIL = "sca_calcreportdetail";

	/** 差异结转策略 */
	String ENTITY_SCA_DIFFRULE = "sca_diffrule";

	/** WIP 成本初始化 */
	String ENTITY_SCA_WIPCOSTINIT = "sca_wipcostinit";

	String ENTITY_SCA_PURCHPRICEDIFF = "sca_purchpricediff";

	String ENTITY_SCA_TASKRECORD = "sca_taskrecord";

	/**
	 * Like ENTITY_CAD_COSTOBJECT above, this value carries the cad_ prefix although it is declared
	 * in this interface.
	 */
	String ENTITY_CAD_USERDATARECORD = "cad_userdatarecord";

	String ENTITY_GL_ACCOUNTBOOK = "gl_accountbook";

	String ENTITY_SCA_MFGFEEIMPSCH = "sca_mfgfeeimpsch";

    String ENTITY_ER_EXPENSEITEMEDIT = "er_expenseitemedit";

	/**
	 * Both keys extend the ENTITY_SCA_CALCRESULTRPT value with a suffix, fact or detail, so the
	 * three strings differ only after sca_calcresultrpt.
	 */
	String ENTITY_SCA_CALCRESULTRPT_FACT = "sca_calcresultrpt_fact";
	String ENTITY_SCA_CALCRESULTRPT_DETAIL = "sca_calcresultrpt_detail";

	/** 自动化平台执行方案*/
	String ENTITY_SCA_AUTOEXECSHEME = "sca_autoexecsheme";

	/** 自动化执行顺序*/
	String ENTITY_SCA_AUTOEXEC_OPER = "sca_autoexec_oper";

	/** 自动执行日志*/
	String ENTITY_SCA_SCHEMELOG = "sca_schemelog";

	/** 期初未吸差异 */
	String ENTITY_SCA_UNABSORBINIT="sca_unabsorbinit";

	/** 用户完工冲产品成本表 */
	String ENTITY_SCA_USERFINISHOFFSET="sca_userfinishoffset";

	/** 标准合格成品费用分配表 */
	String ENTITY_SCA_MFGFEEALLOCSTD = "sca_mfgfeeallocstdnew";

	/** WIP 成本初始化 */
	String ENTITY_ACA_WIPCOSTINIT = "aca_wipcostinit";

	String ENTITY_SCA_MFGFEEALLOCCC = "sca_mfgfeealloccc";
	/**
	 * This value is the only one here with a subentity suffix.
	 */
	String ENTITY_CAL_COSTADJUST_SUBENTITY = "cal_costadjust_subentity";
	/**
	 * The value spells calclog in full, while the constant name shortens it to CALLOG.
	 */
	String ENTITY_SCA_AUTOFINISH_CALLOG = "sca_autofinish_calclog";
	String ENTITY_ECA_WORKHOURSFEE = "eca_workhoursfee";

}

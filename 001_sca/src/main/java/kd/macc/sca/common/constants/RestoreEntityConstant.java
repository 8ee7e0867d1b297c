/*
 * Entity identifiers for the restore calculation report, its detail data and the diff calculation
 * result. Extending CadEntityConstant also exposes the inherited identifiers here.
 */
package kd.macc.sca.common.constants;

import kd.macc.cad.common.constants.CadEntityConstant;

/**
* @Description 运行工况分析实体标识
*
*/
public interface RestoreEntityConstant extends CadEntityConstant {
    /**
     * 还原计算报告
     */
    String ENTITY_SCA_RESTORECALCREPORT = "sca_restore_calcreport";
    /**
     * 报表明细数据
     */
    String ENTITY_SCA_RESTORECALCREPORTDETAIL = "sca_checkreportdetail";

    String ENTITY_SCA_DIFFCALCRESULT = "sca_diffcalcresult";

}

/*
 * Maps one row of t_sca_calcrptcenter on the "cal" route, linking a calculation report (fid) to
 * one cost center (fbasedataid) under its own key fpkid. Unlike the report header and entry
 * classes, its setters only store values and record no dirty flags.
 */
package kd.macc.sca.common.costcalc;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 成本计算报告 - 成本中心
 */
@DataEntityTypeAttribute(tableName = "t_sca_calcrptcenter", dbRouteKey = "cal")
public class CalcReportCostCenter {

    private long pkid;  //主键
    private long id;    //报告id
    private long costCenter;      //成本中心

    /**
     * dbType -5 is java.sql.Types.BIGINT, used for each of the three long columns.
     */
    @SimplePropertyAttribute(isPrimaryKey = true, alias = "fpkid", dbType = -5)
    public long getPkid() {
        return pkid;
    }

    public void setPkid(long pkid) {
        this.pkid = pkid;
    }

    @SimplePropertyAttribute(alias = "fid", dbType = -5)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "fbasedataid", dbType = -5)
    public long getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(long costCenter) {
        this.costCenter = costCenter;
    }
}

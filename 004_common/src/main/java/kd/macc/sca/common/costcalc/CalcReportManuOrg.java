/*
 * Maps one row of t_sca_calcrptmorg on the "cal" route, linking a calculation report (fid) to one
 * manufacturing cost accounting organization (fbasedataid), keyed by fpkid. Its setters only store
 * values and mark nothing dirty.
 */
package kd.macc.sca.common.costcalc;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 成本计算报告 - 制造成本核算组织
 */
@DataEntityTypeAttribute(tableName = "t_sca_calcrptmorg", dbRouteKey = "cal")
public class CalcReportManuOrg {

    private long pkid;  //主键
    private long id;    //报告id
    private long manuOrg;      //制造成本核算组织

    /**
     * All three columns use dbType -5, java.sql.Types.BIGINT, matching the long fields.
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
    public long getManuOrg() {
        return manuOrg;
    }

    public void setManuOrg(long manuOrg) {
        this.manuOrg = manuOrg;
    }
}

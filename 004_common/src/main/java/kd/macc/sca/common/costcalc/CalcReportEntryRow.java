/*
 * Maps one detail-step entry of a cost calculation report to t_sca_calcrptdtentry on the "cal"
 * route, carrying step status, timing, subtask resume parameters, remark and error log. Each
 * setter stores its value and then calls setDirtyFlag with a property name, which looks the
 * property up in this class's ORM type and marks it in a lazily created BoolDataEntityState.
 * CalcReportHeader.addNewEntryRow creates rows with the report id and sequence already set.
 */
package kd.macc.sca.common.costcalc;

import java.util.BitSet;
import java.util.Date;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 成本计算报告 - 分录
 */
@DataEntityTypeAttribute(tableName = "t_sca_calcrptdtentry", dbRouteKey = "cal")
public class CalcReportEntryRow {

    private long entryId;           //分录id
    private long id;                //报告id
    private int seq;                //序号
    private long detailConfig;      //计算执行方案
    private String detailStep;      //明细步骤
    private String detailStatus;    //明细状态
    private String detail;          //明细数据
    private Date subStartTime;      //子任务起始时间
    private long subTime;           //子任务总耗时
    private String subNextEntity;   //子任务下一个Entity
    private String subParam;        //子任务位置参数
    private String subParam_Tag;    //子任务关键字Tag参数
    private String remark;          //明细备注
    private String errLog;          //错误日志

    /**
     * Built once per class from the annotations by OrmUtils and shared by all instances; its
     * property collection is what setDirtyFlag resolves names in and what sizes the dirty BitSet.
     */
    private static final IDataEntityType dataEntityType = OrmUtils
        .getDataEntityType(CalcReportEntryRow.class);
    /**
     * Stays null until getDataEntityState first runs, which every setter triggers through
     * setDirtyFlag.
     */
    private BoolDataEntityState dataEntityState;

    public static IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * Synchronized so that two threads touching a new row cannot each build their own state and
     * lose dirty marks; the BitSet gets one bit per ORM property, all clear at first.
     */
    public final synchronized DataEntityState getDataEntityState() {
        if (this.dataEntityState == null) {
            BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
            this.dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
        }
        return this.dataEntityState;
    }

    /**
     * Each setter passes its getter's name without the get prefix, for example "SubParam_Tag"; the
     * looked-up property is cast to ISimpleProperty before it is marked dirty.
     */
    public void setDirtyFlag(String propName) {
        ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
        getDataEntityState().setDirty(prop, true);
    }

    /**
     * Primary key column fentryid; dbType -5 is java.sql.Types.BIGINT, as for the other long id
     * columns.
     */
    @SimplePropertyAttribute(isPrimaryKey = true, alias = "fentryid", dbType = -5)
    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
        this.setDirtyFlag("EntryId");
    }

    @SimplePropertyAttribute(alias = "fid", dbType = -5)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
        this.setDirtyFlag("Id");
    }

    /**
     * dbType 4 is java.sql.Types.INTEGER; addNewEntryRow numbers rows from 1.
     */
    @SimplePropertyAttribute(alias = "fseq", dbType = 4)
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
        this.setDirtyFlag("Seq");
    }

    @SimplePropertyAttribute(alias = "fdetailconfigid", dbType = -5)
    public long getDetailConfig() {
        return detailConfig;
    }

    public void setDetailConfig(long detailConfig) {
        this.detailConfig = detailConfig;
        this.setDirtyFlag("DetailConfig");
    }

    /**
     * dbType -9 is java.sql.Types.NVARCHAR, used for the free-text columns.
     */
    @SimplePropertyAttribute(alias = "fdetailstep", dbType = -9)
    public String getDetailStep() {
        return detailStep;
    }

    public void setDetailStep(String detailStep) {
        this.detailStep = detailStep;
        this.setDirtyFlag("DetailStep");
    }

    /**
     * Stored with dbType 1, java.sql.Types.CHAR.
     */
    @SimplePropertyAttribute(alias = "fdtstatus", dbType = 1)
    public String getDetailStatus() {
        return detailStatus;
    }

    public void setDetailStatus(String detailStatus) {
        this.detailStatus = detailStatus;
        this.setDirtyFlag("DetailStatus");
    }

    @SimplePropertyAttribute(alias = "fdetail", dbType = -9)
    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
        this.setDirtyFlag("Detail");
    }

    /**
     * dbType 91 is java.sql.Types.DATE.
     */
    @SimplePropertyAttribute(alias = "fsubstarttime", dbType = 91)
    public Date getSubStartTime() {
        return subStartTime;
    }

    public void setSubStartTime(Date subStartTime) {
        this.subStartTime = subStartTime;
        this.setDirtyFlag("SubStartTime");
    }

    /**
     * Maps to column fcnsmtime although the property is named SubTime.
     */
    @SimplePropertyAttribute(alias = "fcnsmtime", dbType = -5)
    public long getSubTime() {
        return subTime;
    }

    public void setSubTime(long subTime) {
        this.subTime = subTime;
        this.setDirtyFlag("SubTime");
    }

    /**
     * dbType 12 is java.sql.Types.VARCHAR, unlike the NVARCHAR text columns.
     */
    @SimplePropertyAttribute(alias = "fsubnextentity", dbType = 12)
    public String getSubNextEntity() {
        return subNextEntity;
    }

    public void setSubNextEntity(String subNextEntity) {
        this.subNextEntity = subNextEntity;
        this.setDirtyFlag("SubNextEntity");
    }

    @SimplePropertyAttribute(alias = "fsubparam", dbType = -9)
    public String getSubParam() {
        return subParam;
    }

    public void setSubParam(String subParam) {
        this.subParam = subParam;
        this.setDirtyFlag("SubParam");
    }

    /**
     * Companion to SubParam, stored with dbType 2005, java.sql.Types.CLOB.
     */
    @SimplePropertyAttribute(alias = "fsubparam_tag", dbType = 2005)
    public String getSubParam_Tag() {
        return subParam_Tag;
    }

    public void setSubParam_Tag(String subParam_Tag) {
        this.subParam_Tag = subParam_Tag;
        this.setDirtyFlag("SubParam_Tag");
    }

    @SimplePropertyAttribute(alias = "fremark", dbType = -9)
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
        this.setDirtyFlag("Remark");
    }

    @SimplePropertyAttribute(alias = "ferrlog", dbType = -9)
    public String getErrLog() {
        return errLog;
    }

    public void setErrLog(String errLog) {
        this.errLog = errLog;
        this.setDirtyFlag("ErrLog");
    }
}

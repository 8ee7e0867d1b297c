/*
 * Models the header of a cost calculation report, mapped to t_sca_calcrpt on the "cal" route, with
 * task, organization, cost account, currency, period, executor, timing, status, progress and
 * paging parameters. Each column setter stores its value and marks the matching ORM property dirty
 * in a lazily built BoolDataEntityState. The header also owns two in-memory child lists, detail
 * entries and expense entries; addNewEntryRow and addNewExpEntryRow copy the header id into each
 * new row and number it, so setId must run before rows are added.
 */
package kd.macc.sca.common.costcalc;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 成本计算报告
 */
@DataEntityTypeAttribute(tableName = "t_sca_calcrpt", dbRouteKey = "cal")
public class CalcReportHeader {

    private long id;                //报告id
    private String taskName;        //任务名称
    /**
     * New headers start with type "2" without ReportType being marked dirty, since the field is
     * assigned directly rather than through the setter.
     */
    private String reportType = "2"; //报告类型
    private long org;               //组织
    private long manuOrg;           //制造成本核算组织
    private long costAccount;       //成本账簿
    private long currency;          //币别
    private long period;            //核算期间
    private long executor;          //执行人
    private Date startTime;         //开始时间
    private long useTime;           //耗时
    private String status;          //状态
    private int progress;           //进度
    /**
     * Stored as a VARCHAR column, while its Tag companion below uses a CLOB column; this class
     * only holds both values.
     */
    private String nextPagePara;    //查询下页数据的条件
    private String nextPagePara_Tag;//查询下页数据的关键字Tag条件

    /**
     * Plain lists without ORM annotations; each row is tied to this header through the fid it
     * copies from getId() when it is created.
     */
    private List<CalcReportEntryRow> entryRows = new ArrayList<>();
    private List<CalcReportExpEntryRow> expEntryRows = new ArrayList<>();

    /**
     * Built once from this class's annotations and shared; its property list sizes the dirty
     * BitSet and resolves names in setDirtyFlag.
     */
    private static final IDataEntityType dataEntityType = OrmUtils
        .getDataEntityType(CalcReportHeader.class);
    private BoolDataEntityState dataEntityState;

    public static IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * Synchronized lazy creation, so the first concurrent callers share a single state and no
     * dirty mark is lost.
     */
    public final synchronized DataEntityState getDataEntityState() {
        if (this.dataEntityState == null) {
            BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
            this.dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
        }
        return this.dataEntityState;
    }

    /**
     * Callers pass the getter name without "get", for example "NextPagePara_Tag"; the looked-up
     * property is cast to ISimpleProperty before being marked.
     */
    public void setDirtyFlag(String propName) {
        ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
        getDataEntityState().setDirty(prop, true);
    }

    /**
     * Report primary key fid; child rows copy this value when created, so rows added before setId
     * keep the old id because the value is copied, not linked.
     */
    @SimplePropertyAttribute(isPrimaryKey = true, alias = "fid", dbType = -5)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
        this.setDirtyFlag("Id");
    }

    @SimplePropertyAttribute(alias = "ftaskname", dbType = -9)
    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
        this.setDirtyFlag("TaskName");
    }

    @SimplePropertyAttribute(alias = "freporttype", dbType = 1)
    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
        this.setDirtyFlag("ReportType");
    }

    @SimplePropertyAttribute(alias = "faccountorg", dbType = -5)
    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
        this.setDirtyFlag("Org");
    }

    @SimplePropertyAttribute(alias = "fmanuorgid", dbType = -5)
    public long getManuOrg() {
        return manuOrg;
    }

    public void setManuOrg(long manuOrg) {
        this.manuOrg = manuOrg;
        this.setDirtyFlag("ManuOrg");
    }

    @SimplePropertyAttribute(alias = "fcostaccountid", dbType = -5)
    public long getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(long costAccount) {
        this.costAccount = costAccount;
        this.setDirtyFlag("CostAccount");
    }

    @SimplePropertyAttribute(alias = "fcurrencyid", dbType = -5)
    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
        this.setDirtyFlag("Currency");
    }

    @SimplePropertyAttribute(alias = "fperiodid", dbType = -5)
    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
        this.setDirtyFlag("Period");
    }

    @SimplePropertyAttribute(alias = "fexecutor", dbType = -5)
    public long getExecutor() {
        return executor;
    }

    public void setExecutor(long executor) {
        this.executor = executor;
        this.setDirtyFlag("Executor");
    }

    @SimplePropertyAttribute(alias = "fstarttime", dbType = 91)
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
        this.setDirtyFlag("StartTime");
    }

    @SimplePropertyAttribute(alias = "fusetime", dbType = -5)
    public long getUseTime() {
        return useTime;
    }

    public void setUseTime(long useTime) {
        this.useTime = useTime;
        this.setDirtyFlag("UseTime");
    }

    /**
     * Property Status is stored in column ftype as java.sql.Types.CHAR (dbType 1).
     */
    @SimplePropertyAttribute(alias = "ftype", dbType = 1)
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
        this.setDirtyFlag("Status");
    }

    @SimplePropertyAttribute(alias = "fprogress", dbType = 4)
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        this.setDirtyFlag("Progress");
    }

    @SimplePropertyAttribute(alias = "fnextpagepara", dbType = 12)
    public String getNextPagePara() {
        return nextPagePara;
    }

    public void setNextPagePara(String nextPagePara) {
        this.nextPagePara = nextPagePara;
        this.setDirtyFlag("NextPagePara");
    }

    @SimplePropertyAttribute(alias = "fnextpagepara_tag", dbType = 2005)
    public String getNextPagePara_Tag() {
        return nextPagePara_Tag;
    }

    public void setNextPagePara_Tag(String nextPagePara_Tag) {
        this.nextPagePara_Tag = nextPagePara_Tag;
        this.setDirtyFlag("NextPagePara_Tag");
    }

    /**
     * Returns the live list, so rows added directly through it skip the header id and sequence
     * that addNewEntryRow assigns.
     */
    public List<CalcReportEntryRow> getEntryRows() {
        return entryRows;
    }

    /**
     * Sequence is list size plus one, so rows number 1, 2, 3 in creation order, and removing a row
     * later does not renumber the rest; entryId is left at 0 here.
     */
    public CalcReportEntryRow addNewEntryRow() {
        CalcReportEntryRow row = new CalcReportEntryRow();
        row.setId(this.getId());
        row.setSeq(this.entryRows.size() + 1);
        this.entryRows.add(row);
        return row;
    }

    public List<CalcReportExpEntryRow> getExpEntryRows() {
        return expEntryRows;
    }

    /**
     * Same numbering as addNewEntryRow, but the row also gets a global long id from
     * DBServiceHelper.genGlobalLongId as its entry key before the header id is copied.
     */
    public CalcReportExpEntryRow addNewExpEntryRow() {
        CalcReportExpEntryRow row = new CalcReportExpEntryRow();
        row.setEntryId(DBServiceHelper.genGlobalLongId());
        row.setId(this.getId());
        row.setSeq(this.expEntryRows.size() + 1);
        this.expEntryRows.add(row);
        return row;
    }

}

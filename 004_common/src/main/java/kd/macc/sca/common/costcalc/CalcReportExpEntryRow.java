/*
 * Maps one cost object's actual-versus-standard cost line of a cost calculation report to
 * t_sca_calcrptexpentry on the "cal" route. As with the detail entries, each setter stores its
 * value and then marks the named ORM property dirty in a lazily built BoolDataEntityState.
 * CalcReportHeader.addNewExpEntryRow creates these rows with a generated entry id, the report id
 * and the next sequence already set.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.util.BitSet;

import kd.bos.dataentity.entity.BoolDataEntityState;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 成本计算报告 - 费用与费用差异
 */
@DataEntityTypeAttribute(tableName = "t_sca_calcrptexpentry", dbRouteKey = "cal")
public class CalcReportExpEntryRow {

    private long entryId;           //分录id
    private long id;                //报告id
    private int seq;                //序号
    private long costObject;        //核算对象
    private BigDecimal actualCost;  //实际成本
    private BigDecimal standardCost;//标准成本
    private BigDecimal differentMoney;  //差异金额
    private BigDecimal differentRatio;  //差异率

    /**
     * Resolved once from this class's annotations by OrmUtils; setDirtyFlag and the dirty BitSet
     * both work from its property list.
     */
    private static final IDataEntityType dataEntityType = OrmUtils
        .getDataEntityType(CalcReportExpEntryRow.class);
    private BoolDataEntityState dataEntityState;

    public static IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * Lazily creates the state under the instance lock so concurrent first calls share one object;
     * the BitSet starts with every property clean.
     */
    public final synchronized DataEntityState getDataEntityState() {
        if (this.dataEntityState == null) {
            BitSet dirtyArray = new BitSet(getDataEntityType().getProperties().size());
            this.dataEntityState = new BoolDataEntityState(getDataEntityType().getProperties(), dirtyArray);
        }
        return this.dataEntityState;
    }

    /**
     * Each setter passes its getter's name without the get prefix, for example "DifferentRatio";
     * the found property is cast to ISimpleProperty and flagged dirty.
     */
    public void setDirtyFlag(String propName) {
        ISimpleProperty prop = (ISimpleProperty) getDataEntityType().getProperties().get(propName);
        getDataEntityState().setDirty(prop, true);
    }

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

    @SimplePropertyAttribute(alias = "fseq", dbType = 4)
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
        this.setDirtyFlag("Seq");
    }

    /**
     * Long id of the cost object, stored as java.sql.Types.BIGINT (dbType -5).
     */
    @SimplePropertyAttribute(alias = "fcostobjectid", dbType = -5)
    public long getCostObject() {
        return costObject;
    }

    public void setCostObject(long costObject) {
        this.costObject = costObject;
        this.setDirtyFlag("CostObject");
    }

    /**
     * dbType 3 is java.sql.Types.DECIMAL, used by all four amount columns.
     */
    @SimplePropertyAttribute(alias = "factualcost", dbType = 3)
    public BigDecimal getActualCost() {
        return actualCost;
    }

    public void setActualCost(BigDecimal actualCost) {
        this.actualCost = actualCost;
        this.setDirtyFlag("ActualCost");
    }

    @SimplePropertyAttribute(alias = "fstandardcost", dbType = 3)
    public BigDecimal getStandardCost() {
        return standardCost;
    }

    public void setStandardCost(BigDecimal standardCost) {
        this.standardCost = standardCost;
        this.setDirtyFlag("StandardCost");
    }

    /**
     * Only stored here; this class does not derive it from the actual and standard costs.
     */
    @SimplePropertyAttribute(alias = "fdifferentmoney", dbType = 3)
    public BigDecimal getDifferentMoney() {
        return differentMoney;
    }

    public void setDifferentMoney(BigDecimal differentMoney) {
        this.differentMoney = differentMoney;
        this.setDirtyFlag("DifferentMoney");
    }

    /**
     * Stored as given, with no calculation in this class.
     */
    @SimplePropertyAttribute(alias = "fdifferentratio", dbType = 3)
    public BigDecimal getDifferentRatio() {
        return differentRatio;
    }

    public void setDifferentRatio(BigDecimal differentRatio) {
        this.differentRatio = differentRatio;
        this.setDirtyFlag("DifferentRatio");
    }
}

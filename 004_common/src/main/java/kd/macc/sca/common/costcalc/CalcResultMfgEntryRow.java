/*
 * Holds one manufacturing-overhead row of a cost-calculation result, which the platform ORM maps
 * onto table T_SCA_UNABSORBENTRY through the annotated getters. Each quantity/amount pair (start,
 * current, end, difference, cumulative difference) starts at zero. The set methods ignore null,
 * and the add methods accumulate through addBigDecimal. Next to the numbers, the row keeps a list
 * of TakeValInfo records saying where each value was taken from. addTaskValInfo,
 * addAllTaskValInfos and clearTaskValInfos edit that list, and getMfgSourceInfo rebuilds the
 * stored source text from it on every call, so whatever setMfgSourceInfo stored is replaced then.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;

/**
 * The ORM descriptor in dataEntityType is built from this class; columns come from the
 * SimplePropertyAttribute on each getter, so fields whose getters lack it (the previous-period
 * totals, takeValInfos) get no column mapping from this class.
 */
@DataEntityTypeAttribute(tableName = "T_SCA_UNABSORBENTRY", dbRouteKey = "cal")
public class CalcResultMfgEntryRow {

    /** 主键 */
    private long               entryId;
    /** 对应单据头ID */
    private long               id;
    /** 序号 */
    private int                seq;
    /** 分摊类型 */
    private String             type;
    /** 成本核算对象 */
    private long               costObjectId;
    /** 成本核算对象产品类型 **/
    private String             productType;
    /** 制费要素 */
    private long               mfgElement;
    /** 制费子要素 */
    private long               mfgSubElement;
    /** 期初数量 */
    private BigDecimal         mfgPdStartQty    = BigDecimal.ZERO;
    /** 期初金额 */
    private BigDecimal         mfgPdStartAmt    = BigDecimal.ZERO;
    /** 本期数量 */
    private BigDecimal         mfgPdCurrQty     = BigDecimal.ZERO;
    /** 本期金额 */
    private BigDecimal         mfgPdCurrAmt     = BigDecimal.ZERO;
    /** 期末数量 */
    private BigDecimal         mfgPdEndQty      = BigDecimal.ZERO;
    /** 期末金额 */
    private BigDecimal         mfgPdEndAmt      = BigDecimal.ZERO;
    /** 差异数量 */
    private BigDecimal         mfgPdDiffQty     = BigDecimal.ZERO;
    /** 差异金额 */
    private BigDecimal         mfgPdDiffAmt     = BigDecimal.ZERO;
    /** 累计差异数量 */
    private BigDecimal         mfgTotalDiffQty  = BigDecimal.ZERO;
    /** 累计差异金额 */
    private BigDecimal         mfgTotalDiffAmt  = BigDecimal.ZERO;

    /** 上期累计差异数量 */
    private BigDecimal         mfgPreTotalDiffQty  = BigDecimal.ZERO;
    /** 上期累计差异金额 */
    private BigDecimal         mfgPreTotalDiffAmt  = BigDecimal.ZERO;

    /**
     * Text form of takeValInfos; rebuildSourceInfo overwrites it each time getMfgSourceInfo runs,
     * so it only reflects the list as of the last read.
     */
    private String             mfgSourceInfo;

    /**
     * Provenance records kept in insertion order; after addAllTaskValInfos(row, field) some
     * entries are the very same objects held by another row, not copies.
     */
    private List<TakeValInfo>  takeValInfos = new ArrayList<>();

    /** 数据类型，用于ORM */
    private static final IDataEntityType dataEntityType = OrmUtils.getDataEntityType(CalcResultMfgEntryRow.class);

    /**
     * The getter, not the field, carries the mapping, so renaming the getter changes the ORM
     * property name.
     */
    @SimplePropertyAttribute(isPrimaryKey = true, alias = "fentryid", dbType = Types.BIGINT)
    public long getEntryId() {
        return entryId;
    }
  
    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }
  
    @SimplePropertyAttribute(alias = "fid", dbType = Types.BIGINT)
    public long getId() {
        return id;
    }
  
    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "fseq", dbType = Types.INTEGER)
    public int getSeq() {
        return seq;
    }
  
    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Stored as a CHAR column, so the value is expected to be a short code rather than free text.
     */
    @SimplePropertyAttribute(alias = "ftype", dbType = Types.CHAR)
    public String getType() {
        return type;
    }
  
    public void setType(String type) {
        this.type = type;
    }

    @SimplePropertyAttribute(alias = "felementid", dbType = Types.BIGINT)
    public long getMfgElement() {
        return mfgElement;
    }
  
    public void setMfgElement(long mfgElement) {
        this.mfgElement = mfgElement;
    }

    @SimplePropertyAttribute(alias = "fsubelementid", dbType = Types.BIGINT)
    public long getMfgSubElement() {
        return mfgSubElement;
    }
  
    public void setMfgSubElement(long mfgSubElement) {
        this.mfgSubElement = mfgSubElement;
    }

    @SimplePropertyAttribute(alias = "fpdstartqty", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdStartQty() {
        return mfgPdStartQty;
    }
  
    /**
     * A null argument leaves the current value in place, so the zero default survives a null
     * coming from a data source and the field never becomes null through this setter.
     */
    public void setMfgPdStartQty(BigDecimal mfgPdStartQty) {
        if (mfgPdStartQty != null) {
            this.mfgPdStartQty = mfgPdStartQty;
        }
    }

    @SimplePropertyAttribute(alias = "fpdstartamt", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdStartAmt() {
        return mfgPdStartAmt;
    }
  
    public void setMfgPdStartAmt(BigDecimal mfgPdStartAmt) {
        if (mfgPdStartAmt != null) {
            this.mfgPdStartAmt = mfgPdStartAmt;
        }
    }

    @SimplePropertyAttribute(alias = "fpdcurrqty", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdCurrQty() {
        return mfgPdCurrQty;
    }
  
    /**
     * Accumulates instead of replacing: current 5 plus 3 gives 8; a null argument is skipped and
     * the total is unchanged.
     */
    public void addMfgPdCurrQty(BigDecimal mfgPdCurrQty) {
        if (mfgPdCurrQty != null) {
            this.mfgPdCurrQty = addBigDecimal(this.mfgPdCurrQty, mfgPdCurrQty);
        }
    }

    /**
     * Replaces rather than accumulates; call it before any addMfgPdCurrQty if the row is reused,
     * since add builds on whatever is here.
     */
    public void setMfgPdCurrQty(BigDecimal mfgPdCurrQty) {
        if (mfgPdCurrQty != null) {
            this.mfgPdCurrQty = mfgPdCurrQty;
        }
    }

    @SimplePropertyAttribute(alias = "fpdcurramt", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdCurrAmt() {
        return mfgPdCurrAmt;
    }
  
    public void addMfgPdCurrAmt(BigDecimal mfgPdCurrAmt) {
        if (mfgPdCurrAmt != null) {
            this.mfgPdCurrAmt = addBigDecimal(this.mfgPdCurrAmt, mfgPdCurrAmt);
        }
    }

    public void setMfgPdCurrAmt(BigDecimal mfgPdCurrAmt) {
        if (mfgPdCurrAmt != null) {
            this.mfgPdCurrAmt = mfgPdCurrAmt;
        }
    }

    @SimplePropertyAttribute(alias = "fpdendqty", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdEndQty() {
        return mfgPdEndQty;
    }

    public void addMfgPdEndQty(BigDecimal mfgPdEndQty) {
        if (mfgPdEndQty != null) {
            this.mfgPdEndQty = addBigDecimal(this.mfgPdEndQty, mfgPdEndQty);
        }
    }
  
    public void setMfgPdEndQty(BigDecimal mfgPdEndQty) {
        if (mfgPdEndQty != null) {
            this.mfgPdEndQty = mfgPdEndQty;
        }
    }

    @SimplePropertyAttribute(alias = "fpdendamt", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdEndAmt() {
        return mfgPdEndAmt;
    }
  
    public void addMfgPdEndAmt(BigDecimal mfgPdEndAmt) {
        if (mfgPdEndAmt != null) {
            this.mfgPdEndAmt = addBigDecimal(this.mfgPdEndAmt, mfgPdEndAmt);
        }
    }

    public void setMfgPdEndAmt(BigDecimal mfgPdEndAmt) {
        if (mfgPdEndAmt != null) {
            this.mfgPdEndAmt = mfgPdEndAmt;
        }
    }

    @SimplePropertyAttribute(alias = "fpddiffqty", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdDiffQty() {
        return mfgPdDiffQty;
    }
  
    public void addMfgPdDiffQty(BigDecimal mfgPdDiffQty) {
        if (mfgPdDiffQty != null) {
            this.mfgPdDiffQty = addBigDecimal(this.mfgPdDiffQty, mfgPdDiffQty);
        }
    }

    public void setMfgPdDiffQty(BigDecimal mfgPdDiffQty) {
        if (mfgPdDiffQty != null) {
            this.mfgPdDiffQty = mfgPdDiffQty;
        }
    }

    @SimplePropertyAttribute(alias = "fpddiffamt", dbType = Types.DECIMAL)
    public BigDecimal getMfgPdDiffAmt() {
        return mfgPdDiffAmt;
    }
  
    public void addMfgPdDiffAmt(BigDecimal mfgPdDiffAmt) {
        if (mfgPdDiffAmt != null) {
            this.mfgPdDiffAmt = addBigDecimal(this.mfgPdDiffAmt, mfgPdDiffAmt);
        }
    }

    public void setMfgPdDiffAmt(BigDecimal mfgPdDiffAmt) {
        if (mfgPdDiffAmt != null) {
            this.mfgPdDiffAmt = mfgPdDiffAmt;
        }
    }

    @SimplePropertyAttribute(alias = "ftotaldiffqty", dbType = Types.DECIMAL)
    public BigDecimal getMfgTotalDiffQty() {
        return mfgTotalDiffQty;
    }

    public void addMfgTotalDiffQty(BigDecimal mfgTotalDiffQty) {
        if (mfgTotalDiffQty != null) {
            this.mfgTotalDiffQty = addBigDecimal(this.mfgTotalDiffQty, mfgTotalDiffQty);
        }
    }
  
    public void setMfgTotalDiffQty(BigDecimal mfgTotalDiffQty) {
        if (mfgTotalDiffQty != null) {
            this.mfgTotalDiffQty = mfgTotalDiffQty;
        }
    }

    @SimplePropertyAttribute(alias = "ftotaldiffamt", dbType = Types.DECIMAL)
    public BigDecimal getMfgTotalDiffAmt() {
        return mfgTotalDiffAmt;
    }
  
    public void addMfgTotalDiffAmt(BigDecimal mfgTotalDiffAmt) {
        if (mfgTotalDiffAmt != null) {
            this.mfgTotalDiffAmt = addBigDecimal(this.mfgTotalDiffAmt, mfgTotalDiffAmt);
        }
    }

    public void setMfgTotalDiffAmt(BigDecimal mfgTotalDiffAmt) {
        if (mfgTotalDiffAmt != null) {
            this.mfgTotalDiffAmt = mfgTotalDiffAmt;
        }
    }

    @SimplePropertyAttribute(alias = "fsourceinfo", dbType = Types.VARCHAR)
    public String getMfgSourceInfo() {
        // The text is regenerated from takeValInfos before it is read, so records added or cleared
        // after a setMfgSourceInfo call are what the ORM persists.
        rebuildSourceInfo();
        if(mfgSourceInfo == null) {
            mfgSourceInfo = "";
        }
        // Text of 2000 characters or more is cut to the first 2000, e.g. a 2500-character text
        // returns characters 0 to 1999; the field itself keeps the full text.
        if(mfgSourceInfo.length() >= 2000) {
            return mfgSourceInfo.substring(0, 2000);
        }
        return mfgSourceInfo;
    }
  
    @SimplePropertyAttribute(alias = "fmfgobjid", dbType = Types.BIGINT)
    public long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(long costObjectId) {
        this.costObjectId = costObjectId;
    }

    @SimplePropertyAttribute(alias = "fmfgprotype", dbType = Types.CHAR)
    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }
  
    /**
     * Whatever is set here lasts only until the next getMfgSourceInfo call, which rebuilds the
     * field from takeValInfos.
     */
    public void setMfgSourceInfo(String mfgSourceInfo) {
        this.mfgSourceInfo = mfgSourceInfo;
    }

    /**
     * Unlike the other amount getters this one has no SimplePropertyAttribute, so the
     * previous-period totals are not mapped to a column by this class.
     */
    public BigDecimal getMfgPreTotalDiffQty() {
        return mfgPreTotalDiffQty;
    }

    public void setMfgPreTotalDiffQty(BigDecimal mfgPreTotalDiffQty) {
        if (mfgPreTotalDiffQty != null) {
            this.mfgPreTotalDiffQty = mfgPreTotalDiffQty;
        }
    }

    public BigDecimal getMfgPreTotalDiffAmt() {
        return mfgPreTotalDiffAmt;
    }

    public void setMfgPreTotalDiffAmt(BigDecimal mfgPreTotalDiffAmt) {
        if (mfgPreTotalDiffAmt != null) {
            this.mfgPreTotalDiffAmt = mfgPreTotalDiffAmt;
        }
    }

    /**
     * Returns the descriptor built once when the class loaded, shared by all instances.
     */
    public static IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    /**
     * One provenance record: a value taken from a field of a source bill and added to a target
     * field of this row.
     */
    static class TakeValInfo {

        /*来源单据*/
        private String srcBill;
        /*来源单据ID*/
        private String srcBillId;
        /*来源字段*/
        private String srcField;
        /*目标字段*/
        private String targetField;
        /*取值*/
        private BigDecimal value;

        public static TakeValInfo create(String srcBill, String srcBillId, String srcField, String targetField, BigDecimal value) {
            TakeValInfo info = new TakeValInfo();
            info.setSrcBill(srcBill);
            info.setSrcBillId(srcBillId);
            info.setSrcField(srcField);
            info.setTargetField(targetField);
            info.setValue(value);
            return info;
        }

        public String getSrcBill() {
            return srcBill;
        }

        public void setSrcBill(String srcBill) {
            this.srcBill = srcBill;
        }

        public String getSrcBillId() {
            return srcBillId;
        }

        public void setSrcBillId(String srcBillId) {
            this.srcBillId = srcBillId;
        }

        public String getSrcField() {
            return srcField;
        }

        public void setSrcField(String srcField) {
            this.srcField = srcField;
        }

        public String getTargetField() {
            return targetField;
        }
  
        public void setTargetField(String targetField) {
            this.targetField = targetField;
        }

        public BigDecimal getValue() {
            return value;
        }
  
        public void setValue(BigDecimal value) {
            this.value = value;
        }


        /**
         * Produces "target += bill.billId.field,value", e.g. a value of 12.50 prints as
         * "...,12.50"; value must be non-null or toPlainString throws a NullPointerException.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getTargetField()).append(" += ");
            sb.append(getSrcBill()).append(".").append(getSrcBillId()).append(".");
            sb.append(getSrcField()).append(",");
            sb.append(getValue().toPlainString());
            return sb.toString();
        }
    }
    
    /**
     * Null values and numerically zero values (compareTo, so 0.00 counts as zero too) are not
     * recorded, so the source text lists only contributions that change a total.
     */
    public void  addTaskValInfo(String srcBill, String srcBillId,String srcField,String targetField,BigDecimal value) {
        if (value == null || value.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        TakeValInfo info = TakeValInfo.create(srcBill, srcBillId,srcField,targetField,value);
        takeValInfos.add(info);
    }

    /**
     * A blank targetField copies every record of srcRow; otherwise only records whose target
     * equals it. The same instances are added, so later setters on a record affect both rows, and
     * srcRow keeps its own list unchanged.
     */
    public void addAllTaskValInfos(CalcResultMfgEntryRow srcRow, String targetField) {
        if(srcRow.takeValInfos.isEmpty()) {
            return;
        }
        if(StringUtils.isBlank(targetField)) {
            takeValInfos.addAll(srcRow.takeValInfos);
            return;
        }
        for (TakeValInfo info: srcRow.takeValInfos) {
            if(StringUtils.equals(targetField, info.getTargetField())) {
                takeValInfos.add(info);
            }
        }
    }

    /**
     * Picks srcRow records whose target equals srcField and adds new copies retargeted to
     * targetField, e.g. a record for field A becomes one for field B, leaving srcRow's records
     * untouched.
     */
    public void addAllTaskValInfos(CalcResultMfgEntryRow srcRow,String srcField, String targetField) {
        if(srcRow.takeValInfos.isEmpty()) {
            return;
        }
        for (TakeValInfo info: srcRow.takeValInfos) {
            if(StringUtils.equals(srcField, info.getTargetField())) {
                TakeValInfo info2 = new TakeValInfo();
                info2.setSrcBill(info.srcBill);
                info2.setSrcBillId(info.srcBillId);
                info2.setSrcField(info.srcField);
                info2.setTargetField(targetField);
                info2.setValue(info.value);
                takeValInfos.add(info2);
            }
        }
    }

    public void clearTaskValInfos(){
        this.takeValInfos.clear();
    }

    /**
     * A blank targetField removes nothing here; use clearTaskValInfos() to empty the whole list.
     */
    public void clearTaskValInfos(String targetField) {
        if(StringUtils.isBlank(targetField)) {
            return;
        }
        int count = takeValInfos.size();
        // Walking from the end keeps the indexes of entries not yet visited stable after
        // remove(i); a forward loop would skip the entry that slides into position i.
        for (int i = count - 1; i >= 0; i--) {
            TakeValInfo info = takeValInfos.get(i);
            if ((StringUtils.equals(targetField, info.getTargetField()))) {
                takeValInfos.remove(i);
            }
        }
    }

    /**
     * Each record becomes one line ending in CRLF, including the last; an empty list yields ""
     * rather than null.
     */
    private void rebuildSourceInfo() {
        if(takeValInfos.isEmpty()) {
            mfgSourceInfo = "";
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (TakeValInfo info: takeValInfos) {
            sb.append(info.toString()).append("\r\n");
        }
        mfgSourceInfo = sb.toString();
    }

    /**
     * Null counts as zero: null plus null gives ZERO, null plus 3 gives 3, and 2 plus 3 gives 5.
     */
    private BigDecimal addBigDecimal(BigDecimal d1, BigDecimal d2) {
        if (d1 == null && d2 == null) {
            return BigDecimal.ZERO;
        }
        if (d1 == null) {
            return d2;
        }
        if (d2 == null) {
            return d1;
        }
        return d1.add(d2);
    }  
    /**
     * Prints the mfgSourceInfo field as last rebuilt, without rebuilding it, and leaves out
     * costObjectId, productType and the previous-period totals.
     */
    @Override
    public String toString() {
        return "CalcResultMfgEntryRow{" +
                "entryId=" + entryId +
                ", id=" + id +
                ", seq=" + seq +
                ", type='" + type + '\'' +
                ", mfgElement=" + mfgElement +
                ", mfgSubElement=" + mfgSubElement +
                ", mfgPdStartQty=" + mfgPdStartQty +
                ", mfgPdStartAmt=" + mfgPdStartAmt +
                ", mfgPdCurrQty=" + mfgPdCurrQty +
                ", mfgPdCurrAmt=" + mfgPdCurrAmt +
                ", mfgPdEndQty=" + mfgPdEndQty +
                ", mfgPdEndAmt=" + mfgPdEndAmt +
                ", mfgPdDiffQty=" + mfgPdDiffQty +
                ", mfgPdDiffAmt=" + mfgPdDiffAmt +
                ", mfgTotalDiffQty=" + mfgTotalDiffQty +
                ", mfgTotalDiffAmt=" + mfgTotalDiffAmt +
                ", mfgSourceInfo='" + mfgSourceInfo + '\'' +
                ", takeValInfos=" + takeValInfos +
                '}';
    }
}

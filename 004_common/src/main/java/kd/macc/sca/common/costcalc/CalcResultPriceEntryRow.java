/*
 * Holds one row of the t_sca_calcresultprice table, reached through the "cal" database route key,
 * as a plain mutable bean. Each property pairs a getter, annotated with its column alias and JDBC
 * type, with a setter that has no annotation, so the mapping is read from the getter side. Rows
 * are identified by fentryid as primary key, with fid and fseq stored beside it. The other columns
 * hold dimension ids, period quantities and amounts, standard figures and a series of difference
 * amounts. No method computes or checks anything: every value passes through unchanged.
 */
package kd.macc.sca.common.costcalc;

import java.math.BigDecimal;
import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * The table name and route key set here cover every annotated getter below. A new column needs its
 * own annotated getter and a matching setter, or it stays outside the mapping.
 */
@DataEntityTypeAttribute(tableName = "t_sca_calcresultprice", dbRouteKey = "cal")
public class CalcResultPriceEntryRow {

    /**
     * The long and int fields start at 0 until set. Each BigDecimal field below stays null until
     * its setter is called, so code reading a partly filled row must handle null amounts.
     */
    private long entryId;
    private long id;
    private int seq;
    private String periodType;
    private String dataType;
    private long element;
    private long subElement;
    private long material;
    private long auxpty;
    private long matVersion;
    /**
     * Quantity and amount fields come in pairs for each stage of the period: start, current,
     * completed and end. Totals and standard values follow in the same pairing, and each pair maps
     * to its own DECIMAL column.
     */
    private BigDecimal pdStartQty;
    private BigDecimal pdStartAmount;
    private BigDecimal pdCurrQty;
    private BigDecimal pdCurrAmount;
    private BigDecimal pdCompQty;
    private BigDecimal pdCompAmount;
    private BigDecimal pdEndQty;
    private BigDecimal pdEndAmount;
    private BigDecimal totalQty;
    private BigDecimal totalAmount;
    private BigDecimal stdQty;
    private BigDecimal stdAmount;
    /**
     * The difference fields map to shorter column names than their Java names, for example
     * matDiffAmount to fmatdiff and orderDiffAmount to forderdiff. SQL against this table must use
     * the alias, not the field name.
     */
    private BigDecimal matDiffAmount;
    private BigDecimal mfgfeeDiffAmount;
    private BigDecimal orderDiffAmount;
    private BigDecimal receiptDiffAmount;
    private BigDecimal feeDiffAmount;
    private BigDecimal unabsorbFeeDiffAmount;
    private BigDecimal costUpdateDiff;
    private BigDecimal factCost;

    /**
     * fentryid is the only column marked as primary key. fid is a separate BIGINT column without
     * that flag, so nothing in this mapping makes fid unique across rows.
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

    /**
     * fseq is the only INTEGER column and is held as an int, so values beyond the int range cannot
     * pass through this row.
     */
    @SimplePropertyAttribute(alias = "fseq", dbType = Types.INTEGER)
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * The column is chosen only by the alias, never by the field or method name. Renaming
     * periodType leaves it on fperiodtype, while editing the alias moves it to another column.
     */
    @SimplePropertyAttribute(alias = "fperiodtype", dbType = Types.CHAR)
    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    /**
     * This CHAR column carries the fp prefix (fpdatatype), unlike fperiodtype above, so the alias
     * pattern cannot be inferred from neighbouring properties.
     */
    @SimplePropertyAttribute(alias = "fpdatatype", dbType = Types.CHAR)
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * The dimension ids from element through matVersion are BIGINT columns held as primitive long.
     * An id that was never set makes the getter return 0 rather than null.
     */
    @SimplePropertyAttribute(alias = "fpelement", dbType = Types.BIGINT)
    public long getElement() {
        return element;
    }

    public void setElement(long element) {
        this.element = element;
    }

    @SimplePropertyAttribute(alias = "fpsubelement", dbType = Types.BIGINT)
    public long getSubElement() {
        return subElement;
    }

    public void setSubElement(long subElement) {
        this.subElement = subElement;
    }

    @SimplePropertyAttribute(alias = "fpmaterial", dbType = Types.BIGINT)
    public long getMaterial() {
        return material;
    }

    public void setMaterial(long material) {
        this.material = material;
    }

    /**
     * The alias is fpauxpty, matching the field name auxpty apart from the fp prefix.
     */
    @SimplePropertyAttribute(alias = "fpauxpty", dbType = Types.BIGINT)
    public long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(long auxpty) {
        this.auxpty = auxpty;
    }

    @SimplePropertyAttribute(alias = "fpmatversion", dbType = Types.BIGINT)
    public long getMatVersion() {
        return matVersion;
    }

    public void setMatVersion(long matVersion) {
        this.matVersion = matVersion;
    }

    /**
     * Start-of-period quantity; it pairs with getPdStartAmount below. The two columns are
     * independent, and no check here ties the amount to the quantity.
     */
    @SimplePropertyAttribute(alias = "fppdstartqty", dbType = Types.DECIMAL)
    public BigDecimal getPdStartQty() {
        return pdStartQty;
    }

    public void setPdStartQty(BigDecimal pdStartQty) {
        this.pdStartQty = pdStartQty;
    }

    @SimplePropertyAttribute(alias = "fppdstartamount", dbType = Types.DECIMAL)
    public BigDecimal getPdStartAmount() {
        return pdStartAmount;
    }

    public void setPdStartAmount(BigDecimal pdStartAmount) {
        this.pdStartAmount = pdStartAmount;
    }

    @SimplePropertyAttribute(alias = "fppdcurrqty", dbType = Types.DECIMAL)
    public BigDecimal getPdCurrQty() {
        return pdCurrQty;
    }

    public void setPdCurrQty(BigDecimal pdCurrQty) {
        this.pdCurrQty = pdCurrQty;
    }

    @SimplePropertyAttribute(alias = "fppdcurramount", dbType = Types.DECIMAL)
    public BigDecimal getPdCurrAmount() {
        return pdCurrAmount;
    }

    public void setPdCurrAmount(BigDecimal pdCurrAmount) {
        this.pdCurrAmount = pdCurrAmount;
    }

    /**
     * The completed-quantity and completed-amount pair, mapped to fppdcompqty and fppdcompamount.
     */
    @SimplePropertyAttribute(alias = "fppdcompqty", dbType = Types.DECIMAL)
    public BigDecimal getPdCompQty() {
        return pdCompQty;
    }

    public void setPdCompQty(BigDecimal pdCompQty) {
        this.pdCompQty = pdCompQty;
    }

    @SimplePropertyAttribute(alias = "fppdcompamount", dbType = Types.DECIMAL)
    public BigDecimal getPdCompAmount() {
        return pdCompAmount;
    }

    public void setPdCompAmount(BigDecimal pdCompAmount) {
        this.pdCompAmount = pdCompAmount;
    }

    @SimplePropertyAttribute(alias = "fppdendqty", dbType = Types.DECIMAL)
    public BigDecimal getPdEndQty() {
        return pdEndQty;
    }

    public void setPdEndQty(BigDecimal pdEndQty) {
        this.pdEndQty = pdEndQty;
    }

    @SimplePropertyAttribute(alias = "fppdendamount", dbType = Types.DECIMAL)
    public BigDecimal getPdEndAmount() {
        return pdEndAmount;
    }

    public void setPdEndAmount(BigDecimal pdEndAmount) {
        this.pdEndAmount = pdEndAmount;
    }

    /**
     * The total pair, fptotalqty and fptotalamount, is stored as given. It is not derived here
     * from the start, current, completed or end figures, so callers must fill it themselves.
     */
    @SimplePropertyAttribute(alias = "fptotalqty", dbType = Types.DECIMAL)
    public BigDecimal getTotalQty() {
        return totalQty;
    }

    public void setTotalQty(BigDecimal totalQty) {
        this.totalQty = totalQty;
    }

    @SimplePropertyAttribute(alias = "fptotalamount", dbType = Types.DECIMAL)
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * The standard quantity and amount columns follow the same fp naming as the period figures.
     */
    @SimplePropertyAttribute(alias = "fpstdqty", dbType = Types.DECIMAL)
    public BigDecimal getStdQty() {
        return stdQty;
    }

    public void setStdQty(BigDecimal stdQty) {
        this.stdQty = stdQty;
    }

    @SimplePropertyAttribute(alias = "fpstdamount", dbType = Types.DECIMAL)
    public BigDecimal getStdAmount() {
        return stdAmount;
    }

    public void setStdAmount(BigDecimal stdAmount) {
        this.stdAmount = stdAmount;
    }

    /**
     * From here on, the aliases drop the fp prefix and use plain f names such as fmatdiff and
     * ffeediff.
     */
    @SimplePropertyAttribute(alias = "fmatdiff", dbType = Types.DECIMAL)
    public BigDecimal getMatDiffAmount() {
        return matDiffAmount;
    }

    public void setMatDiffAmount(BigDecimal matDiffAmount) {
        this.matDiffAmount = matDiffAmount;
    }

    @SimplePropertyAttribute(alias = "fmfgfeediff", dbType = Types.DECIMAL)
    public BigDecimal getMfgfeeDiffAmount() {
        return mfgfeeDiffAmount;
    }

    public void setMfgfeeDiffAmount(BigDecimal mfgfeeDiffAmount) {
        this.mfgfeeDiffAmount = mfgfeeDiffAmount;
    }

    @SimplePropertyAttribute(alias = "forderdiff", dbType = Types.DECIMAL)
    public BigDecimal getOrderDiffAmount() {
        return orderDiffAmount;
    }

    public void setOrderDiffAmount(BigDecimal orderDiffAmount) {
        this.orderDiffAmount = orderDiffAmount;
    }

    @SimplePropertyAttribute(alias = "freceiptdiff", dbType = Types.DECIMAL)
    public BigDecimal getReceiptDiffAmount() {
        return receiptDiffAmount;
    }

    public void setReceiptDiffAmount(BigDecimal receiptDiffAmount) {
        this.receiptDiffAmount = receiptDiffAmount;
    }

    @SimplePropertyAttribute(alias = "ffeediff", dbType = Types.DECIMAL)
    public BigDecimal getFeeDiffAmount() {
        return feeDiffAmount;
    }

    public void setFeeDiffAmount(BigDecimal feeDiffAmount) {
        this.feeDiffAmount = feeDiffAmount;
    }

    /**
     * The longest diff alias, funabsorbfeediff, maps to unabsorbFeeDiffAmount and follows the same
     * rule of dropping the Amount suffix.
     */
    @SimplePropertyAttribute(alias = "funabsorbfeediff", dbType = Types.DECIMAL)
    public BigDecimal getUnabsorbFeeDiffAmount() {
        return unabsorbFeeDiffAmount;
    }

    public void setUnabsorbFeeDiffAmount(BigDecimal unabsorbFeeDiffAmount) {
        this.unabsorbFeeDiffAmount = unabsorbFeeDiffAmount;
    }

    /**
     * fcostupdatediff and ffactcost end the mapping. Like the difference columns, they lack the fp
     * prefix, and their field names need no suffix change.
     */
    @SimplePropertyAttribute(alias = "fcostupdatediff", dbType = Types.DECIMAL)
    public BigDecimal getCostUpdateDiff() {
        return costUpdateDiff;
    }

    public void setCostUpdateDiff(BigDecimal costUpdateDiff) {
        this.costUpdateDiff = costUpdateDiff;
    }

    @SimplePropertyAttribute(alias = "ffactcost", dbType = Types.DECIMAL)
    public BigDecimal getFactCost() {
        return factCost;
    }

    public void setFactCost(BigDecimal factCost) {
        this.factCost = factCost;
    }
}

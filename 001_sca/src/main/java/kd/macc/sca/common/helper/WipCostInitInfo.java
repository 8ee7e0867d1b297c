/*
 * Holds one cost record made of long identifiers, BigDecimal quantities and amounts, and a level
 * flag, created only through the nested Builder. A caller chains Builder setters and then calls
 * build, which passes the builder to the private constructor; the constructor copies every builder
 * field into the new object. The identifier fields have getters but no setters, so they are fixed
 * once built. Most quantity and amount fields and the level flag can still be replaced with
 * setters, but subQty cannot. clone returns a shallow copy that shares the same BigDecimal
 * references.
 */
package kd.macc.sca.common.helper;

import java.math.BigDecimal;

/**
 * Package-private, so only code in kd.macc.sca.common.helper can name it. Implementing Cloneable
 * lets Object.clone in clone() copy the fields instead of throwing.
 */
class WipCostInitInfo implements Cloneable{
    /**
     * The ten long identifiers from here to currencyId are 0 when the builder never set them. With
     * no setters on this class, the Builder is the only way to give them a value.
     */
    private long orgId;
    private long costAccountId;
    private long costObjId;
    private long costCenterId;
    private long subMaterialId;
    private long subMatVersionId;
    private long subMatAuxPtyId;
    private long elementId;
    private long subElementId;
    private long currencyId;
    /**
     * amount is null unless set through Builder.amount or setAmount; nothing here gives it a
     * default of zero.
     */
    private BigDecimal amount;
    /**
     * false unless the builder called isCostObjLevel(true) or setCostObjLevel(true) is called
     * later.
     */
    private boolean isCostObjLevel;
    /**
     * These BigDecimal fields are null when unset. For example, new
     * Builder().initQty(BigDecimal.ONE).build() gives getInitQty() = 1 but getInitAmount() = null,
     * so arithmetic on them needs a null check.
     */
    private BigDecimal initQty;
    private BigDecimal initAmount;
    /**
     * subQty is the only quantity or amount field with a getter but no setter, so the value given
     * to the builder stays for the object's life.
     */
    private BigDecimal subQty;
    private BigDecimal subAmount;
    private BigDecimal yearInputQty;
    private BigDecimal yearInputAmt;
    private BigDecimal yearFinishQty;
    private BigDecimal yearFinishAmt;
    private BigDecimal matYearInputQty;
    private BigDecimal matYearInputAmt;
    private BigDecimal matYearFinishQty;
    private BigDecimal matYearFinishAmt;

    /**
     * Reached only from Builder.build. It copies each field one to one, without validation or
     * defaults, so zeros and nulls in the builder pass straight through.
     */
    private WipCostInitInfo (WipCostInitInfo.Builder builder){
        this.orgId = builder.orgId;
        this.costAccountId = builder.costAccountId;
        this.costObjId = builder.costObjId;
        this.costCenterId = builder.costCenterId;
        this.subMaterialId = builder.subMaterialId;
        this.subMatVersionId = builder.subMatVersionId;
        this.subMatAuxPtyId = builder.subMatAuxPtyId;
        this.elementId = builder.elementId;
        this.subElementId = builder.subElementId;
        this.currencyId = builder.currencyId;
        this.amount = builder.amount;
        this.isCostObjLevel = builder.isCostObjLevel;
        this.initQty = builder.initQty;
        this.initAmount = builder.initAmount;
        this.subQty = builder.subQty;
        this.subAmount = builder.subAmount;
        this.yearInputQty = builder.yearInputQty;
        this.yearInputAmt = builder.yearInputAmt;
        this.yearFinishQty = builder.yearFinishQty;
        this.yearFinishAmt = builder.yearFinishAmt;
        this.matYearInputQty = builder.matYearInputQty;
        this.matYearInputAmt = builder.matYearInputAmt;
        this.matYearFinishQty = builder.matYearFinishQty;
        this.matYearFinishAmt = builder.matYearFinishAmt;
    }

    /**
     * Getters return the stored reference itself. Because BigDecimal is immutable, a caller cannot
     * change the held value through it.
     */
    public BigDecimal getSubQty() {
        return subQty;
    }

    public BigDecimal getSubAmount() {
        return subAmount;
    }

    public void setSubAmount(BigDecimal subAmount) {
        this.subAmount = subAmount;
    }

    public BigDecimal getInitQty() {
        return initQty;
    }

    public void setInitQty(BigDecimal initQty){
        this.initQty = initQty;
    }

    public void setInitAmount(BigDecimal initAmount) {
        this.initAmount = initAmount;
    }

    public BigDecimal getInitAmount() {
        return initAmount;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCostAccountId() {
        return costAccountId;
    }

    public long getCostObjId() {
        return costObjId;
    }

    public long getCostCenterId() {
        return costCenterId;
    }

    public long getSubMaterialId() {
        return subMaterialId;
    }

    public long getElementId() {
        return elementId;
    }

    public long getSubElementId() {
        return subElementId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public boolean isCostObjLevel() {
        return isCostObjLevel;
    }

    public long getSubMatVersionId() {
        return subMatVersionId;
    }

    public long getSubMatAuxPtyId() {
        return subMatAuxPtyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Replaces the reference rather than adding to the old amount; passing null clears it.
     */
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getYearInputQty() {
        return yearInputQty;
    }

    public void setYearInputQty(BigDecimal yearInputQty) {
        this.yearInputQty = yearInputQty;
    }

    public BigDecimal getYearInputAmt() {
        return yearInputAmt;
    }

    public void setYearInputAmt(BigDecimal yearInputAmt) {
        this.yearInputAmt = yearInputAmt;
    }

    public BigDecimal getYearFinishQty() {
        return yearFinishQty;
    }

    public void setYearFinishQty(BigDecimal yearFinishQty) {
        this.yearFinishQty = yearFinishQty;
    }

    public BigDecimal getYearFinishAmt() {
        return yearFinishAmt;
    }

    public void setYearFinishAmt(BigDecimal yearFinishAmt) {
        this.yearFinishAmt = yearFinishAmt;
    }

    public BigDecimal getMatYearInputQty() {
        return matYearInputQty;
    }

    public void setMatYearInputQty(BigDecimal matYearInputQty) {
        this.matYearInputQty = matYearInputQty;
    }

    public BigDecimal getMatYearInputAmt() {
        return matYearInputAmt;
    }

    public void setMatYearInputAmt(BigDecimal matYearInputAmt) {
        this.matYearInputAmt = matYearInputAmt;
    }

    public BigDecimal getMatYearFinishQty() {
        return matYearFinishQty;
    }

    public void setMatYearFinishQty(BigDecimal matYearFinishQty) {
        this.matYearFinishQty = matYearFinishQty;
    }

    public BigDecimal getMatYearFinishAmt() {
        return matYearFinishAmt;
    }

    public void setMatYearFinishAmt(BigDecimal matYearFinishAmt) {
        this.matYearFinishAmt = matYearFinishAmt;
    }

    /**
     * Shallow copy through Object.clone: the clone starts with the same longs, boolean and
     * BigDecimal references. A setter on the clone swaps only the clone's reference, so the
     * original keeps its values. The checked CloneNotSupportedException is still declared, so
     * callers must catch or declare it even though this class implements Cloneable.
     */
    @Override
    public WipCostInitInfo clone () throws CloneNotSupportedException {
        return (WipCostInitInfo)super.clone();
    }

    public void setCostObjLevel(boolean isCostObjLevel) {
        this.isCostObjLevel = isCostObjLevel;
    }
    /**
     * Mirrors the outer fields with the same defaults (0, null, false). Each method stores its
     * argument and returns this, so calls chain in any order, and a second call for the same field
     * overwrites the first.
     */
    public static final class Builder {
        private long orgId;
        private long costAccountId;
        private long costObjId;
        private long costCenterId;
        private long subMaterialId;
        private long subMatVersionId;
        private long subMatAuxPtyId;
        private long elementId;
        private long subElementId;
        private long currencyId;
        private BigDecimal amount;
        private boolean isCostObjLevel;

        private BigDecimal initQty;
        private BigDecimal initAmount;
        private BigDecimal subQty;
        private BigDecimal subAmount;
        private BigDecimal yearInputQty;
        private BigDecimal yearInputAmt;
        private BigDecimal yearFinishQty;
        private BigDecimal yearFinishAmt;
        private BigDecimal matYearInputQty;
        private BigDecimal matYearInputAmt;
        private BigDecimal matYearFinishQty;
        private BigDecimal matYearFinishAmt;

        /**
         * Identifier setters take primitive longs, so they cannot record "no value" other than by
         * leaving the default 0.
         */
        public WipCostInitInfo.Builder orgId(long val){
            this.orgId = val;
            return this;
        }

        public WipCostInitInfo.Builder costAccountId(long val){
            this.costAccountId = val;
            return this;
        }

        public WipCostInitInfo.Builder costObjId(long val){
            this.costObjId = val;
            return this;
        }

        public WipCostInitInfo.Builder costCenterId(long val){
            this.costCenterId = val;
            return this;
        }

        public WipCostInitInfo.Builder subMaterialId(long val){
            this.subMaterialId = val;
            return this;
        }

        public WipCostInitInfo.Builder subMatVersionId(long val){
            this.subMatVersionId = val;
            return this;
        }

        public WipCostInitInfo.Builder subMatAuxPtyId(long val){
            this.subMatAuxPtyId = val;
            return this;
        }

        public WipCostInitInfo.Builder elementId(long val){
            this.elementId = val;
            return this;
        }
        public WipCostInitInfo.Builder subElementId(long val){
            this.subElementId = val;
            return this;
        }

        public WipCostInitInfo.Builder currencyId(long val){
            this.currencyId= val;
            return this;
        }

        /**
         * Stores the reference as given, so passing null here leaves amount null in the built
         * object.
         */
        public WipCostInitInfo.Builder amount(BigDecimal val){
            this.amount= val;
            return this;
        }

        public WipCostInitInfo.Builder isCostObjLevel(boolean val){
            this.isCostObjLevel= val;
            return this;
        }

        public WipCostInitInfo.Builder initQty(BigDecimal val){
            this.initQty = val;
            return this;
        }

        public WipCostInitInfo.Builder initAmount(BigDecimal val){
            this.initAmount = val;
            return this;
        }

        public WipCostInitInfo.Builder subQty(BigDecimal val){
            this.subQty = val;
            return this;
        }

        public WipCostInitInfo.Builder subAmount(BigDecimal val){
            this.subAmount =  val;
            return this;
        }

        public WipCostInitInfo.Builder yearInputQty(BigDecimal val){
            this.yearInputQty =  val;
            return this;
        }

        public WipCostInitInfo.Builder yearInputAmt(BigDecimal val){
            this.yearInputAmt =  val;
            return this;
        }

        public WipCostInitInfo.Builder yearFinishQty(BigDecimal val){
            this.yearFinishQty =  val;
            return this;
        }

        public WipCostInitInfo.Builder yearFinishAmt(BigDecimal val){
            this.yearFinishAmt =  val;
            return this;
        }

        public WipCostInitInfo.Builder matYearInputQty(BigDecimal val){
            this.matYearInputQty =  val;
            return this;
        }

        public WipCostInitInfo.Builder matYearInputAmt(BigDecimal val){
            this.matYearInputAmt =  val;
            return this;
        }

        public WipCostInitInfo.Builder matYearFinishQty(BigDecimal val){
            this.matYearFinishQty =  val;
            return this;
        }

        public WipCostInitInfo.Builder matYearFinishAmt(BigDecimal val){
            this.matYearFinishAmt =  val;
            return this;
        }


        /**
         * Each call creates a new object from the builder's current values, and the builder is not
         * reset. For example, b.orgId(1).build() followed by b.orgId(2).build() yields two objects
         * with orgId 1 and 2, and the first is unaffected by the second call.
         */
        public WipCostInitInfo build (){
            return new WipCostInitInfo(this);
        }
    }


}

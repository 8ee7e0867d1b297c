/*
 * Carries the filter values of the material allocation and indirect-fee allocation detail report
 * as a mutable bean. Each setter stores its value and the matching getter returns it unchanged,
 * with no validation, defaults or copying. Every field starts as null, so a reader must check each
 * filter it uses. Objects and collections are stored by reference, so later changes a caller makes
 * to a passed collection show through the getter.
 */
package kd.macc.sca.common.constants;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
* @Description 材料分配科目间接费分配明细表参数
*
*/
public class MatAllocRptParam {

    private DynamicObject org;// 核算组织
    private DynamicObject costaccount;// 成本账簿
    private DynamicObject currency;// 币别
    private DynamicObject beginperiod;// 起始会计期间
    private DynamicObject endperiod;// 结束会计期间
    private DynamicObject costcenter;// 成本中心
    /**
     * Multi-select filters are held as collections, apart from the single-valued fields above.
     * costcenter and mulcostcenter are set independently, so setting one leaves the other as it
     * was.
     */
    private DynamicObjectCollection mulcostobejctentry;// 成本计算对象、
    private DynamicObjectCollection mulsubmat;// 物料分类、
    private DynamicObjectCollection mulmaterial;// 物料、
    private DynamicObjectCollection mulcostcenter;// 成本中心
    private DynamicObjectCollection manuorg;// 生产组织
    /**
     * Both bill-number fields are single strings that this class never splits or parses, so their
     * separator and format are whatever the setting code uses.
     */
    private String matcollectbillnos;// 物料费用归集单id集合
    private String probillnos;// 间接费用分配单id集合

    /**
     * Returns the same collection instance given to the setter, or null if none was set.
     */
    public DynamicObjectCollection getManuorg() {
        return manuorg;
    }

    public void setManuorg(DynamicObjectCollection manuorg) {
        this.manuorg = manuorg;
    }

    public DynamicObjectCollection getMulcostcenter() {
        return mulcostcenter;
    }

    public void setMulcostcenter(DynamicObjectCollection mulcostcenter) {
        this.mulcostcenter = mulcostcenter;
    }

    public String getMatcollectbillnos() {
        return matcollectbillnos;
    }

    public void setMatcollectbillnos(String matcollectbillnos) {
        this.matcollectbillnos = matcollectbillnos;
    }

    public String getProbillnos() {
        return probillnos;
    }

    public void setProbillnos(String probillnos) {
        this.probillnos = probillnos;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public DynamicObject getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(DynamicObject costaccount) {
        this.costaccount = costaccount;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public DynamicObject getBeginperiod() {
        return beginperiod;
    }

    public void setBeginperiod(DynamicObject beginperiod) {
        this.beginperiod = beginperiod;
    }

    public DynamicObject getEndperiod() {
        return endperiod;
    }

    public void setEndperiod(DynamicObject endperiod) {
        this.endperiod = endperiod;
    }

    public DynamicObject getCostcenter() {
        return costcenter;
    }

    public void setCostcenter(DynamicObject costcenter) {
        this.costcenter = costcenter;
    }

    public DynamicObjectCollection getMulcostobejctentry() {
        return mulcostobejctentry;
    }

    public void setMulcostobejctentry(DynamicObjectCollection mulcostobejctentry) {
        this.mulcostobejctentry = mulcostobejctentry;
    }

    public DynamicObjectCollection getMulsubmat() {
        return mulsubmat;
    }

    public void setMulsubmat(DynamicObjectCollection mulsubmat) {
        this.mulsubmat = mulsubmat;
    }

    public DynamicObjectCollection getMulmaterial() {
        return mulmaterial;
    }

    public void setMulmaterial(DynamicObjectCollection mulmaterial) {
        this.mulmaterial = mulmaterial;
    }

}

/*
 * Holds fixed Long ids for the difference calculation generation task and for each check item
 * type, as constants for other code; it has no behaviour.
 */
package kd.macc.sca.formplugin.restore;

public class DiffCalcCheck {
    /**
     * The lowercase l suffix still makes a long literal, boxed to Long like the other constants.
     */
    public final static Long TASKID = 1028896280770093056l;// 差异核算生成任务id为1028896280770093056

    //项目类型id
    public final static Long CalcComplete = 1028896280778481664L;            //完整性检查
    public final static Long ColleAudit = 1028896280778481665L;             //归集审核检查
    public final static Long DataCheck = 1028896280778481666L;              //数据异常检查
    public final static Long PurchDiffallocVoucheck = 1028896280778481667L;              //采购差异生成凭证检查
    public final static Long CollVoucher = 1028896280778481668L;            //归集凭证检查
    public final static Long BooksOpen =     1028896280778481669L;          //集团牵头单位上账期间检查
    public final static Long MatallocAffirmCheck =     1033996022847682560L;     //材料差异生成凭证检查
}

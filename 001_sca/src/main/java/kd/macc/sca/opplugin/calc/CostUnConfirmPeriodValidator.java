/*
 * Checks cost confirmation bills before they are un-confirmed and reports an error message for
 * each bill that may not be reversed. validate runs three filters in a fixed order: period and
 * close state, business status, then linked finish-difference and cost-adjustment bills. Each
 * filter returns only the entities it accepted, so a bill rejected earlier is not checked again
 * and gets a single reason. The finish-difference check reads from a shared
 * FinishDiffBillSearcher, which is built lazily or injected, and is filled in one batch query.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostCloseAccountHelper;

/**
 * Validator for un-confirming cost confirmation bills; each rejection is recorded through
 * addErrorMessage against the offending data entity.
 */
public class CostUnConfirmPeriodValidator extends AbstractValidator{

	/**
	 * Holds the looked-up finish-difference bills and cost adjustments for the bills being
	 * validated; it stays null until the getter creates it or the setter supplies it.
	 */
	private FinishDiffBillSearcher finishDiffBillSearcher;
	

    /**
     * 数据包下生成的完工结算差异单
     */
    public FinishDiffBillSearcher getFinishDiffBillSearcher() {
        // Lazily creates an empty searcher, so callers always get a non-null instance and repeated
        // calls share the same one.
        if (this.finishDiffBillSearcher == null) {
            finishDiffBillSearcher = new FinishDiffBillSearcher() ;
        }
        return finishDiffBillSearcher;
    }
    
    /**
     * 单据验证时，可以一次性根据单据集合，查询出来生成的完工结算差异单
     */
    public void setFinishDiffBillSearcher(FinishDiffBillSearcher searcher ) {
        // A searcher injected here that already holds cost confirmations makes checkFinishDiff
        // skip its own search and reuse the injected results.
        finishDiffBillSearcher = searcher;
    }
	
	public void validate() {
		 // The result of each step replaces dataEntities, so later checks see only the entities
		 // that passed the earlier ones.
		 ExtendedDataEntity[] dataEntities = getDataEntities();
	    dataEntities = checkPeriod(dataEntities);
	    
	    dataEntities = checkBizStatus(dataEntities);
	    
	    dataEntities = checkFinishDiff(dataEntities);

	}
	
	
	
	/**
     * 校验期间：
     * 1. 核算期间不能为空
     * 2. 核算组织不能为空
     * 3. 成本账簿不能为空
     * 4. 核算期间 = 成本账簿当前期间
     * 5. 当前期间未关账，单据能够进行反确认
     */
    private ExtendedDataEntity[] checkPeriod(ExtendedDataEntity[] dataEntities) {
        // passList collects accepted entities; costaccountMap caches the current period per cost
        // account, and acctPeriodManuCloseMap caches the close state per org, manufacturing org,
        // account and period combination.
        List<ExtendedDataEntity> passList = new ArrayList<>(dataEntities.length);
        Map<Long, Long> costaccountMap = new HashMap<>();
        Map<String, Boolean> acctPeriodManuCloseMap = new HashMap<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject costConfirm = dataEntity.getDataEntity();
            DynamicObject costobject = costConfirm.getDynamicObject("costobject");
            // The cost object number only labels the status error; a missing cost object gives an
            // empty label instead of a null dereference.
            String costObjectNumber = costobject == null ? "" : costobject.getString("billno");
            // Only status "B" continues to the period checks; any other status, including null, is
            // rejected here as already unconfirmed.
            if (!"B".equals(costConfirm.getString("bizstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("成本核算对象为“%s”的单据反确认失败：此单据已是未确认状态。", "CostUnConfirmPeriodValidator_0","macc-sca-form", new Object[0]), costObjectNumber));
            }
            else {
                Long costAccountId = costConfirm.getLong("costaccount.id");
                Long orgId = costConfirm.getLong("org.id");
                Long periodId = costConfirm.getLong("period.id");
                // Long.compare returns 0 for equal values, so an id that is null or 0 counts as
                // empty; the three checks run in order, and only the first missing id is reported.
                if (costAccountId == null || (0l == Long.compare(0l, costAccountId))) {
                    String billNo = buildBillNoString(costConfirm);
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：成本账簿为空。", "CostUnConfirmPeriodValidator_1","macc-sca-form", new Object[0]), billNo));
                }
                else if (orgId == null || (0l == Long.compare(0l, orgId))) {
                    String billNo = buildBillNoString(costConfirm);
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：核算组织为空。", "CostUnConfirmPeriodValidator_2","macc-sca-form", new Object[0]), billNo));
                }
                else if (periodId == null || (0l == Long.compare(0l, periodId))) {
                    String billNo = buildBillNoString(costConfirm);
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：期间为空。", "CostUnConfirmPeriodValidator_3","macc-sca-form", new Object[0]), billNo));
                }
                else {
                    // Looks up the book's current period once per cost account and reuses it for
                    // later bills with the same account.
                    Long currPeriod = costaccountMap.get(costAccountId);
                    if (currPeriod == null) {
                        currPeriod = getPeriod(orgId, costAccountId);
                        costaccountMap.put(costAccountId, currPeriod);
                    }
                    // For example, bill period 400 with book current period 401 gives a non-zero
                    // comparison and is rejected; a book with no current period is rejected too.
                    if (currPeriod == null || 0l != Long.compare(periodId, currPeriod)) {
                        String billNo = buildBillNoString(costConfirm);
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：核算期间 ≠ 账簿当前期间，不允许反确认。", "CostUnConfirmPeriodValidator_4","macc-sca-form", new Object[0]), billNo));
                    }
                    else {
                    	// Without a cost object, or with a manufacturing org of 0, the close check
                    	// is skipped and the bill passes.
                    	Long manuOrg = costobject == null ? 0L : costobject.getLong("manuorg.id");
                        if(manuOrg != 0) {
                            // For org 100, manufacturing org 200, account 300 and period 400 the
                            // key is "100@200@300@400"; bills sharing all four ids reuse one close
                            // lookup.
                            String key = String.format("%s@%s@%s@%s", orgId, manuOrg, costAccountId, periodId);
                            Boolean closeFlag = false;
                            if (acctPeriodManuCloseMap.containsKey(key)) {
                            	closeFlag = acctPeriodManuCloseMap.get(key);
                            }
                            else {
                            	 closeFlag = CostCloseAccountHelper.checkIsCloseAccount(orgId, manuOrg, costAccountId, periodId);
                                 acctPeriodManuCloseMap.put(key, closeFlag);
                            }
                           
                            if (closeFlag) {
                                String billNo = buildBillNoString(costConfirm);
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：当前期间已关账，不允许进行反确认。", "CostUnConfirmPeriodValidator_5","macc-sca-form", new Object[0]), billNo));
                                // continue skips the passList.add below, so a bill in a closed
                                // period does not reach the later checks.
                                continue;
                            }
                        }
                       
                        passList.add(dataEntity);
                    }
                }
            }
        }
        return passList.toArray(new ExtendedDataEntity[0]);
    }
    
    
    
    
    /**
     * 未确认的单据不能反确认
     */
    private ExtendedDataEntity[] checkBizStatus(ExtendedDataEntity[] dataEntities) {
        // Bills with status "A" are rejected as unconfirmed; every other status passes.
        List<ExtendedDataEntity> passList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
        	DynamicObject costConfirm = dataEntity.getDataEntity();
            String bizstatus = costConfirm.getString("bizstatus");
            if ("A".equals(bizstatus)) {
                String billNo = buildBillNoString(costConfirm);
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：未确认单据不能反确认。", "CostUnConfirmPeriodValidator_6","macc-sca-form", new Object[0]), billNo));
            }
            else {
                passList.add(dataEntity);
            }
        }
        return passList.toArray(new ExtendedDataEntity[0]);
    }
    

    /**
     * 判定关联的完工结算差异单状态，返回校验通过的数据包
     * @param dataEntities 数据包
     */
    private ExtendedDataEntity[] checkFinishDiff(ExtendedDataEntity[] dataEntities) {
        List<ExtendedDataEntity> passList = new ArrayList<>(dataEntities.length);

        // The searcher is shared with the per-entity overload below, which reads the maps filled
        // here.
        FinishDiffBillSearcher billSearcher = this.getFinishDiffBillSearcher();

        // 仅仅初始化一次
        if (billSearcher.getCostConfirms().isEmpty()) {
            // Only the bill objects are passed to the search, in the same order as the entities.
            DynamicObject[] objs = new DynamicObject[dataEntities.length];

            for (int i = 0; i < dataEntities.length; i++)
                objs[i] = dataEntities[i].getDataEntity();

            // With no entities left after the earlier checks, no search runs and every map stays
            // empty.
            if (objs.length > 0)
                billSearcher.search(objs);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The overload records its own error message, so here only accepted entities are kept.
            if (checkFinishDiff(dataEntity))
                passList.add(dataEntity);
        }

        return passList.toArray(new ExtendedDataEntity[0]);
    }

    /**
     * 判断成本确认单生成的完工结算差异单或其关联的成本调节单，是否已生成凭证
     */
    private boolean checkFinishDiff(ExtendedDataEntity dataEntity) {
        FinishDiffBillSearcher billSearcher = this.getFinishDiffBillSearcher();
        // The cast assumes the bill's primary key is a Long; it is the key into the
        // confirmation-to-finish-difference map.
        Long costConfirmId = (Long) dataEntity.getDataEntity().getPkValue();
        Set<Long> finishDiffIdSet = billSearcher.getCostConfirm2FinishDiff().get(costConfirmId);
        // A bill with no linked finish-difference bills has nothing that could block the reversal.
        if (finishDiffIdSet == null || finishDiffIdSet.isEmpty())
            return true;

        // Stops at the first blocking document: a finish-difference bill with a non-blank voucher
        // number, or a linked cost adjustment flagged as vouchered, and reports only that one.
        for (Long finishDiffId : finishDiffIdSet) {
            // A finish-difference id without a loaded bill skips the voucher check but still has
            // its cost adjustments checked.
            DynamicObject finishDiffObj = billSearcher.getFinishDiffBills().get(finishDiffId);
            if (finishDiffObj != null) {
                String voucher = finishDiffObj.getString("vouchernum");
                if (StringUtils.isNotBlank(voucher)) {
                    String finishDiffBillNo = finishDiffObj.getString("billno");
                    String costConfirmBillNo = buildBillNoString(dataEntity.getDataEntity());
                    addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString("%1$s：关联的完工结算差异单%2$s，已生成凭证%3$s，不允许反确认。",
                                            "CostUnConfirmPeriodValidator_10", "macc-sca-form", new Object[0]),
                                    costConfirmBillNo, finishDiffBillNo, voucher));
                    return false;
                }
            }

            Set<Long> costAdjustIdSet = billSearcher.getFinishDiff2CostAdjust().get(finishDiffId);

            if (costAdjustIdSet != null && !costAdjustIdSet.isEmpty())
                for (Long costAdjustId : costAdjustIdSet) {
                    DynamicObject costAdjustObj = billSearcher.getCostAdjusts().get(costAdjustId);
                    if (costAdjustObj != null) {

                        // For cost adjustments the isvoucher flag decides, not the voucher number,
                        // which is read only for the message.
                        boolean isvoucher = costAdjustObj.getBoolean("isvoucher");
                        if (isvoucher) {
                            String voucher = costAdjustObj.getString("vouchernum");
                            String adjustBillNo = costAdjustObj.getString("billno");
                            String costConfirmBillNo = buildBillNoString(dataEntity.getDataEntity());
                            addErrorMessage(dataEntity,
                                    String.format(
                                            ResManager.loadKDString("%1$s：关联的成本调节单%2$s，已生成凭证%3$s，不允许反确认。",
                                                    "CostUnConfirmPeriodValidator_11", "macc-sca-form", new Object[0]),
                                            costConfirmBillNo, adjustBillNo, voucher));
                            return false;
                        }
                    }
                }
        }
        return true;
    }
    
    /**
     * Returns the book's current period for the org, or null if either id is null or no control
     * row matches.
     */
    private Long getPeriod(Long orgId, Long costaccountId) {
        if (orgId == null || costaccountId == null) {
            return null;
        }
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
        // The filter is on an entry field, so rows are per matching entry; only the first row's
        // current period is used.
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod AS currentperiod", new QFilter[] {orgQF, costaccountQF});
        if (res == null || res.size() == 0) {
            return null;
        }
        // The first row is used on the assumption that an org and cost account pair matches one
        // entry.
        return ((DynamicObject) res.get(0)).getLong("currentperiod");
    }

    /**
     * Builds the localized label of book, period and cost object names that prefixes most error
     * messages; a missing reference becomes an empty name.
     */
    public static String buildBillNoString(DynamicObject costConfirm) {
        DynamicObject costaccount = costConfirm.getDynamicObject("costaccount");
        DynamicObject period = costConfirm.getDynamicObject("period");
        DynamicObject costObject = costConfirm.getDynamicObject("costobject");
        String acctName = costaccount == null ? "" : costaccount.getString("name");
        String periodName = period == null ? "" : period.getString("name");
        String costObjectName = costObject == null ? "" : costObject.getString("name");
        return String.format(ResManager.loadKDString("账簿【%1$s】-期间【%2$s】-成本核算对象【%3$s】", "CostUnConfirmPeriodValidator_12","macc-sca-form", new Object[0]), acctName, periodName, costObjectName);
    }


}

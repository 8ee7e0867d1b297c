/*
 * Edits the difference carry-over rule settings as one entry grid (paramlist) and stores them in
 * sca_diffrule. After binding, every stored rule is loaded into the grid, and the rate cell is
 * enabled only on rows whose rule is manual. Field changes keep each row's organisation and cost
 * centre consistent. On save, rows are first checked for duplicate organisation + cost centre +
 * carry-over bill combinations, which cancels the save. After a successful save the whole
 * sca_diffrule table is replaced by the grid rows in one transaction, and the org and cost centre
 * pickers only offer permitted accounting orgs.
 */
package kd.macc.sca.formplugin.difftransfer;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaDiffRuleEnum;

/**
 * @see 差异结转规则设置
 */
public class DiffRuleSettingEditPlugin extends AbstractFormPlugin {

    protected String getBillEntityId() {
        // The form's entity name is the permission scope for the organisation lookup in
        // initFilter.
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void initialize() {
        super.initialize();
        // The picker filters are attached once here, and the permitted organisation list they use
        // is computed at this point, not on each pick.
        initFilter();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change in the set is handled, together with its row index.
        Object newValue = changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();
        String proName = e.getProperty().getName();
        switch (proName) {
            case "org":
                // A new organisation invalidates the row's cost centre, so the cost centre is
                // cleared.
                cleanCostCenter(rowIndex);
                break;
            case "costcenter":
                if (newValue == null) {
                    break;
                }
                DynamicObject costcenter = (DynamicObject) newValue;
                costcenter = costcenter.getDynamicObject("accountorg");
                // The organisation is set from the cost centre's accountorg inside
                // beginInit/endInit so that the change does not run the org branch above, which
                // would clear the cost centre just chosen; the cell is then refreshed explicitly.
                getModel().beginInit();
                getModel().setValue("org", costcenter != null ? costcenter.getPkValue() : null, rowIndex);
                getModel().endInit();
                getView().updateView("org", rowIndex);
                break;
            case "carryoverbill":
                String carryoverbills = (String) newValue;
                if (CadEmptyUtils.isEmpty(carryoverbills)) {
                    break;
                }
                setDiffRule(carryoverbills);
                break;
            case "diffrule":
                String diffRule = (String) newValue;
                // Changing the rule re-evaluates whether the current row's rate can be edited.
                setRateAble( diffRule);
                break;
            default:
                break;
                
        }
    }

    private void cleanCostCenter(int rowIndex) {
        getModel().setValue("costcenter", null, rowIndex);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate)e.getSource();
        String oprKey = operate.getOperateKey();
        if("op_save".equals(oprKey)) {
            // Saving is cancelled here if checkOnly finds duplicate combinations, so save() below
            // never receives them.
            checkOnly(e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String oprKey = e.getOperateKey();
        // A missing operation result counts as success.
        Boolean isSuccess = (Boolean)Optional.ofNullable(e.getOperationResult()).map(OperationResult::isSuccess)
            .orElseGet(() -> {
              return Boolean.TRUE;
            });
        if(isSuccess) {
            if("op_save".equals(oprKey)) {
                // The rules table is written only after op_save has reported success.
                save();
            }
           
        } 
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Filling comes first because setInputProp reads the rows that fillForm has just loaded.
        fillForm();
        setInputProp();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
       
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        
    }
    
    
    private void setInputProp() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("paramlist");
        if(CadEmptyUtils.isEmpty(entryEntity)) {
            return;
        }
        for(DynamicObject row : entryEntity) {
            // seq is 1-based while row indices are 0-based, so the row with seq 1 is index 0.
            setRateAble( row.getString("diffrule"), row.getInt("seq") -1);
        }
    }

    private void setRateAble(String diffRule) {
        // The current row of the grid is the row the user has just edited.
        int rowIndex = getModel().getEntryCurrentRowIndex("paramlist");
        setRateAble( diffRule, rowIndex) ;
    }

    private void setRateAble(String diffRule, int rowIndex) {
        // With no rule chosen, the rate is cleared and locked.
        if(CadEmptyUtils.isEmpty(diffRule)) {
            getModel().setValue("rate", null, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"rate"});
            return;
        }
        boolean isManual = ScaDiffRuleEnum.DIFFRULE_MANUAL.getValue().equals(diffRule);
        // Only the manual rule allows a rate; any other rule locks the cell and discards an
        // entered rate, so no leftover rate is saved with a non-manual rule.
        this.getView().setEnable(Boolean.valueOf(isManual), rowIndex, new String[]{"rate"});
        if(!isManual) {
            getModel().setValue("rate", null, rowIndex);
        }
        
    }

    /**
     * @see 检查结转单据中是否包含“未吸收差异”
     * @param carryoverbills
     */
    private void setDiffRule(String carryoverbills) {
        boolean hasUnabsorbDiff = false;
        String[] carryoverBillArr = carryoverbills.split(",");
        for(String carryoverBill : carryoverBillArr) {
            if(ScaDiffRuleEnum.CARRYOVERBILL_UNABSORBDIFF.getValue().equals(carryoverBill)) {
                break;
            }
        }
        if(!hasUnabsorbDiff) {
            return;
        }
        
    }

    /**
     * @see 组织 + 成本中心 + 结转单据 唯一
     * @param e
     */
    private void checkOnly(BeforeDoOperationEventArgs e) {
        DynamicObjectCollection rows = getModel().getEntryEntity("paramlist");
        if(CadEmptyUtils.isEmpty(rows)) {
            return;
        }
        Set<String> set = new HashSet<>();
        Map<Integer, List<String>> repeatDateMap = new HashMap<>();
        Map<Integer, DynamicObject> rowMap = new HashMap<>();
        for(DynamicObject row : rows) {
            DynamicObject costcenter = row.getDynamicObject("costcenter");
            DynamicObject org = row.getDynamicObject("org");
            String carryoverbills = row.getString("carryoverbill");
            // Rows without an organisation or without carry-over bills take no part in the check.
            if(org== null || CadEmptyUtils.isEmpty(carryoverbills)) {
                continue;
            }
            // carryoverbill holds several bill types separated by commas, and each type is checked
            // on its own.
            String[] carryoverbillArr = carryoverbills.split(",");
            if(CadEmptyUtils.isEmpty(carryoverbillArr)) {
                continue;
            }
            // Rows are indexed by seq so that the message can name the organisation and cost
            // centre of each offending row.
            rowMap.put(row.getInt("seq"), row);
            for(String carryoverbill : carryoverbillArr) {
                if(!CadEmptyUtils.isEmpty(carryoverbill)) {
                    String key = getKey(org, costcenter, carryoverbill);
                    // The first row to use a key claims it, and only later rows repeating it are
                    // reported. Example: row 1 with org 10, cost centre 20 and bills A,B, then row
                    // 2 with org 10, cost centre 20 and bill B, give key 10_20_B twice, so
                    // repeatDateMap becomes {2=[B]}.
                    if(set.contains(key)) {
                        repeatDateMap.computeIfAbsent(row.getInt("seq"), s -> new ArrayList<>()).add(carryoverbill);
                    } else {
                        set.add(key);
                    }
                }
            }
            
        }
        if(CadEmptyUtils.isEmpty(repeatDateMap)) {
            return;
        }
        // Cancelling stops the save operation before any data is written.
        e.setCancel(true);
        showTip(rowMap, repeatDateMap);
        
    }

    private void showTip(Map<Integer, DynamicObject> rowMap, Map<Integer, List<String>> repeatDateMap) {

        // One offending row shows a brief tip, while several rows show a message box instead.
        if(repeatDateMap.size() == 1) {
            this.getView().showTipNotification(getFalseTip(rowMap, repeatDateMap));
        } else if(repeatDateMap.size() > 1) {
            this.getView().showMessage(getFalseTip(rowMap, repeatDateMap));
        }
    }

    /**
     * Builds one line per offending row: row number, organisation, cost centre when present, then
     * the repeated bill types by display name.
     */
    private String getFalseTip(Map<Integer, DynamicObject> rowMap, Map<Integer, List<String>> repeatDateMap) {
        StringBuilder tipSb = new StringBuilder();
        tipSb.append(
                ResManager.loadKDString("保存失败。", "DiffRuleSettingEditPlugin_0", "macc-sca-form"));
        tipSb.append("\r\n");
        for(Map.Entry<Integer, List<String>> entry : repeatDateMap.entrySet()) {
            // Every seq in repeatDateMap was also put into rowMap, so the row is found, and org is
            // non-null because rows without it were skipped.
            DynamicObject row = rowMap.get(entry.getKey());
            List<String> repeatBillList = entry.getValue();
            DynamicObject org = row.getDynamicObject("org");
            DynamicObject costcenter = row.getDynamicObject("costcenter");
            tipSb.append(String.format(
                    ResManager.loadKDString("第%1$s行，核算组织：%2$s + ", "DiffRuleSettingEditPlugin_1",
                            "macc-sca-form"), entry.getKey(), org.getString("name")));
            if(costcenter != null) {
                tipSb.append(String.format(
                        ResManager.loadKDString("成本中心：%s + ", "DiffRuleSettingEditPlugin_2", "macc-sca-form"),
                        costcenter.getString("name")));
            }
            tipSb.append(
                    ResManager.loadKDString("参与结转单据：", "DiffRuleSettingEditPlugin_3",
                            "macc-sca-form"));
            for(String repeatBill : repeatBillList) {
                tipSb.append(ScaDiffRuleEnum.getName(repeatBill));
                tipSb.append(' ');
            }
            tipSb.append(
                    ResManager.loadKDString("已存在。", "DiffRuleSettingEditPlugin_4",
                            "macc-sca-form"));
            tipSb.append("\r\n");
        }
        return tipSb.toString();
    }

    private String getKey(DynamicObject org, DynamicObject costcenter, String carryoverbill) {
        StringBuilder sb = new StringBuilder();
        // Rows without a cost centre get a key with no middle part, e.g. 10_A instead of 10_20_A,
        // so they only collide with other rows that also lack a cost centre.
        sb.append(org.getLong("id")).append('_');
        if(costcenter != null) {
            sb.append(costcenter.getLong("id")).append('_');
        }
        sb.append(carryoverbill);
        return sb.toString();
    }

    private void save() {
        DynamicObjectCollection rows = getModel().getEntryEntity("paramlist");
        if(CadEmptyUtils.isEmpty(rows)) {
            // An empty grid means no rules at all, so every stored rule is deleted.
            DeleteServiceHelper.delete("sca_diffrule", null);
            getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "DiffRuleSettingEditPlugin_5", "macc-sca-form"));
            return;
        }
        List<DynamicObject> list = new ArrayList<>() ;
        // A new object is built for every row, including rows that checkOnly skipped for lacking
        // an organisation.
        for(DynamicObject row : rows) {
            DynamicObject diffRule = BusinessDataServiceHelper.newDynamicObject("sca_diffrule");
            diffRule.set("org", row.get("org"));
            diffRule.set("costcenter", row.get("costcenter"));
            diffRule.set("carryoverbill", row.get("carryoverbill"));
            diffRule.set("diffrule", row.get("diffrule"));
            diffRule.set("rate", row.get("rate"));
            // The modifier is the current user id, which RequestContext holds as a string.
            diffRule.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            diffRule.set("modifydate", new Date());
            list.add(diffRule);
        }
        // Delete-all and save run in one transaction, so a failed save also undoes the delete and
        // the old rules remain.
        TXHandle txHandle = TX.required();
        try {
            DeleteServiceHelper.delete("sca_diffrule", null);
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "DiffRuleSettingEditPlugin_5",
                            "macc-sca-form"));
        } catch (Exception e) {
            // Marking rollback undoes the delete as well; close in finally ends the transaction on
            // both paths.
            txHandle.markRollback();
            e.getStackTrace();
            getView().showErrorNotification(
                    ResManager.loadKDString("保存失败。", "DiffRuleSettingEditPlugin_0", "macc-sca-form"));
        } finally {
            if(txHandle != null) {
                txHandle.close();
            }
        }
    }

    private void fillForm() {
        // The grid is emptied first so that the loaded rules replace any existing rows rather than
        // being appended to them.
        getModel().deleteEntryData("paramlist");
        DynamicObjectCollection diffRules = queryDiffRule();
        if(CadEmptyUtils.isEmpty(diffRules)) {
            return ;
        }
        // Values are set in init mode so that loading does not run propertyChanged, which would
        // clear cost centres as each org is set.
        getModel().beginInit();
        setCommonValue(diffRules);
        getModel().endInit();
        this.getView().updateView("paramlist");
        
    }

    private void setCommonValue(DynamicObjectCollection diffRules) {
        IDataModel m = getModel();
        int[] indexs = m.batchCreateNewEntryRow("paramlist", diffRules.size());
        // batchCreateNewEntryRow returns the new rows' indices; using them as positions in
        // diffRules relies on fillForm having emptied the grid, so that the new rows start at
        // index 0.
        for (int index : indexs) {
            m.setValue("org", diffRules.get(index).get("org"), index);
            m.setValue("costcenter", diffRules.get(index).get("costcenter"), index);
            m.setValue("carryoverbill", diffRules.get(index).get("carryoverbill"), index);
            m.setValue("diffrule", diffRules.get(index).get("diffrule"), index);
            m.setValue("rate", diffRules.get(index).get("rate"), index);
        }
    }

    private DynamicObjectCollection queryDiffRule() {

        String fields = "org,costcenter,carryoverbill,diffrule,rate";
        // A null filter reads every stored rule.
        return QueryServiceHelper.query("sca_diffrule", fields, null);
    }

    private void initFilter() {  
        // Computed once and captured by both listeners below.
        final List<Long> acctOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
                getView().getFormShowParameter().getAppId());
        BasedataEdit orgInput = (BasedataEdit)getControl("org");
        orgInput.addBeforeF7SelectListener(evt -> {
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = (ListFilterParameter)formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // The organisation picker lists only accounting orgs the user may use for this form.
            qFilters.add(new QFilter("id", "in", acctOrgIds));

        });
        BasedataEdit costcenterInput = (BasedataEdit)getControl("costcenter");
        costcenterInput.addBeforeF7SelectListener(evt -> {
            // The filter depends on the organisation of whichever row is current when the picker
            // opens.
            int rowIndex = getModel().getEntryCurrentRowIndex("paramlist");
            DynamicObject org = (DynamicObject)getModel().getValue("org", rowIndex);
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = (ListFilterParameter)formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(new QFilter("accountorg", "in", acctOrgIds));
            // Cost centres must belong to a permitted accounting org and have org duty number 4;
            // when the row already has an org, only that org's cost centres are offered.
            qFilters.add(new QFilter("orgduty.number", "=", "4"));
            if (org != null) {
                qFilters.add(new QFilter("accountorg", "=", org.getLong("id")));
            }

        });
    }

    

}

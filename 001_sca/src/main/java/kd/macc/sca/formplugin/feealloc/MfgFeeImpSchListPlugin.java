/*
 * Drives the list page of manufacturing fee import schemes: it keeps the org, cost account and
 * production-org filter columns in step and rewrites two list columns for display. The page cache
 * carries state between events. "org" holds the chosen accounting org as a JSON list,
 * "costaccount" and "manuorg" hold the current defaults, and "operate" records whether the last
 * new or copy action was new or copy, so that beforeShowBill can pass it to the opened bill.
 * filterContainerInit notes whether the org changed, and the next search click then drops the cost
 * account filter and rebuilds the production-org column. After data binding, the stored field keys
 * in each row are replaced by readable captions.
 */
package kd.macc.sca.formplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.enums.ScaMfgFeeImpSchEnum;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class MfgFeeImpSchListPlugin extends BaseOrgAndCostAccountListPlugin {

    /**
     *     是否切换了核算组织
     */
    private volatile boolean orgClick=false;

    @Override
    public void initialize() {
        super.initialize();
        isCostAccountDef = Boolean.TRUE;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // initClick runs first, so it reads the "org" page cache before the base class's
        // filterContainerInit runs.
        initClick(args);
        super.filterContainerInit(args);
    }

    /**
     * For a column whose field starts with "org.", compares its first selected value ("" when
     * nothing is selected) with the first id in the cached "org" JSON list, and sets orgClick to
     * whether they differ. For example, cache ["100"] with selection "200" sets it to true. When
     * no org is cached, orgClick keeps its previous value.
     */
    private void initClick(FilterContainerInitArgs args) {
        List<? extends FilterColumn> filterColumns =  args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn:filterColumns){
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            List selectValue = (List) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(),commonFilterColumn);
            boolean selNotNull = (selectValue != null && selectValue.size()>0)?true:false;
            Object defaultValue ="";
            if(selNotNull) {
                defaultValue = selectValue.get(0);
            }
            if(fieldName.startsWith("org.")){
               String org =  getPageCache().get("org");
               if(org !=null && !"".equals(org)){
                   List<String> list = (List<String>)SerializationUtils.fromJsonString(org, List.class);
                   String oldOrgId = list.get(0);
                   if(!defaultValue.equals(oldOrgId)){
                       orgClick = true;
                   }else{
                       orgClick = false;
                   }
               }
            }
        }
    }
    /**
     * Refills the cost account column for the chosen orgs and makes the first account both the
     * column default and the cached "costaccount". resetManuorg and checkOrgAndCostAccount read
     * that cached value later.
     */
    @Override
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        // The column is cleared first. If the orgs have no book, the column stays empty and the
        // cached costaccount is cleared.
        listcomitem.clear();
        getPageCache().put("costaccount", "");
        // 切换组织后，核算维度
        if(!CollectionUtils.isEmpty(orgIdList)){
            List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
            if (CollectionUtils.isEmpty(comboItems)) {
                return;
            }
            commonFilterColumn.setComboItems(comboItems);
            ComboItem item = comboItems.get(0);
            String defVal = item.getValue();
            // 核算维度
            commonFilterColumn.setDefaultValue(defVal);
            getPageCache().put("costaccount",defVal);
        }
    }

    /**
     * Refills the production-org column only when the cached cost account has multiple factories
     * enabled. With no cached account, no orgs or no multi-factory setting, the column is left
     * empty. Options are the production orgs the user may use under the first accounting org. The
     * default, also cached as "manuorg", is the first option, except that it is "" when ORG_FIELD
     * equals "org".
     */
    @Override
    public void resetManuorg(CommonFilterColumn commonFilterColumn, List<Object> orgIdList){
        String accountId = getPageCache().get("costaccount");
        Boolean enableMulFactory = false;
        if (accountId != null && !"".equals(accountId)){
            Long costAccountId = Long.valueOf(accountId);
            enableMulFactory = CostAccountHelper.isEnableMulFactory(costAccountId);
        }

        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        // 切换组织后，生产组织
        if (!CollectionUtils.isEmpty(orgIdList) && enableMulFactory) {
            Long orgId = Long.valueOf(String.valueOf(orgIdList.get(0)));
            List<ComboItem> comboItems = ImportServiceHelper.getPermProOrgsByAccOrg(orgId, this.getBillEntityId(), getView().getFormShowParameter().getAppId());
            if(!CollectionUtils.isEmpty(comboItems)) {
                commonFilterColumn.setComboItems(comboItems);
                ComboItem item = comboItems.get(0);
                String defVal = "org".equals(ORG_FIELD) ? "" : item.getValue();
                commonFilterColumn.setDefaultValue(defVal);
                getPageCache().put("manuorg", defVal);
            }
        }
    }

    /**
     * Narrows the F7 lookups of the cost account and production-org columns to the first org in
     * the cached "org" list; when no org is cached, neither filter is added. Cost accounts are
     * limited to those enabled for that org in the current app, and production orgs to the ids the
     * user has permission on under that org.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        String orgJsonString = getPageCache().get("org");
        Long accountOrgId = null;

        if (CadEmptyUtils.isEmpty(orgJsonString) == false) {
            List orgList = SerializationUtils.fromJsonString(orgJsonString, List.class);
            if(CadEmptyUtils.isEmpty(orgList)==false){
                accountOrgId = Long.parseLong(orgList.get(0) + "");
            }
        }
        if (fieldName.startsWith("costaccount") && !CadEmptyUtils.isEmpty(accountOrgId)) {
            QFilter enabledCostAccountIdsFilter = StartCostHelper.getEnabledCostAccountIdsFilter(accountOrgId, AppIdHelper.getCurAppNumAndDefaultSca(getView()));
            args.getQfilters().add(enabledCostAccountIdsFilter);
        }
        if (fieldName.startsWith("manuorg") && !CadEmptyUtils.isEmpty(accountOrgId)) {
            List<Long> hasPermOrgIdsByOrgViewType = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountOrgId, this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
            args.getQfilters().add(new QFilter("id", "in", hasPermOrgIdsByOrgViewType));
        }
    }

    /**
     * When initClick saw an org change, the costaccount.id condition is removed before the base
     * class handles the search, so the old org's account is not applied. Afterwards, a
     * costaccount.id condition that has a value is cached as "costaccount", and the production-org
     * column is rebuilt, because resetManuorg decides from that cached account.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        if(orgClick){
            // 清除核算维度默认值
            ClickEventHelper.deleteCustomFilter(e, "costaccount.id");
        }
        super.filterContainerSearchClick(e);
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if(customfilter!=null && !customfilter.isEmpty()){
            for(int i=0;i<customfilter.size();i++){
                Map<String, List<Object>> map = customfilter.get(i);
                List<Object> names = map.get("FieldName");
                if("costaccount.id".equals(String.valueOf(names.get(0)))){
                    List<Object> vals = map.get("Value");
                    if(vals!=null && !vals.isEmpty()){
                        String costaccount = String.valueOf(vals.get(0));
                        getPageCache().put("costaccount",costaccount);
                        setManuorgValues(filterContainerInitArgs);
                    }
                }
            }
        }
    }
    /**
     * Returns at once when the list is opened as a lookup. Otherwise every common column whose
     * field starts with "manuorg." is rebuilt by resetManuorg from the org list that getOrgCache
     * returns.
     */
    private void setManuorgValues(FilterContainerInitArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        //不是弹出列表
        if (listShowParameter.isLookUp()) {
            return;
        }
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            List<Object> orgIdList = getOrgCache();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("manuorg.")) {
                resetManuorg(commonFilterColumn, orgIdList);
            }
        }
    }

    /**
     * Restricts rows to the production orgs the user may access under the first cached accounting
     * org, while still showing rows that have no production org. Without a cached org, no org
     * restriction is added. Rows are always sorted by bill number ascending and limited to the
     * current app.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        String accountorgId = getPageCache().get("org");//已选择的核算组织
        String org = "";
        if (!StringUtils.isEmpty(accountorgId)) {
            List objects = SerializationUtils.fromJsonStringToList(accountorgId, String.class);
            if (objects.size() > 0)
                org = (String) objects.get(0);
        }
        if (!CadEmptyUtils.isEmpty(org)) {
            List<Long> userHasPermManuorgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(Long.parseLong(org)) , this.getBillEntityId());
            // 0 is added, and "is null" is ORed in below, so rows whose manuorg is the empty id 0
            // or null still pass.
            userHasPermManuorgs.add(Long.valueOf(0L));
            QFilter filter = new QFilter("manuorg", "in", userHasPermManuorgs);
            filter.or("manuorg", "is null", null);
            e.getQFilters().add(filter);
        }
        e.setOrderBy("billno ASC");
        e.getQFilters().add(AppIdHelper.getAppIdFilter(getView()));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateFormatField();
    };

    /**
     * Records the operation key in the "operate" cache for beforeShowBill. For "new", the org and
     * cost account are checked first; that check may cancel the operation, and "new" is still
     * cached in that case.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if("copy".equals(source.getOperateKey())){
            getPageCache().put("operate", "copy");
        }
        if("new".equals(source.getOperateKey())){
            checkOrgAndCostAccount(args);
            getPageCache().put("operate", "new");
        }
    }

    /**
     * The org, cached under ORG_FIELD, is checked before the cost account, so at most one tip is
     * shown before the operation is cancelled.
     */
    private void checkOrgAndCostAccount(BeforeDoOperationEventArgs e) {
        //1.核算组织是否为空
        String orgId = getPageCache().get(ORG_FIELD);
        if(CadEmptyUtils.isEmpty(orgId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MfgFeeImpSchListPlugin_0", "macc-sca-form", new Object[0]));
            e.setCancel(true);
            return;
        }
        //2.成本账簿是否为空
        String costAccountId = getPageCache().get("costaccount");
        if(CadEmptyUtils.isEmpty(costAccountId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "MfgFeeImpSchListPlugin_1", "macc-sca-form", new Object[0]));
            e.setCancel(true);
            return;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The opened bill receives the cached operation as custom parameter "operate"; the value
        // is null until a copy or new operation has run on this page.
        BillShowParameter bsp = (BillShowParameter) e.getParameter();
        bsp.setCustomParam("operate", this.getPageCache().get("operate"));
    }

    //更新与格式化字段,得到业务日期、分摊金额的中文名称
    private void updateFormatField(){
        // Rows store field keys: bizdate holds one date-field name and amount holds a
        // comma-separated list of amount keys. This method maps those keys to captions and writes
        // the captions into the displayed cells.
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if (rows.size() < 1) { //无数据
            return ;
        }
        // Key-to-caption map holding the date field names of the voucher entity and the values of
        // the amount and localamt enum entries.
        Map<String,String> combItemMap = new HashMap<>(16);

        //1.获取凭证上的动态属性
        MainEntityType srcMainET = EntityMetadataCache.getDataEntityType("gl_voucher");
        if(srcMainET != null) {
            String currLCId = Lang.get().toString();//获取地域编号
            for (IDataEntityProperty prop : srcMainET.getProperties()) {
                if (prop instanceof DateTimeProp && !CadEmptyUtils.isEmpty(prop.getAlias())) {
                    DateTimeProp dateProp = (DateTimeProp) prop;
                    // Date fields whose time zone transfer type is 2 are left out, so their keys
                    // get no caption.
                    if (dateProp.getTimeZoneTransType() == 2) {
                        continue;
                    }
                    // The caption is "Entity.Field" wrapped as a LocaleString for the current
                    // language; for example, an entry named "Details" with the field "Biz date"
                    // gives "Details.Biz date".
                    combItemMap.put(dateProp.getName(), new LocaleString(currLCId, buildPropCaption(dateProp)).toString());
                }
            }
        }

        //2.获取枚举值
        for(ScaMfgFeeImpSchEnum value : ScaMfgFeeImpSchEnum.values()){
            if(value.getEnumName().contentEquals("amount") || value.getEnumName().contentEquals("localamt")){
                combItemMap.put(value.getValue(),new LocaleString(ScaMfgFeeImpSchEnum.getName(value.getValue())).toString());
            }
        }

        //3.整理数据
        String fields = "id, entryentity.id entryId, entryentity.bizdate bizdate, entryentity.amount amount";
        // One query loads the entry data of all bills on the page, keyed by entry id. Entry id 0
        // or null is skipped both here and in the loop below.
        QFilter idQF =new QFilter("id","in",rows.getPrimaryKeyValues());
        DynamicObjectCollection cols = QueryServiceHelper.query("sca_mfgfeeimpsch", fields , new QFilter[]{idQF});
        Map<Long,DynamicObject> entryMap = new HashMap<>();
        for(DynamicObject col : cols){
            Long entryid = col.getLong("entryId");
            if(entryid == null || entryid ==0){
                continue;
            }
            entryMap.put(entryid,col);
        }

        //追加到现在的数据中
        String bizDateField = "bizdate";
        String amountField = "amount";

        for(int i = 0; i<rows.size(); i++){
            Long entryid = (Long) rows.get(i).getEntryPrimaryKeyValue();
            if(entryid == null || entryid ==0){
                continue;
            }
            DynamicObject entryCol = entryMap.get(entryid);

            // 业务日期
            billList.setCellFieldValue(bizDateField, i, combItemMap.get(entryCol.getString(bizDateField)));

            // For example, "amount,localamt" becomes a set of both keys.
            String amountField2 = entryCol.getString(amountField);
            String[] amountFieldArr = amountField2.split(",");
            HashSet<String> amountFieldSet = Sets.newHashSet(amountFieldArr);

            // 分摊金额
            if(amountFieldSet !=null && !amountFieldSet.isEmpty()){
                StringBuilder amountShowValue = new StringBuilder();
                // Captions are appended in the map's iteration order, not in the stored order,
                // each followed by a comma, so two matches give "captionA,captionB,".
                for (Map.Entry<String,String> combItem : combItemMap.entrySet()) {
                    if (amountFieldSet.contains(combItem.getKey())) {
                        amountShowValue.append( combItem.getValue() );
                        amountShowValue.append(",");
                    }
                }
                billList.setCellFieldValue(amountField, i, amountShowValue.toString());
            }
        }

    }

    /**
     * Builds "parent.property" from display names. A parent without a display name falls back to
     * the localized entry-body label, and a property without one falls back to getFieldSelector.
     */
    private String buildPropCaption(DynamicProperty prop) {
        EntityType parentType = (EntityType) prop.getParent();
        String parentName = ResManager.loadKDString("单据体", "MfgFeeImpSchListPlugin_2", "macc-sca-form", new Object[0]);
        if (parentType.getDisplayName() != null) {
            parentName = parentType.getDisplayName().toString(); // 取所属实体名称
        }

        String propName;
        if (prop.getDisplayName() != null) {
            propName = prop.getDisplayName().toString();
        } else {
            String selector = getFieldSelector(prop);
            propName = selector;
        }
        return String.format("%s.%s", parentName, propName);
    }
    /**
     * Returns the property name, prefixed by its grandparent's and parent's names only when the
     * property has exactly three ancestor levels; for example, field f in entity e under g gives
     * "g.e.f".
     */
    private String getFieldSelector(DynamicProperty rateProp) {
        String selector = rateProp.getName();
        if (rateProp.getParent() != null && rateProp.getParent().getParent() != null
                && rateProp.getParent().getParent().getParent() != null
                && rateProp.getParent().getParent().getParent().getParent() == null) {
            selector = rateProp.getParent().getParent().getName() + "." + rateProp.getParent().getName() + "." + selector;
        }
        return selector;
    }


}

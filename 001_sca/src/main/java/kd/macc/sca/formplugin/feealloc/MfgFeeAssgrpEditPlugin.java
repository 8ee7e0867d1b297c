/*
 * A bill-form plugin that lets the user choose supplementary accounting items (assist items) and
 * their values, then hands them back to the form that opened it. On new data it reads custom
 * params from the caller: orgId sets the org, accountId seeds one entry row per assist item found
 * on those accounts, and assgrp fills in each row's values. Two before-F7 listeners narrow the
 * item and value lookups. setValueProp points the multi-basedata value field at the base entity of
 * the row's item. On OK, the entity JSON and a readable expression go back to the parent.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.AccountViewHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.helper.DynamicObjectHelper;

/**
 * Implements ClickListener so that the OK button registered in registerListener is routed to
 * click.
 */
public class MfgFeeAssgrpEditPlugin extends AbstractBillPlugIn implements ClickListener {

    //辅助核算项目值来源
    private static final String FIELD_VALUESOURCENUMBER = "valuesource.number";
    //财务组织
    private static final String ORG = "org";
    //分录
    private static final String ENTRY_ENTITY = "entryentity";
    //辅助核算项目
    private static final String FIELD_NAME = "fieldname";
    //核算维度
    private static final String VALUE = "value";
    // 补充核算项分录
    private static final String asstEntry = "bd_asstacttype";
    // 确定
    private static final String btnOk = "okbtn";
    // 分录
    private static final String entryEntity = "entryentity";

    @Override
    public void registerListener(EventObject eventObject) {
        this.addClickListeners(new String[]{btnOk});

        BasedataEdit acc = (BasedataEdit) this.getControl(FIELD_NAME);
        // The item lookup hides items whose flexfield is already used in any entry row, so each
        // item can be picked only once.
        acc.addBeforeF7SelectListener(e -> {
            List<QFilter> qFilters = new ArrayList<>();
            List<String> ffList = new ArrayList<String>();

            DynamicObjectCollection dync = getModel().getEntryEntity(ENTRY_ENTITY);
            for (DynamicObject dyn : dync) {
                DynamicObject fieldname = dyn.getDynamicObject(FIELD_NAME);
                if (fieldname != null) {
                    String flexfield = fieldname.getString("flexfield");
                    ffList.add(flexfield);
                }
            }
            // Value type 3 is the multi-category kind, which this form cannot map to a single base
            // entity in setValueProp.
            QFilter ffilter = new QFilter("valuetype", "!=", "3");
            QFilter fffilter = new QFilter("flexfield", "not in", ffList);
            qFilters.add(ffilter);
            qFilters.add(fffilter);
            // Only whether this cache entry exists is checked. The allowed set itself comes from
            // the accountId custom param through getAccountFlexField.
            String flexStr = this.getPageCache().get("flexfield");

            if (flexStr != null) {
                Set<String> flexSet = getAccountFlexField();
                QFilter fflex = new QFilter("flexfield", "in", flexSet);
                qFilters.add(fflex);
            }
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            // setQFilters replaces any filters already on the list parameter rather than appending
            // to them.
            filterParam.setQFilters(qFilters);
        });

        BasedataEdit ass = (BasedataEdit) this.getControl(VALUE);
        ass.addBeforeF7SelectListener(e -> {
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            DynamicObject dyn = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);

            DynamicObject assisType = dyn.getDynamicObject(FIELD_NAME);
            // Without an assist item the row has no base entity to pick values from, so the lookup
            // is cancelled.
            if (assisType == null) {
                e.setCancel(true);
                return;
            }
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            // Extra filters are appended to the list's existing ones; for cost-center items this
            // restricts to the form's org.
            List<QFilter> orgFilters = getValueSourceFilterBeforeF7(assisType);
            if (orgFilters.size() > 0) {
                filterParam.getQFilters().addAll(orgFilters);

            }
            String valuetype = assisType.getString("valuetype");
            // 1-数据源 2-辅助资料 3-多类别
            if (!"2".equals(valuetype)) {
                return;
            }

            DynamicObject valueSource = assisType.getDynamicObject("assistanttype");
            String number = valueSource.getString("number");
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("group.number", "=", number));
            // This replaces the whole filter list, so for auxiliary-data items only the group
            // filter remains. It limits choices to entries whose group number matches the item's
            // assistant type.
            filterParam.setQFilters(qFilters);
        });

    }


    /**
     * Org must be set before the rows are built, and rows must exist before fillAssgrpValue, which
     * matches values to existing rows by flexfield.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customValue = formShowParameter.getCustomParams();
        // Without custom params the org stays empty and no rows are generated.
        if (customValue == null) {
            return;
        }
        IDataModel model = this.getModel();
        model.setValue(ORG, customValue.get("orgId"));
        //初始化辅助项目分录
        intialAssist();
        //填充各辅助项的取数值
        fillAssgrpValue((String) customValue.get("assgrp"));
    }

    /**
     * 根据上个页面传过来的辅助核算信息，自动填充各辅助项的取数
     *
     * @param assgrp
     */
    private void fillAssgrpValue(String assgrp) {
        if (StringUtils.isEmpty(assgrp)) {
            return;
        }
        // Expects a JSON object from flexfield to a list of id strings. For example,
        // {"ff1":["101","102"]} sets the value of the row whose item flexfield is ff1 to ids 101
        // and 102.
        Map<String, List<String>> assgrpMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(assgrp, Map.class);
        if (CadEmptyUtils.isEmpty(assgrpMap)) {
            return;
        }
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        if (CadEmptyUtils.isEmpty(entry)) {
            return;
        }
        MainEntityType type = this.getModel().getDataEntityType();
        for (DynamicObject row : entry) {
            String flexField = row.getString("fieldname.flexfield");
            List<String> valueList = assgrpMap.get(flexField);
            // Rows whose flexfield has no entry, or an empty list, keep their value untouched.
            if (valueList == null || valueList.size() == 0) {
                continue;
            }
            DynamicObject assistItem = row.getDynamicObject("fieldname");
            // The value property is retargeted to this item's entity first, so the ids set below
            // are resolved against the right base data.
            setValueProp(assistItem, type);
            List<Long> valList = new ArrayList<>(10);
            for (String id : valueList) {
                // Long.parseLong throws NumberFormatException on any non-numeric id in the JSON.
                valList.add(Long.parseLong(id));
            }
            // seq is 1-based and setValue takes a 0-based row index; seq 3 writes to row 2.
            this.getModel().setValue("value", valList.toArray(), row.getInt("seq") - 1);
        }
    }

    //初始化补充核算项分录（根据科目的核算维度自动生成补充核算项分录）
    private void intialAssist() {
        // Adds one entry row per assist item that the accounts require and the entry lacks.
        Set<String> flexSet = getAccountFlexField();

        if (flexSet.size() > 0) {
            IDataModel model = getModel();
            Set<String> selFlexSet = new HashSet<>();

            DynamicObjectCollection coll = model.getEntryEntity(entryEntity);
            for (DynamicObject row : coll) {
                DynamicObject fieldname = row.getDynamicObject(FIELD_NAME);
                if (fieldname != null) {
                    String flexfield = fieldname.getString("flexfield");
                    selFlexSet.add(flexfield);
                }
            }

            // Flexfields already present in the entry are dropped so no item gets a second row.
            flexSet.removeAll(selFlexSet);

            List<Long> asstIds = new ArrayList<>();
            if (flexSet.size() < 1) {
                return;
            }
            QFilter filter = new QFilter("flexfield", "in", flexSet);
            // Looks up assist-item ids by flexfield in bd_asstacttype. The DataSet is closed in
            // the finally block even if reading fails.
            DataSet asstSet = QueryServiceHelper.queryDataSet("intialAssist", asstEntry, "id", new QFilter[]{filter}, null);
            try {
                for (Row row : asstSet) {
                    asstIds.add(row.getLong("id"));
                }
            } finally {
                asstSet.close();
            }

            if (asstIds.size() > 0) {
                int idIndex = 0;
                // New rows are assigned ids in the order the query returned them; idIndex walks
                // asstIds in step with the row indexes.
                int[] newEntryRows = model.batchCreateNewEntryRow(ENTRY_ENTITY, asstIds.size());
                for (int rowIndex : newEntryRows) {
                    model.setValue(FIELD_NAME, asstIds.get(idIndex), rowIndex);
                    idIndex++;
                }
            }
        }
    }

    /**
     * Parses accountId as a comma-separated id list, e.g. "12,34" gives {12, 34}. The accounts are
     * narrowed to leaf account views, and their assist-item flexfields are collected.
     */
    private Set<String> getAccountFlexField() {
        Map<String, Object> customValue = this.getView().getFormShowParameter().getCustomParams();
        Set<Long> accountIdSet = new HashSet<>();
        String accountId = (String) customValue.get("accountId");

        // A blank accountId leaves the set holding only -1, so the IN filter later is never built
        // from an empty set.
        if (StringUtils.isBlank(accountId)) {
            accountIdSet.add(-1L);
        } else {
            for (String id : accountId.split(",")) {
                accountIdSet.add(Long.parseLong(id));
            }
        }

        Set<Long> resultAccountViewIds = AccountViewHelper.getLeafAccountViewByIds(accountIdSet);
        return getAssistByAcc(resultAccountViewIds);

    }

    /**
     * The query flattens checkitementry, giving one row per account and check item. The
     * LinkedHashSet drops repeated flexfields shared by several accounts and keeps first-seen
     * order.
     */
    private Set<String> getAssistByAcc(Set<Long> accountIdSet) {
        Set<String> result = new LinkedHashSet<>();
        QFilter accFilter = new QFilter("id", "in", accountIdSet);
        String fields = "checkitementry.asstactitem.flexfield AS flexfield, checkitementry.asstactitem.valuesource.number AS entityNum";
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview", fields, new QFilter[]{accFilter});
        for (DynamicObject col : cols) {
            result.add(col.getString("flexfield"));
        }

        return result;
    }


    /**
     * Only the OK button triggers a return; other registered controls are ignored.
     */
    @Override
    public void click(EventObject evt) {

        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(btnOk)) {
            returnToData();
        }
    }

    /**
     * getDataEntity(true) gives the full entity, entry rows included, for serialisation. type and
     * index are passed back unchanged from the custom params, and the view closes only after the
     * data is handed over.
     */
    public void returnToData() {
        Map<String, Object> para = new HashMap<>();

        IFormView view = this.getView();
        para.put("value", DynamicObjectHelper.toDynamicObjectJson(this.getModel().getDataEntity(true)));
        para.put("express", parseExp());

        String type = (String) view.getFormShowParameter().getCustomParams().get("type");
        String index = (String) view.getFormShowParameter().getCustomParams().get("index");

        para.put("type", type);
        para.put("index", index);
        view.returnDataToParent(para);

        view.close();
    }

    /**
     * Builds text such as "Customer:A,B；Supplier: ", with items joined by a full-width semicolon
     * and values by commas. Rows with no item, or an item of a type other than 1 or 2, are left
     * out.
     */
    private String parseExp() {
        IDataModel model = getModel();

        String expression = "";
        DynamicObjectCollection entryCollection = model.getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entryCollection.size(); i++) {
            DynamicObject rowDyn = entryCollection.get(i);
            // The item is read through the model by index i, which is the same row as rowDyn.
            DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, i);

            if (assisType == null) {
                continue;
            }

            DynamicObject valueSource = null;
            String entityId = null;
            String valuetype = assisType.getString("valuetype");
            // 1-数据源 2-辅助资料 3-多类别
            if ("1".equals(valuetype)) {
                valueSource = assisType.getDynamicObject("valuesource");
                // 值来源及辅助资料
                entityId = valueSource.getString("id");
            } else if ("2".equals(valuetype)) {
                valueSource = assisType.getDynamicObject("assistanttype");
                // 值来源及辅助资料
                entityId = "bos_assistantdata_detail";
            }

            if (valueSource == null) {
                continue;
            }

            String fieldName = rowDyn.getDynamicObject(FIELD_NAME).getLocaleString("name").getLocaleValue();

            if (expression.isEmpty()) {
                expression = fieldName + ":";
            } else {
                expression += "；" + fieldName + ":";
            }

            // A single space stands in when a row has no values, and the trim check below treats
            // it as empty, so the first name replaces it.
            String valName = " ";
            DynamicObjectCollection collValues = rowDyn.getDynamicObjectCollection(VALUE);
            if (collValues != null && collValues.size() > 0 ) {
                List<Long> valIds = new ArrayList<>();
                for (DynamicObject value : collValues) {
                    // fbasedataid_id is the id of the base-data object referenced by each
                    // multi-basedata item.
                    long id = value.getLong("fbasedataid_id");
                    valIds.add(id);
                }
                QFilter fQFilter = new QFilter("id", "in", valIds);
                // Names are appended in the order this query returns them, which need not match
                // the order of selection.
                DynamicObjectCollection coll = QueryServiceHelper.query(entityId, "name", new QFilter[]{fQFilter});
                for (DynamicObject value : coll) {
                    String name = value.getString("name");
                    if (valName.trim().isEmpty()) {
                        valName = name;
                    } else {
                        valName += "," + name;
                    }
                }
            }

            expression += valName;

        }

        return expression;
    }

    /**
     * Retargets the value field to the entity of the current row's assist item each time the
     * entity type is requested.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        IDataModel model = this.getModel();
        MainEntityType type = model.getDataEntityType();
        int rowIndex = model.getEntryCurrentRowIndex(ENTRY_ENTITY);
        DynamicObject assisType = (DynamicObject) model.getValue(FIELD_NAME, rowIndex);
        setValueProp(assisType, type);
    }

    //Description: 动态修改核算维度字段属性
    private void setValueProp(DynamicObject assisType, MainEntityType type) {

        // The property is looked up before the null check. When the item is null or of type 3, the
        // field keeps whatever entity it last had.
        EntryProp entry = (EntryProp) type.getProperty("entryentity");
        MulBasedataProp prop = (MulBasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(VALUE);
        if (assisType == null) {
            return;
        }
        DynamicObject valueSource = null;
        String entityId = null;
        String valuetype = assisType.getString("valuetype");
        // 1-数据源 2-辅助资料 3-多类别
        if ("1".equals(valuetype)) {
            valueSource = assisType.getDynamicObject("valuesource");
            // 值来源及辅助资料
            entityId = valueSource.getString("id");
        } else if ("2".equals(valuetype)) {
            valueSource = assisType.getDynamicObject("assistanttype");
            // 值来源及辅助资料
            entityId = "bos_assistantdata_detail";
        }

        if (valueSource == null) {
            return;
        }

        // The collection property, its inner fbasedataid property and that property's complex type
        // are all set to the same entity id, so stored ids and loaded objects agree.
        prop.setBaseEntityId(entityId);
        BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
        baseProp.setBaseEntityId(entityId);
        baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
    }

    //Description: 获取过滤条件
    public List<QFilter> getValueSourceFilterBeforeF7(DynamicObject assisType) {
        List<QFilter> retFilters = new ArrayList<>();
        if (assisType == null) {
            return retFilters;
        }
        String entityNum = assisType.getString(FIELD_VALUESOURCENUMBER);

        if ("bos_costcenter".equals(entityNum)) {
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            retFilters.add(new QFilter("accountorg", "=", org.get("id")));
        }

        return retFilters;
    }

}

/*
 * Drives the edit form of an absorbed-cost adjustment bill: it narrows each lookup (F7) field to
 * rows that fit the chosen accounting org, manufacturing org, cost account and cost center, and
 * links dependent header fields. Choosing an org fills the cost account, which in turn fills
 * currency and current period. Lines linking element and subelement fill each other from
 * cad_elementdetail. Custom parameters passed in when the form opens, "manuorg" and "costaccount",
 * preset or lock fields in beforeBindData and afterCreateNewData, and save or submit drops entry
 * rows whose amount is null or zero.
 */
package kd.macc.sca.formplugin.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 吸收费用调整单编辑界面插件
 *
 */
public class AbsorbCostAdjustEditPlugin extends AbstractBillPlugIn {

    /**
     * 获取业务实体id
     */
    protected String getBillEntityId() {
        // The entity type name of the bound model is used as the permission key for org lookups,
        // so a form reusing this plugin for another entity is checked against that entity.
        return getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        // Each listener below runs when its F7 opens; most first need an accounting org, and a
        // missing org shows a tip and cancels the lookup.
        super.registerListener(e);
        BasedataEdit orgControl = (BasedataEdit) this.getControl("org");
        orgControl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // Only accounting orgs the user has permission for under this entity and the form's
            // app id are listed; setFilter replaces any earlier filter on the list.
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
            QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
            listFilterParameter.setFilter(orgIdsFilter);
        });

        BasedataEdit cctrlKeyEdit = (BasedataEdit) this.getControl("costcenter");
        cctrlKeyEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            checkOrg(beforeF7SelectEvent);
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The chosen manufacturing org is wrapped in a one-item list because the helper takes
            // several factories; the result is further narrowed to cost centers with orgduty 4.
            Long manuorgId = (Long) getModel().getDataEntity().getLong("manuorg.id");
            List<Long> manuOrgList = new ArrayList<>();
            manuOrgList.add(manuorgId);
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactory(org.getLong("id"), manuOrgList, getView().getFormShowParameter().getAppId());
            costCenterIdFilter.and(new QFilter("orgduty", QCP.equals, 4l));
            formShowParameter.getListFilterParameter().getQFilters().add(costCenterIdFilter);

        });

        BasedataEdit manuorgEdit = (BasedataEdit) this.getControl("manuorg");
        manuorgEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            checkOrg(beforeF7SelectEvent);
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Manufacturing orgs listed are those the user may use under the chosen accounting org
            // for this entity.
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), getBillEntityId());
            QFilter orgFilter = new QFilter("id", "in", manuorgList);
            formShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
        });
        BasedataEdit costAccountEdit = (BasedataEdit) this.getControl("costaccount");
        costAccountEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();
            checkOrg(beforeF7SelectEvent);
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // The cost account list is limited by a filter StartCostHelper builds from the org id
            // and the current app number.
            filters.add( StartCostHelper.getEndInitCostAccountIdsFilter((Long) org.getPkValue(), AppIdHelper.getCurAppNum(getView())) );
        });

        BasedataEdit elementCtrl = (BasedataEdit) this.getControl("element");
        elementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // The subelement is read from the same entry row as the element being picked.
            DynamicObject subElement = (DynamicObject) getModel().getValue("subelement", beforeF7SelectEvent.getRow());
            if (subElement != null) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // When the row already has a subelement, the list shows only the element that owns
                // it; if no detail row links them, getElement returns 0 and the filter matches id
                // 0.
                showParameter.getListFilterParameter().setFilter(new QFilter("id", QCP.equals, getElement(subElement.getLong("id"))));
            }
        });
        BasedataEdit subElementCtrl = (BasedataEdit) this.getControl("subelement");
        subElementCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = showParameter.getListFilterParameter();
            List<QFilter> qList = filterParameter.getQFilters();
            // Subelements already used on any entry row are hidden, so the picker cannot offer the
            // same subelement twice; with no rows or no subelements no filter is added.
            Set<Long> subElement =  getNotSubElement();
            if (subElement.size() > 0) {
                qList.add(new QFilter("id", QCP.not_in, subElement));
            }
        });

        BasedataEdit period = (BasedataEdit) this.getControl("period");
        period.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            // checkOrg shows the tip and cancels when org is null, so the return below only stops
            // this listener from building a filter.
            checkOrg(beforeF7SelectEvent);
            if (org == null) {
                return;
            }
            DynamicObject costAccount = getModel().getDataEntity().getDynamicObject("costaccount");
            // The period type depends on both org and cost account, so a cost account is required
            // before periods can be listed.
            if (CadEmptyUtils.isEmpty(costAccount)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "AbsorbCostAdjustEditPlugin_1", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add( StartCostHelper.getPeriodTypeFilter(
                    getView().getFormShowParameter().getAppId(),
                    Long.valueOf(String.valueOf(org.getPkValue())),
                    Long.valueOf(String.valueOf(costAccount.getPkValue()))
            ));

        });

        BasedataEdit costObjectEdit = (BasedataEdit) this.getControl("costobject");
        costObjectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject costcenter = getModel().getDataEntity().getDynamicObject("costcenter");
            // This check repeats the org test above, which has already returned on a null org.
            checkOrg(beforeF7SelectEvent);

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String manu = (String) formShowParameter.getCustomParam("manuorg");
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            QFilter orgFilter = new QFilter("org", QCP.equals, org.getPkValue());
            // A manufacturing org passed by the caller restricts cost objects, except the empty
            // string and "0", which mean no restriction; e.g. "0" lists cost objects of every
            // manufacturing org under the accounting org.
            if (!StringUtils.isEmpty(manu) && !"0".equals(manu)) {
                orgFilter = orgFilter.and(new QFilter("manuorg", "=", Long.valueOf(manu)));
            }
            // Only cost objects whose producttype is C are listed.
            orgFilter.and("producttype", "=", "C");
            filterParameter.getQFilters().add(orgFilter);
            // The cost center condition is added only once a cost center is chosen.
            if (null != costcenter) {
                QFilter costcenterFilter = new QFilter("costcenter", QCP.equals, costcenter.getPkValue());
                filterParameter.getQFilters().add(costcenterFilter);
            }
        });

        costObjectEdit.addAfterF7SelectListener(new AfterF7SelectListener() {
            @Override
            public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
                // After a cost object is picked, its manufacturing org is copied to the header so
                // the two stay consistent.
                setManuorgValue();
            }
        });
    }

    private void setManuorgValue() {
        DynamicObject value = (DynamicObject) this.getModel().getValue("costobject");
        if (value != null) {
            // The manufacturing org is cleared and then set, inside beginInit and endInit so the
            // writes are made in init mode, and the view is refreshed by hand afterwards.
            Long manuorgid = (Long) value.getLong("manuorg.id");
            getModel().beginInit();
            getView().getModel().setValue("manuorg", null);
            getView().getModel().setValue("manuorg", manuorgid);
            getModel().endInit();
            this.getView().updateView("manuorg");
        }
    }
    /**
     * Shows the tip and cancels the F7 event when no accounting org is chosen; the return only
     * leaves this method, so each caller checks org itself before using it.
     */
    private void checkOrg(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "AbsorbCostAdjustEditPlugin_0", "macc-sca-form", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
    }

    /**
     * 获取表体已选的子要素（用于排除）.
     */
    private Set<Long> getNotSubElement() {
        Set<Long> subElement = new HashSet<>();
        // Collects the ids of every subelement set on the entry rows; rows without a subelement
        // are skipped and an empty set is returned for an empty entry.
        DynamicObjectCollection entry = (DynamicObjectCollection) this.getView().getModel().getEntryEntity("entryentity");
        if (entry.size() == 0) {
            return subElement;
        }
        for (DynamicObject en : entry) {
            if (en.get("subelement") != null) {
                subElement.add(en.getLong("subelement.id"));
            }
        }
        return subElement;

    }

    /**
     * 要素改变自动填默认值.
     * @param e
     */
    private void setDefaultSubElement(PropertyChangedArgs e) {
        // Only the first change in the change set gives the row, so a batch change fills just that
        // row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject ele = (DynamicObject) this.getView().getModel().getValue("element", rowIndex);
        if (ele == null) {
            return;
        }
        long elementId = ele.getLong("id");
        //先通过要素获取要素类型
        QFilter qfElement = new QFilter("id", "=", elementId);
        // The element type is needed because cad_elementdetail rows are matched on both element
        // and element type.
        DynamicObject dyElement = QueryServiceHelper.queryOne("cad_element", "elementtype.id", new QFilter[]{qfElement});
        long elementTypeId = dyElement.getLong("elementtype.id");
        //通过要素，要素类型到细节表获取子要素Id集合
        qfElement = new QFilter("element", "=", elementId);
        QFilter qfElementType = new QFilter("elementtype", "=", elementTypeId);
        DynamicObjectCollection dyElementRelation = QueryServiceHelper.query("cad_elementdetail", "subelement",
                new QFilter[]{qfElement, qfElementType});
        if (dyElementRelation == null) {
            return;
        }

        Set<Long> eleIds = new HashSet<>();
        for(DynamicObject subElement: dyElementRelation) {
            // eleIds holds every subelement linked to this element; if it is empty, the next query
            // finds nothing and the row is left unchanged.
            eleIds.add(subElement.getLong("subelement"));
        }
        //获取子要素Id集合中默认子要素
        QFilter qfDefault = new QFilter("defaultvalue", "=", true);
        QFilter qfSubElement = new QFilter("id", "in", eleIds);
        // Among the linked subelements the one flagged defaultvalue is written into the same row;
        // if none is flagged, the subelement is left unchanged.
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_subelement", "id", new QFilter[]{qfSubElement, qfDefault});
        if (dySubElement != null) {
            this.getView().getModel().setValue("subelement", dySubElement.getLong("id"), rowIndex);
        }
    }

    /**
     * 根据子要素设置要素值
     * @param e
     */
    private void setElement(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject subEle = (DynamicObject) this.getView().getModel().getValue("subelement", rowIndex);
        if (subEle == null) {
            return;
        }
        long subElementId = subEle.getLong("id");
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        // The first detail row that holds this subelement decides the element written back to the
        // row; with no match the element is left unchanged.
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{qfSubElement});
        if (dySubElement != null) {
            this.getView().getModel().setValue("element", dySubElement.getLong("element"), rowIndex);
        }
    }

    /**
     * 根据子要素返回要素
     * @param subElementId
     */
    private long getElement(long subElementId) {
        QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
        DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{qfSubElement});
        // Returns 0 when no detail row holds the subelement, so callers filtering on the result
        // get an id that matches no element.
        return dySubElement != null ? dySubElement.getLong("element") : 0;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The "manuorg" custom parameter is a string; a non-empty value other than "0" locks the
        // field and presets it, while "0" clears it.
        String manuOrg = (String) formShowParameter.getCustomParam("manuorg");
        if (!StringUtils.isEmpty(manuOrg) && !"0".equals(manuOrg)) {
            getView().setEnable(false, "manuorg");
            getModel().setValue("manuorg", manuOrg);
        }
        if ("0".equals(manuOrg)) {
            getModel().setValue("manuorg", null);
        }
        // Marking the data unchanged keeps these preset values from counting as user edits when
        // the form is closed.
        getModel().setDataChanged(false);
        // Visibility of the manufacturing org field is set from the org now on the model.
        changManuorgStatus();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initData runs first so the default org and its cost account are in place before the
        // caller's cost account replaces it.
        initData();
        FormShowParameter fsp = getView().getFormShowParameter();
        String costAcc = (String) fsp.getCustomParam("costaccount");
        // Any value other than the text "null" is written. A missing parameter keeps the default
        // cost account.
        if (costAcc != null && !"null".equals(costAcc)) {
            getModel().setValue("costaccount", costAcc);
        }
        //获取传入的制造组织id并且存入单据中
        String manuorg = (String) fsp.getCustomParam("manuorg");
        // A manufacturing org handed in by the caller is stored on the new bill; an empty value
        // keeps the default.
        if(!CadEmptyUtils.isEmpty(manuorg)) {
        	getModel().setValue("manuorg", manuorg);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill gets source 0 and is marked unchanged so the copy is not treated as
        // edited.
        getModel().setValue("source", "0");
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Blank-row cleanup runs before save and submit only; other operations keep the rows as
        // they are.
        if (operateKey.equals("save") || operateKey.equals("submit")) {
            cleanBlankRows(args);
        }
    }

    /**
     * 清除空白行
     */
    private void cleanBlankRows(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        // A single row with null or zero amount blocks the operation rather than being deleted, so
        // a bill can never be saved with only an empty row.
        if (entrys.size() == 1 && (entrys.get(0).getBigDecimal("amount") == null || entrys.get(0).getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0)) {
            getView().showTipNotification(ResManager.loadKDString("请填写分录金额。", "AbsorbCostAdjustEditPlugin_2", "macc-sca-form", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (entrys.size() > 1) {
            // Indexes are taken from seq minus one, since seq counts from 1 and deleteEntryRows
            // takes zero-based indexes; e.g. rows with seq 1, 2, 3 and amounts 5, 0, null give
            // indexes 1 and 2, and only the first row remains.
            List<Integer> indexList = new ArrayList();
            for (DynamicObject entry : entrys) {
                if (entry.getBigDecimal("amount") == null || entry.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0) {
                    indexList.add(entry.getInt("seq") - 1);
                }
            }
            // When no row has a blank amount nothing is deleted; an empty entry reaches neither
            // branch.
            if (indexList.isEmpty()) {
                return;
            }
            int[] indexs = new int[indexList.size()];
            for (int i = 0; i < indexs.length; i++) {
                indexs[i] = indexList.get(i);
            }
            getModel().deleteEntryRows("entryentity", indexs);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        // Only the first change in the change set is read, and its new value is used just for the
        // org case.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "org":
                //联动币别、成本账簿，当前期间
                changManuorgStatus();
                if (null != newValue) {
                    setCostAccount(((DynamicObject) newValue).getLong("id"));
                }
                break;
            case "costaccount":
                // Currency and period both depend on the cost account, so both are refilled when
                // it changes.
                setCurrency();
                setPeriod();
                break;
            case "costcenter":
                // A new cost center makes the chosen cost object stale, so it is cleared; the
                // manufacturing org is also cleared unless the caller passed one in.
                getModel().setValue("costobject", null);
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                String manu = (String) formShowParameter.getCustomParam("manuorg");
                if (StringUtils.isEmpty(manu)) {
                    getModel().setValue("manuorg", null);
                }
                break;
            case "element":
                setDefaultSubElement(e);
                break;
            case "subelement":
                setElement(e);
                break;
            default:
                break;
        }
    }

    protected void initData() {
        // The default org is written first because setCostAccount, and the setPeriod it calls,
        // read the org from the model.
        Long accountOrgId = getDefaultOrg();
        getModel().setValue("org", accountOrgId);
        setCostAccount(accountOrgId);
    }

    private void setCostAccount(Long orgId) {
        // An org id of null or 0, as getDefaultOrg returns when nothing fits, leaves the cost
        // account untouched.
        if (orgId == null || orgId.longValue() == 0) {
            return;
        }
        Long mainBookId = getCostAccountByAccoutOrg(orgId);
        // With no cost account found the account and period are both cleared, so an old period
        // from another org cannot remain.
        if (mainBookId == null || mainBookId.longValue() == 0) {
            getModel().setValue("costaccount", null);
            getModel().setValue("period", null);
            this.getView().updateView("period");
        } else {
            getModel().setValue("costaccount", mainBookId);
        }
        this.getView().updateView("costaccount");
        //联动币别
        setCurrency();
        //联动当前期间
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        // The period is only filled when a cost account is set; otherwise it was cleared above.
        if (costAccount != null) {
            setPeriod();
        }
    }

    private Long getCostAccountByAccoutOrg(Long accountOrgId) {
        List<Object> orgIdList = new ArrayList(1);
        orgIdList.add(accountOrgId);
        // Cost accounts must belong to this org as calorg, be enabled, and pass the
        // enabled-account filter for app sca.
        QFilter accountorgQF = new QFilter("calorg", QCP.equals, accountOrgId);
        QFilter enable = new QFilter("enable", QCP.equals, true);
        QFilter filter = StartCostHelper.getEnabledCostAccountIdsFilter(orgIdList, "sca");
        DynamicObjectCollection result = QueryServiceHelper.query("cal_bd_costaccount", "id, name,ismainaccount", new QFilter[]{accountorgQF, filter, enable}, null);
        // 0 is returned when no account matches, which setCostAccount treats as no account.
        if (result == null || result.size() == 0) {
            return 0l;
        }
        // The query has no order, so with several matching accounts the first row returned is
        // used.
        DynamicObject costaccount = (DynamicObject) result.get(0);
        return costaccount.getLong("id");
    }

    /**
     * 获取默认的核算组织
     */
    private Long getDefaultOrg() {
        // An org already on the model wins, and its masterid is returned.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            return org.getLong("masterid");
        }
        // Otherwise the org of the current request is used only if it has org function "10"; if
        // not, 0 is returned and setCostAccount skips filling.
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isaccount) {
            return currentOrgId;
        }
        return 0l;
    }

    /**
     * 设置币别
     */
    private void setCurrency() {
        DynamicObject dataEntity = getModel().getDataEntity();
        // Currency comes from the calculation policy of the cost account; a missing cost account,
        // policy or policy row clears it.
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            getModel().setValue("currency", null);
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            getModel().setValue("currency", null);
            return;
        }
        // The policy row is read back from cal_bd_calpolicy by id to get its currency.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", QCP.equals, calpolicy.getLong("id"))});
        if (result == null) {
            getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        getModel().setValue("currency", currency);
        getView().updateView("currency");
    }

    /**
     * 设置当前期间
     */
    private void setPeriod() {
        DynamicObject dataEntity = getModel().getDataEntity();
        // Both org and cost account are needed to find the current period; if either is missing
        // the period is left as it is.
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org == null) {
            return;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return;
        }
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        QFilter qfOrg = new QFilter("org", QCP.equals, orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", QCP.equals, costAccountId);
        // The current period is read from the cal_sysctrlentity row for this org whose entry holds
        // the cost account; if none is found the period is not changed.
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            this.getModel().setValue("period", currentperiod);
            getView().updateView("period");
        }
    }

    /**
     * 如果选择的核算组织启用了多制造单元属性，此处需要显示制造单元字段，否则隐藏
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) getModel().getValue("org");
        // The manufacturing org field is shown only when an org is chosen and that org has
        // multi-factory enabled; with no org it is hidden.
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            getView().setVisible(true, "manuorg");
        } else {
            getView().setVisible(false, "manuorg");
        }
    }
}

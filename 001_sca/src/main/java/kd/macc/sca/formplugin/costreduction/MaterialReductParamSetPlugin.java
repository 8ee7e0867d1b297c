/*
 * Drives the edit form for material reduction parameters: an accounting org, a cost account, an
 * optional production org, and an entry grid where each row names a material or a material
 * category with reduction settings. New bills take org and costaccount from the caller's custom
 * parameters. A lookup on any of the four registered fields is refused until org is set, and is
 * then narrowed by that org and by values already used in the grid. Save and submit clicks run a
 * chain of checks that can cancel the click and that also drop blank rows. Field changes and data
 * binding keep material and category exclusive within a row, and binding shows or hides the
 * production org according to the cost parameter's restore dimension.
 */
package kd.macc.sca.formplugin.costreduction;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.sca.common.enums.SysParamEnum;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.helper.CostReductHelper;

/**
 * @description 物料还原参数表单插件
 */
public class MaterialReductParamSetPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Returns the name of the bound entity type, passed as the second argument when the production
     * org ids are fetched in beforeF7Select.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Routes the lookup (F7) events of costaccount, material, materialsort and prdorg to
     * beforeF7Select in this class; lookups on any other field get none of its filters.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit costaccount = (BasedataEdit)this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);

        BasedataEdit material = (BasedataEdit)this.getControl("material");
        material.addBeforeF7SelectListener(this);

        BasedataEdit materialsort = (BasedataEdit)this.getControl("materialsort");
        materialsort.addBeforeF7SelectListener(this);

        BasedataEdit prdorg = (BasedataEdit)this.getControl("prdorg");
        prdorg.addBeforeF7SelectListener(this);
    }

    /**
     * Prefills org and costaccount from the show parameter's custom parameters; a parameter that
     * is absent leaves its field untouched instead of writing null.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        BillShowParameter fsp = (BillShowParameter)this.getView().getFormShowParameter();
        Object org = fsp.getCustomParam("org");
        Object costaccount = fsp.getCustomParam("costaccount");
        if (org != null) {
            this.getModel().setValue("org", org);
        }
        if (costaccount != null) {
            this.getModel().setValue("costaccount", costaccount);
        }
    }

    /**
     * Each branch first cancels the lookup with a tip when org is empty, then adds filters to the
     * lookup's filter list, so all four lookups depend on org being chosen first.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter lsp = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // 过滤条件
        List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        switch (name) {
            case "costaccount":
                if (org == null) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请先选择核算组织", "MaterialReductParamSetPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Cost accounts are limited to those whose org equals the chosen accounting org.
                qFilters.add(new QFilter("org", "=", org.getLong("id")));
                break;
            case "material":
                if (org == null) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请先选择核算组织", "MaterialReductParamSetPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Materials already used in the grid are excluded first, then the base data filter
                // for bd_material under the org is added.
                this.setF7QFilter(qFilters, "material");
                QFilter qfMat =
                    BaseDataServiceHelper.getBaseDataFilter("bd_material", org.getLong("id"));
                qFilters.add(qfMat);
                // useOrgs holds the single accounting org id and is handed to the lookup list
                // through its custom params.
                List<Long> orgsList = new ArrayList<>();
                orgsList.add(org.getLong("id"));
                Map<String, Object> param = new HashMap<>(2);
                param.put("useOrgs", orgsList);
                lsp.setCustomParams(param);
                break;
            case "materialsort":
                if (org == null) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请先选择核算组织", "MaterialReductParamSetPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Categories reuse the same exclusion of values already in the grid; the category
                // filter itself comes from a bd business service called with bd_material, the org
                // list, null and true.
                this.setF7QFilter(qFilters, "materialsort");
                List<Long> orgList = new ArrayList<>();
                orgList.add(org.getLong("id"));
                // 物料分类使用组织过滤
                QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService", "getGroupByOrgs", new Object[] {"bd_material", orgList, null, true});
                qFilters.add(serviceResponse);
                Map<String, Object> params = new HashMap<>(2);
                params.put("useOrgs", orgList);

                lsp.setCustomParams(params);
                // Turns off F7 click-by-filter for the category lookup only.
                lsp.setF7ClickByFilter(false);
                break;
            case "prdorg":
                if (org == null) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请先选择核算组织", "MaterialReductParamSetPlugin_0", "macc-sca-form", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Production orgs are limited to the ids returned for the accounting org id and
                // this form's entity name.
                qFilters.add(new QFilter("id", "in",
                    ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), this.getBillEntityId())));
                break;
        }
    }

    /**
     * 设置基础资料动态过滤条件不重复
     * @param qFilters
     * @param f7Key
     */
    private void setF7QFilter(List<QFilter> qFilters, String f7Key) {
        // 加上过滤条件，已经添加过的,不能重复
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // An empty grid adds no filter.
        if (CadEmptyUtils.isEmpty(entryentity)) {
            return;
        }
        // Collects the ids of the f7Key field across rows, skipping rows where it is empty; the
        // set drops duplicates.
        Set<Long> existsSet = new HashSet<>(8);
        entryentity.forEach(r -> {
            DynamicObject matDyn = r.getDynamicObject(f7Key);
            if (matDyn != null) {
                existsSet.add(matDyn.getLong("id"));
            }
        });
        // Example: rows holding materials 101, 205 and 101 give the set {101, 205} and the filter
        // id not in {101, 205}; when every row is blank the set stays empty and no filter is
        // added.
        if (existsSet.size() >= 1) {
            qFilters.add(new QFilter("id", "not in", existsSet));
        }
    }

    /**
     * Acts only on the save, submit and submit-and-new buttons. The checks run in order, and the
     * first failure shows a tip, cancels the click and stops. The blank-row pass at the end can
     * change the grid before the save goes ahead.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        BillShowParameter bsp = (BillShowParameter)this.getView().getFormShowParameter();
        Integer statusValue = bsp.getBillStatusValue();
        // 核算组织
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // 成本账簿
        DynamicObject costaccount = (DynamicObject)this.getModel().getValue("costaccount");
        // 校验提示
        String oper = ResManager.loadKDString("保存失败，", "MaterialReductParamSetPlugin_1", "macc-sca-form", new Object[0]);
        // The message prefix reads as a submit failure for both submit buttons and as a save
        // failure otherwise. It is placed in front of every later tip through %s.
        if ("bar_submitandnew".equals(itemKey) || "bar_submit".equals(itemKey)) {
            oper = ResManager.loadKDString("提交失败，", "MaterialReductParamSetPlugin_2", "macc-sca-form", new Object[0]);
        }
        if ("bar_save".equals(itemKey) || "bar_submitandnew".equals(itemKey) || "bar_submit".equals(itemKey)) {
            if (org == null) {
                this.getView().showTipNotification(ResManager
                    .loadKDString("请先选择核算组织", "MaterialReductParamSetPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // A missing cost account is treated the same as a cost account that has no cost
            // parameter, so both fail here.
            DynamicObject costParam = costaccount == null ? null : CostReductHelper.getCostParam(org.getLong("id"),
                costaccount.getLong("id"), this.getView().getFormShowParameter().getAppId());
            if (costParam == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "%s当前成本账簿没有维护实际成本还原计算维度，请先在成本参数-成本核算参数进行维护。",
                    "MaterialReductParamSetPlugin_12", "macc-sca-form", new Object[0]), oper));
                evt.setCancel(true);
                return;
            }
            // An empty grid is refused before the duplicate checks query the database.
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // 参数设置为空
            if (CadEmptyUtils.isEmpty(entryentity)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s参数设置不能为空。",
                    "MaterialReductParamSetPlugin_13", "macc-sca-form", new Object[0]), oper));
                evt.setCancel(true);
                return;
            }
            // 同一成本账簿（及生产组织）下只能有一份启用的物料还原参数
            if (costaccount != null) {
                // Looks for an enabled parameter bill (enable = "1") under the same cost account,
                // and also under the same production org when one is set; in that case the tip
                // names the production org.
                QFilter qFilter =
                    new QFilter("costaccount", "=", costaccount.getLong("id"));
                qFilter.and("enable", "=", "1");
                DynamicObject prdorg = (DynamicObject)this.getModel().getValue("prdorg");
                String prdOrgName = "";
                if (prdorg != null) {
                    prdOrgName = prdorg.getString("name");
                    qFilter.and(new QFilter("prdorg", "=", prdorg.getLong("id")));
                }
                boolean exists = QueryServiceHelper.exists("sca_matreductset", qFilter.toArray());
                // A duplicate is refused only when the bill status value is 0; any other status
                // value passes this check.
                if (exists && statusValue == 0) {
                    String tipMsg = "";
                    if (prdorg != null) {
                        tipMsg = String.format(ResManager.loadKDString("%1$s当前成本账簿下生产组织【%2$s】已经设置了物料还原参数。",
                            "MaterialReductParamSetPlugin_14", "macc-sca-form", new Object[0]), oper, prdOrgName);
                    } else {
                        tipMsg = String.format(ResManager.loadKDString("%s当前成本账簿已经设置了物料还原参数。",
                            "MaterialReductParamSetPlugin_15", "macc-sca-form", new Object[0]), oper);
                    }
                    this.getView().showTipNotification(tipMsg);
                    evt.setCancel(true);
                    return;
                }
            }
            // A null number becomes "", so a blank or missing number fails the next check. After
            // that, any existing sca_matreductset bill with the same number is refused when the
            // status value is 0.
            Object numberValue = this.getModel().getValue("number");
            String number = numberValue == null ? "" : String.valueOf(numberValue);
            if (number != null) {
                if (number.trim().length() == 0) {
                    this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%s请按要求填写“单据编号”。", "MaterialReductParamSetPlugin_16", "macc-sca-form", new Object[0]),
                        oper));
                    evt.setCancel(true);
                    return;
                }
                QFilter qFilter = new QFilter("number", "=", number);
                boolean exists = QueryServiceHelper.exists("sca_matreductset", qFilter.toArray());
                if (exists && statusValue == 0) {
                    this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%s编码已存在。", "MaterialReductParamSetPlugin_17", "macc-sca-form", new Object[0]),
                        oper));
                    evt.setCancel(true);
                    return;
                }
            }
            // 删除多行全为空的行
            DynamicObject dyn;
            // Walks rows backwards so that removing a row does not shift rows not yet visited. A
            // row with neither material nor category is dropped if its reductparaset is empty. If
            // reductparaset holds a value, the click is cancelled and the loop ends. Example: with
            // three rows where index 1 is blank but has reductparaset set, the tip reports row 2
            // (i + 1).
            for (int i = entryentity.size() - 1; i >= 0; i--) {
                dyn = (DynamicObject)entryentity.get(i);
                DynamicObject material = dyn.getDynamicObject("material");
                DynamicObject materialsort = dyn.getDynamicObject("materialsort");
                String reductparaset = dyn.getString("reductparaset");
                // 物料和物料分类全为空
                if (material == null && materialsort == null) {
                    // 已设置还原参数
                    if (!StringUtils.isEmpty(reductparaset)) {
                        this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("%1$s第%2$s行物料和物料分类全部为空，请至少维护一项。",
                                "MaterialReductParamSetPlugin_18", "macc-sca-form", new Object[0]),
                            oper, i + 1));
                        evt.setCancel(true);
                        break;
                    }
                    // 去删除
                    entryentity.remove(dyn);
                }
            }
            // Dropping blank rows can empty the grid, for example when its only row is blank with
            // no settings, so emptiness is checked again.
            if (entryentity.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s参数设置不能为空。",
                    "MaterialReductParamSetPlugin_13", "macc-sca-form", new Object[0]), oper));
                evt.setCancel(true);
                return;
            }
            // Refreshes the grid so that rows removed from the collection disappear on screen.
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Keeps material and materialsort exclusive in the changed row: filling one disables the
     * other, and clearing it enables the other again. Only the first entry of the change set is
     * read, so only its row is updated.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object newValue = changeSet[0].getNewValue();
        switch (key) {
            case "material":
                if (newValue != null) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"materialsort"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"materialsort"});
                }
                break;
            case "materialsort":
                if (newValue != null) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"material"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"material"});
                }
                break;
        }
    }

    /**
     * Applies the same per-row lock as propertyChanged to every loaded row and sets the production
     * org's visibility; both steps are skipped when the grid is empty.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (CadEmptyUtils.isEmpty(entryentity)) {
            return;
        }
        this.setPrdOrgVisible(this.getModel().getDataEntity().getDynamicObject("org"),
            this.getModel().getDataEntity().getDynamicObject("costaccount"));
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject row = (DynamicObject)entryentity.get(i);
            DynamicObject material = row.getDynamicObject("material");
            DynamicObject materialsort = row.getDynamicObject("materialsort");

            if (material != null) {
                this.getView().setEnable(Boolean.FALSE, i, new String[] {"materialsort"});
            } else {
                this.getView().setEnable(Boolean.TRUE, i, new String[] {"materialsort"});
            }
            if (materialsort != null) {
                this.getView().setEnable(Boolean.FALSE, i, new String[] {"material"});
            } else {
                this.getView().setEnable(Boolean.TRUE, i, new String[] {"material"});
            }
        }
    }

    /**
     * 根据成本参数的《实际成本还原计算维度》设置生产组织字段显隐
     * @param org
     * @param costaccount
     */
    private void setPrdOrgVisible(DynamicObject org, DynamicObject costaccount) {
        // Needs both org and costaccount. If either is missing, or no cost parameter is found, the
        // field keeps its current visibility and must-input setting.
        if (org == null || costaccount == null) {
            return;
        }
        BasedataEdit prdorg = (BasedataEdit)this.getControl("prdorg");
        DynamicObject costParam = CostReductHelper.getCostParam(org.getLong("id"),
            costaccount.getLong("id"), this.getView().getFormShowParameter().getAppId());
        if (costParam == null) {
            return;
        }
        String restoredimension = costParam.getString("restoredimension");
        // When the restore dimension equals the org-plus-production-org value, prdorg is shown and
        // required. For any other value it is cleared, hidden and made optional, so a hidden field
        // is not left required.
        if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(restoredimension)) {
            // 核算组织+生产组织
            this.getView().setVisible(Boolean.TRUE, new String[] {"prdorg"});
            prdorg.setMustInput(true);
        } else {
            // 核算组织
            // 清空生产组织
            this.getModel().setValue("prdorg", null);
            this.getView().setVisible(Boolean.FALSE, new String[] {"prdorg"});
            prdorg.setMustInput(false);
        }
    }
}

/*
 * Supports editing of a material allocation bill, where the header's use quantity and amount are
 * shared out over cost-object rows in proportion to each row's allocation value. initialize
 * narrows three lookups, beforeBindData and afterBindData fill derived fields and set editability,
 * and beforeItemClick and beforeDoOperation guard the toolbar and route the allocate operation to
 * manualAlloc. manualAlloc splits the header totals across the rows and gives the rounding
 * remainder to the largest row, then fills each row's element and sub-entry data, saves and
 * refreshes. When the cost driver changes, propertyChanged asks for confirmation, and
 * confirmCallBack either reallocates or rolls back. The page-cache keys prevDriverId, newDriverId
 * and newDriverName carry the choice from propertyChanged through confirmCallBack to the next
 * afterBindData.
 */
package kd.macc.sca.formplugin.feealloc;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.sca.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.alloc.MatAllocHelper;
import kd.macc.sca.algox.utils.ElementHelper;
import kd.macc.sca.algox.utils.MatCostHelper;
import kd.macc.sca.common.enums.ScaAllocEnum;

public class MatAllocateEditPlugin extends AbstractBillPlugIn {
    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit entryCostObject = (BasedataEdit) this.getControl("costobejctentry");
        entryCostObject.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
                // Starts from rows that are not yet picked, with billstatus C and bizstatus A,
                // then requires a material other than the header material and the header's cost
                // center; getPkVal yields 0 for an empty header field, so the filters then compare
                // against 0.
                final List<QFilter> filters = getEntryCostObjectFilters();
                filters.add(new QFilter("material", "!=", getPkVal("material")));
                filters.add(new QFilter("costcenter", "=", getPkVal("costcenter")));
                // The filters are appended to the list's existing filters rather than replacing
                // them.
                final List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
                qFilters.addAll(filters);
            }
        });
        final BasedataEdit costDriver = (BasedataEdit) this.getControl("costdriver");
        costDriver.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
                // Only drivers with status C, allocation class COSTOBJECT and the current form's
                // app id can be chosen.
                final List<QFilter> filters = new ArrayList<QFilter>();
                filters.add(new QFilter("status", "=", "C"));
                filters.add(new QFilter("allocclass", "=", "COSTOBJECT"));
                filters.add(new QFilter("appnum", "=", MatAllocateEditPlugin.this.getView().getFormShowParameter().getAppId()));
                final List<QFilter> qFilters = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters();
                qFilters.addAll(filters);
            }
        });

        final BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
        manuorg.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // With no accounting org the id 0 is passed; the result is the production orgs the
            // user has permission on for this bill entity and app, and the lookup is restricted to
            // those ids.
            List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org == null ? 0L : org.getLong("id"),getBillEntityId(),this.getView().getFormShowParameter().getAppId());
            QFilter orgFilter = new QFilter("id", "in",manuorgList);
            formShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
        });
    }

    protected String getBillEntityId() {
        // Returns the name of the model's entity type, which is what the production-org permission
        // lookup is keyed by.
        return this.getView().getModel().getDataEntityType().getName();
    }

    private List<QFilter> getEntryCostObjectFilters() {
        // Gathers the cost objects already used in any row so the lookup cannot offer the same one
        // twice; rows without a cost object add nothing.
        final List<Long> costObjectIds = new ArrayList<Long>();
        final DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
        entrys.forEach(s -> {
            if (s.getDynamicObject("costobejctentry") != null) {
                costObjectIds.add(s.getDynamicObject("costobejctentry").getLong("id"));
            }
        });
        final List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("id", "not in", costObjectIds));
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("bizstatus", "=", "A"));
        return filters;
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Item clicks on these two toolbars reach beforeItemClick, which is where add_row, del_row
        // and bar_confirm are guarded.
        this.addItemClickListeners(new String[]{"tbmain", "advcontoolbarap"});
        this.addClickListeners(new String[]{"costdriver"});
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // Fills in a missing base unit from the material's base unit, but only when the material
        // has one (its id is not 0).
        final DynamicObject baseunitDyn = this.getModel().getDataEntity().getDynamicObject("baseunit");
        if (baseunitDyn == null) {
            final DynamicObject materialDyn = this.getModel().getDataEntity().getDynamicObject("material");
            if (materialDyn != null) {
                final long baseunitId = materialDyn.getLong("baseunit.id");
                if (baseunitId != 0L) {
                    this.getModel().setValue("baseunit", (Object) baseunitId);
                    // Resetting the changed flag keeps this automatic fill from marking the bill
                    // as edited by the user.
                    this.getModel().setDataChanged(false);
                    // The base unit is also written straight to the bill's table, so the stored
                    // row matches without a save.
                    this.updateBaseunit(this.getModel().getDataEntity().getLong("id"), baseunitId);
                }
            }
        }
        // The cost object's material and aux property are copied onto each row for display; rows
        // without a cost object are left unchanged, and the changed flag is reset again for the
        // same reason as above.
        final DynamicObjectCollection dynObjCols = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        for (final DynamicObject dyn : dynObjCols) {
            final DynamicObject costobject = dyn.getDynamicObject("costobejctentry");
            if (costobject != null) {
                dyn.set("costobjectmat", (Object) costobject.getDynamicObject("material"));
                dyn.set("costobjectauxpty", (Object) costobject.getDynamicObject("auxpty"));
                this.getModel().setDataChanged(false);
            }
        }
    }

    private void updateBaseunit(final long fid, final long baseunitId) {
        // The table name comes from the sca_matalloc metadata alias; the update runs as a one-row
        // batch on the cal route.
        final MainEntityType mt = EntityMetadataCache.getDataEntityType("sca_matalloc");
        final String updateSql = "update %s set fbaseunitid=? where fid = ?";
        final List<Object[]> paramsList = new ArrayList<Object[]>(1);
        // -5 is java.sql.Types.BIGINT, matching the long ids passed.
        final SqlParameter[] params = {new SqlParameter("baseunitid", -5, (Object) baseunitId), new SqlParameter("id", -5, (Object) fid)};
        paramsList.add(params);
        final String sql = String.format(updateSql, mt.getAlias());
        DB.executeBatch(new DBRoute("cal"), sql, paramsList);
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        disableFields();
        final String viewOnly = (String) this.getView().getFormShowParameter().getCustomParam("viewOnly");
        if ("view".equalsIgnoreCase(viewOnly)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_confirm", "bar_allocate"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"add_row", "del_row"});
        }

        changManuorgStatus();

        final DynamicObject costobject = this.getModel().getDataEntity().getDynamicObject("costobject");
        if (costobject != null) {
            return;
        }
        final DynamicObject costdriver = this.getModel().getDataEntity().getDynamicObject("costdriver");
        // These cache entries are set in propertyChanged when a new driver is picked, and they
        // survive the refresh that follows allocation.
        final String newstd = (String) this.getPageCache().get("newDriverId");
        final String newstdName = (String) this.getPageCache().get("newDriverName");
        // With no saved driver and no pending one, the user is told to choose a driver before
        // anything else.
        if ((costdriver == null) && CadEmptyUtils.isEmpty(newstd)) {
            final String tips = ResManager.loadKDString("分配标准为空，请先选择分配标准。", "MatAllocateEditPlugin_0", "macc-sca-form");
            this.getView().showErrorNotification(tips);
            return;
        }
        final String costdriverId = (costdriver == null) ? "" : costdriver.getString("id");
        // A pending driver that differs from the saved one means the reallocation did not keep it,
        // for example when 100 was picked but the reloaded bill still holds 50; the cache is
        // cleared and the error names the picked driver.
        if (StringUtils.isNotEmpty(newstd) && !costdriverId.equals(newstd) && StringUtils.isNotEmpty(newstdName)) {
            this.getPageCache().remove("newDriverId");
            this.getPageCache().remove("newDriverName");
            final String tips = String.format(ResManager.loadKDString("所选分配标准%s没有对应的分配标准值，请维护后再进行修改分配标准。", "MatAllocateEditPlugin_1", "macc-sca-form"), newstdName);
            this.getView().showErrorNotification(tips);
        }
    }

    private void disableFields() {
        final DynamicObject mainData = this.getModel().getDataEntity();
        final String allocStatus = mainData.getString("allocstatus");
        // allocstatus "2" locks the content panel and the confirm button and hides the allocate
        // button.
        final boolean isConfirm = "2".equals(allocStatus);
        this.getView().setEnable((Boolean) !isConfirm, new String[]{"contentpanelflex", "bar_confirm"});
        this.getView().setVisible(!isConfirm, new String[]{"bar_allocate"});
        final boolean isCommonMat = this.isCommonMaterial();
        // The driver and the allocation rows are editable only when the header has no cost object.
        this.getView().setEnable((Boolean) isCommonMat, new String[]{"costdriver", "entryentity"});
    }

    public void beforeItemClick(final BeforeItemClickEvent e) {
        // tips is set only by the add-row and delete-row branches; check shows its own error, so
        // the confirm branch cancels directly.
        String tips = null;
        switch (e.getItemKey()) {
            case "add_row": {
                if (!this.isCommonMaterial()) {
                    tips = ResManager.loadKDString("不能增行。不是共耗材料。", "MatAllocateEditPlugin_2", "macc-sca-form");
                    break;
                }
                break;
            }
            case "del_row": {
                if (!this.isCommonMaterial()) {
                    tips = ResManager.loadKDString("不能删行。不是共耗材料。", "MatAllocateEditPlugin_3", "macc-sca-form");
                    break;
                }
                break;
            }
            case "bar_confirm": {
                final String useType = (String) this.getModel().getValue("usetype");
                // Bills of the direct use type are confirmed without validation; other bills must
                // pass check or the click is cancelled.
                final boolean isDirMat = ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType);
                if (isDirMat || this.check(ResManager.loadKDString("不能确认。", "MatAllocateEditPlugin_4", "macc-sca-form"))) {
                    break;
                }
                e.setCancel(true);
                break;
            }
        }
        if (StringUtils.isNotEmpty(tips)) {
            this.getView().showTipNotification(tips);
            e.setCancel(true);
        }
    }

    private boolean isCommonMaterial() {
        // Returns true exactly when the header cost object is empty; every add, delete,
        // editability and validation decision here depends on it.
        final DynamicObject costObject = (DynamicObject) this.getModel().getValue("costobject");
        if (costObject == null) {
            return true;
        }
        return false;
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        final FormOperate formOperate = (FormOperate) e.getSource();
        // Confirming a bill with unsaved edits marks it as manually allocated before the operation
        // runs.
        if ("op_confirm".equals(formOperate.getOperateKey()) && this.getModel().getDataChanged()) {
            this.getModel().setValue("alloctype", (Object) ScaAllocEnum.ALLOCTYPE_MANUAL.getValue());
        }
        // Allocation is done entirely in this plugin, so the platform operation is always
        // cancelled after manualAlloc returns.
        if ("op_allocate".equals(formOperate.getOperateKey())) {
            this.manualAlloc();
            e.setCancel(true);
        }
    }

    private boolean check(final String opTypeErr) {
        // Validates in a fixed order and stops at the first failure, showing an error that starts
        // with opTypeErr: a driver is required, then at least one row, then every row needs a cost
        // object and a non-empty allocation value.
        final DynamicObject costdriver = this.getModel().getDataEntity().getDynamicObject("costdriver");
        if (costdriver == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s分配标准为空，请先选择分配标准。", "MatAllocateEditPlugin_5", "macc-sca-form"), opTypeErr));
            return false;
        }
        final DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getEntryEntity("entryentity");
        if (CadEmptyUtils.isEmpty(entrys)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s没有符合的分配标准值。", "MatAllocateEditPlugin_6", "macc-sca-form"), opTypeErr));
            return false;
        }
        for (final DynamicObject row : entrys) {
            if (row.getDynamicObject("costobejctentry") == null) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s存在分配明细行次的所属成本核算对象为空。", "MatAllocateEditPlugin_7", "macc-sca-form"), opTypeErr));
                return false;
            }
            // Rejecting empty allocation values keeps the per-row rates in manualAlloc from all
            // being zero.
            if (CadEmptyUtils.isEmpty(row.getBigDecimal("allocvalue"))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s存在分配明细行次的分配标准值为空或者为0。", "MatAllocateEditPlugin_8", "macc-sca-form"), opTypeErr));
                return false;
            }
        }
        return true;
    }

    //共耗材料手工分配
    private void manualAlloc() {
        final String useType = (String) this.getModel().getValue("usetype");
        final boolean isDirMat = ScaAllocEnum.USETYPE_DRIECT.getValue().equals(useType);
        // A direct-use bill already has its cost object, so there is nothing to share out.
        if (isDirMat) {
            this.getView().showTipNotification(ResManager.loadKDString("当前单据已找到所属成本核算对象，无需再次分配。", "MatAllocateEditPlugin_9", "macc-sca-form"));
            return;
        }
        if (!this.check(ResManager.loadKDString("不能分配。", "MatAllocateEditPlugin_10", "macc-sca-form"))) {
            return;
        }

        final DynamicObject org = (DynamicObject) this.getModel().getValue("org");//会计实体
        final DynamicObject manuorg = this.getModel().getDataEntity().getDynamicObject("manuorg");//生产组织

        final Long orgId = org.getLong("id");
        Long manuOrgId = 0L;
        if (manuorg != null) {
            manuOrgId = manuorg.getLong("id");
        }
        // Row amounts are rounded to the currency's amount precision, and row quantities to the
        // material base unit's precision, which falls back to 0 (whole units) when the material or
        // unit is missing.
        final int currencyPrecision = this.getModel().getDataEntity().getDynamicObject("currency").getInt("amtprecision");
        final BigDecimal useAmount = this.getModel().getDataEntity().getBigDecimal("useamount");
        final BigDecimal useQty = this.getModel().getDataEntity().getBigDecimal("useqty");
        int matUnitPrecision = 0;
        final DynamicObject materialDyn = this.getModel().getDataEntity().getDynamicObject("material");
        if (materialDyn != null && materialDyn.getDynamicObject("baseunit") != null) {
            matUnitPrecision = materialDyn.getDynamicObject("baseunit").getInt("precision");
        }
        final DynamicObject mainItem = (DynamicObject) this.getModel().getDataEntity();
        final DynamicObjectCollection entrys = mainItem.getDynamicObjectCollection("entryentity");
        BigDecimal totalAllocVal = BigDecimal.ZERO;
        BigDecimal maxVal = null;
        // The first pass finds the largest allocation value and the total, which is the divisor
        // for every row's rate.
        for (final DynamicObject row : entrys) {
            final BigDecimal val = row.getBigDecimal("allocvalue");
            if (maxVal == null || maxVal.compareTo(val) < 0) {
                maxVal = val;
            }
            totalAllocVal = totalAllocVal.add(val);
        }
        int maxIndex = -1;
        int index = 0;
        BigDecimal maxQty = BigDecimal.ZERO;
        BigDecimal maxAmount = BigDecimal.ZERO;
        BigDecimal amountDiff = useAmount;
        BigDecimal qtyDiff = useQty;
        BigDecimal allocAmount = BigDecimal.ZERO;
        for (final DynamicObject entry : entrys) {
            // The rate keeps 12 decimals with half-up rounding (mode 4); qty = useQty × rate at
            // unit precision, and amount = row price × qty at currency precision.
            final BigDecimal rate = entry.getBigDecimal("allocvalue").divide(totalAllocVal, 12, 4);
            final BigDecimal qty = useQty.multiply(rate).setScale(matUnitPrecision, 4);
            final BigDecimal amount = entry.getBigDecimal("price").multiply(qty).setScale(currencyPrecision, 4);
            entry.set("qty", qty);
            entry.set("amount", amount);
            allocAmount = allocAmount.add(amount);
            // On ties the last row with the largest value wins, because a later equal value
            // overwrites maxIndex.
            if (entry.getBigDecimal("allocvalue").compareTo(maxVal) == 0) {
                maxIndex = index;
                maxQty = qty;
                maxAmount = amount;
            }
            qtyDiff = qtyDiff.subtract(qty);
            // Running differences start from the header totals, so after the loop they hold
            // exactly what rounding left unassigned.
            amountDiff = amountDiff.subtract(amount, MathContext.UNLIMITED);
            ++index;
        }
        // the rounding remainder goes to the row with the largest allocation value
        if (maxIndex >= 0) {
            // Example: useQty 10, three rows each valued 1, precision 0 gives qty 3 per row and
            // qtyDiff 1, so the last row gets 4; with price 2 and useAmount 20, the amounts are
            // 6.00 each and that row gets 8.00, so the rows add up to the header totals.
            this.getModel().setValue("qty", (Object) maxQty.add(qtyDiff), maxIndex);
            this.getModel().setValue("amount", (Object) maxAmount.add(amountDiff), maxIndex);
        }
        // Marks the header as manually allocated, allocated, dated now, done by the current user,
        // and of the public use type.
        mainItem.set("alloctype", (Object) ScaAllocEnum.ALLOCTYPE_MANUAL.getValue());
        mainItem.set("allocstatus", (Object) ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
        mainItem.set("allocatedate", (Object) new Date());
        mainItem.set("alloctor", (Object) RequestContext.get().getCurrUserId());
        mainItem.set("usetype", (Object) ScaAllocEnum.USETYPE_PUBLIC.getValue());

        index = 0;
        // Key made of material, version and aux property ids, each 0 when empty, used to look up
        // element info.
        final String subMatInfo = this.getPkVal("material") + "@" + this.getPkVal("matversion") + "@" + this.getPkVal("auxpty");
        // The second pass reads qty and amount back from the rows, so the adjusted largest row
        // feeds its corrected values into the sub-entries.
        for (final DynamicObject row2 : entrys) {
            final BigDecimal qty2 = row2.getBigDecimal("qty");
            final BigDecimal amount2 = row2.getBigDecimal("amount");
            this.setEntryElementInfo(index, row2, subMatInfo, qty2, amount2, orgId, manuOrgId);
            ++index;
        }
        // The whole bill is saved at once, then refreshed so the form reloads the saved state and
        // afterBindData runs again.
        SaveServiceHelper.save(new DynamicObject[]{mainItem});
        this.getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "MatAllocateEditPlugin_11", "macc-sca-form"));
        getView().invokeOperation("refresh");
    }

    private void setEntryElementInfo(final int index, final DynamicObject entry, final String subMatInfo, final BigDecimal qty, final BigDecimal amount,Long orgId,Long manuOrgId) {
        // Rows whose cost object id is empty are skipped.
        final Long costObjectEntryId = entry.getDynamicObject("costobejctentry").getLong("id");
        if (CadEmptyUtils.isEmpty(costObjectEntryId)) {
            return;
        }
        final DynamicObject mainItem = (DynamicObject) this.getModel().getDataEntity();
        final HashSet<Long> costObjectIds = new HashSet<Long>(16);
        costObjectIds.add(costObjectEntryId);

        // Element info is fetched for this single cost object and looked up by its id as a string;
        // the value is split on @ into element and sub-element.
        final Map<String, String> elementinfos = ElementHelper.getElementInfos(costObjectIds, subMatInfo, mainItem.getDate("bizdate"), this.getPkVal("costaccount"), orgId, manuOrgId);
        final String[] elements = elementinfos.get(String.valueOf(costObjectEntryId)).split("@");
        if (elements != null && elements.length > 1) {
            entry.set("elemententry", (Object) elements[0]);
            entry.set("subelemententry", (Object) elements[1]);
        }
        final Long matCostInfoId = mainItem.getLong("matcostinfo");
        HashSet<Long> ids = new HashSet<Long>(16);
        ids.add(matCostInfoId);
        // Standard cost data is looked up for the header's material cost info with types 2 and 3
        // under the cost account, keyed by that id as a string.
        Map<String, Map<String, List<BigDecimal>>> costInfoMap = MatCostHelper.getMatCostInfo(ids, new String[]{"2", "3"}, this.getPkVal("costaccount"));
        final Map<String, List<BigDecimal>> subMatCostInfo = costInfoMap.get(String.valueOf(matCostInfoId));
        if (!CadEmptyUtils.isEmpty(subMatCostInfo)) {
            final DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");
            // When cost data exists the sub-entries are rebuilt from scratch, so repeated
            // allocation does not pile up rows.
            subEntrys.clear();
            for (final Map.Entry<String, List<BigDecimal>> entrySet : subMatCostInfo.entrySet()) {
                // Each value list holds unit quantity at position 0 and price at position 1; key
                // parts 0–4 and 6–7 go to the sub-entry, and part 5 is not read.
                final BigDecimal unitqty = entrySet.getValue().get(0);
                final BigDecimal price = entrySet.getValue().get(1);
                final String[] subelements = entrySet.getKey().split("@");
                if (CadEmptyUtils.isEmpty(subelements)) {
                    continue;
                }
                final DynamicObject subvEntry = subEntrys.addNew();
                subvEntry.set("element", (Object) subelements[0]);
                subvEntry.set("subelement", (Object) subelements[1]);
                subvEntry.set("submaterial", (Object) subelements[2]);
                subvEntry.set("submatverison", (Object) subelements[3]);
                subvEntry.set("subauxpty", (Object) subelements[4]);
                subvEntry.set("resource", (Object) subelements[6]);
                subvEntry.set("calcbasis", (Object) subelements[7]);
                // Both results scale with the row quantity; for example unit quantity 0.5 and
                // price 4 with qty 4 give subqty 2 and standardamt 16.
                subvEntry.set("subqty", (Object) unitqty.multiply(qty));
                subvEntry.set("standardcost", (Object) price);
                subvEntry.set("standardamt", (Object) price.multiply(qty));
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Failed or result-less operations leave the form as it is.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        switch (e.getOperateKey()) {
            case "op_confirm":
            case "op_unconfirm": {
                // A successful confirm or unconfirm changes allocstatus, so a refresh lets
                // afterBindData reapply the enabled and visible state.
                getView().invokeOperation("refresh");
                break;
            }
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // Only the first change in the set is read; its row index is used for the row-level field.
        final Object newValue = e.getChangeSet()[0].getNewValue();
        final int index = e.getChangeSet()[0].getRowIndex();
        switch (e.getProperty().getName()) {
            case "costdriver": {
                // Clearing the driver also clears every row's allocation value.
                if (newValue == null) {
                    this.cleanAllocValue();
                    return;
                }
                final String id = ((DynamicObject) newValue).getString("id");
                // Picking the driver held under oldDriverId raises no prompt.
                if (kd.bos.dataentity.utils.StringUtils.equals(id, (String) this.getPageCache().get("oldDriverId"))) {
                    return;
                }
                final Object oldValue = e.getChangeSet()[0].getOldValue();
                // The old driver id is kept so confirmCallBack can restore it if the user
                // declines.
                this.getPageCache().put("prevDriverId", oldValue == null ? "" : ((DynamicObject) oldValue).getString("id"));
                final String tips = ResManager.loadKDString("调整分配标准会重新分配。确认调整？", "MatAllocateEditPlugin_12", "macc-sca-form");
                this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, (ConfirmCallBackListener) new ConfirmCallBackListener("allocConfim"));
                // The picked driver's name and id are cached in the same event; afterBindData
                // compares them with the saved driver after reallocation.
                this.getPageCache().put("newDriverName", ((DynamicObject) newValue).getString("name"));
                this.getPageCache().put("newDriverId", id);
                break;
            }
            case "org": {
                changManuorgStatus();
                break;
            }
            case "costobejctentry": {
                // The row's display material and aux property follow its cost object, and are
                // cleared when it is cleared.
                if (newValue == null) {
                    this.getModel().setValue("costobjectmat", (Object) null, index);
                    this.getModel().setValue("costobjectauxpty", (Object) null, index);
                    break;
                }
                final DynamicObject costobject = (DynamicObject) newValue;
                this.getModel().setValue("costobjectmat", (Object) costobject.getDynamicObject("material"), index);
                this.getModel().setValue("costobjectauxpty", (Object) costobject.getDynamicObject("auxpty"), index);
                break;
            }
        }
    }

    private void cleanAllocValue() {
        // Each row's allocation value is set to null through the model, one row at a time.
        final int rowCount = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; ++i) {
            this.getModel().setValue("allocvalue", (Object) null, i);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        // Only the answer to the driver-change prompt is handled here; other callbacks go straight
        // to the base class.
        if (!"allocConfim".equals(e.getCallBackId())) {
            return;
        }
        // Yes reallocates the current bill with the new driver and refreshes the form.
        if ("yes".equalsIgnoreCase(e.getResultValue())) {
            final DynamicObject mainData = (DynamicObject) this.getModel().getDataEntity();
            MatAllocHelper.doAlloc(mainData);
            this.getView().invokeOperation("refresh");
        } else {
            final String prevId = this.getPageCache().get("prevDriverId");
            // The previous driver is restored inside an init block so the rollback is not handled
            // as a new driver change; updateView then shows the restored value.
            this.getModel().beginInit();
            this.getModel().setValue("costdriver", CadEmptyUtils.isEmpty(prevId) ? null : (Object) Long.valueOf(prevId));
            this.getModel().endInit();
            this.getView().updateView("costdriver");
            // The pending driver is dropped so afterBindData does not report it as a failed
            // change.
            this.getPageCache().remove("newDriverId");
            this.getPageCache().remove("newDriverName");
        }
        super.confirmCallBack(e);
    }

    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {
        // Every new row gets the standard price for the header's material cost info as its default
        // price.
        final Long typeId = (Long) this.getModel().getDataEntity().getLong("matcostinfo");
        final BigDecimal amount = MatCostHelper.getMatStdPrice(typeId);
        // Takes the last row as the new one; the check skips an empty grid.
        final int index = this.getModel().getEntryRowCount("entryentity") - 1;
        if (index > -1) {
            this.getModel().setValue("price", (Object) amount, index);
        }
    }

    private long getPkVal(final String field) {
        // Returns the id of a header reference field, or 0 when the field is empty.
        final DynamicObject mainItem = (DynamicObject) this.getModel().getDataEntity();
        final DynamicObject item = mainItem.getDynamicObject(field);
        return (long) Optional.ofNullable(item).map(s -> s.getLong("id")).orElse(0L);
    }

    private void changManuorgStatus(){
        // The production org is shown only when an accounting org is set and has multi-factory
        // enabled; otherwise it is hidden.
        DynamicObject accountorg = (DynamicObject)this.getModel().getValue("org");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long)accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }
}

/*
 * Hides the manufacturing-organization filters and list columns when the selected accounting
 * organization is not multi-factory, and restores the columns when it is. The selected
 * organization id lives in the page cache under changeManuorgFlag. filterContainerInit seeds it
 * from the first organization option when it is empty, and filterContainerSearchClick overwrites
 * it from the submitted organization filter. A search or a refresh then reruns
 * beforeCreateListColumns with isDeleteFlag set, reusing the event args saved on the first calls.
 * Subclasses override getIsEnableManuorgHidden to turn all of this off, and getOrgFileName to use
 * another organization field.
 */
package kd.macc.sca.formplugin.base;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ListViewUtils;

public abstract class BaseManuorgListPlugin extends AbstractListPlugin {

    /**
     * Saved on each enabled filterContainerInit so that filterContainerSearchClick can rerun the
     * init with the same args after the organization changes.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;
    
    /**
     * Saved on each enabled beforeCreateListColumns; searches and refreshes skip the column
     * rebuild while this is still null.
     */
    private BeforeCreateListColumnsArgs beforeCreateListColumnsArgs = null;

    /**
     * Page-cache key for the selected accounting organization id, kept as a string;
     * filterContainerInit also reads it to decide whether to drop the manufacturing filters.
     */
    private static String changeManuorgFlag = "changeManuorgFlag";
    
    /**
     * Stays null until a build hides the columns; the restore branch of beforeCreateListColumns
     * skips setListColumns while it is null.
     */
    private List<IListColumn> iListColumns = null;
    
    /**
     * True only while a search or refresh reruns beforeCreateListColumns; it selects the rehide or
     * restore branches there and is set back to false right after.
     */
    private Boolean isDeleteFlag = false;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        if (!getIsEnableManuorgHidden()) {
            return;
        }
        filterContainerInitArgs = args;
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();

        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            // Read on every pass because an organization column earlier in the same loop may have
            // just cached a default id.
            String orgId = this.getOrgCache();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();

            if (fieldName.startsWith(String.format("%s.", this.getOrgFileName()))
                    && CadEmptyUtils.isEmpty(orgId)) {
                List<ComboItem> comboItem = getORGComboItemList();
                // With no organization cached, the first option becomes the default; with no
                // options at all the cache gets "0", which later Long parsing still accepts.
                orgId = CadEmptyUtils.isEmpty(comboItem) ? "0" : comboItem.get(0).getValue();
                this.putOrgCache(orgId);
            }
            // Only manuorg.* fields and costobject.manuorg.number can be removed; every other
            // filter column is kept.
            if (!(fieldName.startsWith("manuorg.")
                    || fieldName.equals("costobject.manuorg.number"))) {
                continue;
            }

            // 非多工厂核算组织时移除生产组织过滤项
            String useOrg = getPageCache().get(changeManuorgFlag);
            // Removing through the iterator keeps the loop valid; with no organization cached, the
            // filters stay.
            if (StringUtils.isNotBlank(useOrg) && !OrgHelper.isOrgEnableMultiFactory(Long.valueOf(useOrg))) {
                iterator.remove();
            }
        }
    }

    /**
     * 是否启用此方法 默认启用不启用在此覆盖
     */
    protected Boolean getIsEnableManuorgHidden() {
        return true;
    }

    /**
     * 获取核算组织的字段名 用于处理filterContainerInit方法
     * 如果核算组织字段名和此字段不同，请覆盖此方法为核算组织字段名
     */
    protected String getOrgFileName() {
        return "org";
    }

    // 取出缓存中orgId
    private String getOrgCache() {
        return this.getPageCache().get(changeManuorgFlag);
    }

    // 记录核算组织
    private void putOrgCache(String vals) {
        this.getPageCache().put(changeManuorgFlag, vals);

    }
    
    // 核算组织ComboItemList
    private List<ComboItem> getORGComboItemList() {
        return OrgHelper.getOrgComboItems(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
    }

    // 获取当前BillFormId
    private String getBillEntityId() {
        return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * 常规查询时触发
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        if (!getIsEnableManuorgHidden()) {
            return;
        }
        // 获得自定义设置值，不为空，则点击过查询按钮
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        // customfilter holds one map per submitted filter, with "FieldName" and "Value" lists;
        // only the entry for the organization id field is acted on.
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        }
        // 核算组织变化时重新处理列和过滤项
        Iterator<Map<String, List<Object>>> iterator = customfilter.iterator();
        while (iterator.hasNext()) {
            Map<String, List<Object>> map = iterator.next();
            List<Object> names = map.get("FieldName");
            if (!String.format("%s.id", this.getOrgFileName()).equals(String.valueOf(names.get(0)))) {
                continue;
            }
            List<Object> vals = map.get("Value");
            if (CadEmptyUtils.isEmpty(vals)) {
                // An empty selection is cached as "0" rather than blank, so
                // beforeCreateListColumns still runs its multi-factory check instead of skipping.
                this.putOrgCache("0");
            } else {
                this.putOrgCache(String.valueOf(vals.get(0)));
            }
            
            // The flag brackets both reruns, so beforeCreateListColumns rehides or restores
            // columns and filterContainerInit re-evaluates the manufacturing filters for the new
            // organization.
            this.isDeleteFlag = true;
            if(beforeCreateListColumnsArgs != null) {
                this.beforeCreateListColumns(this.beforeCreateListColumnsArgs);
            }
            this.filterContainerInit(this.filterContainerInitArgs);
            this.isDeleteFlag = false; 
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!getIsEnableManuorgHidden()) {
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // A refresh only rebuilds the columns; the filter container is left as it was.
        if ("refresh".equals(operateKey)) {
            this.isDeleteFlag = true;
            if(beforeCreateListColumnsArgs != null) {
                this.beforeCreateListColumns(this.beforeCreateListColumnsArgs);
            }
            this.isDeleteFlag = false;
        }
    }
    
    
    /**
     * During a rerun from a search or refresh (isDeleteFlag true), the "notHidden" marker is
     * cleared in every branch except the one that hides the columns again. It therefore stays
     * "N" only while the columns are hidden. Restoring columns depends on that.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (!getIsEnableManuorgHidden()) {
            return;
        }
        this.beforeCreateListColumnsArgs = args;
        String orgId = this.getOrgCache();
        // 不存在核算组织id不进行后续操作
        if (StringUtils.isNotBlank(orgId)) {
            boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId));
            // 在此处进行多工厂判断，非多工厂时隐藏生产组织相关列
            if (!OrgHelper.isOrgEnableMultiFactory(Long.valueOf(orgId))) {
                // What hiddenListColumn returns is kept for the restore branch below, unless the
                // columns were already hidden, and "N" records that this build hid the
                // manufacturing-organization columns.
                List<IListColumn> columns = ListViewUtils.hiddenListColumn(args, Sets.newHashSet("manuorg.number", "manuorg.name",
                        "prdorg.number", "prdorg.name", "costobject.manuorg.number", "costobject.manuorg.name"));
                if (!"N".equals(getPageCache().get("notHidden"))) {
                    this.iListColumns = columns;
                }
                getPageCache().put("notHidden", "N");
            }
            
            // Worked case: a non-multi-factory organization hides the columns again and sets "N";
            // a switch to a multi-factory organization with "N" cached restores iListColumns and
            // clears the marker; a multi-factory organization without the marker only clears it.
            if (this.isDeleteFlag && !orgEnableMultiFactory) {
                ListViewUtils.hiddenListColumn(args, Sets.newHashSet("manuorg.number", "manuorg.name",
                        "prdorg.number", "prdorg.name", "costobject.manuorg.number", "costobject.manuorg.name"));
                getPageCache().put("notHidden", "N");
            } else if (this.isDeleteFlag && orgEnableMultiFactory && "N".equals(getPageCache().get("notHidden"))) {
                
                if(this.iListColumns != null) {
                    args.setListColumns(this.iListColumns);
                }
                getPageCache().put("notHidden", "");
            } else if (this.isDeleteFlag) {
                getPageCache().put("notHidden", "");
            }
            
        }
    }
}

/*
 * Customizes the list of product allocation standards. Cost account options come only from books
 * that have an enabled entry in sca_startstdcost for the current app, an effect-status filter
 * column is added, and sorting adds bill number and then effect date, both descending. Toolbar
 * clicks are checked in beforeItemClick: new needs an accounting org, and force delete asks for
 * confirmation first. The delete itself runs in confirmCallBack on the selected rows and then
 * refreshes the list.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.EffectiveHelper;
import kd.macc.cad.common.helper.ForceDelHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class ProAllocStdList extends BaseOrgAndCostAccountListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        // Any existing order is kept first and the defaults are appended; for example, "createtime
        // asc" becomes "createtime asc,billno desc,effectdate desc".
        super.setFilter(e);
        String orderBy = e.getOrderBy();
        if (StringUtils.isNotBlank(orderBy)) {
            // 某些情况下会带默认排序，先判断当前是否带排序，有排序的情况下再拼接默认排序
            orderBy = orderBy.concat(",").concat("billno desc")
                    .concat(",").concat("effectdate").concat(" desc");
        } else {
            orderBy = "billno desc,effectdate desc";
        }
        e.setOrderBy(orderBy);
    }
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        EffectiveHelper.buildEffectStatusFilterColumn(args);
    }
    @Override
    public void initialize() {
        super.initialize();
        // Registers tblnew so that its clicks reach beforeItemClick, where new is blocked without
        // an org.
        this.addClickListeners(new String[]{"tblnew"});
    }
    /**
     * 重写成本账簿下拉项
     */
    @Override
    protected void resetCostAccount(CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {
        // Only the options are replaced: no default value is set and nothing is cached. With no
        // accounts, the column is left empty.
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();
        List<ComboItem> comboItems = getCostAccountComboItemListBy(orgIdList);
        if (CollectionUtils.isEmpty(comboItems)) {
            return;
        }
        commonFilterColumn.setComboItems(comboItems);
    }

    /**
     * Returns null for empty input or when nothing matches. Blank ids are skipped and the rest are
     * parsed as longs. Cost accounts come from enabled entries of sca_startstdcost for those orgs
     * in the current app, one ComboItem per row, with duplicates dropped by the contains check and
     * query order kept.
     */
    @Override
    protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgId) {
        if (CadEmptyUtils.isEmpty(orgId)) {
            return null;
        }
        List<Long> orgList = new ArrayList<>(orgId.size());
        for (Object object : orgId) {
            if ("".equals(object)) {
                continue;
            }
            orgList.add(Long.valueOf(Long.parseLong(object + "")));
        }
        QFilter filter = new QFilter("org", "in", orgList);
        QFilter isStartStdCostFilter = new QFilter("entryentity.isenabled","=",Boolean.TRUE);
        QFilter appNum = new QFilter("appnum", "=", getView().getFormShowParameter().getAppId());
        DynamicObjectCollection ccs = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount.id id,entryentity.costaccount.name name", new QFilter[] { filter,isStartStdCostFilter,appNum});

        if (CollectionUtils.isEmpty(ccs)) {
            return null;
        }
        List<ComboItem> acctItems = new ArrayList<>();
        ccs.forEach(cc -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(cc.getString("name")));
            item.setValue(cc.getString("id"));
            if (!acctItems.contains(item)) {
                acctItems.add(item);
            }
        });

        return acctItems;
    }
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        if("tblnew".equals(itemkey)){
            // The cache holds a JSON list whose first element becomes the org id; an empty id or
            // "0" cancels the click with an error.
            String orgId = getPageCache().get(ORG_FIELD);//已选择的核算组织
            if (!StringUtils.isEmpty(orgId))
            {
                List<Object> orgList = SerializationUtils.fromJsonString(orgId, List.class);
                if(CadEmptyUtils.isEmpty(orgList)==false){
                    orgId = (String)orgList.get(0);
                }
            }
            if(StringUtils.isEmpty( orgId) || "0".equals(orgId)){
                this.getView().showErrorNotification(ResManager.loadKDString("核算组织为空不能执行新增操作", "ProAllocStdList_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
        // Force delete only asks for confirmation here: the click is not cancelled, and the
        // deletion waits for confirmCallBack with id forcedel. Nothing happens when no row is
        // selected.
        if ("forcedel".equals(itemkey)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (CadEmptyUtils.isEmpty(selectedRows)) {
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("强制删除可能会导致有效期间不连续，是否继续？", "ProAllocStdList_1", "macc-sca-form", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("forcedel", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Rows are read again at confirmation time. Their primary keys are passed, with the list's
        // entity type and app id, to ForceDelHelper, and then the list control is refreshed if
        // present.
        if ("forcedel".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            // 获取选中的行
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // 执行强制删除
            ForceDelHelper.forceDel(getBillEntityType(), selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(), this.getView().getFormShowParameter().getAppId());
            BillList list = getView().getControl("billlistap");
            if (list != null) {
                list.refresh();
            }
        }
    }
    /**
     * Entity type of the list model, used as the target type of the force delete.
     */
    protected EntityType getBillEntityType() {
        return ((IListView)this.getView()).getListModel().getDataEntityType();
    }
}

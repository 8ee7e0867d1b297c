/*
 * Customizes the sca_matallocstd list in two ways: how it is filtered, and a force delete that the
 * user must confirm. setFilter adds the app-id filter. removeDateFilter then strips out any
 * billstatus condition and turns it into an enable flag, which setEffectDateFilter converts into
 * effectdate/expdate conditions against the current time. Clicking forcedelete stores the selected
 * primary keys as JSON in the page cache under "forcedelete" and opens a confirm box with that
 * same callback id. confirmCallBack later reads the cache back, so the click must come before the
 * callback.
 */
package kd.macc.sca.formplugin.feealloc;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.formplugin.base.BaseOrgAndCostCenterFilterList;

/**
 * 共耗材料分配标准数据维护 - 列表界面
 */
public class MatAllocStdListPlugin extends BaseOrgAndCostCenterFilterList {

    /**
     * Written to only when the force-delete callback finds no cached ids.
     */
    private static final Log logger = LogFactory.getLog(MatAllocStdListPlugin.class);

    /**
     * Passed to WriteLogUtils so that a force delete leaves an operation log entry naming the
     * deleted bill numbers.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        // The date rewrite below runs after the parent filters and the app-id filter have been
        // added to e, so it scans and extends the complete list.
        super.setFilter(e);

        // 根据业务体,过滤对外提供的应用id
        e.getQFilters().add(AppIdHelper.getAppIdFilter(this.getView()));

        // billstatus is never sent as a column condition. It is replaced by date conditions: for
        // example, a billstatus of "1" becomes effectdate <= now and (expdate >= now or expdate
        // empty).
        List<QFilter> filters = e.getQFilters();
        Map<String, String> dateMap = removeDateFilter(filters);
        setEffectDateFilter(filters, dateMap);
    }

    /**
     * 把界面上的[billstatus]过滤条件从过滤条件列表里删除,转为生效状态标记
     *
     * @param filters 过滤条件列表
     * @return 生效状态标记map,key为enable
     */
    protected Map<String, String> removeDateFilter(List<QFilter> filters) {
        Map<String, String> result = new HashMap<>(1);
        // An explicit iterator is used so matching filters can be removed inside the loop without
        // a ConcurrentModificationException.
        for (Iterator<QFilter> iter = filters.iterator(); iter.hasNext(); ) {
            QFilter filter = iter.next();
            // Only "0" and "1" set the flag. Any other billstatus value is still removed but
            // leaves the map empty, so no date condition replaces it. If there are several
            // billstatus filters, the last recognised value wins.
            if ("billstatus".equals(filter.getProperty())) {
                String enable = (String) filter.getValue();
                if ("0".equals(enable)) {
                    result.put("enable", "0");
                } else if ("1".equals(enable)) {
                    result.put("enable", "1");
                }
                // 直接把从过滤条件列表里删除
                iter.remove();
            }
        }
        return result;
    }

    /**
     * 按生效状态标记添加[生效日期],[失效日期]的过滤条件
     *
     * @param filters 过滤条件列表
     * @param dateMap 生效状态标记map
     */
    protected void setEffectDateFilter(List<QFilter> filters, Map<String, String> dateMap) {
        // An empty map means no billstatus filter held 0 or 1, so no date condition is added.
        if (dateMap.isEmpty()) {
            return;
        }

        String enable = dateMap.get("enable");
        if (enable != null) {
            Date date = new Date();
            if ("1".equals(enable)) {
                // Flag 1 keeps rows with effectdate up to now and an expdate that is either from
                // now on or empty.
                filters.add(
                        new QFilter("effectdate", "<=", date)
                                .and(new QFilter("expdate", ">=", date)
                                        .or(new QFilter("expdate", "is null", null))));

            } else if ("0".equals(enable)) {
                // Flag 0 keeps expired rows: expdate on or before now. The second condition
                // excludes rows that have no expdate.
                filters.add(new QFilter("expdate", "<=", date));
                filters.add(new QFilter("expdate", "is not null", null));
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        // Only the forcedelete item is handled here; other item keys do nothing in this method.
        if ("forcedelete".equals(itemkey)) {
            BillList list = this.getView().getControl("billlistap");
            if (list == null) {
                return;
            }
            Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
            // With no selection the method warns and stops before anything is cached, so no
            // confirm box appears.
            if (primaryKeyValues == null || primaryKeyValues.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行进行操作", "MatAllocStdListPlugin_0", "macc-sca-form", new Object[0]));
                return;
            }
            //存入pageCache,供确认回调时读取
            this.getView().getPageCache().put("forcedelete", SerializationUtils.toJsonString(primaryKeyValues));
            //弹框提示继续删除可能会导致有效期不连续
            this.getView().showConfirm(ResManager.loadKDString("此次删除可能会导致有效期间不连续，是否继续？", "MatAllocStdListPlugin_1", "macc-sca-form", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("forcedelete", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        //点击确认删除按钮
        if ("forcedelete".equals(e.getCallBackId()) && MessageBoxResult.Yes == e.getResult()) {
            // The ids come from the cache entry written in beforeItemClick. The JSON array comes
            // back as a List that can go straight into the in filter.
            String forcedelete = this.getView().getPageCache().get("forcedelete");
            List<Object> deleteIds = SerializationUtils.fromJsonString(forcedelete, List.class);
            // A missing or empty cache entry is only logged; nothing is deleted.
            if (CadEmptyUtils.isEmpty(deleteIds)) {
                logger.error("sca_matallocstd强制删除异常,未获取到选中id");
                return;
            }
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", deleteIds)};

            // Bill numbers are read before the delete because the rows must still exist to be
            // queried. Each number is followed by a full-width comma, so rows A and B give "A，B，".
            DataSet rows = QueryServiceHelper.queryDataSet("forcedeleteQuery",
                    "sca_matallocstd", "billno", qFilters, null);
            String opType = ResManager.loadKDString("强制删除操作", "MatAllocStdListPlugin_2", "macc-sca-form", new Object[0]);
            StringBuilder stringBuilder = new StringBuilder();
            while (rows.hasNext()) {
                stringBuilder.append(rows.next().getString("billno")).append("，");
            }
            rows.close();
            String checkType = String.format(ResManager.loadKDString("成功强制删除编码为%s 的共耗材料分配标准数据",
                    "MatAllocStdListPlugin_3", "macc-sca-form", new Object[0]), stringBuilder.toString());
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,
                    "sca_matallocstd", this.getView().getFormShowParameter().getAppId());

            // Uses the same id filter as the query above, so the logged numbers and the deleted
            // rows come from one selection.
            DeleteServiceHelper.delete("sca_matallocstd", qFilters);

            // Refreshing the list removes the deleted rows from the grid.
            BillList list = this.getView().getControl("billlistap");
            if (list != null) {
                list.refresh();
            }
        }
    }
}

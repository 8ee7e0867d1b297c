/*
 * Handles two list operations on the automatic calculation log once they finish: relaunch and
 * cancel. afterDoOperation collects the selected row ids and routes them by operate key. Relaunch
 * checks the rows with a query, reads their data through getSelectDs, and batch-inserts new
 * not-executed logs built by getParam. Cancel checks status through existsRow and runs an update
 * in chunks of ids through doSqlExecute. Both write through the "cal" route, then show a success
 * tip and refresh the list so the view shows the new or changed rows.
 */
package kd.macc.sca.formplugin.autoexec;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.id.ID;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.common.enums.AutoCalcStatusEnum;

public class ScaAutologListPlugin extends AbstractListPlugin {
    /**
     * afterDoOperation compares the operate key with this constant and OP_RECANCEL; any other key
     * falls through the switch and does nothing.
     */
    private static final String OP_RELAUNCH = "logrelaunch";
    /**撤销*/
    private static final String OP_RECANCEL="recancel";
    //撤销日志的SQL
    private static final String UPDATE_AUTOCALC_CANCEL_LOG = "update t_sca_autocalclog set fstatus='05',foperatorid=?,foperdate=? where fid in(%s)";

    /**
     * The placeholder order is fixed, and getParam builds its array in exactly this column order,
     * so a column added or moved here must be mirrored there.
     */
    private static final String INSERT_AUTOCALC_SQL = "INSERT INTO t_sca_autocalclog (fid,fbiztype,forderentryid,fmanuorgid,forderno,forderentryseq,fsyncdate,fstatus,flastexecdate,ftrytimes,forgid,fcostaccountid,fexeclog,foperatorid,foperdate) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String itemKey = evt.getOperateKey();
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRow = listview.getSelectedRows();
        // Ids are gathered before the switch, so both operations act on the rows selected when the
        // operation finished; each primary key is cast to Long.
        List<Long> ids = new ArrayList();
        for(ListSelectedRow row : selectedRow){
            ids.add((Long) row.getPrimaryKeyValue());
        }
        switch (itemKey){
            case OP_RELAUNCH:
                logReLaunch(ids);
                break;
            case OP_RECANCEL:
                logCancel(ids," ");
                break;
        }
    }

    /**
     * 重新发起：按选中的行插入新的未执行日志
     * 选择的行<b>日志状态</b>不能为未执行，成本账簿不能为空
     * @param ids 选中行的日志id
     */
    private void logReLaunch(List<Long> ids) {
        // 校验：选中的行状态不能为未执行，成本账簿不能为空
        List<QFilter> filters = Lists.newArrayList();
        filters.add(new QFilter("id", QCP.in, ids));
        // The whole selection is rejected if any selected row already has the not-executed status
        // or has cost account 0; either case shows a tip and inserts nothing.
        QFilter statusFilter = new QFilter("status", QCP.in, new String[]{AutoCalcStatusEnum.NOT_EXECUTE.getValue()});
        statusFilter.or(new QFilter("costaccount", QCP.equals, 0L));
        filters.add(statusFilter);
        if (QueryServiceHelper.exists("sca_autocalclog", filters.toArray(new QFilter[0]))) {
            this.getView().showTipNotification(ResManager.loadKDString("存在日志状态不为未执行或者成本账薄为空的数据，请重新选择。", "ScaAutofinishCalclogListPlugin_0", "macc-sca-form"));
            return;
        }
        // Each selected log is copied into a new row rather than updated: it gets a fresh id and
        // keeps the order, organization and cost account data, with status reset to not-executed,
        // no last execution date and zero tries.
        List<Object[]> logParamObjs = Lists.newArrayListWithExpectedSize(ids.size());
        try (DataSet ds = getSelectDs(ids)) {
            for (Row row : ds) {
                Object[] param = getParam(row.getString("biztype")
                        , row.getLong("orderentryid")
                        , row.getLong("manuorg")
                        , row.getString("orderno")
                        , row.getLong("orderentryseq")
                        , AutoCalcStatusEnum.NOT_EXECUTE.getValue()
                        , row.getLong("org")
                        , row.getLong("costaccount")
                        , ResManager.loadKDString("重新发起的行。", "ScaAutofinishCalclogListPlugin_0", "macc-sca-form")
                );
                logParamObjs.add(param);
            }
        }
        // Skips the batch call when the query returned no rows.
        if (!logParamObjs.isEmpty()) {
            DB.executeBatch(DBRoute.of("cal"), INSERT_AUTOCALC_SQL, logParamObjs);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "ScaAutofinishCalclogListPlugin_4", "macc-sca-form"));
        ((IListView) this.getView()).refresh();
    }

    private Object[] getParam(String biztype,Long orderEntryId,Long manuorgId, String orderNo,Long entrySeq, String status,Long orgId,Long accountId, String log){
        // The sync date and the operation date come from two separate new Date() calls, so they
        // can differ by milliseconds; the operator is the current user.
        return new Object[]{ID.genLongId(),biztype, orderEntryId,manuorgId,orderNo,entrySeq,
                new Date(),status,null,0,orgId,accountId,log,RequestContext.get().getCurrUserId(),new Date()};
    }

    private DataSet getSelectDs(List<Long> ids){
        QFilter filter = new QFilter("id", QCP.in,ids);
        // The DataSet is returned open; the caller's try-with-resources closes it after iteration.
        return QueryServiceHelper.queryDataSet("scaautocalclog"
                ,"sca_autocalclog", "id,orderentryid,manuorg,orderno,orderentryseq,status,biztype,org,costaccount", filter.toArray(), null);
    }

    private void logCancel(List<Long> ids,String log){
        // Rejects the whole selection if any row's status is outside not-executed and failed, so
        // only rows in those two states can be cancelled.
        if(existsRow(ids,new String[]{AutoCalcStatusEnum.NOT_EXECUTE.getValue(),AutoCalcStatusEnum.FAIL.getValue()})){
            this.getView().showTipNotification(ResManager.loadKDString("请选择日志状态为未执行或执行失败的行。", "ScaAutofinishCalclogListPlugin_0", "macc-sca-form"));
            return;
        }
        StringBuilder sb = new StringBuilder();
        // The operator id and timestamp are built once, so every chunk of one cancel gets the same
        // values. Ids are joined as text for the IN clause, and size > 50 flushes a chunk on the
        // 51st id: 120 ids run as 51, 51 and 18.
        int size = 0;Object[] paramArray = {RequestContext.get().getCurrUserId(), new Date()};
        for(Long billId:ids){
            size++;
            sb.append(billId).append(",");
            if(size > 50){
                // substring drops the trailing comma left by the last append.
                String sql = String.format(UPDATE_AUTOCALC_CANCEL_LOG,sb.toString().substring(0,sb.length()-1));
                doSqlExecute(DBRoute.of("cal"),sql,paramArray);
                sb.delete(0,sb.length());
                size = 0;
            }
        }
        // Flushes the remaining ids; an empty id list reaches here with an empty builder and
        // issues no update.
        if(sb.length() > 0 ){
            String sql = String.format(UPDATE_AUTOCALC_CANCEL_LOG,sb.toString().substring(0,sb.length()-1));
            doSqlExecute(DBRoute.of("cal"),sql,paramArray);
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "ScaAutofinishCalclogListPlugin_4", "macc-sca-form"));
        ((IListView) this.getView()).refresh();
    }

    private void doSqlExecute(DBRoute orm,String sql,Object[] param){
        DB.execute(orm,sql,param);

    }

    /**
     * Returns true when at least one selected row has a status outside the given array, meaning it
     * finds rows that break the rule, which is why callers abort on true.
     */
    private boolean existsRow(List<Long> ids,String[] status){
        QFilter filter = new QFilter("id", QCP.in,ids);
        filter.and("status",QCP.not_in,status);
        return QueryServiceHelper.exists("sca_autocalclog", filter.toArray());
    }
}

/*
 * Runs after the audit transaction of absorption cost adjustment bills and builds one cost change
 * record for each audited bill whose cost object and cost account pair has a matching account
 * record. onPreparePropertys loads the fields that get copied into that record.
 * endOperationTransaction checks each bill through checkIsAccount, collects the new records, and
 * saves them together in one call. Bills without a matching account record produce nothing.
 */
package kd.macc.sca.opplugin.calc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 成本吸收调整单审核操作插件
 */
public class AbsorbCostAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Field keys added here are loaded onto the data entities before endOperationTransaction
        // reads them, so removing one leaves the matching copied value unloaded.
        List<String> fields = e.getFieldKeys();
        fields.add("billno");
        fields.add("org");
        fields.add("manuorg");
        fields.add("costaccount");
        fields.add("period");
        fields.add("costcenter");
        fields.add("costobject");
        fields.add("costaccount");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        // Sized to the bill count, since each bill yields at most one change record.
        List<DynamicObject> resList = new ArrayList<>(datas.length);
        //当前用户
        String userId = RequestContext.get().getUserId();
        for (DynamicObject data : datas) {
            //核算对象 为 对成本对象执行账户发生的业务 时，写入 成本变更记录表
            if (checkIsAccount(data)) {
                String billNo = data.getString("billno");
                DynamicObject changeDyo = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
                changeDyo.set("org", data.get("org"));
                changeDyo.set("costobject", data.get("costobject"));
                changeDyo.set("costcenter", data.get("costcenter"));
                changeDyo.set("costaccount", data.get("costaccount"));
                changeDyo.set("businessbill", "sca_absorbadjust");
                changeDyo.set("period", data.get("period"));
                changeDyo.set("changecontext",
                        String.format(ResManager.loadKDString("来源于编号为%s成本吸收调整单记录的变更", "AbsorbCostAuditOp_2", "macc-sca-form"), billNo));
                changeDyo.set("creator_id", userId);
                changeDyo.set("createtime", TimeServiceHelper.now());
                // The source business time is whatever DateUtils.getLastDay returns for the end
                // date of the bill's period.
                changeDyo.set("sourcebiztime", DateUtils.getLastDay(data.getDate("period.enddate")));
                changeDyo.set("bizstatus", "A");
                resList.add(changeDyo);
            }
        }
        // When no bill qualified, the save service is not called with an empty array.
        if (resList.size() > 0) {
            SaveServiceHelper.save(resList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 检查当前单据中的数据是否在账户 与 业务类型维护中 为数据有效状态
     * cad_costobjectaccount
     */
    private boolean checkIsAccount(DynamicObject data) {
        // Matches the ids of the bill's cost object and cost account, plus status code B, in
        // cad_costobjectaccount. exists only reports whether any row matches, so several matching
        // rows count the same as one.
        QFilter filters = new QFilter("costobject", "=", data.get("costobject.id"))
                .and(new QFilter("costaccount", "=", data.get("costaccount.id")))
                .and(new QFilter("bizstatus", "=", "B"));
        return QueryServiceHelper.exists("cad_costobjectaccount", new QFilter[]{filters});
    }

}

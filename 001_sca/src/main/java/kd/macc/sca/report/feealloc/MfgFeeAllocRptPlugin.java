/*
 * Form-side handling for the manufacturing fee allocation report on entity sca_mfgfeealloc. In
 * initialize it registers picker filters: beneficiary cost centers are limited to the chosen
 * accounting org, and begin and end periods are limited through StartCostHelper by the chosen org
 * and cost account. Each picker refuses to open, with a tip, until its prerequisites are set. A
 * link click on a report row opens the matching allocation bill read-only in a modal window. After
 * data binding the app id is written into appnum, the org column is frozen when columns are built,
 * and a reset operation clears both period fields.
 */
package kd.macc.sca.report.feealloc;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MfgFeeAllocRptPlugin extends BaseAllocRptPlugin {


    @Override
    public void initialize() {
        super.initialize();

        BasedataEdit benefcostcenterInput = getControl("benefcostcenter");
        // With no org set, the picker is cancelled and a tip is shown. Otherwise accountorg = org
        // id is added to the list filters, so only that org's cost centers are offered.
        benefcostcenterInput.addBeforeF7SelectListener((evt) -> {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MfgFeeAllocRptPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
            } else {
                ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
                QFilter qfId = new QFilter("accountorg", "=", org.getLong("id"));
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(qfId);
            }
        });



        // 开始期间过滤
        BasedataEdit beginPeriod = getControl("beginperiod");
        // The org is checked before the cost account, so if both are empty only the org tip
        // appears. Each check returns right after cancelling, so no filter is added for an
        // incomplete selection.
        beginPeriod.addBeforeF7SelectListener(evt -> {
            // 核算组织
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
            // Uses CadEmptyUtils rather than a plain null check, unlike the cost-center picker
            // above.
            if (CadEmptyUtils.isEmpty(accountOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MfgFeeAllocRptPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 成本账簿
            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "MfgFeeAllocRptPlugin_1", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }

            ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();

            List<QFilter> qFilters = filterParameter.getQFilters();

            // The period filter is built from the app id this form was opened with plus the org
            // and cost account primary keys. Each key is converted through its string form into a
            // Long, so a non-numeric key would make Long.valueOf throw.
            qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),
                    Long.valueOf(String.valueOf(accountOrg.getPkValue())),
                    Long.valueOf(String.valueOf(costAccount.getPkValue()))));
        });

        // 结束期间过滤
        BasedataEdit endPeriod = getControl("endperiod");
        // Applies the same checks and the same filter as the begin-period picker, so begin and end
        // periods are offered from the same filtered set.
        endPeriod.addBeforeF7SelectListener(evt -> {
            // 核算组织
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
            if (CadEmptyUtils.isEmpty(accountOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "MfgFeeAllocRptPlugin_0", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 成本账簿
            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "MfgFeeAllocRptPlugin_1", "macc-sca-form", new Object[0]));
                evt.setCancel(true);
                return;
            }

            ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();

            List<QFilter> qFilters = filterParameter.getQFilters();

            qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),
                    Long.valueOf(String.valueOf(accountOrg.getPkValue())),
                    Long.valueOf(String.valueOf(costAccount.getPkValue()))));
        });

        ReportList control =  this.getControl("reportlistap");
        // Resolves the clicked row to a bill id in sca_mfgfeealloc by org and bill number, then
        // opens it. Rows with an empty bill number, or with no matching bill, do nothing. Only the
        // first match is opened.
        control.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent e) {
                ReportList rptList = (ReportList) e.getSource();
                // Row data comes from the report model by the clicked row index, with the aliases
                // set by the query plugin.
                DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
                //分摊单号
                String allocbillno = row.getString("allocbillno");
                //如果分摊单单号为空
                if ("".equals(allocbillno)) {
                    return;
                }
                //核算组织
                DynamicObject org = row.getDynamicObject("orgnum");
                //组织过滤条件
                QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
                //分摊单编号过滤条件
                QFilter allocbillnoQF = new QFilter("billno", "=", allocbillno);
                //根据组织过滤条件和分摊单编号过滤条件得到分摊单主键
                DynamicObjectCollection allocbill = QueryServiceHelper.query("sca_mfgfeealloc",
                        "id", new QFilter[]{orgQF, allocbillnoQF});
                //如果没有这个分摊单对应的分摊单则直接返回
                if (allocbill.isEmpty()) {
                    return;
                }
                //获取分摊单主键
                Long allocbillId = ((DynamicObject) allocbill.get(0)).getLong("id");
                //打开这个分摊单
                BaseShowParameter bsp = new BaseShowParameter();
                // The form id matches the entity queried just above, so the looked-up id is the
                // primary key of the bill being opened.
                bsp.setFormId("sca_mfgfeealloc");
                bsp.getOpenStyle().setShowType(ShowType.Modal);
                bsp.setPkId(allocbillId);
                // VIEW status opens the bill read-only in the modal window.
                bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
                rptList.getView().showForm(bsp);
            }
        });
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Copies the app id this form was opened with into the appnum field after each data
        // binding.
        getModel().setValue("appnum", getView().getFormShowParameter().getAppId());

    }

    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        List<String> freezeFields = Collections.singletonList("orgnum");

        // Only the orgnum column is frozen. Unlike the cost-object report, no column is hidden
        // here.
        for (AbstractReportColumn column : cols) {
            ReportColumn reportColumn = (ReportColumn) column;
            String key = reportColumn.getFieldKey();
            if (freezeFields.contains(key)) {
                reportColumn.setFreeze(true);
            }
        }

        super.afterCreateColumn(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();

        // Only reset is handled. After the base class runs, both period fields are cleared. Other
        // operation keys leave the model unchanged.
        switch (key) {
            case "reset":
                getModel().setValue("beginperiod", null);
                getModel().setValue("endperiod", null);
                break;
        }
    }
}

/*
 * Drives the reduction report form, which shows either a legality check report or a reduction
 * calculation report depending on its billtype. Opening the form with a custparam that carries
 * showReport switches it to viewing an existing report by id. Hyperlinks in the entry grid either
 * open a linked check report in that same way or open the detail bill of the clicked row. On
 * binding, panels are hidden by task name or billtype, and labels are filled with the success
 * count and the time used.
 */
package kd.macc.sca.formplugin.costreduction;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TimeUtils;

import net.sf.json.JSONObject;

public class ReductReportEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * When the custparam JSON holds a showReport key, its checkResultId becomes the bill's primary
     * key and the status is set to VIEW; both are set before super.initialize() is called.
     */
    @Override
    public void initialize() {
        BillShowParameter param = (BillShowParameter)this.getView().getFormShowParameter();
        String custparam = (String)this.getView().getFormShowParameter().getCustomParam("custparam");
        if (!CadEmptyUtils.isEmpty(custparam)) {
            JSONObject custparamJs = JSONObject.fromObject(custparam);
            if (custparamJs.containsKey("showReport")) {
                param.setPkId(custparamJs.getLong("checkResultId"));
                param.setStatus(OperationStatus.VIEW);
            }
        }
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hyperlink clicks in the entryentity grid are sent to hyperLinkClick.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Reads the JSON text in nextpagepara and shows its sucPrdCnt value in the success count
     * label; a null or empty value leaves the label untouched.
     */
    private void buildTotalData() {
        Object paramValue = this.getModel().getValue("nextpagepara");
        String param = paramValue == null ? null : paramValue.toString();
        if (param != null && !param.equals("")) {
            JSONObject json = JSONObject.fromObject(param);
            Label labsuccesscocount = (Label)this.getControl("labsuccesscocount");
            labsuccesscocount.setText(json.getString("sucPrdCnt"));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A task name containing the legality check text hides flexpanelap3 and returns early, so
        // the billtype branches and the time-used label are skipped.
        String taskName = (String)getModel().getValue("taskname");
        if (taskName.contains(ResManager.loadKDString("合法性检查", "ReductReportEditPlugin_1", "macc-sca-form", new Object[0]))) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap3"});
            return;
        }
        String reportType = getModel().getValue("billtype").toString();
        // billtype "1" hides three panels before filling the count, "2" only fills the count, and
        // any other value fills nothing.
        if (reportType.equals("1")) {// 合法性检查报告
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap2"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"fplfinishcalcresult"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap51"});
            buildTotalData();
        } else if (reportType.equals("2")) {// 还原计算报告
            buildTotalData();
        }
        // usetime holds seconds, which TimeUtils formats for the label.
        long allSecond = (Long)getModel().getValue("usetime");
        Label label = (Label)this.getView().getControl("labusetime");
        label.setText(TimeUtils.formatSecondToTime(allSecond));
        // Clears the model's changed flag once binding is done.
        getModel().setDataChanged(false);

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Row 0 of a billtype "2" report links to its legality check report; every other click
        // opens the check detail of the clicked row.
        String billType = (String)getModel().getValue("billtype");
        // 查看合法性检查结果
        if (event.getRowIndex() == 0 && "2".equals(billType)) {
            String param = String.valueOf(getModel().getValue("subparam", event.getRowIndex()));
            if (CadEmptyUtils.isEmpty(param)) {
                return;
            }
            // The subparam JSON must carry the checkResultId of an existing sca_reductreport bill.
            // showReport is added so that initialize in the new tab opens that bill in view mode.
            JSONObject checkDescJs = JSONObject.fromObject(param);
            Object checkResultId = checkDescJs.get("checkResultId");
            boolean exists = QueryServiceHelper.exists("sca_reductreport", checkResultId);
            if (!exists) {
                return;
            }
            checkDescJs.put("showReport", "1");
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("sca_reductreport");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("custparam", checkDescJs.toString());
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("实际成本还原计算合法性检查报告", "ReductReportEditPlugin_0", "macc-sca-form", new Object[0]));
            this.getView().showForm(formShowParameter);
            return;
        }
        /* 查看明细 */
        DynamicObject dynamicObject = (DynamicObject)getModel().getEntryEntity("entryentity").get(event.getRowIndex());
        Object entryId = dynamicObject.getPkValue();
        boolean exists = QueryServiceHelper.exists("sca_reductcheckdetail", entryId);
        if (!exists) {
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("sca_reductcheckdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("entryId", entryId);
        formShowParameter.setCaption(ResManager.loadKDString("实际成本还原计算合法性检查结果明细", "ReductReportEditPlugin_2", "macc-sca-form", new Object[0]));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(formShowParameter);

    }

}

/*
 * Shows a legality-check result read-only and lets the user drill into a row's detail.
 * initialize() reads a JSON "custparam", takes its checkResultId as the primary key, and switches
 * to view mode before the base class initialises. registerListener() hooks the entry grid's
 * hyperlinks. hyperLinkClick() then opens the matching sca_checkdetail record in a new main tab.
 */
package kd.macc.sca.formplugin.calc;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * 合法性检查结果
 */
public class CalCheckResultEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void initialize() {
        BillShowParameter param = (BillShowParameter)this.getView().getFormShowParameter();
        String custparam = (String) this.getView().getFormShowParameter().getCustomParam("custparam");
        // Without a custparam the form keeps whatever pk and status its caller set; with one,
        // checkResultId from the JSON selects the record.
        if (!CadEmptyUtils.isEmpty(custparam)) {
            JSONObject custparamJs = JSONObject.fromObject(custparam);
            param.setPkId(custparamJs.getLong("checkResultId"));
            param.setStatus(OperationStatus.VIEW);
        }
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Without this registration hyperLinkClick is never called for the grid.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The clicked row's primary key doubles as the sca_checkdetail id.
        Object entryId = ((DynamicObject) this.getModel().getEntryEntity("entryentity").get(event.getRowIndex())).getPkValue();
        // Rows with no matching detail record ignore the click.
        if(!QueryServiceHelper.exists("sca_checkdetail",entryId)) {
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("sca_checkdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // "entryId" is the custom param CalCheckResultDetailEditPlugin reads to load the record
        // and switch to view mode, even though the status set here is ADDNEW.
        formShowParameter.setCustomParam("entryId",entryId);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(formShowParameter);
    }
}

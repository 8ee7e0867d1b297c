/*
 * When the form is opened with a "custparam" JSON custom parameter, it shows the record whose
 * primary key is that JSON's checkResultId, read-only in view status. Clicking a hyperlink in the
 * "entryentity" grid opens the sca_checkreportdetail form in a new main tab and passes the clicked
 * row's primary key to it as "entryId".
 */
package kd.macc.sca.formplugin.restore;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * 差异核对明细报告
 */
public class DiffCheckReportPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void initialize() {
        // The show parameter is cast to BillShowParameter and changed in place, so setPkId and
        // setStatus act on the parameter the form is opening with.
        BillShowParameter param = (BillShowParameter) this.getView().getFormShowParameter();
        String custparam=(String)this.getView().getFormShowParameter().getCustomParam("custparam");
        // Without custparam the parameter is left as the caller built it; pk id and view status
        // are set before super.initialize() runs.
        if (!CadEmptyUtils.isEmpty(custparam)){
            JSONObject  custparamJs=JSONObject.fromObject(custparam);
            //自定义参数
            param.setPkId(custparamJs.getLong("checkResultId"));
            param.setStatus(OperationStatus.VIEW);
        }
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getView().getControl("entryentity");
        // Registers this plugin so that hyperLinkClick below receives clicks on the entry grid's
        // link cells.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        DynamicObjectCollection entryRows =  this.getModel().getEntryEntity("entryentity");
        // The event's row index is used directly against the model's current entry rows, so it
        // picks the row shown at that position.
        DynamicObject row =  entryRows.get(e.getRowIndex());
        Object entryId = row.getPkValue();
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("sca_checkreportdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);//打开在新tab页
        formShowParameter.setCustomParam("entryId",entryId);
        // The detail form gets the entry only through the "entryId" custom parameter; it opens in
        // ADDNEW status, not with a pk id.
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(formShowParameter);
    }
}

package kd.bos.stub.runner;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** A form plug-in for the runner test: keeps total = sum of amounts and asks before clearing. */
public class RunnerTestPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("note", getView().getFormShowParameter().getCustomParam("note"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("amount".equals(e.getProperty().getName())) {
            EntryGrid grid = getControl("entryentity");
            getModel().setValue("total", grid.getSum("amount"));
        }
    }

    @Override
    public void click(EventObject e) {
        getView().showConfirm("Clear?", MessageBoxOptions.YesNo, new ConfirmCallBackListener("clear", this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("clear".equals(e.getCallBackId()) && MessageBoxResult.Yes == e.getResult()) {
            getModel().deleteEntryData("entryentity");
            getModel().setValue("total", null);
            getView().showSuccessNotification("Cleared");
        }
    }
}

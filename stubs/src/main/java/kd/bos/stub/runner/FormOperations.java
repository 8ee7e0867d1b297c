// Stand-in host: runs a form operation on a page (beforeDoOperation, the operation, afterDoOperation) and shows its result.
package kd.bos.stub.runner;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Objects;

public final class FormOperations {
    private FormOperations() {
    }

    /**
     * Runs operation key on the page. Entity operations declared in the metadata's "operations" run through
     * OperationServiceHelper on the page's data (a bill) or on the picked rows (a list); after a successful one a bill
     * shows the stored record again and a list queries its rows again. The page operations new, copy, newentry,
     * insertentry, deleteentry, refresh, close and donothing act on the page. Returns null when a plug-in cancels it in
     * beforeDoOperation or a list operation other than donothing has no picked rows.
     */
    public static OperationResult invoke(FormView view, String key, OperateOption option) {
        FormOperate source = Beans.set(new FormOperate(), "operateKey", key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        view.getSelectedRows().forEach(r -> before.getListSelectedData().add(r));
        view.fire("beforeDoOperation", before);
        if (Boolean.TRUE.equals(Beans.get(before, "cancel"))) {
            Host.say("[operation cancelled] " + key);
            return null;
        }
        boolean entityOp = OperationHost.operation(view.getEntityId(), key) != null;
        if (entityOp && view.model() == null && view.getSelectedRows().isEmpty()
                && !"donothing".equals(OperationHost.operation(view.getEntityId(), key).getString("type"))) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FormOperations_0", "bos-stubs"));
            return null;
        }
        OperationResult result = run(view, key, option, entityOp);
        Host.say("[operation] " + key + (result.isSuccess() ? " succeeded" : " failed"));
        if (!result.isSuccess()) {
            show(result);
        }
        if (entityOp && !result.getSuccessPkIds().isEmpty()) {
            shown(view, key);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source);
        Beans.set(after, "operateKey", key);
        Beans.set(after, "operationResult", result);
        view.fire("afterDoOperation", after);
        return result;
    }

    private static OperationResult run(FormView view, String key, OperateOption option, boolean entityOp) {
        if (entityOp) {
            DynamicObject data = view.model() == null ? null : view.model().getDataEntity();
            Object target = data != null ? new DynamicObject[] { data } : view.getSelectedRows().getPrimaryKeyValues();
            return OperationServiceHelper.executeOperate(key, view.getEntityId(), target, option);
        }
        FormModel model = view.model();
        String entry = model == null || model.entries().isEmpty() ? null : model.entries().keySet().iterator().next();
        switch (key) {
            case "new":
                if (model == null) {
                    ListPage.showBill(view, null, OperationStatus.ADDNEW);
                } else {
                    model.bind(BusinessDataServiceHelper.newDynamicObject(view.getEntityId()));
                    view.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
                    view.fire("afterCreateNewData", new EventObject(view));
                    view.fire("afterBindData", new EventObject(view));
                }
                break;
            case "copy": {
                FormView bill = view;
                if (model == null) {
                    Object[] pks = view.getSelectedRows().getPrimaryKeyValues();
                    if (pks.length == 0) {
                        view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FormOperations_0", "bos-stubs"));
                        break;
                    }
                    bill = ListPage.showBill(view, pks[0], OperationStatus.ADDNEW);
                }
                if (bill != null && bill.model() != null) {
                    copy(bill);
                }
                break;
            }
            case "newentry":
                model.createNewEntryRow(need(entry, key));
                break;
            case "insertentry": {
                EntryGrid grid = view.getControl(need(entry, key));
                int[] rows = grid.getSelectRows();
                int at = rows.length > 0 ? rows[0] : model.getEntryRowCount(entry);
                int added = model.createNewEntryRow(entry);
                model.getEntryEntity(entry).add(at, model.getEntryEntity(entry).remove(added));
                renumber(model, entry);
                model.setEntryCurrentRowIndex(entry, at);
                break;
            }
            case "deleteentry": {
                EntryGrid grid = view.getControl(need(entry, key));
                int[] rows = grid.getSelectRows();
                if (rows.length > 0) {
                    model.deleteEntryRows(entry, rows);
                }
                break;
            }
            case "refresh":
                if (model == null) {
                    ListPage.refresh(view);
                } else if (model.getDataEntity() != null && isStored(model.getDataEntity())) {
                    model.load(model.getDataEntity().getPkValue());
                }
                break;
            case "close":
                view.close();
                break;
            case "donothing":
                break;
            default:
                throw new IllegalArgumentException("Operation '" + key + "' is not in the metadata of " + view.getEntityId()
                        + " (\"operations\") and is not a page operation");
        }
        return new OperationResult();
    }

    /** After a successful entity operation other than donothing: a bill shows the stored record again, a list queries its rows again. */
    private static void shown(FormView view, String key) {
        FormModel model = view.model();
        if (model == null) {
            if (!"donothing".equals(OperationHost.operation(view.getEntityId(), key).getString("type"))) {
                ListPage.refresh(view);
            }
            return;
        }
        DynamicObject data = model.getDataEntity();
        if (data == null || !isStored(data)) {
            return;
        }
        String type = OperationHost.operation(view.getEntityId(), key).getString("type");
        if ("delete".equals(type)) {
            model.bind(BusinessDataServiceHelper.newDynamicObject(view.getEntityId()));
            view.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
        } else if (!"donothing".equals(type)) {
            model.bind(BusinessDataServiceHelper.loadSingle(data.getPkValue(), view.getEntityId()));
            view.getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
    }

    /** Turns the bill page's data into a new record copied from it (no ids, no number, status A), then afterCopyData. */
    private static void copy(FormView bill) {
        FormModel model = bill.model();
        DynamicObject copy = Objects.copy(model.getDataEntity(), Meta.type(bill.getEntityId()), true);
        for (String f : new String[] { "billno", "auditor", "auditdate" }) {
            if (copy.containsProperty(f)) {
                copy.set(f, null);
            }
        }
        if (copy.containsProperty("billstatus")) {
            copy.set("billstatus", "A");
        }
        model.bind(copy);
        bill.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
        bill.fire("afterCopyData", new EventObject(bill));
        bill.fire("afterBindData", new EventObject(bill));
    }

    private static void renumber(FormModel model, String entry) {
        int i = 1;
        for (DynamicObject row : model.getEntryEntity(entry)) {
            if (row.containsProperty("seq")) {
                row.set("seq", i);
            }
            i++;
        }
    }

    private static boolean isStored(DynamicObject obj) {
        return !kd.bos.stub.Values.isEmptyId(obj.getPkValue());
    }

    private static String need(String entry, String key) {
        if (entry == null) {
            throw new IllegalStateException("Operation " + key + " needs an entry on the page");
        }
        return entry;
    }

    /** Prints an operation result's errors as the platform's result dialog lists them. */
    public static void show(OperationResult result) {
        List<OperateErrorInfo> errors = Beans.get(result, "errors");
        if (errors.isEmpty()) {
            Host.say("[operation result] success " + result.getSuccessPkIds());
        }
        for (OperateErrorInfo e : errors) {
            Object pk = Beans.get(e, "pkValue");
            Host.say("[operation error] " + Beans.get(e, "message") + (pk == null || Long.valueOf(0L).equals(pk) ? "" : " (record " + pk + ")"));
        }
    }
}

// Stand-in host: runs a form operation on a page (beforeDoOperation, the operation, afterDoOperation) and shows its result.
package kd.bos.stub.runner;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class FormOperations {
    private FormOperations() {
    }

    /**
     * Runs operation key on the page. Entity operations declared in the metadata's "operations" run through
     * OperationServiceHelper on the page's data; the page-only operations newentry, deleteentry, refresh and close
     * act on the page. Returns null when a plug-in cancels it in beforeDoOperation.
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
        OperationResult result = run(view, key, option);
        Host.say("[operation] " + key + (result.isSuccess() ? " succeeded" : " failed"));
        if (!result.isSuccess()) {
            show(result);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source);
        Beans.set(after, "operateKey", key);
        Beans.set(after, "operationResult", result);
        view.fire("afterDoOperation", after);
        return result;
    }

    private static OperationResult run(FormView view, String key, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject ops = view.meta().getJSONObject("operations");
        if (ops != null && ops.containsKey(key)) {
            DynamicObject data = view.model() == null ? null : view.model().getDataEntity();
            Object target = data != null ? new DynamicObject[] { data } : view.getSelectedRows().getPrimaryKeyValues();
            return OperationServiceHelper.executeOperate(key, view.getEntityId(), target, option);
        }
        FormModel model = view.model();
        String entry = model == null || model.entries().isEmpty() ? null : model.entries().keySet().iterator().next();
        switch (key) {
            case "newentry":
                model.createNewEntryRow(need(entry, key));
                break;
            case "deleteentry": {
                EntryGrid grid = view.getControl(need(entry, key));
                int[] rows = grid.getSelectRows();
                if (rows.length > 0) {
                    model.deleteEntryRows(entry, rows);
                }
                break;
            }
            case "refresh":
                if (model != null && model.getDataEntity() != null && isStored(model.getDataEntity())) {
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
        return result;
    }

    private static boolean isStored(DynamicObject obj) {
        Object pk = obj.getPkValue();
        return pk instanceof Number && ((Number) pk).longValue() != 0L;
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
            Host.say("[operation error] " + Beans.get(e, "message") + (pk == null ? "" : " (record " + pk + ")"));
        }
    }
}

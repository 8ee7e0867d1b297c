// Stand-in host: the platform's bill import; runs the bill plug-ins' import events and the entity's import plug-ins on each source row, then saves the accepted bills.
package kd.bos.stub.runner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataLoader;

public final class ImportHost {
    private ImportHost() {
    }

    /**
     * Imports the rows (a JSON array of records in the load command's shape) into entityId as the platform's import
     * does: the bill page's plug-ins get initImportData, then per row beforeImportData (may refuse); the import
     * operation's plug-ins (IImportPlugin) get beforeImportData(row, option, logs) (false refuses); the bill built
     * from the row is shown to afterImportData (may refuse); the accepted bills are saved through the "save"
     * operation; the import plug-ins get afterImportData(saved ids, logs). Returns the saved ids.
     */
    public static List<Object> run(String entityId, String json) {
        Object parsed = JSON.parse(json);
        JSONArray arr = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray(java.util.Collections.singletonList(parsed));
        List<Map<String, Object>> source = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            source.add(arr.getJSONObject(i));
        }
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entityId);
        p.setStatus(OperationStatus.ADDNEW);
        FormView bill = FormView.open(p, Host.current);
        if (bill == null) {
            throw new IllegalStateException("The bill " + entityId + " did not open for the import");
        }
        List<Object> saved = new ArrayList<>();
        try {
            List<IImportPlugin> importPlugins = new ArrayList<>();
            JSONObject importOp = OperationHost.operation(entityId, "import");
            if (importOp != null) {
                for (Object o : OperationHost.plugins(importOp)) {
                    importPlugins.add((IImportPlugin) o);
                }
            }
            Map<String, Object> option = new HashMap<>();
            option.put("importtype", "new");
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            bill.fire("initImportData", new InitImportDataEventArgs(bill, source));
            List<DynamicObject> accepted = new ArrayList<>();
            for (int i = 0; i < source.size(); i++) {
                Map<String, Object> row = source.get(i);
                BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(bill, row);
                bill.fire("beforeImportData", before);
                if (Boolean.TRUE.equals(Beans.get(before, "cancel"))) {
                    Host.say("[import] row " + i + " refused: " + Beans.get(before, "cancelMessage"));
                    continue;
                }
                List<ImportLogger.ImportLog> rowLogs = new ArrayList<>();
                boolean ok = true;
                for (IImportPlugin ip : importPlugins) {
                    if (!ip.beforeImportData(row, option, rowLogs)) {
                        ok = false;
                        break;
                    }
                }
                logs.addAll(rowLogs);
                if (!ok) {
                    Host.say("[import] row " + i + " refused: " + messages(rowLogs));
                    continue;
                }
                for (ImportLogger.ImportLog l : rowLogs) {
                    Host.say("[import log] " + l.getMessage());
                }
                DynamicObject obj = DataLoader.create(entityId, row instanceof JSONObject ? (JSONObject) row : new JSONObject(row));
                bill.model().bind(obj);
                ImportDataEventArgs after = new ImportDataEventArgs(bill);
                bill.fire("afterImportData", after);
                if (Boolean.TRUE.equals(Beans.get(after, "cancel"))) {
                    Host.say("[import] row " + i + " refused: " + Beans.get(after, "cancelMessages"));
                    continue;
                }
                accepted.add(obj);
            }
            if (!accepted.isEmpty()) {
                DynamicObject[] objs = accepted.toArray(new DynamicObject[0]);
                if (OperationHost.operation(entityId, "save") != null) {
                    OperationResult r = OperationHost.execute("save", entityId, objs, OperateOption.create());
                    saved.addAll(r.getSuccessPkIds());
                    for (OperateErrorInfo e : Beans.<List<OperateErrorInfo>>get(r, "errors")) {
                        String msg = Beans.get(e, "message");
                        logs.add(new ImportLogger.ImportLog(msg));
                        Host.say("[import] not saved: " + msg);
                    }
                } else {
                    SaveServiceHelper.save(objs);
                    for (DynamicObject o : objs) {
                        saved.add(o.getPkValue());
                    }
                }
            }
            int shown = logs.size();
            for (IImportPlugin ip : importPlugins) {
                ip.afterImportData(saved, logs);
            }
            for (ImportLogger.ImportLog l : logs.subList(shown, logs.size())) {
                Host.say("[import log] " + l.getMessage());
            }
            Host.say("[import] " + entityId + ": " + saved.size() + " of " + source.size() + " row(s) imported " + saved);
        } finally {
            bill.close();
        }
        return saved;
    }

    private static List<String> messages(List<ImportLogger.ImportLog> logs) {
        List<String> out = new ArrayList<>();
        for (ImportLogger.ImportLog l : logs) {
            out.add(l.getMessage());
        }
        return out;
    }
}

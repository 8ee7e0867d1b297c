// Stand-in host: the platform's operation service; runs the operation the entity's metadata binds to a key (plug-in events, validators, the work) and returns its result.
package kd.bos.stub.runner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Db;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public final class OperationHost {
    private OperationHost() {
    }

    /** The metadata entry of an operation ({"type": ..., "plugins": [...]}), or null when the entity has no such operation. */
    public static JSONObject operation(String entityId, String opKey) {
        JSONObject meta = Meta.json(entityId);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(opKey);
    }

    /** The operation plug-ins bound to the operation, created anew. */
    static List<Object> plugins(JSONObject op) {
        List<Object> out = new ArrayList<>();
        JSONArray names = op.getJSONArray("plugins");
        if (names == null) {
            return out;
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        for (Object name : names) {
            try {
                out.add(Class.forName(String.valueOf(name), true, cl == null ? OperationHost.class.getClassLoader() : cl)
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + name + ": " + e, e);
            }
        }
        return out;
    }

    /**
     * Runs operation opKey of entityId on the records (DynamicObject[] as they are, or primary keys loaded from the
     * database): onPreparePropertys, onAddValidators, the validators, beforeExecuteOperationTransaction, then in one
     * transaction beginOperationTransaction, the work of the operation's type and endOperationTransaction, then
     * onReturnOperation. A record a validator names is not processed further.
     */
    public static OperationResult execute(String opKey, String entityId, Object target, OperateOption option) {
        JSONObject op = operation(entityId, opKey);
        if (op == null) {
            throw new kd.bos.exception.KDBizException(String.format(ResManager.loadKDString("操作%1$s在%2$s上不存在。", "OperationHost_0", "bos-stubs"), opKey, entityId));
        }
        String type = op.getString("type") == null ? "donothing" : op.getString("type");
        OperationResult result = new OperationResult();
        List<DynamicObject> data = new ArrayList<>();
        if (target instanceof DynamicObject[]) {
            data.addAll(Arrays.asList((DynamicObject[]) target));
        } else if (target != null) {
            Object[] pks = target instanceof Object[] ? (Object[]) target : ((java.util.Collection<?>) target).toArray();
            DynamicObject[] loaded = BusinessDataServiceHelper.load(pks, entityId);
            data.addAll(Arrays.asList(loaded));
            if (loaded.length < pks.length) {
                List<Object> found = new ArrayList<>();
                for (DynamicObject o : loaded) {
                    found.add(String.valueOf(o.getPkValue()));
                }
                for (Object pk : pks) {
                    if (!found.contains(String.valueOf(pk))) {
                        error(result, pk, String.format(ResManager.loadKDString("数据%s不存在或已被删除。", "OperationHost_1", "bos-stubs"), pk));
                    }
                }
            }
        }
        if ("submit".equals(type) || "audit".equals(type) || "unaudit".equals(type)) {
            // These operations work on stored records: a record never saved (a new bill's page data) is refused.
            data.removeIf(o -> {
                boolean stored = !kd.bos.stub.Values.isEmptyId(o.getPkValue()) && QueryServiceHelper.exists(entityId, o.getPkValue());
                if (!stored) {
                    error(result, null, ResManager.loadKDString("数据尚未保存，请先保存再执行此操作。", "OperationHost_2", "bos-stubs"));
                }
                return !stored;
            });
        }
        List<Object> plugins = plugins(op);
        for (Object p : plugins) {
            Beans.set(p, "operationResult", result);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(opKey);
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(opKey);
        for (Object p : plugins) {
            ((AbstractOperationServicePlugIn) p).onPreparePropertys(prepare);
        }
        for (Object p : plugins) {
            ((AbstractOperationServicePlugIn) p).onAddValidators(addValidators);
        }
        Map<DynamicObject, Boolean> failed = new IdentityHashMap<>();
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (DynamicObject o : data) {
            valid.add(new ExtendedDataEntity(o));
        }
        for (AbstractValidator v : addValidators.getValidators()) {
            if (valid.isEmpty()) {
                break;
            }
            Beans.set(v, "dataEntities", valid.toArray(new ExtendedDataEntity[0]));
            Beans.set(v, "operateKey", opKey);
            Beans.set(v, "errors", (java.util.function.BiConsumer<ExtendedDataEntity, String>) (e, msg) -> {
                DynamicObject o = e == null ? null : e.getDataEntity();
                error(result, o == null ? null : o.getPkValue(), msg);
                if (o != null) {
                    failed.put(o, Boolean.TRUE);
                }
            });
            v.validate();
            valid.removeIf(e -> failed.containsKey(e.getDataEntity()));
        }
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, data.toArray(new DynamicObject[0]), valid);
        for (Object p : plugins) {
            ((AbstractOperationServicePlugIn) p).beforeExecuteOperationTransaction(before);
        }
        List<DynamicObject> work = new ArrayList<>();
        for (ExtendedDataEntity e : before.getValidExtDataEntities()) {
            work.add(e.getDataEntity());
        }
        if (!work.isEmpty()) {
            DynamicObject[] objs = work.toArray(new DynamicObject[0]);
            if ("save".equals(type) || "import".equals(type)) {
                number(entityId, objs);
            }
            Db.begin();
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, opKey, objs);
                for (Object p : plugins) {
                    ((AbstractOperationServicePlugIn) p).beginOperationTransaction(begin);
                }
                work(op, type, entityId, objs);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, opKey, objs);
                for (Object p : plugins) {
                    ((AbstractOperationServicePlugIn) p).endOperationTransaction(end);
                }
                for (DynamicObject o : objs) {
                    result.getSuccessPkIds().add(o.getPkValue());
                }
            } catch (RuntimeException ex) {
                Db.markRollback();
                result.getSuccessPkIds().clear();
                error(result, null, ex.getMessage() == null ? ex.toString() : ex.getMessage());
            } finally {
                Db.end();
            }
        }
        ReturnOperationArgs ret = new ReturnOperationArgs(opKey);
        for (Object p : plugins) {
            ((AbstractOperationServicePlugIn) p).onReturnOperation(ret);
        }
        return result;
    }

    private static void error(OperationResult result, Object pk, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setLevel(ErrorLevel.Error);
        info.setMessage(message);
        info.setPkValue(pk instanceof Number ? ((Number) pk).longValue() : null);
        result.addErrorInfo(info);
    }

    /** Gives records without a bill number one from the entity's coding rule. */
    private static void number(String entityId, DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            if (o.containsProperty("billno") && (o.getString("billno") == null || o.getString("billno").trim().isEmpty())) {
                o.set("billno", CodeRuleServiceHelper.getNumber(entityId, o, null));
            }
        }
    }

    /** The work of an operation type on the records that passed validation. */
    private static void work(JSONObject op, String type, String entityId, DynamicObject[] objs) {
        Long user = RequestContext.get().getCurrUserId();
        Date now = new Date();
        switch (type) {
            case "save":
            case "import":
                for (DynamicObject o : objs) {
                    boolean isNew = !o.getDataEntityState().getFromDatabase();
                    if (isNew) {
                        setIfPresent(o, "creator", user);
                        setIfPresent(o, "createtime", now);
                    }
                    setIfPresent(o, "modifier", user);
                    setIfPresent(o, "modifytime", now);
                }
                SaveServiceHelper.save(objs);
                break;
            case "submit":
                status(objs, "B");
                SaveServiceHelper.save(objs);
                break;
            case "audit":
                audit(objs, "C", user, now);
                break;
            case "unaudit":
                audit(objs, "A", null, null);
                break;
            case "delete": {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject o : objs) {
                    pks.add(o.getPkValue());
                }
                Store.delete(Meta.type(entityId), pks);
                break;
            }
            case "statusconvert":
                // the status field the operation names takes the operation's value
                for (DynamicObject o : objs) {
                    o.set(op.getString("field"), op.getString("value"));
                }
                SaveServiceHelper.save(objs);
                break;
            case "donothing":
                break;
            default:
                throw new IllegalArgumentException("Unknown operation type '" + type + "' in the metadata of " + entityId);
        }
    }

    /** Sets the bill status, the auditor and the audit date, and saves the records. */
    private static void audit(DynamicObject[] objs, String status, Long auditor, Date auditDate) {
        status(objs, status);
        for (DynamicObject o : objs) {
            setIfPresent(o, "auditor", auditor);
            setIfPresent(o, "auditdate", auditDate);
        }
        SaveServiceHelper.save(objs);
    }

    private static void status(DynamicObject[] objs, String status) {
        for (DynamicObject o : objs) {
            setIfPresent(o, "billstatus", status);
        }
    }

    private static void setIfPresent(DynamicObject o, String field, Object value) {
        if (o.containsProperty(field)) {
            o.set(field, value);
        }
    }
}

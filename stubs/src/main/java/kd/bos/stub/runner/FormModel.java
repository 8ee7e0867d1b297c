// Stand-in host: the model of a page over one DynamicObject of its entity; setValue raises propertyChanged on the page's plug-ins.
package kd.bos.stub.runner;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel extends BillModel {
    /** A field of the page's entity: its type, referenced entity and the entry path it sits in (empty for the header). */
    public static final class FieldInfo {
        public final String name;
        public final String type;
        public final String ref;
        public final List<String> entries;

        FieldInfo(String name, String type, String ref, List<String> entries) {
            this.name = name;
            this.type = type;
            this.ref = ref;
            this.entries = entries;
        }

        public boolean isBasedata() {
            return "basedata".equals(type) || "org".equals(type) || "user".equals(type);
        }
    }

    private final FormView view;
    private final String entityId;
    private final Map<String, FieldInfo> fields = new LinkedHashMap<>();
    private final Map<String, List<String>> entries = new LinkedHashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private Object pk;
    private int init;
    private boolean changed;

    FormModel(FormView view, String entityId, JSONObject meta) {
        this.view = view;
        this.entityId = entityId;
        collect(meta, new ArrayList<>());
    }

    private void collect(JSONObject js, List<String> path) {
        JSONObject fs = js.getJSONObject("fields");
        if (fs != null) {
            for (String k : fs.keySet()) {
                JSONObject f = fs.get(k) instanceof JSONObject ? fs.getJSONObject(k) : new JSONObject();
                String type = f.getString("type") == null ? "text" : f.getString("type");
                String ref = f.getString("ref");
                if (ref == null) {
                    ref = "org".equals(type) ? "bos_org" : "user".equals(type) ? "bos_user" : null;
                }
                fields.putIfAbsent(k, new FieldInfo(k, type, ref, path));
            }
        }
        JSONObject es = js.getJSONObject("entries");
        if (es != null) {
            for (String k : es.keySet()) {
                List<String> sub = new ArrayList<>(path);
                sub.add(k);
                entries.put(k, sub);
                collect(es.getJSONObject(k), sub);
            }
        }
    }

    /** Binds the page to its data object (new or loaded). */
    void bind(DynamicObject obj) {
        this.data = obj;
        this.pk = obj == null ? null : obj.getPkValue();
        this.changed = false;
        currentRows.clear();
    }

    public FieldInfo field(String name) {
        return fields.get(name);
    }

    public Map<String, FieldInfo> fields() {
        return fields;
    }

    /** The entries from the header down to this entry, or null when it is not an entry. */
    public List<String> entryPath(String entry) {
        return entries.get(entry);
    }

    public Map<String, List<String>> entries() {
        return entries;
    }

    private FieldInfo need(String name) {
        FieldInfo f = fields.get(name);
        if (f == null && data != null && data.containsProperty(name)) {
            f = new FieldInfo(name, "text", null, new ArrayList<>());
        }
        FieldInfo ref = f == null && name.endsWith("_id") ? fields.get(name.substring(0, name.length() - 3)) : null;
        if (ref != null && ref.isBasedata()) {
            // the id of a base-data field: "org_id" reads and sets the id of "org"
            f = new FieldInfo(name, "long", null, ref.entries);
        }
        if (f == null) {
            throw new IllegalArgumentException("Field '" + name + "' is not in the metadata of " + entityId);
        }
        return f;
    }

    private String entryOf(FieldInfo f) {
        return f.entries.isEmpty() ? null : f.entries.get(f.entries.size() - 1);
    }

    /** The object holding a field's value: the header or the entry row. */
    private DynamicObject holder(FieldInfo f, int row) {
        String entry = entryOf(f);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row < 0 || row >= rows.size()) {
            throw new IndexOutOfBoundsException("Row " + row + " of " + entry + " (it has " + rows.size() + " rows)");
        }
        return rows.get(row);
    }

    // ---- values

    @Override
    public Object getValue(String name) {
        FieldInfo f = need(name);
        String entry = entryOf(f);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        FieldInfo f = need(name);
        return entryOf(f) == null ? data.get(name) : holder(f, row).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        FieldInfo f = need(name);
        String entry = entryOf(f);
        setValue(name, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        FieldInfo f = need(name);
        DynamicObject target = holder(f, row);
        Object old = target.get(name);
        Object now = convert(f, value);
        if ("mulbasedata".equals(f.type)) {
            // The old selection stays as it was; the new one is the field's collection of items (fbasedataid).
            DynamicObjectCollection was = new DynamicObjectCollection(((DynamicObjectCollection) old).getItemType(), target);
            was.addAll((DynamicObjectCollection) old);
            old = was;
            if (mulIds(was).equals(mulIds((List<?>) now))) {
                return;
            }
        }
        if (same(old, now)) {
            return;
        }
        target.set(name, now);
        if ("mulbasedata".equals(f.type)) {
            now = target.get(name);
        }
        changed = true;
        String entry = entryOf(f);
        Host.say("  " + (entry == null ? "" : entry + "[" + row + "].") + name + " = " + Host.show(now));
        if (init > 0) {
            return;
        }
        ChangeData cd = new ChangeData();
        Beans.set(cd, "dataEntity", target);
        Beans.set(cd, "rowIndex", entry == null ? 0 : row);
        Beans.set(cd, "oldValue", old);
        Beans.set(cd, "newValue", now);
        PropertyChangedArgs args = new PropertyChangedArgs(view);
        Beans.set(args, "changeSet", new ChangeData[] { cd });
        Beans.set(args, "property", property(f, target));
        view.fire("propertyChanged", args);
    }

    private IDataEntityProperty property(FieldInfo f, DynamicObject target) {
        Object p = target.getDataEntityType().getProperty(f.name);
        if (p == null) {
            throw new IllegalStateException("The entity type of " + entityId + " has no property " + f.name);
        }
        return (IDataEntityProperty) p;
    }

    /** The referenced ids of a multi-select value: items (fbasedataid), base data or ids. */
    private static List<Object> mulIds(java.util.Collection<?> items) {
        List<Object> ids = new ArrayList<>();
        for (Object o : items) {
            DynamicObject d = o instanceof DynamicObject ? (DynamicObject) o : null;
            Object id = d == null ? o : d.containsProperty("fbasedataid") ? d.get("fbasedataid_id") : d.getPkValue();
            ids.add(id instanceof Number ? (Object) ((Number) id).longValue() : id);
        }
        return ids;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** The value as the field stores it: base data loaded by id, numbers, dates and booleans parsed. */
    Object convert(FieldInfo f, Object v) {
        if (v instanceof String && ((String) v).isEmpty() && !"text".equals(f.type) && !"combo".equals(f.type)) {
            v = null;
        }
        switch (f.type) {
            case "basedata":
            case "org":
            case "user":
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                Object id = v instanceof String && ((String) v).matches("-?\\d+") ? Long.valueOf((String) v) : v;
                if (id instanceof Number && ((Number) id).longValue() == 0L) {
                    return null;
                }
                return BusinessDataServiceHelper.loadSingle(id instanceof Integer ? Long.valueOf((Integer) id) : id, f.ref);
            case "decimal":
                if (v == null) {
                    return BigDecimal.ZERO;
                }
                return v instanceof BigDecimal ? v : new BigDecimal(String.valueOf(v).trim());
            case "int":
                return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(String.valueOf(v).trim());
            case "long":
                return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(String.valueOf(v).trim());
            case "boolean":
                return v == null ? Boolean.FALSE : v instanceof Boolean ? v : "true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v));
            case "date":
                if (v == null || v instanceof Date) {
                    return v;
                }
                try {
                    String s = String.valueOf(v).trim();
                    return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("Not a date for " + f.name + ": " + v, e);
                }
            case "mulbasedata": {
                // Multi-select base data: ids as a collection, an array or "id,id,..." text (the record stores one row per id).
                java.util.Collection<?> items = v == null ? java.util.Collections.emptyList()
                        : v instanceof java.util.Collection ? (java.util.Collection<?>) v
                        : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v)
                        : java.util.Arrays.asList(String.valueOf(v).split(","));
                List<Object> ids = new ArrayList<>();
                for (Object o : items) {
                    String s = o == null ? "" : String.valueOf(o).trim();
                    if (o instanceof DynamicObject && !((DynamicObject) o).containsProperty("fbasedataid")) {
                        ids.add(((DynamicObject) o).getPkValue());
                    } else if (o instanceof DynamicObject || o instanceof Number) {
                        ids.add(o);
                    } else if (s.matches("-?\\d+")) {
                        ids.add(Long.valueOf(s));
                    }
                }
                return ids;
            }
            case "text":
            case "combo":
                return v == null ? null : String.valueOf(v);
            default:
                return v;
        }
    }

    // ---- entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        List<String> path = entries.get(entry);
        if (path == null) {
            throw new IllegalArgumentException("Entry '" + entry + "' is not in the metadata of " + entityId);
        }
        DynamicObject owner = data;
        for (int i = 0; i < path.size() - 1; i++) {
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(path.get(i));
            int cur = getEntryCurrentRowIndex(path.get(i));
            if (cur < 0) {
                return new DynamicObjectCollection();
            }
            owner = rows.get(cur);
        }
        return owner.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryEntity(entry).size();
        Integer cur = currentRows.get(entry);
        if (cur == null || cur >= size) {
            return size > 0 ? (cur == null ? 0 : size - 1) : -1;
        }
        return cur;
    }

    /** Moves the focus to a row (the user clicking into it). */
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] idx = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            idx[i] = rows.size() - 1;
            if (row.containsProperty("seq")) {
                row.set("seq", idx[i] + 1);
            }
            added[i] = Beans.set(Beans.set(new RowDataEntity(), "rowIndex", idx[i]), "dataEntity", row);
        }
        changed = true;
        if (count > 0) {
            Host.say("  " + entry + ": row" + (count > 1 ? "s " + Arrays.toString(idx) : " " + idx[0]) + " added");
            // Only the added rows are set on the afterAddRow arguments here, not the entry they
            // belong to. The platform's AfterAddRowEventArgs also carries that entry
            // (getEntryProp), so a plug-in that checks which entry grew gets no entry from this
            // model.
            if (init == 0) {
                // the row the user was on is still the current row while afterAddRow runs; the focus moves to the new row after it
                view.fire("afterAddRow", Beans.set(new AfterAddRowEventArgs(view), "rowDataEntities", added));
            }
            currentRows.put(entry, idx[count - 1]);
        }
        return idx;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] { row });
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            coll.remove(sorted[i]);
        }
        for (int i = 0; i < coll.size(); i++) {
            if (coll.get(i).containsProperty("seq")) {
                coll.get(i).set("seq", i + 1);
            }
        }
        changed = true;
        Host.say("  " + entry + ": rows " + Arrays.toString(sorted) + " deleted");
        // The afterDeleteRow arguments are raised here with neither the entry nor the deleted row
        // indexes set. The platform's AfterDeleteRowEventArgs carries both (getEntryProp,
        // getRowIndexs), so plug-ins reading them see nothing here.
        if (init == 0 && sorted.length > 0) {
            view.fire("afterDeleteRow", new AfterDeleteRowEventArgs(view));
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        DynamicObjectCollection coll = getEntryEntity(entry);
        if (coll.isEmpty()) {
            return;
        }
        int[] all = new int[coll.size()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        deleteEntryRows(entry, all);
    }

    /**
     * The new data's defaults the platform sets before afterCreateNewData, raising no events: a header base-data
     * field's "default" (an id, or "currentorg": the org the user works in) and an entry's "rows" (empty rows).
     */
    void applyDefaults(JSONObject meta) {
        beginInit();
        JSONObject fs = meta.getJSONObject("fields");
        for (String k : fs == null ? java.util.Collections.<String>emptySet() : fs.keySet()) {
            Object def = fs.get(k) instanceof JSONObject ? fs.getJSONObject(k).get("default") : null;
            if (def != null && field(k).isBasedata()) {
                setValue(k, "currentorg".equals(def) ? kd.bos.context.RequestContext.get().getOrgId() : def);
            }
        }
        if (meta.getBooleanValue("numberOnNew") && field("billno") != null) {
            // The bill's code rule gives the number when the bill is created (not only on save).
            setValue("billno", kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(entityId, data, null));
        }
        JSONObject es = meta.getJSONObject("entries");
        for (String k : es == null ? java.util.Collections.<String>emptySet() : es.keySet()) {
            int rows = es.getJSONObject(k).getIntValue("rows");
            if (rows > 0) {
                batchCreateNewEntryRow(k, rows);
            }
        }
        endInit();
        changed = false;
    }

    // ---- data and state

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(Object value) {
        changed = Boolean.TRUE.equals(value);
    }

    @Override
    public DynamicObject getDataEntity() {
        // Before the data is created or loaded (initialize, registerListener) a blank record, as plug-ins read it there.
        return data != null ? data : BusinessDataServiceHelper.newDynamicObject(entityId);
    }

    /**
     * This override ignores includeEntries and returns the same object as getDataEntity(). The
     * platform's model uses the flag to decide whether entry rows are included. Here the entries
     * are always those already held in memory.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return getDataEntity();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public void setPKValue(Object value) {
        this.pk = value;
    }

    @Override
    public void load(Object value) {
        bind(BusinessDataServiceHelper.loadSingle(value == null ? pk : value, entityId));
        view.fire("afterLoadData", new EventObject(view));
    }

    /** The header and entry values as lines "field = value" (entries as entry[row].field). */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (FieldInfo f : fields.values()) {
            if (f.entries.isEmpty()) {
                lines.add(f.name + " = " + Host.show(data.get(f.name)));
            }
        }
        for (String entry : entries.keySet()) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            lines.add(entry + ": " + rows.size() + " row(s)");
            for (int i = 0; i < rows.size(); i++) {
                StringBuilder sb = new StringBuilder("  [" + i + "]");
                for (FieldInfo f : fields.values()) {
                    if (!f.entries.isEmpty() && entry.equals(entryOf(f)) && !"seq".equals(f.name)) {
                        sb.append(' ').append(f.name).append('=').append(Host.show(rows.get(i).get(f.name)));
                    }
                }
                lines.add(sb.toString());
            }
        }
        return lines;
    }
}

// Stand-in for the platform's object persistence: loads, saves and deletes DynamicObjects (header, entries, sub-entries, multi-references) in the H2 tables.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;

/**
 * Loads, saves and deletes DynamicObjects in the tables named by their entity metadata, sending
 * all SQL through Db. load queries header rows by fid in chunks of 500 ids and fills each property
 * from the column matching its alias. loadChildren then recursively attaches entry rows, ordered
 * by parent column, fseq and key, and multi-reference rows. The result follows the order of the
 * requested ids, and ids with no row are dropped. save gives empty ids generated values, updates
 * or inserts the header, then deletes and rewrites every entry and multi-reference row. Saving
 * more than one object runs in a single Db transaction that is marked for rollback on a runtime
 * exception. delete removes child rows before header rows.
 */
public final class Store {
    private Store() {
    }

    /** The record id of entity, or null when absent. */
    public static DynamicObject loadRef(String entity, Object id) {
        if (entity == null || Values.isEmptyId(id)) {
            return null;
        }
        MainEntityType t = Meta.type(entity);
        if (t.getTableName() == null) {
            return null;
        }
        List<DynamicObject> l = load(t, java.util.Collections.singletonList(id));
        return l.isEmpty() ? null : l.get(0);
    }

    /** The records with these ids, in the order of the ids (missing ones left out). */
    public static List<DynamicObject> load(MainEntityType t, Collection<?> ids) {
        List<DynamicObject> out = new ArrayList<>();
        if (ids.isEmpty() || t.getTableName() == null) {
            return out;
        }
        Db.ensure(t);
        List<Object> keys = new ArrayList<>();
        boolean textKey = "text".equals(t.getPrimaryKey().getFieldType());
        for (Object id : ids) {
            keys.add(textKey ? Values.toStr(Values.normalizeId(id)) : Values.normalizeId(id));
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (List<Object> chunk : chunks(keys)) {
            Db.Result r = Db.query("SELECT * FROM " + t.getTableName() + " WHERE fid IN (" + marks(chunk.size()) + ")", chunk.toArray());
            for (Object[] row : r.rows) {
                DynamicObject o = new DynamicObject(t);
                fill(o, t, r, row);
                byId.put(o.getPkValue(), o);
            }
        }
        List<DynamicObject> found = new ArrayList<>(byId.values());
        loadChildren(t, found);
        for (Object k : keys) {
            DynamicObject o = byId.get(k);
            if (o != null) {
                o.getDataEntityState().setFromDatabase(true);
                out.add(o);
            }
        }
        return out;
    }

    private static List<List<Object>> chunks(List<Object> keys) {
        List<List<Object>> out = new ArrayList<>();
        for (int i = 0; i < keys.size(); i += 500) {
            out.add(keys.subList(i, Math.min(keys.size(), i + 500)));
        }
        return out;
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    private static void fill(DynamicObject o, DynamicObjectType t, Db.Result r, Object[] row) {
        Map<String, Integer> idx = new HashMap<>();
        for (int i = 0; i < r.labels.length; i++) {
            idx.put(r.labels[i].toLowerCase(), i);
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp || p instanceof MulBasedataProp || p.getAlias() == null) {
                continue;
            }
            Integer i = idx.get(p.getAlias().toLowerCase());
            if (i == null) {
                continue;
            }
            Object v = row[i];
            if (p instanceof BasedataProp) {
                o.set(p.getName(), Values.isEmptyId(v) ? null : v);
            } else {
                o.set(p.getName(), v);
            }
        }
    }

    private static void loadChildren(DynamicObjectType t, List<DynamicObject> owners) {
        if (owners.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : owners) {
            byId.put(o.getPkValue(), o);
        }
        List<Object> ids = new ArrayList<>(byId.keySet());
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof EntryProp) {
                EntityType et = (EntityType) ((EntryProp) ip).getDynamicCollectionItemPropertyType();
                String pc = et.getParentColumn();
                List<DynamicObject> rows = new ArrayList<>();
                for (List<Object> chunk : chunks(ids)) {
                    Db.Result r = Db.query("SELECT * FROM " + et.getTableName() + " WHERE " + pc + " IN (" + marks(chunk.size()) + ") ORDER BY " + pc + ", fseq, "
                            + et.getPrimaryKey().getAlias(), chunk.toArray());
                    int pi = indexOf(r, pc);
                    for (Object[] row : r.rows) {
                        DynamicObject owner = byId.get(row[pi]);
                        if (owner == null) {
                            continue;
                        }
                        DynamicObjectCollection c = owner.getDynamicObjectCollection(ip.getName());
                        DynamicObject e = new DynamicObject(et);
                        fill(e, et, r, row);
                        c.add(e);
                        rows.add(e);
                    }
                }
                loadChildren(et, rows);
            } else if (ip instanceof MulBasedataProp) {
                MulBasedataProp mp = (MulBasedataProp) ip;
                for (List<Object> chunk : chunks(ids)) {
                    Db.Result r = Db.query("SELECT fpkid, fid, fbasedataid FROM " + mp.getItemType().getTableName() + " WHERE fid IN (" + marks(chunk.size())
                            + ") ORDER BY fid, fpkid", chunk.toArray());
                    for (Object[] row : r.rows) {
                        DynamicObject owner = byId.get(row[1]);
                        if (owner == null) {
                            continue;
                        }
                        DynamicObject item = owner.getDynamicObjectCollection(mp.getName()).addNew();
                        item.set("pkid", row[0]);
                        item.set("fbasedataid", Values.isEmptyId(row[2]) ? null : row[2]);
                    }
                }
            }
        }
    }

    private static int indexOf(Db.Result r, String col) {
        for (int i = 0; i < r.labels.length; i++) {
            if (r.labels[i].equalsIgnoreCase(col)) {
                return i;
            }
        }
        throw new IllegalStateException("Column " + col + " missing");
    }

    /** Inserts or updates the objects with their entries; new objects and rows get ids. */
    public static void save(DynamicObject[] objs) {
        boolean own = objs.length > 1;
        if (own) {
            Db.begin();
        }
        try {
            for (DynamicObject o : objs) {
                save(o);
            }
        } catch (RuntimeException e) {
            if (own) {
                Db.markRollback();
            }
            throw e;
        } finally {
            if (own) {
                Db.end();
            }
        }
    }

    public static void save(DynamicObject o) {
        if (!(o.getDataEntityType() instanceof MainEntityType)) {
            throw new IllegalArgumentException("Only entity objects can be saved, not " + o.getDataEntityType());
        }
        MainEntityType t = (MainEntityType) o.getDataEntityType();
        if (t.getTableName() == null) {
            throw new IllegalArgumentException("Entity " + t.getName() + " has no table");
        }
        Db.ensure(t);
        if (Values.isEmptyId(o.getPkValue())) {
            o.set("id", ID.genLongId());
        }
        if (t.getProperty("masterid") != null && Values.isEmptyId(o.get("masterid") instanceof DynamicObject
                ? ((DynamicObject) o.get("masterid")).getPkValue() : t.getProperty("masterid") instanceof BasedataProp ? o.get("masterid_id") : o.get("masterid"))) {
            o.set("masterid", o.getPkValue());
        }
        writeRow(t, o, "fid", null, null);
        o.getDataEntityState().setFromDatabase(true);
    }

    private static void writeRow(DynamicObjectType t, DynamicObject o, String pkCol, String parentCol, Object parentId) {
        Object id = o.getPkValue();
        boolean exists = !Db.query("SELECT 1 FROM " + t.getTableName() + " WHERE " + pkCol + " = ?", id).rows.isEmpty();
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (parentCol != null) {
            cols.add(parentCol);
            vals.add(parentId);
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isPrimaryKey() || p instanceof EntryProp || p instanceof MulBasedataProp || p.getAlias() == null) {
                continue;
            }
            if (p.getAlias().equalsIgnoreCase(parentCol)) {
                continue;
            }
            Object v = p instanceof BasedataProp ? Values.normalizeId(o.get(p.getName() + "_id")) : o.get(p.getName());
            if (v == null && !"date".equals(p.getFieldType())) {
                v = p instanceof BasedataProp ? (Object) 0L : Values.defaultOf(p.getFieldType());
            }
            if (v instanceof String && p instanceof BasedataProp && !Meta.textKeyed(((BasedataProp) p).getBaseEntityId())) {
                throw new IllegalArgumentException("Entity " + t.getName() + ": reference " + p.getName() + " holds a non-numeric id '" + v + "'");
            }
            cols.add(p.getAlias());
            vals.add(Values.toSql(v));
        }
        if (exists) {
            if (!cols.isEmpty()) {
                StringBuilder sb = new StringBuilder("UPDATE ").append(t.getTableName()).append(" SET ");
                for (int i = 0; i < cols.size(); i++) {
                    sb.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
                }
                sb.append(" WHERE ").append(pkCol).append(" = ?");
                vals.add(id);
                Db.execute(sb.toString(), vals.toArray());
            }
        } else {
            cols.add(0, pkCol);
            vals.add(0, id);
            Db.execute("INSERT INTO " + t.getTableName() + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")", vals.toArray());
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof EntryProp) {
                EntityType et = (EntityType) ((EntryProp) ip).getDynamicCollectionItemPropertyType();
                deleteChildRows(et, java.util.Collections.singletonList(id));
                int seq = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(ip.getName())) {
                    seq++;
                    if (Values.isEmptyId(row.getPkValue())) {
                        row.set("id", ID.genLongId());
                    }
                    if (row.getDynamicObjectType() != null && row.getDynamicObjectType().getProperty("seq") != null && Values.toLong(row.get("seq")) == 0L) {
                        row.set("seq", seq);
                    }
                    writeRow(et, row, et.getPrimaryKey().getAlias(), et.getParentColumn(), id);
                }
            } else if (ip instanceof MulBasedataProp) {
                String mt = ((MulBasedataProp) ip).getItemType().getTableName();
                Db.execute("DELETE FROM " + mt + " WHERE fid = ?", id);
                for (DynamicObject item : o.getDynamicObjectCollection(ip.getName())) {
                    Object ref = item.getDynamicObjectType() == null ? item.get("fbasedataid") : item.get("fbasedataid_id");
                    if (ref instanceof DynamicObject) {
                        ref = ((DynamicObject) ref).getPkValue();
                    }
                    if (Values.isEmptyId(item.getPkValue())) {
                        item.set("pkid", ID.genLongId());
                    }
                    Db.execute("INSERT INTO " + mt + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)", item.getPkValue(), id, Values.normalizeId(ref == null ? 0L : ref));
                }
            }
        }
        o.getDataEntityState().setFromDatabase(true);
    }

    /** Deletes the rows of entry type et (and their children) whose parent is among ids. */
    private static void deleteChildRows(EntityType et, List<Object> parentIds) {
        if (parentIds.isEmpty()) {
            return;
        }
        String pkCol = et.getPrimaryKey().getAlias();
        List<Object> rowIds = new ArrayList<>();
        for (List<Object> chunk : chunks(parentIds)) {
            for (Object[] r : Db.query("SELECT " + pkCol + " FROM " + et.getTableName() + " WHERE " + et.getParentColumn() + " IN (" + marks(chunk.size()) + ")",
                    chunk.toArray()).rows) {
                rowIds.add(r[0]);
            }
        }
        deleteChildren(et, rowIds);
        for (List<Object> chunk : chunks(rowIds)) {
            Db.execute("DELETE FROM " + et.getTableName() + " WHERE " + pkCol + " IN (" + marks(chunk.size()) + ")", chunk.toArray());
        }
    }

    private static void deleteChildren(DynamicObjectType t, List<Object> ids) {
        if (ids.isEmpty()) {
            return;
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            if (ip instanceof EntryProp) {
                deleteChildRows((EntityType) ((EntryProp) ip).getDynamicCollectionItemPropertyType(), ids);
            } else if (ip instanceof MulBasedataProp) {
                for (List<Object> chunk : chunks(ids)) {
                    Db.execute("DELETE FROM " + ((MulBasedataProp) ip).getItemType().getTableName() + " WHERE fid IN (" + marks(chunk.size()) + ")", chunk.toArray());
                }
            }
        }
    }

    /** Deletes the records with these ids, with their entries. */
    public static int delete(MainEntityType t, Collection<?> ids) {
        if (t.getTableName() == null || ids.isEmpty()) {
            return 0;
        }
        Db.ensure(t);
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            keys.add(Values.normalizeId(id));
        }
        deleteChildren(t, keys);
        int n = 0;
        for (List<Object> chunk : chunks(keys)) {
            n += Db.execute("DELETE FROM " + t.getTableName() + " WHERE fid IN (" + marks(chunk.size()) + ")", chunk.toArray());
        }
        return n;
    }
}

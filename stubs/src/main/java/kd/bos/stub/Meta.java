// Stand-in for the platform's metadata store: reads metadata/<id>.json from the classpath and builds entity types.
package kd.bos.stub;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();

    private Meta() {
    }

    /** The metadata JSON of an entity or form, or null when there is no metadata/<id>.json. */
    public static JSONObject json(String id) {
        if (id == null) {
            return null;
        }
        JSONObject cached = JSONS.get(id);
        if (cached != null) {
            return cached;
        }
        String path = "metadata/" + id + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = Meta.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            JSONObject obj = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONS.put(id, obj);
            return obj;
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }

    /** The entity type of id; throws when no metadata exists. */
    public static MainEntityType type(String id) {
        MainEntityType t = TYPES.get(id);
        if (t != null) {
            return t;
        }
        JSONObject js = json(id);
        if (js == null) {
            throw new IllegalArgumentException("No metadata for entity '" + id + "' (metadata/" + id + ".json not on the classpath)");
        }
        t = build(id, js);
        MainEntityType prev = TYPES.putIfAbsent(id, t);
        return prev != null ? prev : t;
    }

    public static boolean exists(String id) {
        return TYPES.containsKey(id) || json(id) != null;
    }

    private static MainEntityType build(String id, JSONObject js) {
        String kind = js.getString("kind");
        if (kind == null) {
            kind = "bill";
        }
        MainEntityType t = "bill".equals(kind) ? new BillEntityType(id) : new MainEntityType(id, kind);
        String table = js.getString("table");
        if (table == null && ("bill".equals(kind) || "base".equals(kind))) {
            table = "t_" + id;
        }
        t.setTableName(table);
        if (js.getString("name") != null) {
            t.setDisplayName(new LocaleString(js.getString("name")));
        }
        // "id": {"type": "text"} keys the records by text (bos_entityobject: the entity number)
        JSONObject fs = js.getJSONObject("fields");
        boolean textKey = fs != null && fs.get("id") instanceof JSONObject && "text".equals(fs.getJSONObject("id").getString("type"));
        DynamicProperty pk = new DynamicProperty("id", "fid", textKey ? "text" : "long");
        pk.setPrimaryKey(true);
        t.addProperty(pk);
        addFields(t, fs, table);
        addEntries(t, js.getJSONObject("entries"), table == null ? "t_" + id : table, false);
        return t;
    }

    private static void addFields(DynamicObjectType t, JSONObject fields, String ownerTable) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String key = e.getKey();
            if (t.getProperties().containsKey(key) && !"id".equals(key)) {
                continue;
            }
            JSONObject f = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            if ("id".equals(key)) {
                continue;
            }
            String type = f.getString("type");
            if (type == null) {
                type = "text";
            }
            String column = f.getString("column");
            DynamicProperty p;
            switch (type) {
                case "basedata":
                case "user":
                case "org": {
                    String ref = f.getString("ref");
                    if (ref == null) {
                        ref = "user".equals(type) ? "bos_user" : "org".equals(type) ? "bos_org" : null;
                    }
                    p = new BasedataProp(key, column == null ? "f" + key + "id" : column, ref);
                    break;
                }
                case "mulbasedata": {
                    String mt = f.getString("table");
                    p = new MulBasedataProp(key, mt == null ? ownerTable + "_" + key : mt, f.getString("ref"));
                    break;
                }
                case "date":
                    p = new DateTimeProp(key, column == null ? "f" + key : column);
                    break;
                default:
                    p = new DynamicProperty(key, column == null ? "f" + key : column, type);
            }
            if (f.getString("name") != null) {
                p.setDisplayName(new LocaleString(f.getString("name")));
            }
            if (f.containsKey("default")) {
                p.setDefaultValue(f.get("default"));
            }
            t.addProperty(p);
        }
    }

    private static void addEntries(DynamicObjectType owner, JSONObject entries, String ownerTable, boolean sub) {
        if (entries == null) {
            return;
        }
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            String key = e.getKey();
            JSONObject js = (JSONObject) e.getValue();
            EntityType et = new EntityType(key);
            String table = js.getString("table");
            et.setTableName(table == null ? ownerTable + "_" + key : table);
            String idCol = js.getString("idColumn");
            DynamicProperty pk = new DynamicProperty("id", idCol != null ? idCol : sub ? "fdetailid" : "fentryid", "long");
            pk.setPrimaryKey(true);
            et.addProperty(pk);
            et.addProperty(new DynamicProperty("seq", "fseq", "int"));
            String parentCol = js.getString("parentColumn");
            et.setParentColumn(parentCol != null ? parentCol : sub ? "fentryid" : "fid");
            if (js.getString("name") != null) {
                et.setDisplayName(new LocaleString(js.getString("name")));
            }
            addFields(et, js.getJSONObject("fields"), et.getTableName());
            addEntries(et, js.getJSONObject("entries"), et.getTableName(), true);
            et.setParent(owner);
            owner.addProperty(new EntryProp(key, et));
        }
    }

    /** The property at the end of a dotted path, walking references and entries; null when absent. */
    public static IDataEntityProperty findPath(DynamicObjectType t, String path) {
        DynamicObjectType cur = t;
        String[] parts = path.split("\\.");
        IDataEntityProperty p = null;
        for (int i = 0; i < parts.length; i++) {
            if (cur == null) {
                return null;
            }
            p = (IDataEntityProperty) cur.getProperty(parts[i]);
            if (p == null) {
                return null;
            }
            if (p instanceof EntryProp) {
                cur = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            } else if (p instanceof BasedataProp) {
                cur = i < parts.length - 1 ? ((BasedataProp) p).getComplexType() : null;
            } else if (p instanceof MulBasedataProp) {
                cur = ((MulBasedataProp) p).getItemType();
            } else {
                cur = null;
            }
        }
        return p;
    }

    /** True when the entity's records are keyed by text (its metadata declares "id" a text field). */
    public static boolean textKeyed(String entityId) {
        return entityId != null && exists(entityId) && "text".equals(type(entityId).getPrimaryKey().getFieldType());
    }

    /** The property of that name in an entry or sub-entry of t; null when absent. */
    public static IDataEntityProperty findInEntries(DynamicObjectType t, String name) {
        String path = entryPathOf(t, name);
        return path == null ? null : findPath(t, path);
    }

    /** "entry.name" or "entry.sub.name" for a field that lives in an entry of t; null when absent. */
    public static String entryPathOf(DynamicObjectType t, String name) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType it = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (it.getProperty(name) != null && !"id".equals(name) && !"seq".equals(name)) {
                    return p.getName() + "." + name;
                }
                String sub = entryPathOf(it, name);
                if (sub != null) {
                    return p.getName() + "." + sub;
                }
            }
        }
        return null;
    }

    /** Ids of every metadata/<id>.json on the classpath (directories and jars). */
    public static List<String> allIds() {
        TreeSet<String> ids = new TreeSet<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = Meta.class.getClassLoader();
            }
            Enumeration<URL> urls = cl.getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File dir = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8));
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.getName().endsWith(".json")) {
                                ids.add(f.getName().substring(0, f.getName().length() - 5));
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> en = jar.entries();
                    while (en.hasMoreElements()) {
                        String n = en.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                            ids.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot list metadata", e);
        }
        return new ArrayList<>(ids);
    }
}

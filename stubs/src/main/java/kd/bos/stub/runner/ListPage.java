// Stand-in host: the list part of a list page (filter panel, columns, the query with the plug-ins' filters, rows, picked rows, bills opened from rows).
package kd.bos.stub.runner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;

public final class ListPage {
    private static final Map<FormView, ListPage> PAGES = new WeakHashMap<>();

    private final FormView view;
    private final String entityId;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private FilterContainerInitArgs filterArgs;
    private List<Map<String, List<Object>>> customFilter;
    private List<IListColumn> columns = new ArrayList<>();
    private ListDataProvider provider;
    private final List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection all = new ListSelectedRowCollection();
    private final Map<String, String> cells = new HashMap<>();
    private ListSelectedRow focused;

    private ListPage(FormView view) {
        this.view = view;
        this.entityId = view.getEntityId();
    }

    /** A column of the list: its string form is its field key. */
    static final class Column implements IListColumn {
        final String key;
        boolean fixed;
        int visible = 1;

        Column(String key) {
            this.key = key;
        }

        @Override
        public void setFixed(boolean fixed) {
            this.fixed = fixed;
        }

        @Override
        public String getListFieldKey() {
            return key;
        }

        /** 0 hides the column; any other value shows it. */
        @Override
        public void setVisible(int visible) {
            this.visible = visible;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /** The list part of a list page. */
    public static ListPage of(IFormView view) {
        ListPage p = PAGES.get(FormView.of(view));
        if (p == null) {
            throw new IllegalStateException("The page " + FormView.of(view).pageId() + " is not a list");
        }
        return p;
    }

    /**
     * Sets up a list page after registerListener: the filter panel (the metadata's "listFilters" as common filter
     * columns; filterContainerInit), the columns (beforeCreateListColumns), the data provider
     * (beforeCreateListDataProvider), then the first query.
     */
    public static void load(FormView view) {
        ListPage p = new ListPage(view);
        PAGES.put(view, p);
        JSONArray names = view.meta().getJSONArray("listFilters");
        for (Object n : names == null ? new JSONArray() : names) {
            p.filterColumns.add(Beans.set(new CommonFilterColumn(), "fieldName", String.valueOf(n)));
        }
        p.filterArgs = new FilterContainerInitArgs(new FilterContainerInitEvent(view, p.filterColumns));
        view.fire("filterContainerInit", p.filterArgs);
        p.customFilter = p.panelValues();
        List<IListColumn> cols = new ArrayList<>();
        for (String key : p.defaultColumns()) {
            cols.add(new Column(key));
        }
        BeforeCreateListColumnsArgs ca = new BeforeCreateListColumnsArgs(view, cols);
        view.fire("beforeCreateListColumns", ca);
        p.columns = ca.getListColumns();
        BeforeCreateListDataProviderArgs da = new BeforeCreateListDataProviderArgs(view);
        view.fire("beforeCreateListDataProvider", da);
        p.provider = Beans.get(da, "listDataProvider");
        p.query();
    }

    /** Queries the rows again (the list's refresh) and shows them. */
    public static void refresh(IFormView view) {
        ListPage p = of(view);
        p.query();
    }

    /** The columns the list shows: the metadata's "listColumns", or number/bill number, name, then the header and first entry's fields. */
    private List<String> defaultColumns() {
        List<String> keys = new ArrayList<>();
        JSONObject meta = view.meta();
        JSONArray declared = meta.getJSONArray("listColumns");
        if (declared != null) {
            for (Object k : declared) {
                keys.add(String.valueOf(k));
            }
            return keys;
        }
        JSONObject fields = meta.getJSONObject("fields");
        for (String k : new String[] { "billno", "number", "name" }) {
            if (fields != null && fields.containsKey(k)) {
                keys.add(k);
            }
        }
        addFields(keys, fields);
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null && !entries.isEmpty()) {
            addFields(keys, entries.getJSONObject(entries.keySet().iterator().next()).getJSONObject("fields"));
        }
        return keys;
    }

    private static void addFields(List<String> keys, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String k : fields.keySet()) {
            String type = fields.getJSONObject(k).getString("type");
            if (keys.contains(k) || "mulbasedata".equals(type) || k.matches("creator|modifier|createtime|modifytime|auditor|auditdate")) {
                continue;
            }
            boolean ref = "basedata".equals(type) || "user".equals(type) || "org".equals(type);
            String key = ref ? k + "." + refShownField(fields.getJSONObject(k).getString("ref")) : k;
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
    }

    /** The field a reference column shows: the referenced entity's name, or its bill number when it is a bill without a name. */
    private static String refShownField(String refId) {
        JSONObject refMeta = Meta.json(refId);
        JSONObject refFields = refMeta == null ? null : refMeta.getJSONObject("fields");
        return refFields != null && !refFields.containsKey("name") && refFields.containsKey("billno") ? "billno" : "name";
    }

    /** The first entry of the entity, whose rows the list shows one a line; null when it has none. */
    private String listEntry() {
        JSONObject entries = view.meta().getJSONObject("entries");
        return entries == null || entries.isEmpty() ? null : entries.keySet().iterator().next();
    }

    /** The filter panel's values as the platform hands them to filterContainerSearchClick ("customfilter"). */
    private List<Map<String, List<Object>>> panelValues() {
        List<Map<String, List<Object>>> out = new ArrayList<>();
        for (FilterColumn c : filterColumns) {
            Object v = kd.macc.cad.common.helper.ClickEventHelper.getSelectValue(c.getClass(), c);
            if (v == null) {
                continue;
            }
            List<Object> vals = new ArrayList<>();
            for (Object o : (List<?>) v) {
                vals.add(String.valueOf(o));
            }
            Map<String, List<Object>> m = new LinkedHashMap<>();
            m.put("FieldName", new ArrayList<>(List.of(searchName(c.getFieldName()))));
            m.put("Value", vals);
            out.add(m);
        }
        return out;
    }

    /**
     * The name a panel column's values filter on: the id of the reference whose property it shows (org.name → org.id,
     * costobject.manuorg.number → costobject.manuorg.id), else the field itself.
     */
    private String searchName(String fieldName) {
        int dot = fieldName.lastIndexOf('.');
        if (dot < 0) {
            return fieldName;
        }
        String ref = fieldName.substring(0, dot);
        return pathProperty(entityId, ref) instanceof BasedataProp ? ref + ".id" : fieldName;
    }

    /** The property a dotted path of the entity leads to (its first part may be a field of an entry); null when none. */
    static kd.bos.dataentity.metadata.IDataEntityProperty pathProperty(String entityId, String path) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t = Meta.type(entityId);
        String first = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        if (t.getProperty(first) == null) {
            String inEntry = Meta.entryPathOf(t, first);
            if (inEntry == null) {
                return null;
            }
            path = inEntry + path.substring(first.length());
        }
        return Meta.findPath(t, path);
    }

    /** The header or entry field a filter name starts with; null for a panel column no field backs (the plug-ins filter on it). */
    private kd.bos.dataentity.metadata.IDataEntityProperty property(String name) {
        String base = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        kd.bos.dataentity.metadata.IDataEntityProperty p = (kd.bos.dataentity.metadata.IDataEntityProperty) Meta.type(entityId).getProperty(base);
        return p != null ? p : Meta.findInEntries(Meta.type(entityId), base);
    }

    /** The user sets a panel column's values (null clears it) and clicks search: filterContainerSearchClick, then the query. */
    public void search(String fieldName, List<Object> values) {
        CommonFilterColumn col = column(fieldName);
        // A cleared column reaches the plug-ins as one empty value, as on the platform.
        Beans.set(col, "selectValue", values == null ? new ArrayList<>(List.of("")) : values);
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        customFilter = panelValues();
        filterValues.put("customfilter", customFilter);
        view.fire("filterContainerSearchClick", new FilterContainerSearchClickArgs(new SearchClickEvent(view, filterValues)));
        customFilter = filterValues.get("customfilter") == null ? new ArrayList<>() : filterValues.get("customfilter");
        query();
    }

    /** The filter-panel column the user names by its field name, its first part or the name its values filter on. */
    private CommonFilterColumn column(String fieldName) {
        CommonFilterColumn col = null;
        for (FilterColumn c : filterColumns) {
            String f = c.getFieldName();
            if (f.equals(fieldName) || f.startsWith(fieldName + ".") || searchName(f).equals(fieldName)) {
                col = (CommonFilterColumn) c;
            }
        }
        if (col == null) {
            throw new IllegalArgumentException("The filter panel of " + entityId + " has no column " + fieldName + " (metadata \"listFilters\": "
                    + view.meta().getJSONArray("listFilters") + ")");
        }
        return col;
    }

    /**
     * The user opens the base-data lookup of a filter-panel column: filterColumnSetFilter with the column's field name and
     * the panel's values, filterContainerBeforeF7Select with the field name, then the lookup shows with the filters the
     * plug-ins added.
     */
    public void filterF7(String fieldName) {
        CommonFilterColumn col = column(fieldName);
        String f = col.getFieldName();
        kd.bos.dataentity.metadata.IDataEntityProperty p = property(f);
        if (!(p instanceof BasedataProp)) {
            throw new IllegalArgumentException("The filter column " + f + " of " + entityId + " is not a base-data column");
        }
        Map<String, List<Object>> values = new HashMap<>();
        for (FilterColumn c : filterColumns) {
            Object v = kd.macc.cad.common.helper.ClickEventHelper.getSelectValue(c.getClass(), c);
            List<Object> vals = new ArrayList<>();
            for (Object o : v == null ? new ArrayList<>() : (List<?>) v) {
                vals.add(String.valueOf(o));
            }
            values.put(c.getFieldName(), vals);
        }
        FilterColumnSetFilterEvent set = new FilterColumnSetFilterEvent(view, f, values);
        view.fire("filterColumnSetFilter", set);
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view, f);
        view.fire("filterContainerBeforeF7Select", e);
        List<QFilter> filters = new ArrayList<>(set.getQFilters());
        filters.addAll(Beans.<List<QFilter>>get(set, "customQFilters"));
        filters.addAll(e.getQfilters());
        filters.removeIf(q -> q == null);
        Host.say("[lookup] " + ((BasedataProp) p).getBaseEntityId() + " for " + f + " filters " + filters);
    }

    /** The filters the list starts from: the show parameter's, the linked ids and the filter panel's values. */
    private List<QFilter> baseFilters() {
        List<QFilter> filters = new ArrayList<>();
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter lsp = (ListShowParameter) view.getFormShowParameter();
            filters.addAll(lsp.getListFilterParameter().getQFilters());
            QFilter one = Beans.get(lsp.getListFilterParameter(), "filter");
            if (one != null) {
                filters.add(one);
            }
            kd.bos.list.LinkQueryPkIdCollection link = Beans.get(lsp, "linkQueryPkIdCollection");
            if (link != null) {
                filters.add(new QFilter("id", "in", Beans.<List<Object>>get(link, "pkIds")));
            }
        }
        for (Map<String, List<Object>> m : customFilter) {
            String name = String.valueOf(m.get("FieldName").get(0));
            List<Object> vals = m.get("Value");
            if (vals == null || vals.isEmpty() || (vals.size() == 1 && String.valueOf(vals.get(0)).isEmpty()) || property(name) == null) {
                continue;
            }
            List<Object> typed = new ArrayList<>();
            for (Object v : vals) {
                typed.add(name.endsWith(".id") && String.valueOf(v).matches("-?\\d+") ? (Object) Long.valueOf(String.valueOf(v)) : v);
            }
            filters.add(typed.size() == 1 ? new QFilter(name, "=", typed.get(0)) : new QFilter(name, "in", typed));
        }
        return filters;
    }

    /** setFilter, then the rows of the entity that pass the filters (through the plug-in's data provider when one was set). */
    private void query() {
        SetFilterEvent e = new SetFilterEvent(view, baseFilters(), null);
        view.fire("setFilter", e);
        List<QFilter> filters = new ArrayList<>();
        for (QFilter f : e.getQFilters()) {
            if (f != null) {
                filters.add(f);
            }
        }
        filters.addAll(Beans.<List<QFilter>>get(e, "customQFilters"));
        String entry = listEntry();
        List<String> shown = new ArrayList<>();
        for (IListColumn c : columns) {
            if (!(c instanceof Column && ((Column) c).visible == 0)) {
                shown.add(c.toString());
            }
        }
        String order = e.getOrderBy() == null || e.getOrderBy().trim().isEmpty() ? (shown.contains("billno") ? "billno" : "id") : e.getOrderBy();
        QFilter[] qf = filters.toArray(new QFilter[0]);
        RowShape shape = new RowShape(entry, shown);
        java.util.function.BiFunction<Integer, Integer, DynamicObjectCollection> q = (start, limit) -> {
            DynamicObjectCollection c = shape.rows(Query.rows(entityId, shape.select(), qf, order, -1));
            DynamicObjectCollection page = new DynamicObjectCollection(c.getItemType(), null);
            for (int i = Math.max(0, start); i < c.size() && (limit <= 0 || i < start + limit); i++) {
                page.add(c.get(i));
            }
            return page;
        };
        DynamicObjectCollection data;
        if (provider != null) {
            Beans.set(provider, "query", q);
            data = provider.getData(0, 10000);
        } else {
            data = q.apply(0, 0);
        }
        rows.clear();
        all.clear();
        focused = null;
        cells.clear();
        view.getSelectedRows().clear();
        for (DynamicObject o : data) {
            rows.add(o);
            Object entryId = entry != null ? o.get("entryid") : null;
            String billNo = shown.contains("billno") ? str(o.get("billno")) : null;
            String status = shown.contains("billstatus") ? str(o.get("billstatus")) : null;
            all.add(new ListSelectedRow(o.get("id"), entryId, billNo, status));
        }
        show(shown);
    }

    /**
     * The record of a list row: its id (and entry row id), each header field and each field of the listed entry
     * ("entry.field"; base data as the referenced record), and each shown column under its key.
     */
    private final class RowShape {
        private final DynamicObjectType type = new DynamicObjectType(entityId);
        private final List<String> names = new ArrayList<>();
        private final List<String> paths = new ArrayList<>();

        RowShape(String entry, List<String> shown) {
            DynamicProperty id = new DynamicProperty("id", null, "query");
            id.setPrimaryKey(true);
            add(id, "id");
            if (entry != null) {
                add(new DynamicProperty("entryid", null, "query"), entry + ".id");
            }
            addFields("", view.meta().getJSONObject("fields"));
            if (entry != null) {
                addFields(entry + ".", view.meta().getJSONObject("entries").getJSONObject(entry).getJSONObject("fields"));
            }
            for (String key : shown) {
                if (type.getProperty(key) == null) {
                    add(new DynamicProperty(key, null, "query"), key);
                }
            }
        }

        private void addFields(String prefix, JSONObject fields) {
            for (String k : fields == null ? new java.util.HashSet<String>() : fields.keySet()) {
                JSONObject f = fields.getJSONObject(k);
                String t = f.getString("type");
                if ("mulbasedata".equals(t) || type.getProperty(prefix + k) != null) {
                    continue;
                }
                String ref = "user".equals(t) ? "bos_user" : "org".equals(t) ? "bos_org" : "basedata".equals(t) ? f.getString("ref") : null;
                add(ref != null ? new BasedataProp(prefix + k, null, ref)
                        : new DynamicProperty(prefix + k, null, "query"), prefix + k);
            }
        }

        private void add(DynamicProperty p, String path) {
            type.addProperty(p);
            names.add(p.getName());
            paths.add(path);
        }

        String select() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < paths.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(paths.get(i)).append(" AS r").append(i);
            }
            return sb.toString();
        }

        DynamicObjectCollection rows(Query.Rows r) {
            DynamicObjectCollection out = new DynamicObjectCollection(type, null);
            for (Object[] values : r.result.rows) {
                DynamicObject o = new DynamicObject(type);
                for (int i = 0; i < names.size(); i++) {
                    o.set(names.get(i), values[i]);
                }
                out.add(o);
            }
            return out;
        }
    }

    private static String str(Object v) {
        return v == null ? null : String.valueOf(v);
    }

    /** Shows the rows: each shown cell is packaged (packageData with its column and row record), then the texts set on the grid win. */
    private void show(List<String> shown) {
        Host.say("[list] " + entityId + ": " + rows.size() + " row(s)");
        Map<String, ColumnDesc> descs = new LinkedHashMap<>();
        for (String key : shown) {
            descs.put(key, Beans.set(new ColumnDesc(), "key", key));
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject o = rows.get(i);
            StringBuilder sb = new StringBuilder("  [" + i + "] id=" + o.get("id"));
            for (String key : shown) {
                PackageDataEvent e = new PackageDataEvent(descs.get(key), o, Host.show(o.get(key)));
                view.fire("packageData", e);
                String cell = cells.get(key + "#" + i);
                sb.append(' ').append(key).append('=').append(cell != null ? cell : e.formatValue());
            }
            Host.say(sb.toString());
        }
    }

    /** Prints the rows as they are now (with the cell texts the plug-ins set). */
    public void print() {
        List<String> shown = new ArrayList<>();
        for (IListColumn c : columns) {
            if (!(c instanceof Column && ((Column) c).visible == 0)) {
                shown.add(c.toString());
            }
        }
        show(shown);
    }

    public ListSelectedRowCollection allRows() {
        return all;
    }

    /** Picks the rows (row numbers of the list, from 0); the last one picked has the focus. */
    public void select(int[] rowIndexes) {
        ListSelectedRowCollection picked = view.getSelectedRows();
        picked.clear();
        focused = null;
        for (int i : rowIndexes) {
            focus(i);
            picked.add(focused);
        }
    }

    /** Moves the focus to a row (the user clicking into it, e.g. on a link of its cell). */
    public void focus(int row) {
        if (row < 0 || row >= all.size()) {
            throw new IllegalArgumentException("The list has no row " + row + " (" + all.size() + " rows)");
        }
        focused = all.get(row);
    }

    /** The row with the focus, or null. */
    public ListSelectedRow focused() {
        return focused;
    }

    public void selectAll() {
        view.getSelectedRows().clear();
        view.getSelectedRows().addAll(all);
    }

    public void setCell(String field, int row, String text) {
        cells.put(field + "#" + row, text);
    }

    /** The filter-panel columns, for the runner's display. */
    List<FilterColumn> filterColumns() {
        return filterColumns;
    }

    /**
     * Opens the list's bill (pk null: a new one) as a child page: beforeShowBill on the list plug-ins, then the page.
     * Returns the bill page, or null when it did not open.
     */
    public static FormView showBill(FormView list, Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(list.getEntityId());
        if (pk != null) {
            p.setPkId(pk);
        }
        p.setStatus(status);
        list.fire("beforeShowBill", new BeforeShowBillFormEvent(list, p));
        FormView before = Host.current;
        list.showForm(p);
        return Host.current != before && Host.current != list ? Host.current : null;
    }

    /** The bill list control of the page. */
    BillList billList() {
        return view.getControl("billlistap");
    }
}

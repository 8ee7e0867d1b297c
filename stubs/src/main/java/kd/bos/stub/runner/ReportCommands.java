// Stand-in host: the runner's report, grid-event, progress, task, service-call and voucher write-back commands (the platform's report engine, scheduler and dispatcher for one user).
package kd.bos.stub.runner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.QueryRefProp;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Commands (one a line):
 * <pre>
 * report &lt;reportId&gt; [json filter values]   open a report, set its filter fields (as the user types them) and query it
 * query                                   query the current report again with its filter fields as they are now
 * hyperlink &lt;field&gt; &lt;row&gt;                 click the hyperlink of a cell in the report grid (or in an entry grid)
 * progress [n]                            poll the page's progress bars n times (default 1)
 * tab &lt;tabPageKey&gt; [tabKey]               select a tab page
 * tree &lt;nodeId&gt; [double] [treeKey]         click (or double-click) a tree menu node
 * rowclick &lt;entry&gt; &lt;row&gt;                  click a row of an entry grid
 * task &lt;className&gt; [json params]           run a scheduled task (AbstractTask) and show the messages it sent
 * call &lt;service&gt; &lt;method&gt; [json args]     call a service: a name of kd.macc.sca.servicehelper.ServiceFactory (CostCalcService,
 *                                         FinishCalService), a class with static methods, or cloud/app/service of DispatchServiceHelper
 * records &lt;entityId&gt; [field,field...]  print the stored records of an entity (id and the fields; dotted paths allowed)
 * voucher &lt;class&gt; &lt;Create|Delete|Submit|AdjustBillno&gt; &lt;billEntity&gt; &lt;json {billId: {"id": voucherId, "number": "..."}}&gt;
 *                                         write voucher numbers back with a voucher write-back class
 * </pre>
 */
public final class ReportCommands {
    private static final String GRID = "reportlistap";
    /** The filter values each report page was opened with (kept under every later query). */
    private static final Map<FormView, Map<String, Object>> OPENER_FILTERS = new java.util.WeakHashMap<>();

    private ReportCommands() {
    }

    /** Runs the command when it is one of these; false when it is not. */
    static boolean run(String cmd, String rest) {
        try {
            return execute(cmd, rest);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean execute(String cmd, String rest) throws Exception {
        switch (cmd) {
            case "report":
                report(rest);
                return true;
            case "query":
                query(page());
                return true;
            case "hyperlink": {
                String[] a = rest.split("\\s+");
                hyperlink(a[0], Integer.parseInt(a[1]));
                return true;
            }
            case "progress":
                progress(rest.isEmpty() ? 1 : Integer.parseInt(rest));
                return true;
            case "tab": {
                String[] a = rest.split("\\s+");
                tab(a[0], a.length > 1 ? a[1] : null);
                return true;
            }
            case "tree": {
                String[] a = rest.split("\\s+");
                boolean dbl = a.length > 1 && "double".equals(a[1]);
                tree(a[0], dbl, a.length > (dbl ? 2 : 1) ? a[a.length - 1] : null);
                return true;
            }
            case "rowclick": {
                String[] a = rest.split("\\s+");
                rowClick(a[0], Integer.parseInt(a[1]));
                return true;
            }
            case "task": {
                String[] a = rest.split("\\s+", 2);
                task(a[0], a.length > 1 ? a[1] : null);
                return true;
            }
            case "call": {
                String[] a = rest.split("\\s+", 3);
                call(a[0], a[1], a.length > 2 ? a[2] : null);
                return true;
            }
            case "records": {
                String[] a = rest.split("\\s+", 2);
                records(a[0], a.length > 1 ? a[1] : null);
                return true;
            }
            case "voucher": {
                String[] a = rest.split("\\s+", 4);
                voucher(a[0], a[1], a[2], a[3]);
                return true;
            }
            default:
                return false;
        }
    }

    private static FormView page() {
        if (Host.current == null) {
            throw new IllegalStateException("No page is open");
        }
        return Host.current;
    }

    // ---- reports

    private static void report(String rest) {
        String[] a = rest.split("\\s+", 2);
        ReportShowParameter p = new ReportShowParameter();
        p.setFormId(a[0]);
        FormView v = FormView.open(p, null);
        if (v == null) {
            return;
        }
        v.fire("initDefaultQueryParam", v.reportQueryParam());
        if (a.length > 1 && !a[1].trim().isEmpty()) {
            JSONObject values = JSON.parseObject(a[1], Feature.OrderedField);
            for (Map.Entry<String, Object> e : values.entrySet()) {
                v.model().setValue(e.getKey(), typed(v.model(), e.getKey(), e.getValue()));
            }
        }
        query(v);
    }

    /** A JSON filter value as the user enters it: base data by id or number, several for a multi-select field. */
    private static Object typed(FormModel m, String field, Object json) {
        if (json instanceof JSONArray) {
            List<Object> ids = new ArrayList<>();
            FormModel.FieldInfo f = m.field(field);
            for (Object o : (JSONArray) json) {
                ids.add(f != null && f.ref != null ? refId(f.ref, String.valueOf(o)) : o);
            }
            return ids;
        }
        return json == null ? null : json instanceof String ? Runner.value(m, field, (String) json) : Runner.value(m, field, String.valueOf(json));
    }

    private static Object refId(String entity, String typed) {
        if (typed.matches("\\d+") && Boolean.TRUE.equals(kd.bos.servicehelper.QueryServiceHelper.exists(entity, Long.valueOf(typed)))) {
            return Long.valueOf(typed);
        }
        DynamicObject o = kd.bos.servicehelper.QueryServiceHelper.queryOne(entity, "id",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("number", "=", typed) });
        if (o == null) {
            throw new IllegalArgumentException("No " + entity + " with id or number " + typed);
        }
        return o.get("id");
    }

    /**
     * Runs the report's query as the platform does on search: the filter from the filter fields, verifyQuery
     * (any false stops it), beforeQuery, the data plug-in's query, afterQuery, afterCreateColumn, processRowData and
     * formatDisplayFilterField; then shows the grid's columns and rows.
     */
    public static void query(FormView v) {
        if (!"report".equals(v.kind())) {
            throw new IllegalStateException(v.getFormShowParameter().getFormId() + " is not a report");
        }
        ReportQueryParam param = v.reportQueryParam();
        fillFilter(v, param.getFilter());
        for (Object plugin : new ArrayList<>(v.plugins())) {
            if (Boolean.FALSE.equals(Beans.call(plugin, "verifyQuery", param))) {
                Host.say("[query refused] " + v.getFormShowParameter().getFormId());
                return;
            }
        }
        v.fire("beforeQuery", param);
        String className = v.meta().getString("queryPlugin");
        if (className == null) {
            throw new IllegalStateException("The report " + v.getEntityId() + " names no queryPlugin in its metadata");
        }
        Object dataPlugin = create(className);
        Beans.set(dataPlugin, "queryParam", param);
        DataSet ds = (DataSet) Beans.call(dataPlugin, "query", param, null);
        List<AbstractReportColumn> columns = columns(v.meta().getJSONArray("columns"));
        if (columns.isEmpty() && ds != null) {
            for (String name : ds.getRowMeta().getFieldNames()) {
                columns.add(column(name, null));
            }
        }
        @SuppressWarnings("unchecked")
        List<AbstractReportColumn> shown = (List<AbstractReportColumn>) Beans.call(dataPlugin, "getColumns", columns);
        if (shown != null) {
            columns = shown;
        }
        v.fire("afterQuery", param);
        ReportList grid = v.control(gridKey(v), ReportList.class);
        v.fire("afterCreateColumn", new CreateColumnEvent(grid, columns));
        DynamicObjectCollection rows = rows(v.getEntityId(), ds, columns);
        v.fire("processRowData", gridKey(v), rows, param);
        grid.bind(rows, param);
        v.fire("formatDisplayFilterField", new FormatShowFilterEvent(v));
        show(v, columns, rows, ds == null ? new String[0] : ds.getRowMeta().getFieldNames());
    }

    private static String gridKey(FormView v) {
        JSONObject declared = v.meta().getJSONObject("controls");
        if (declared != null) {
            for (String k : declared.keySet()) {
                if ("reportlist".equals(declared.getString(k))) {
                    return k;
                }
            }
        }
        return GRID;
    }

    /**
     * A report opened with filter values shows those of its filter fields in its filter panel, as values of the
     * fields' own types (base data, collections of base data); the others stay in its query.
     */
    static void showPassedFilter(FormView v) {
        FormModel m = v.model();
        m.beginInit();
        for (FilterItemInfo item : v.reportQueryParam().getFilter().getFilterItems()) {
            FormModel.FieldInfo f = m.field(item.getPropName());
            Object value = item.getValue();
            if (f == null || !f.entries.isEmpty() || value == null) {
                continue;
            }
            if (value instanceof java.util.Collection && !"mulbasedata".equals(f.type)) {
                java.util.Collection<?> c = (java.util.Collection<?>) value;
                if (c.size() != 1) {
                    continue;
                }
                value = c.iterator().next();
            }
            m.setValue(f.name, value);
        }
        m.endInit();
    }

    /** The filter of a query: the values the opener passed for no filter field, and the header fields of the filter panel. */
    private static void fillFilter(FormView v, FilterInfo filter) {
        Map<String, Object> passed = new LinkedHashMap<>();
        Map<String, Object> opener = OPENER_FILTERS.computeIfAbsent(v, k -> {
            Map<String, Object> m = new LinkedHashMap<>();
            for (FilterItemInfo item : filter.getFilterItems()) {
                FormModel.FieldInfo f = v.model().field(item.getPropName());
                if (f == null || !f.entries.isEmpty()) {
                    m.put(item.getPropName(), item.getValue());
                }
            }
            return m;
        });
        passed.putAll(opener);
        filter.getFilterItems().clear();
        for (Map.Entry<String, Object> e : passed.entrySet()) {
            filter.addFilterItem(e.getKey(), e.getValue());
        }
        FormModel m = v.model();
        for (FormModel.FieldInfo f : m.fields().values()) {
            if (!f.entries.isEmpty()) {
                continue;
            }
            Object value = m.getValue(f.name);
            if ("mulbasedata".equals(f.type)) {
                DynamicObjectCollection refs = new DynamicObjectCollection();
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        DynamicObject ref = row.getDynamicObject("fbasedataid");
                        if (ref != null) {
                            refs.add(ref);
                        }
                    }
                }
                // a multi-select field left empty filters nothing: its item holds no value
                value = refs.isEmpty() ? null : refs;
                if (refs.isEmpty() && passed.get(f.name) != null) {
                    continue;
                }
            } else if ((value == null || "".equals(value)) && passed.get(f.name) != null) {
                continue;
            }
            filter.addFilterItem(f.name, value);
        }
    }

    /** The grid columns of the report's metadata: a key, {"key", "ref", "caption"} or a group {"key", "children"}. */
    private static List<AbstractReportColumn> columns(JSONArray defs) {
        List<AbstractReportColumn> out = new ArrayList<>();
        if (defs == null) {
            return out;
        }
        for (Object d : defs) {
            if (d instanceof JSONObject && ((JSONObject) d).containsKey("children")) {
                ReportColumnGroup g = new ReportColumnGroup();
                g.setFieldKey(((JSONObject) d).getString("key"));
                g.getChildren().addAll(columns(((JSONObject) d).getJSONArray("children")));
                out.add(g);
            } else if (d instanceof JSONObject) {
                ReportColumn c = column(((JSONObject) d).getString("key"), ((JSONObject) d).getString("ref"));
                if (((JSONObject) d).getString("caption") != null) {
                    c.setCaption(new kd.bos.dataentity.entity.LocaleString(((JSONObject) d).getString("caption")));
                }
                out.add(c);
            } else {
                out.add(column(String.valueOf(d), null));
            }
        }
        return out;
    }

    private static ReportColumn column(String key, String ref) {
        ReportColumn c = new ReportColumn();
        c.setFieldKey(key);
        c.setRefEntity(ref);
        return c;
    }

    private static void leaves(List<AbstractReportColumn> columns, List<ReportColumn> out) {
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumnGroup) {
                leaves(((ReportColumnGroup) c).getChildren(), out);
            } else if (c instanceof ReportColumn) {
                out.add((ReportColumn) c);
            }
        }
    }

    /** The data set's rows as grid rows (with every column of the grid); a base-data column's cell reads as the referenced record. */
    private static DynamicObjectCollection rows(String reportId, DataSet ds, List<AbstractReportColumn> columns) {
        Map<String, String> refs = new LinkedHashMap<>();
        List<ReportColumn> flat = new ArrayList<>();
        leaves(columns, flat);
        for (ReportColumn c : flat) {
            if (c.getRefEntity() != null) {
                refs.put(c.getFieldKey(), c.getRefEntity());
            }
        }
        DynamicObjectType rt = new DynamicObjectType(reportId);
        String[] names = ds == null ? new String[0] : ds.getRowMeta().getFieldNames();
        java.util.Set<String> props = new java.util.LinkedHashSet<>(java.util.Arrays.asList(names));
        for (ReportColumn c : flat) {
            props.add(c.getFieldKey());
        }
        for (String n : props) {
            rt.addProperty(refs.containsKey(n) ? new QueryRefProp(n, refs.get(n)) : new DynamicProperty(n, null, "query"));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rt, null);
        if (ds == null) {
            return out;
        }
        for (Row r : ds) {
            DynamicObject o = new DynamicObject(rt);
            for (String n : names) {
                o.set(n, r.get(n));
            }
            out.add(o);
        }
        return out;
    }

    /** Shows the visible columns and each row's cells (a column the data set lacks only where a plug-in filled it). */
    private static void show(FormView v, List<AbstractReportColumn> columns, DynamicObjectCollection rows, String[] queried) {
        java.util.Set<String> fromData = new java.util.HashSet<>(java.util.Arrays.asList(queried));
        List<ReportColumn> flat = new ArrayList<>();
        leaves(columns, flat);
        List<ReportColumn> visible = new ArrayList<>();
        List<String> heads = new ArrayList<>();
        for (ReportColumn c : flat) {
            if (!c.isHide()) {
                visible.add(c);
                heads.add(c.getCaption() == null ? c.getFieldKey() : c.getFieldKey() + " \"" + c.getCaption() + "\"");
            }
        }
        Host.say("[report] " + v.getFormShowParameter().getFormId() + ": " + rows.size() + " row" + (rows.size() == 1 ? "" : "s"));
        Host.say("  columns: " + String.join(" | ", heads));
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            List<String> cells = new ArrayList<>();
            for (ReportColumn c : visible) {
                String k = c.getFieldKey();
                if (!row.containsProperty(k)) {
                    continue;
                }
                Object value = c.getRefEntity() != null ? row.getDynamicObject(k) : row.get(k);
                if (value == null && !fromData.contains(k)) {
                    continue;
                }
                cells.add(k + "=" + Host.show(value));
            }
            Host.say("  [" + i + "] " + String.join(", ", cells));
        }
    }

    /** Selects rows of the report grid (the select command on a report page). */
    static void select(FormView v, String key, int[] rows) {
        v.control(key, ReportList.class).select(rows);
        Host.say("[selected] " + key + " " + java.util.Arrays.toString(rows));
    }

    // ---- grid, progress, tab, tree events

    private static void hyperlink(String field, int row) {
        FormView v = page();
        for (Control c : new ArrayList<>(v.controls().values())) {
            List<Object> ls = listeners(c, "hyperLinkClick");
            boolean mine = c instanceof ReportList
                    || c instanceof EntryGrid && v.model() != null && v.model().field(field) != null && v.model().field(field).entries.contains(c.getKey());
            if (mine && !ls.isEmpty()) {
                if (c instanceof EntryGrid) {
                    v.model().setEntryCurrentRowIndex(c.getKey(), row);
                }
                HyperLinkClickEvent evt = new HyperLinkClickEvent(c, field, row);
                for (Object l : ls) {
                    Beans.call(l, "hyperLinkClick", evt);
                }
                return;
            }
        }
        Host.say("(nothing listens to hyperlinks on " + field + ")");
    }

    private static List<Object> listeners(Control c, String kind) {
        Map<String, List<Object>> all = Beans.get(c, "listeners");
        List<Object> ls = all.get(kind);
        return ls == null ? new ArrayList<>() : new ArrayList<>(ls);
    }

    private static void progress(int times) throws InterruptedException {
        FormView v = page();
        boolean any = false;
        for (int i = 0; i < times && !v.isClosed(); i++) {
            if (i > 0) {
                // the platform polls a progress bar about once a second; background tasks run meanwhile
                Thread.sleep(300);
            }
            for (Control c : new ArrayList<>(v.controls().values())) {
                // a stopped bar is no longer polled
                boolean polled = c instanceof ProgressBar && !Boolean.FALSE.equals(Beans.<Map<String, Object>>get(c, "state").get("started"));
                List<Object> ls = polled ? listeners(c, "progress") : new ArrayList<>();
                for (Object l : ls) {
                    any = true;
                    ProgressEvent evt = new ProgressEvent(c);
                    Beans.call(l, "onProgress", evt);
                    Host.say("[progress] " + c.getKey() + " " + (evt.getProgress() == null ? "-" : evt.getProgress() + "%"));
                }
            }
        }
        if (!any) {
            Host.say("(no progress bar listens on this page)");
        }
    }

    private static void tab(String tabPage, String tabKey) {
        FormView v = page();
        for (Control c : new ArrayList<>(v.controls().values())) {
            if (c instanceof Tab && (tabKey == null || tabKey.equals(c.getKey()))) {
                for (Object l : listeners(c, "tabSelected")) {
                    Beans.call(l, "tabSelected", new TabSelectEvent(c, tabPage));
                    return;
                }
            }
        }
        Host.say("(nothing listens to tab selection on this page)");
    }

    private static void tree(String nodeId, boolean dbl, String treeKey) {
        FormView v = page();
        for (Control c : new ArrayList<>(v.controls().values())) {
            if (c instanceof TreeMenu && (treeKey == null || treeKey.equals(c.getKey()))) {
                for (Object l : listeners(c, "treeMenuClick")) {
                    Beans.call(l, dbl ? "treeMenuDoubleClick" : "treeMenuClick", new TreeNodeEvent(c, nodeId));
                    return;
                }
            }
        }
        Host.say("(nothing listens to tree menu clicks on this page)");
    }

    private static void rowClick(String entry, int row) {
        FormView v = page();
        EntryGrid grid = v.control(entry, EntryGrid.class);
        v.model().setEntryCurrentRowIndex(entry, row);
        List<Object> ls = listeners(grid, "entryRowClick");
        if (ls.isEmpty()) {
            Host.say("(nothing listens to row clicks on " + entry + ")");
        }
        for (Object l : ls) {
            Beans.call(l, "entryRowClick", new RowClickEvent(grid, row));
        }
    }

    // ---- tasks, services, vouchers

    private static Object create(String className) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            return Class.forName(className, true, cl == null ? ReportCommands.class.getClassLoader() : cl).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + className + ": " + e, e);
        }
    }

    private static Class<?> type(String className) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            return Class.forName(className, true, cl == null ? ReportCommands.class.getClassLoader() : cl);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    static void task(String className, String json) throws Exception {
        Object task = create(className);
        if (!(task instanceof AbstractTask)) {
            throw new IllegalArgumentException(className + " is not a scheduled task (AbstractTask)");
        }
        Map<String, Object> params = json == null || json.trim().isEmpty() ? new LinkedHashMap<>() : JSON.parseObject(json, Feature.OrderedField);
        MessageCenterServiceHelper.clearSentMessages();
        Host.say("[task] " + className + " started" + (params.isEmpty() ? "" : " with " + JSON.toJSONString(params)));
        ((AbstractTask) task).execute(RequestContext.get(), params);
        // the work a task hands to a one-off background thread (ThreadPools.executeOnce) finishes before the task is shown finished
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().contains("-once-") && t != Thread.currentThread()) {
                t.join(10000);
            }
        }
        for (MessageInfo m : MessageCenterServiceHelper.getSentMessages()) {
            Host.say("[message sent] to " + m.getUserIds() + ": " + m.getMessageTitle() + " - " + m.getMessageContent());
        }
        MessageCenterServiceHelper.clearSentMessages();
        Host.say("[task] " + className + " finished");
    }

    private static void call(String service, String method, String json) throws Exception {
        JSONArray args = json == null || json.trim().isEmpty() ? new JSONArray() : JSON.parseArray(json);
        Object result;
        if (service.contains("/")) {
            String[] k = service.split("/");
            Object[] actual = new Object[args.size()];
            for (int i = 0; i < actual.length; i++) {
                Object a = args.get(i);
                actual[i] = a instanceof Integer ? Long.valueOf((Integer) a) : a;
            }
            result = DispatchServiceHelper.invokeBizService(k[0], k[1], k[2], method, actual);
        } else {
            Object target = null;
            Class<?> type = service.contains(".") ? type(service) : null;
            if (type == null) {
                Class<?> factory = type("kd.macc.sca.servicehelper.ServiceFactory");
                if (factory == null) {
                    throw new IllegalArgumentException("No service " + service);
                }
                try {
                    target = factory.getMethod("getService", String.class).invoke(null, service);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
                type = target.getClass();
            }
            Method m = null;
            for (Method c : type.getMethods()) {
                if (c.getName().equals(method) && c.getParameterCount() == args.size() && (target != null || Modifier.isStatic(c.getModifiers()))) {
                    m = c;
                }
            }
            if (m == null) {
                throw new IllegalArgumentException(service + " has no method " + method + " taking " + args.size() + " arguments");
            }
            Type[] types = m.getGenericParameterTypes();
            Object[] actual = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                actual[i] = TypeUtils.cast(args.get(i), types[i], ParserConfig.getGlobalInstance());
            }
            try {
                result = m.invoke(target, actual);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        Host.say("[result] " + service + "." + method + " = " + (result == null ? "null" : result.getClass().getName().startsWith("kd.macc.")
                ? JSON.toJSONString(result) : Host.show(result)));
    }

    private static void records(String entity, String fields) {
        String select = "id" + (fields == null || fields.trim().isEmpty() ? "" : "," + fields.trim());
        DynamicObjectCollection rows = kd.bos.servicehelper.QueryServiceHelper.query(entity, select, new kd.bos.orm.query.QFilter[0], "id");
        Host.say("[records] " + entity + ": " + rows.size());
        List<kd.bos.stub.Query.SelectItem> items = kd.bos.stub.Query.parseSelect(select);
        for (DynamicObject row : rows) {
            List<String> cells = new ArrayList<>();
            for (kd.bos.stub.Query.SelectItem it : items) {
                cells.add(it.name + "=" + Host.show(row.get(it.name)));
            }
            Host.say("  " + String.join(", ", cells));
        }
    }

    private static void voucher(String className, String operation, String billEntity, String json) {
        Object impl = create(className);
        if (!(impl instanceof AbstractDapWriteBackImpl)) {
            throw new IllegalArgumentException(className + " is not a voucher write-back (AbstractDapWriteBackImpl)");
        }
        VoucherOperation op = operation(operation);
        Map<Long, Voucher> billToVch = new LinkedHashMap<>();
        JSONObject vouchers = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> e : vouchers.entrySet()) {
            JSONObject vch = (JSONObject) e.getValue();
            billToVch.put(Long.valueOf(e.getKey()), new Voucher(vch.getLong("id"), vch.getString("number")));
        }
        ((AbstractDapWriteBackImpl) impl).writeBack(op, billEntity, billToVch);
        Host.say("[voucher " + operation + "] written back to " + billEntity + " " + billToVch.keySet());
    }

    private static VoucherOperation operation(String name) {
        for (VoucherOperation op : new VoucherOperation[] { VoucherOperation.Create, VoucherOperation.Delete, VoucherOperation.Submit,
                VoucherOperation.AdjustBillno }) {
            if (op.name().equalsIgnoreCase(name)) {
                return op;
            }
        }
        throw new IllegalArgumentException("Voucher operations: Create, Delete, Submit, AdjustBillno");
    }
}

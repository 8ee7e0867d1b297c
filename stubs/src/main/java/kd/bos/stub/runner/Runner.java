// Stand-in host: the runner, the program's start; plays the platform for one signed-in user, reading one command a line from a script or standard input.
package kd.bos.stub.runner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Commands (one a line; '#' starts a comment):
 * <pre>
 * app &lt;appId&gt;                         application of the pages opened next (default: the form id's prefix)
 * open &lt;formId&gt; [json]                open a new page (a report form as a report); json = custom parameters
 * embed &lt;formId&gt; [json]               open a page inside the current page, which becomes its parent view (a home page in
 *                                     the application's main page, a card in a home page)
 * page &lt;formId|pageId&gt;                 work on another open page (the last opened one of that form)
 * edit &lt;formId&gt; &lt;pk&gt; [json]           open a stored record
 * set &lt;field&gt; &lt;value&gt;                set a header field (an entry field: on the entry's current row)
 * setrow &lt;entry&gt; &lt;row&gt; &lt;field&gt; &lt;value&gt; set an entry cell (rows count from 0)
 * addrow &lt;entry&gt; [count]             add entry rows
 * delrow &lt;entry&gt; &lt;row[,row...]&gt;       delete entry rows
 * select &lt;entry&gt; &lt;row[,row...]&gt;       select grid rows
 * click &lt;key&gt;                         click a button
 * item &lt;itemKey&gt; [operationKey]       click a toolbar item (and run the operation bound to it)
 * op &lt;operationKey&gt;                   run a form operation
 * f7 &lt;field&gt; [row]                    open a base-data lookup: shows its filters (on a list page: a filter-panel column's lookup)
 * answer yes|no|ok|cancel             answer the open message box
 * close                               close the current page
 * print | cache | controls | pages    show the model, page cache, control states, open pages
 * load &lt;entityId&gt; &lt;json array | @file&gt;  store records
 * list, rows, filters, filter, pick, openrow, link, export, operate, import   see ListCommands
 * org &lt;orgId|number&gt;                 the org the user works in (0: none)
 * report, query, hyperlink, progress, tab, tree, rowclick, task, call, voucher: see {@link ReportCommands}
 * </pre>
 * Values: text as written, {@code null}, numbers; base data by id or number.
 */
public final class Runner {
    private final PrintStream out;

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        Reader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        int failures = new Runner(out).run(new BufferedReader(in));
        out.flush();
        if (failures > 0 && Boolean.getBoolean("runner.strict")) {
            System.exit(1);
        }
    }

    /** Runs a script on an empty database with no page open and returns what it printed (the tests drive the plug-ins so). */
    public static String runFresh(String... lines) {
        kd.bos.stub.Db.reset();
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.reset();
        Host.reset();
        kd.bos.context.RequestContext.get().setOrgId(Long.getLong("stubs.orgId", 0L));
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try {
            new Runner(new PrintStream(bytes, true, "UTF-8")).run(new BufferedReader(new java.io.StringReader(String.join("\n", lines))));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Runs every command; returns how many failed. */
    public int run(BufferedReader in) throws IOException {
        int failures = 0;
        String line;
        while ((line = in.readLine()) != null) {
            String cmd = line.trim();
            if (cmd.isEmpty() || cmd.startsWith("#")) {
                continue;
            }
            out.println("> " + cmd);
            try {
                execute(cmd);
            } catch (Throwable t) {
                Throwable c = t;
                while (c instanceof InvocationTargetException && c.getCause() != null) {
                    c = c.getCause();
                }
                if (c instanceof kd.bos.exception.KDBizException) {
                    // The platform shows a business exception of a plug-in to the user as an error message.
                    Host.say("[error] " + c.getMessage());
                } else {
                    failures++;
                    Host.say("[exception] " + describe(t));
                }
            }
            for (String s : Host.drain()) {
                out.println(s);
            }
        }
        return failures;
    }

    private static String describe(Throwable t) {
        Throwable c = t;
        while (c instanceof InvocationTargetException && c.getCause() != null) {
            c = c.getCause();
        }
        StringBuilder sb = new StringBuilder(c.getClass().getName() + ": " + c.getMessage());
        for (StackTraceElement e : c.getStackTrace()) {
            if (!e.getClassName().startsWith("java.") && !e.getClassName().startsWith("jdk.")) {
                sb.append(" (at ").append(e).append(')');
                break;
            }
        }
        return sb.toString();
    }

    /** Runs one command. */
    public void execute(String cmd) throws IOException {
        String[] w = cmd.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        switch (w[0]) {
            case "app":
                Host.setAppId(rest.isEmpty() ? null : rest);
                break;
            case "open": {
                String[] a = rest.split("\\s+", 2);
                JSONObject meta = FormView.metadata(a[0]);
                FormShowParameter p = meta != null && "report".equals(meta.getString("kind")) ? new ReportShowParameter() : new BillShowParameter();
                p.setFormId(a[0]);
                params(p, a.length > 1 ? a[1] : null);
                FormView.open(p, null);
                break;
            }
            case "embed": {
                String[] a = rest.split("\\s+", 2);
                FormShowParameter p = new FormShowParameter();
                p.setFormId(a[0]);
                params(p, a.length > 1 ? a[1] : null);
                FormView.embed(p, page());
                break;
            }
            case "page": {
                FormView found = null;
                for (FormView v : Host.PAGES.values()) {
                    if (rest.equals(v.pageId()) || rest.equals(v.getFormShowParameter().getFormId())) {
                        found = v;
                    }
                }
                if (found == null) {
                    throw new IllegalArgumentException("No open page " + rest);
                }
                Host.current = found;
                Host.say("[page] " + found.pageId() + " " + found.getFormShowParameter().getFormId());
                break;
            }
            case "edit": {
                String[] a = rest.split("\\s+", 3);
                BillShowParameter p = new BillShowParameter();
                p.setFormId(a[0]);
                p.setPkId(Long.valueOf(a[1]));
                p.setStatus(OperationStatus.EDIT);
                params(p, a.length > 2 ? a[2] : null);
                FormView.open(p, null);
                break;
            }
            case "set": {
                String[] a = rest.split("\\s+", 2);
                FormModel m = page().model();
                m.setValue(a[0], value(m, a[0], a.length > 1 ? a[1] : ""));
                break;
            }
            case "setrow": {
                String[] a = rest.split("\\s+", 4);
                FormModel m = page().model();
                int row = Integer.parseInt(a[1]);
                m.setEntryCurrentRowIndex(a[0], row);
                // the cell the user sets has the grid's focus: its row and its field
                Beans.call(page().control(a[0], EntryGrid.class), "record", "focusField", a[2]);
                m.setValue(a[2], value(m, a[2], a.length > 3 ? a[3] : ""), row);
                break;
            }
            case "addrow": {
                String[] a = rest.split("\\s+");
                page().model().batchCreateNewEntryRow(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 1);
                break;
            }
            case "delrow": {
                String[] a = rest.split("\\s+");
                page().model().deleteEntryRows(a[0], rows(a[1]));
                break;
            }
            case "select": {
                String[] a = rest.split("\\s+");
                int[] rows = rows(a[1]);
                if (page().getControl(a[0]) instanceof kd.bos.report.ReportList) {
                    ReportCommands.select(page(), a[0], rows);
                    break;
                }
                EntryGrid grid = page().control(a[0], EntryGrid.class);
                Beans.call(grid, "record", "selectRows", rows);
                if (rows.length > 0) {
                    page().model().setEntryCurrentRowIndex(a[0], rows[0]);
                }
                break;
            }
            case "click":
                click(rest);
                break;
            case "item": {
                String[] a = rest.split("\\s+");
                item(a[0], a.length > 1 ? a[1] : null);
                break;
            }
            case "op":
                page().invokeOperation(rest);
                break;
            case "f7": {
                String[] a = rest.split("\\s+");
                if ("list".equals(page().kind())) {
                    ListPage.of(page()).filterF7(a[0]);
                    break;
                }
                f7(a[0], a.length > 1 ? Integer.parseInt(a[1]) : -1);
                break;
            }
            case "answer":
                answer(rest);
                break;
            case "close":
                page().close();
                break;
            case "print":
                for (String s : page().model().describe()) {
                    Host.say(s);
                }
                break;
            case "cache":
                Host.say(JSON.toJSONString(((PageCache) page().getPageCache()).all()));
                break;
            case "controls":
                controls();
                break;
            case "pages":
                for (FormView v : Host.PAGES.values()) {
                    Host.say((v == Host.current ? "* " : "  ") + v.pageId() + " " + v.getFormShowParameter().getFormId() + " (" + v.kind() + ")");
                }
                break;
            case "load":
                load(rest);
                break;
            case "org": {
                DynamicObject byNumber = rest.matches("\\d+") ? null
                        : QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] { new QFilter("number", "=", rest) });
                if (!rest.matches("\\d+") && byNumber == null) {
                    throw new IllegalArgumentException("No bos_org with number " + rest);
                }
                Object org = byNumber == null ? Long.valueOf(rest) : byNumber.get("id");
                kd.bos.context.RequestContext.get().setOrgId(((Number) org).longValue());
                Host.say("[org] " + org);
                break;
            }
            default:
                if (!ReportCommands.run(w[0], rest) && !ListCommands.execute(w[0], rest)) {
                    throw new IllegalArgumentException("Unknown command '" + w[0] + "'");
                }
        }
    }

    private static void params(FormShowParameter p, String json) {
        if (json != null && !json.isEmpty()) {
            JSONObject o = JSON.parseObject(json);
            for (Map.Entry<String, Object> e : o.entrySet()) {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
    }

    private static FormView page() {
        if (Host.current == null) {
            throw new IllegalStateException("No page is open");
        }
        return Host.current;
    }

    private static int[] rows(String list) {
        String[] parts = list.split(",");
        int[] rows = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            rows[i] = Integer.parseInt(parts[i].trim());
        }
        return rows;
    }

    /** The value the user typed: null, text, or for base data the id of the record with that id or number. */
    static Object value(FormModel m, String field, String typed) {
        String v = typed.trim();
        if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
            return v.substring(1, v.length() - 1);
        }
        if ("null".equals(v)) {
            return null;
        }
        FormModel.FieldInfo f = m.field(field);
        if (f != null && f.isBasedata() && !v.isEmpty()) {
            if (v.matches("\\d+") && Boolean.TRUE.equals(QueryServiceHelper.exists(f.ref, Long.valueOf(v)))) {
                return Long.valueOf(v);
            }
            DynamicObject byNumber = QueryServiceHelper.queryOne(f.ref, "id", new QFilter[] { new QFilter("number", "=", v) });
            if (byNumber == null) {
                throw new IllegalArgumentException("No " + f.ref + " with id or number " + v);
            }
            return byNumber.get("id");
        }
        return v;
    }

    private static void click(String key) {
        FormView v = page();
        Control c = v.controls().get(key);
        List<Object> listeners = c == null ? null : Beans.<Map<String, List<Object>>>get(c, "listeners").get("click");
        if (listeners == null || listeners.isEmpty()) {
            Host.say("(nothing listens to clicks on " + key + ")");
            return;
        }
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (Object l : new ArrayList<>(listeners)) {
            Beans.call(l, "beforeClick", before);
        }
        if (Boolean.TRUE.equals(Beans.get(before, "cancel"))) {
            Host.say("[click cancelled] " + key);
            return;
        }
        for (Object l : new ArrayList<>(listeners)) {
            if (l instanceof ClickListener) {
                ((ClickListener) l).click(new EventObject(c));
            } else {
                Beans.call(l, "click", new EventObject(c));
            }
        }
    }

    private static void item(String itemKey, String opKey) {
        FormView v = page();
        Set<Object> listeners = new LinkedHashSet<>();
        Control bar = null;
        for (Control c : v.controls().values()) {
            List<Object> ls = c instanceof Toolbar ? Beans.<Map<String, List<Object>>>get(c, "listeners").get("itemClick") : null;
            if (ls != null) {
                listeners.addAll(ls);
                bar = bar == null ? c : bar;
            }
        }
        if ("list".equals(v.kind())) {
            listeners.addAll(v.plugins());
            bar = v.control("toolbarap", Toolbar.class);
        }
        if (!listeners.isEmpty()) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(bar);
            Beans.set(before, "itemKey", itemKey);
            Beans.set(before, "operationKey", opKey);
            for (Object l : listeners) {
                Beans.call(l, "beforeItemClick", before);
            }
            if (Boolean.TRUE.equals(Beans.get(before, "cancel"))) {
                Host.say("[item click cancelled] " + itemKey);
                return;
            }
            ItemClickEvent evt = new ItemClickEvent(bar);
            Beans.set(evt, "itemKey", itemKey);
            Beans.set(evt, "operationKey", opKey);
            for (Object l : listeners) {
                Beans.call(l, "itemClick", evt);
            }
        } else {
            Host.say("(nothing listens to toolbar items on this page)");
        }
        if (opKey != null && !v.isClosed()) {
            v.invokeOperation(opKey);
        }
    }

    private static void f7(String field, int row) {
        FormView v = page();
        FormModel.FieldInfo f = v.model().field(field);
        if (f == null || f.ref == null) {
            throw new IllegalArgumentException(field + " is not a base-data field");
        }
        Control c = v.getControl(field);
        List<Object> listeners = Beans.<Map<String, List<Object>>>get(c, "listeners").get("beforeF7Select");
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(f.ref);
        Beans.set(lsp, "lookUp", true);
        int r = row >= 0 ? row : f.entries.isEmpty() ? -1 : v.model().getEntryCurrentRowIndex(f.entries.get(f.entries.size() - 1));
        if (row >= 0) {
            v.model().setEntryCurrentRowIndex(f.entries.get(f.entries.size() - 1), row);
        }
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(c);
        Beans.set(evt, "formShowParameter", lsp);
        Beans.set(evt, "row", r);
        Beans.set(evt, "property", v.model().getDataEntityType().findProperty(field));
        for (Object l : listeners == null ? new ArrayList<>() : new ArrayList<>(listeners)) {
            if (l instanceof BeforeF7SelectListener) {
                ((BeforeF7SelectListener) l).beforeF7Select(evt);
            } else {
                Beans.call(l, "beforeF7Select", evt);
            }
        }
        if (Boolean.TRUE.equals(Beans.get(evt, "cancel"))) {
            Host.say("[lookup cancelled] " + field);
            return;
        }
        // Unlike the platform, which opens the base-data lookup list after the listeners have run
        // so the user can pick a record, this stub opens no page and sets no value. It only prints
        // the filters and custom parameters that the listeners left on the list parameter.
        List<QFilter> filters = new ArrayList<>(lsp.getListFilterParameter().getQFilters());
        QFilter one = Beans.get(lsp.getListFilterParameter(), "filter");
        if (one != null) {
            filters.add(one);
        }
        Host.say("[lookup] " + f.ref + " for " + field + " filters " + filters + (lsp.getCustomParams().isEmpty() ? "" : " params " + Host.show(lsp.getCustomParams())));
    }

    private static void answer(String what) {
        Host.Confirm c = Host.confirm;
        if (c == null) {
            throw new IllegalStateException("No message box is open");
        }
        Host.confirm = null;
        String a = what.trim().toLowerCase();
        MessageBoxResult result = "yes".equals(a) || "ok".equals(a) ? MessageBoxResult.Yes : Answers.of(a);
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(c.view);
        Beans.set(evt, "callBackId", Beans.get(c.listener, "callBackId"));
        Beans.set(evt, "result", result);
        Beans.set(evt, "customVaule", c.customValue);
        Object plugin = Beans.get(c.listener, "plugin");
        for (Object p : c.view.plugins()) {
            if (plugin == null || p == plugin) {
                Beans.call(p, "confirmCallBack", evt);
            }
        }
    }

    /** The answers other than Yes, which the code never names. */
    private static final class Answers extends MessageBoxResult {
        private static final MessageBoxResult NO = new Answers("No");
        private static final MessageBoxResult CANCEL = new Answers("Cancel");

        private Answers(String name) {
            super(name);
        }

        static MessageBoxResult of(String a) {
            if ("no".equals(a)) {
                return NO;
            }
            if ("cancel".equals(a)) {
                return CANCEL;
            }
            throw new IllegalArgumentException("Answer yes, no, ok or cancel");
        }
    }

    private static void controls() {
        for (Map.Entry<String, Control> e : page().controls().entrySet()) {
            Map<String, Object> state = Beans.get(e.getValue(), "state");
            Map<String, List<Object>> listeners = Beans.get(e.getValue(), "listeners");
            Host.say(e.getKey() + " (" + e.getValue().getClass().getSimpleName() + ")" + (state.isEmpty() ? "" : " " + Host.show(state))
                    + (listeners.isEmpty() ? "" : " listeners " + listeners.keySet()));
        }
    }

    private static void load(String rest) throws IOException {
        String[] a = rest.split("\\s+", 2);
        String json = a[1].startsWith("@") ? new String(Files.readAllBytes(Paths.get(a[1].substring(1))), StandardCharsets.UTF_8) : a[1];
        try {
            Object r = Class.forName("kd.bos.stub.DataLoader").getMethod("load", String.class, String.class).invoke(null, a[0], json);
            Host.say("[loaded] " + a[0] + (r == null ? "" : " " + Host.show(r)));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The data loader (kd.bos.stub.DataLoader.load(entityId, json)) is not available: " + e, e);
        }
    }
}

// Stand-in host: a form, bill, list or report page with its plug-ins, model, controls and page cache; raises the platform's events in order.
package kd.bos.stub.runner;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ActionResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListModel;
import kd.bos.list.ListShowParameter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Meta;

public class FormView extends kd.bos.mvc.bill.BillView implements IFormView, IListView, IReportView, IClientViewProxy {
    private static final Map<String, Class<? extends Control>> CONTROL_TYPES = new HashMap<>();

    static {
        CONTROL_TYPES.put("button", Button.class);
        CONTROL_TYPES.put("vector", Vector.class);
        CONTROL_TYPES.put("toolbar", Toolbar.class);
        CONTROL_TYPES.put("label", Label.class);
        CONTROL_TYPES.put("progressbar", ProgressBar.class);
        CONTROL_TYPES.put("entrygrid", EntryGrid.class);
        CONTROL_TYPES.put("treemenu", TreeMenu.class);
        CONTROL_TYPES.put("tab", Tab.class);
        CONTROL_TYPES.put("custom", CustomControl.class);
        CONTROL_TYPES.put("piechart", PieChart.class);
        CONTROL_TYPES.put("billlist", BillList.class);
        CONTROL_TYPES.put("reportlist", ReportList.class);
        CONTROL_TYPES.put("reportfilter", ReportFilter.class);
        CONTROL_TYPES.put("basedata", BasedataEdit.class);
        CONTROL_TYPES.put("user", BasedataEdit.class);
        CONTROL_TYPES.put("org", BasedataEdit.class);
        CONTROL_TYPES.put("mulbasedata", MulBasedataEdit.class);
        CONTROL_TYPES.put("combo", ComboEdit.class);
        CONTROL_TYPES.put("flex", FlexEdit.class);
        CONTROL_TYPES.put("text", TextEdit.class);
    }

    private final String pageId;
    private final String kind;
    private final String entityId;
    private final JSONObject meta;
    private final FormShowParameter param;
    private final FormView parent;
    private final List<Object> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Object> shown = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final ActionResult actionResult = new ActionResult();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private FormModel model;
    private FormModel listModel;
    private ReportQueryParam reportQueryParam;
    private Object returnData;
    private boolean closed;
    /** Shown inside its parent page (a card of a home page) rather than in a window or tab of its own. */
    private boolean embedded;

    private FormView(FormShowParameter param, FormView parent, String kind, String entityId, JSONObject meta) {
        this.param = param;
        this.parent = parent;
        this.kind = kind;
        this.entityId = entityId;
        this.meta = meta;
        this.pageId = "page" + (++Host.pageSeq);
    }

    /** The host page behind a view the plug-ins hold. */
    public static FormView of(IFormView view) {
        return (FormView) view;
    }

    /**
     * Opens a page as the platform does: plug-ins created from the metadata, then preOpenForm, initialize,
     * registerListener, createNewData/afterCreateNewData (new) or afterLoadData (existing pk), beforeBindData,
     * afterBindData. Returns null when a plug-in cancels the opening.
     */
    public static FormView open(FormShowParameter param, FormView parent) {
        param.setCustomParams(carried(param.getCustomParams()));
        String formId = param.getFormId();
        String kind;
        String entityId = formId;
        if (param instanceof ListShowParameter) {
            kind = "list";
            String bill = Beans.get(param, "billFormId");
            if (bill != null) {
                entityId = bill;
            }
        } else if (param instanceof ReportShowParameter) {
            kind = "report";
        } else {
            kind = null;
        }
        JSONObject meta = metadata(entityId);
        if (meta == null) {
            throw new IllegalArgumentException("No metadata for form '" + entityId + "' (metadata/" + entityId + ".json)");
        }
        if (kind == null) {
            kind = meta.getString("kind") == null ? "bill" : meta.getString("kind");
        }
        if (param instanceof BaseShowParameter && Beans.get(param, "billStatusValue") == null) {
            // a bill page carries the status it opens in as its bill status value (0 new, 1 edit, 2 view)
            ((BaseShowParameter) param).setBillStatusValue(param.getStatus().getValue());
        }
        if (param.getAppId() == null) {
            String app = parent != null ? parent.param.getAppId() : Host.appId;
            if (app == null) {
                int i = formId == null ? -1 : formId.indexOf('_');
                app = i > 0 ? formId.substring(0, i) : null;
            }
            Beans.set(param, "appId", app);
        }
        if (parent != null) {
            Beans.set(param, "parentPageId", parent.pageId);
            if (param.getParentFormId() == null) {
                param.setParentFormId(parent.param.getFormId());
            }
        }
        FormView view = new FormView(param, parent, kind, entityId, meta);
        Beans.set(param, "pageId", view.pageId);
        JSONArray names = meta.getJSONArray("list".equals(kind) ? "listPlugins" : "plugins");
        if (names != null) {
            for (Object name : names) {
                view.plugins.add(view.createPlugin(String.valueOf(name)));
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        view.fire("preOpenForm", pre);
        if (Boolean.TRUE.equals(Beans.get(pre, "cancel"))) {
            String msg = Beans.get(pre, "cancelMessage");
            Host.say("[not opened] " + formId + (msg == null ? "" : ": " + msg));
            return null;
        }
        Host.PAGES.put(view.pageId, view);
        Host.current = view;
        if (!"list".equals(kind)) {
            view.model = new FormModel(view, entityId, meta);
        }
        if ("report".equals(kind)) {
            view.reportQueryParam = param instanceof ReportShowParameter && ((ReportShowParameter) param).getReportQueryParam() != null
                    ? ((ReportShowParameter) param).getReportQueryParam() : new ReportQueryParam();
        }
        Host.say("[opened] " + formId + (entityId.equals(formId) ? "" : " of " + entityId) + " (" + kind + ", " + view.pageId
                + ", status " + param.getStatus() + ", app " + param.getAppId() + ")"
                + (param.getCustomParams().isEmpty() ? "" : " params " + Host.show(param.getCustomParams())));
        view.fire("initialize");
        view.fire("registerListener", new EventObject(view));
        if (view.model != null) {
            Object pk = param instanceof BaseShowParameter ? Beans.get(param, "pkId") : null;
            if (pk != null && !"".equals(pk) && !"report".equals(kind) && !"form".equals(kind)) {
                view.model.bind(BusinessDataServiceHelper.loadSingle(pk, entityId));
                view.fire("afterLoadData", new EventObject(view));
            } else {
                BizDataEventArgs biz = new BizDataEventArgs(view);
                view.fire("createNewData", biz);
                DynamicObject data = Beans.get(biz, "dataEntity");
                view.model.bind(data != null ? data : BusinessDataServiceHelper.newDynamicObject(entityId));
                view.model.applyDefaults(meta);
                view.fire("afterCreateNewData", new EventObject(view));
            }
        }
        if ("report".equals(kind) && param instanceof ReportShowParameter && ((ReportShowParameter) param).getReportQueryParam() != null) {
            ReportCommands.showPassedFilter(view);
        }
        if ("list".equals(kind)) {
            // the list form has a data model of its own (not the bill's): its plug-ins see afterCreateNewData before the list loads
            view.fire("afterCreateNewData", new EventObject(view));
            ListPage.load(view);
        }
        view.fire("beforeBindData", new EventObject(view));
        view.fire("afterBindData", new EventObject(view));
        return view;
    }

    /**
     * The custom params as the platform carries them to the opened page, as serialized JSON: a collection or array
     * arrives as a JSONArray, a map as a JSONObject, and a null value does not arrive.
     */
    private static Map<String, Object> carried(Map<String, Object> params) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() != null) {
                out.put(e.getKey(), carried(e.getValue()));
            }
        }
        return out;
    }

    private static Object carried(Object v) {
        if (v instanceof Map && !(v instanceof JSONObject)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) v;
            return new JSONObject(carried(m));
        }
        if (v instanceof Object[]) {
            v = java.util.Arrays.asList((Object[]) v);
        }
        if (v instanceof java.util.Collection && !(v instanceof JSONArray)) {
            JSONArray a = new JSONArray();
            for (Object o : (java.util.Collection<?>) v) {
                a.add(carried(o));
            }
            return a;
        }
        return v;
    }

    /** Opens a page inside the parent page (a card in a home page's card container); null when a plug-in cancels it. */
    public static FormView embed(FormShowParameter param, FormView parent) {
        FormView view = open(param, parent);
        if (view != null) {
            view.embedded = true;
        }
        return view;
    }

    /** The metadata JSON of a form with its keys in the file's order, or null when there is none. */
    static JSONObject metadata(String id) {
        if (Meta.json(id) == null) {
            return null;
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (java.io.InputStream in = (cl == null ? FormView.class.getClassLoader() : cl).getResourceAsStream("metadata/" + id + ".json")) {
            return in == null ? Meta.json(id)
                    : JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read metadata/" + id + ".json", e);
        }
    }

    private Object createPlugin(String className) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Object plugin = Class.forName(className, true, cl == null ? FormView.class.getClassLoader() : cl)
                    .getDeclaredConstructor().newInstance();
            Beans.set(plugin, "view", this);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plug-in " + className + " of " + entityId + ": " + e, e);
        }
    }

    /** Calls the event method on every plug-in that has it, in the metadata's order. */
    public void fire(String event, Object... args) {
        for (Object plugin : new ArrayList<>(plugins)) {
            Beans.call(plugin, event, args);
        }
    }

    public List<Object> plugins() {
        return plugins;
    }

    public String pageId() {
        return pageId;
    }

    public String kind() {
        return kind;
    }

    public JSONObject meta() {
        return meta;
    }

    public FormModel model() {
        return model;
    }

    public Map<String, Control> controls() {
        return controls;
    }

    public ReportQueryParam reportQueryParam() {
        return reportQueryParam;
    }

    public Object returnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The control of key, created as type when the page has none yet (or has only a plainer one). */
    public <T extends Control> T control(String key, Class<T> type) {
        Control c = controls.get(key);
        if (!type.isInstance(c)) {
            c = newControl(key, type);
        }
        return type.cast(c);
    }

    /** Registers a click listener on the control of key: a control the metadata declares keeps its type (a label, an icon), any other is a button. */
    public void listenClick(String key, Object listener) {
        JSONObject declared = meta.getJSONObject("controls");
        Control c = declared != null && declared.getString(key) != null ? getControl(key) : control(key, Button.class);
        Beans.call(c, "listen", "click", listener);
    }

    private Control newControl(String key, Class<? extends Control> type) {
        try {
            Control c = type.getDeclaredConstructor().newInstance();
            Beans.set(c, "key", key);
            Beans.set(c, "view", this);
            Control old = controls.put(key, c);
            if (old != null) {
                Map<String, List<Object>> listeners = Beans.get(old, "listeners");
                Map<String, List<Object>> mine = Beans.get(c, "listeners");
                mine.putAll(listeners);
            }
            return c;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Class<? extends Control> controlType(String key) {
        JSONObject declared = meta.getJSONObject("controls");
        if (declared != null && declared.getString(key) != null) {
            Class<? extends Control> t = CONTROL_TYPES.get(declared.getString(key));
            if (t == null) {
                throw new IllegalArgumentException("Unknown control type '" + declared.getString(key) + "' of " + key + " in " + entityId);
            }
            return t;
        }
        if ("list".equals(kind) && "billlistap".equals(key)) {
            return BillList.class;
        }
        if ("report".equals(kind) && "reportlistap".equals(key)) {
            return ReportList.class;
        }
        if ("report".equals(kind) && "reportfilterap".equals(key)) {
            return ReportFilter.class;
        }
        if (model != null && model.entryPath(key) != null) {
            return EntryGrid.class;
        }
        FormModel.FieldInfo f = model == null ? null : model.field(key);
        if (f != null) {
            Class<? extends Control> t = CONTROL_TYPES.get(f.type);
            return t != null && FieldEdit.class.isAssignableFrom(t) ? t : FieldEdit.class;
        }
        return Control.class;
    }

    // ---- IFormView

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control c = controls.get(key);
        return (T) (c != null ? c : newControl(key, controlType(key)));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire("beforeClosed", e);
        if (Boolean.TRUE.equals(Beans.get(e, "cancel"))) {
            Host.say("[close cancelled] " + param.getFormId());
            return;
        }
        closed = true;
        Host.PAGES.remove(pageId);
        Host.say("[closed] " + param.getFormId() + " (" + pageId + ")" + (returnData == null ? "" : " returning " + Host.show(returnData)));
        if (Host.current == this) {
            Host.current = parent != null && !parent.closed ? parent : lastOpen();
        }
        CloseCallBack cb = Beans.get(param, "closeCallBack");
        if (parent != null && cb != null) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(this);
            Beans.set(evt, "actionId", Beans.get(cb, "actionId"));
            Beans.set(evt, "returnData", returnData);
            Object target = Beans.get(cb, "plugin");
            for (Object p : parent.plugins) {
                if (p == target || p.getClass().getName().equals(target)) {
                    Beans.call(p, "closedCallBack", evt);
                }
            }
        }
    }

    private static FormView lastOpen() {
        FormView last = null;
        for (FormView v : Host.PAGES.values()) {
            last = v;
        }
        return last;
    }

    @Override
    public ActionResult getActionResult() {
        return actionResult;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    /** The page's model; a list page's is a model of the listed entity holding no record. */
    @Override
    public IDataModel getModel() {
        if (model == null && "list".equals(kind)) {
            if (listModel == null) {
                listModel = new FormModel(this, entityId, meta);
            }
            return listModel;
        }
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public Object getService(Class type) {
        if (type.isInstance(this)) {
            return this;
        }
        throw new UnsupportedOperationException("View service " + type.getName() + " is not provided by the runner");
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.PAGES.get(pageId);
    }

    @Override
    public OperationResult invokeOperation(String key) {
        return FormOperations.invoke(this, key, null);
    }

    @Override
    public void invokeOperation(String key, OperateOption option) {
        FormOperations.invoke(this, key, option);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** The host prints what a page shows at once, so another page's pending actions need no sending. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setEnable(boolean enable, int row, String... keys) {
        for (String k : keys) {
            state("enable", k + "[" + row + "]", enable);
        }
    }

    @Override
    public void setEnable(boolean enable, String... keys) {
        for (String k : keys) {
            state("enable", k, enable);
        }
    }

    @Override
    public void setEnable(Object enable, String[] keys) {
        setEnable(Boolean.TRUE.equals(enable), keys);
    }

    @Override
    public void setVisible(boolean visible, String... keys) {
        for (String k : keys) {
            state("visible", k, visible);
        }
    }

    @Override
    public void setVisible(Object visible, Object keys) {
        setVisible(Boolean.TRUE.equals(visible), keys instanceof String[] ? (String[]) keys : new String[] { (String) keys });
    }

    private void state(String what, String key, Object value) {
        Object old = shown.put(what + ":" + key, value);
        if (!value.equals(old)) {
            Host.say("[" + what + "=" + value + "] " + key);
        }
    }

    /** The visible/enable state the code set on a key (null when never set). */
    public Object state(String what, String key) {
        return shown.get(what + ":" + key);
    }

    @Override
    public void setStatus(OperationStatus status) {
        param.setStatus(status);
        Host.say("[status] " + status);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm(null, msg, options, listener, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirm(null, msg, options, listener, null);
    }

    /**
     * btnNames is ignored here, so the dialog always prints as yes/no or ok/cancel from the
     * options alone; the platform uses it as the buttons' own captions.
     */
    @Override
    public void showConfirm(String title, String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Object btnNames, String customValue) {
        confirm(title, msg, options, listener, customValue);
    }

    private void confirm(String title, String msg, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
        Host.confirm = new Host.Confirm(this, listener, customValue);
        String buttons = options == MessageBoxOptions.YesNo ? "yes/no" : "ok/cancel";
        Host.say("[confirm " + buttons + "] " + (title == null ? "" : title + ": ") + msg
                + " (callback " + Beans.get(listener, "callBackId") + ")");
    }

    @Override
    public void showErrorNotification(String msg) {
        Host.say("[error] " + msg);
    }

    @Override
    public void showForm(Object p) {
        FormShowParameter child = (FormShowParameter) p;
        String extra = child instanceof ListShowParameter ? " list of " + Beans.get(child, "billFormId") : "";
        Object pk = child instanceof BaseShowParameter ? Beans.get(child, "pkId") : null;
        Host.say("[show form] " + child.getFormId() + extra + (pk == null ? "" : " pk " + pk) + " status " + child.getStatus()
                + (child.getCustomParams().isEmpty() ? "" : " params " + Host.show(child.getCustomParams())));
        if (Beans.get(child, "caption") != null) {
            Host.say("  caption " + Beans.get(child, "caption"));
        }
        String target = child instanceof ListShowParameter && Beans.get(child, "billFormId") != null
                ? Beans.get(child, "billFormId") : child.getFormId();
        if (Meta.json(target) == null) {
            Host.say("  (no metadata/" + target + ".json: the form is recorded, not run)");
            return;
        }
        open(child, this);
    }

    @Override
    public void showMessage(String msg) {
        Host.say("[message] " + msg);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        FormOperations.show(result);
    }

    @Override
    public void showSuccessNotification(String msg) {
        Host.say("[success] " + msg);
    }

    /**
     * The millis argument is ignored and the tip prints as soon as it is raised, whereas the
     * platform keeps the notification on screen for that many milliseconds.
     */
    @Override
    public void showSuccessNotification(String msg, int millis) {
        showSuccessNotification(msg);
    }

    @Override
    public void showTipNotification(String msg) {
        Host.say("[tip] " + msg);
    }

    @Override
    public void updateControlMetadata(String key, HashMap<String, Object> values) {
        Host.say("[control metadata] " + key + " " + JSON.toJSONString(values));
    }

    @Override
    public void updateView() {
        // the runner shows the model on request (print), so there is nothing to refresh
    }

    @Override
    public void updateView(String key) {
        // as updateView(), except that a list's bill list queries its rows again
        if ("list".equals(kind) && "billlistap".equals(key)) {
            ListPage.refresh(this);
        }
    }

    @Override
    public void updateView(String key, int row) {
        // as updateView()
    }

    // ---- IClientViewProxy

    @Override
    public void invokeControlMethod(String key, String method, Object[] args) {
        Host.say("[client] " + key + "." + method + Host.show(args));
        if ("trigger".equals(method)) {
            // a card container reloads its cards: the runner opens every page embedded in this one again
            FormView working = Host.current;
            for (FormView card : new ArrayList<>(Host.PAGES.values())) {
                if (card.parent == this && card.embedded && !card.closed) {
                    card.closed = true;
                    Host.PAGES.remove(card.pageId);
                    FormView again = embed(card.param, this);
                    working = working == card ? again : working;
                }
            }
            Host.current = working;
        }
    }

    // ---- IListView

    @Override
    public ListModel getListModel() {
        ListModel lm = new ListModel();
        Beans.set(lm, "entityId", entityId);
        return lm;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public void refresh() {
        Host.say("[refreshed] " + param.getFormId());
        if ("list".equals(kind)) {
            ListPage.refresh(this);
        }
    }

    // ---- IReportView

    @Override
    public String getEntityId() {
        return entityId;
    }
}

// Stand-in host: the runner's commands for list pages, operations on stored records and imports.
package kd.bos.stub.runner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Commands (added to the runner's):
 * <pre>
 * list &lt;entityId&gt; [json]              open the entity's list page (its "listPlugins"); json = custom parameters
 * rows                                show the list's rows again
 * filters                             show the list's filter panel (columns, items, default and chosen values)
 * filter &lt;field&gt; &lt;value[,value]|null&gt;  choose a filter-panel value (base data by id or number) and search
 * pick &lt;row[,row...]|all|none&gt;        pick list rows (from 0)
 * openrow &lt;row&gt;                       open the row's bill (beforeShowBill, then the bill page)
 * link &lt;row&gt; &lt;field&gt;                  click a hyperlink cell (billListHyperLinkClick; billno/number open the bill)
 * export                              export the list (afterQueryOfExport) and show the exported records
 * operate &lt;entityId&gt; &lt;opKey&gt; &lt;id[,id...]&gt; [json option]   run an entity operation on stored records
 * import &lt;entityId&gt; &lt;json array | @file&gt;  import records through the bill's and the import operation's plug-ins
 * </pre>
 * On a list page, item &lt;itemKey&gt; [opKey] reaches the list plug-ins, op &lt;key&gt; runs on the picked rows and f7 &lt;field&gt;
 * opens the base-data lookup of a filter-panel column (filterContainerBeforeF7Select) and shows its filters.
 */
public final class ListCommands {
    private ListCommands() {
    }

    /** Runs the command when it is one of these; false when it is not. */
    public static boolean execute(String name, String rest) throws IOException {
        switch (name) {
            case "list": {
                String[] a = rest.split("\\s+", 2);
                ListShowParameter p = new ListShowParameter();
                p.setFormId("bos_list");
                p.setBillFormId(a[0]);
                if (Host.appId == null && a[0].indexOf('_') > 0) {
                    Beans.set(p, "appId", a[0].substring(0, a[0].indexOf('_')));
                }
                if (a.length > 1 && !a[1].isEmpty()) {
                    for (Map.Entry<String, Object> e : JSON.parseObject(a[1]).entrySet()) {
                        p.setCustomParam(e.getKey(), e.getValue());
                    }
                }
                FormView.open(p, null);
                return true;
            }
            case "rows":
                list().print();
                return true;
            case "filters":
                for (FilterColumn c : list().filterColumns()) {
                    CommonFilterColumn cc = (CommonFilterColumn) c;
                    Host.say(c.getFieldName() + " items " + cc.getComboItems() + " default " + Host.show(Beans.get(cc, "defaultValue"))
                            + (Beans.get(cc, "defaultValues") == null ? "" : " defaults " + Host.show(Beans.get(cc, "defaultValues")))
                            + (Beans.get(cc, "selectValue") == null ? "" : " chosen " + Host.show(Beans.get(cc, "selectValue"))));
                }
                return true;
            case "filter": {
                String[] a = rest.split("\\s+", 2);
                String v = a.length > 1 ? a[1].trim() : "null";
                List<Object> values = null;
                if (!"null".equals(v)) {
                    values = new ArrayList<>();
                    for (String s : v.split(",")) {
                        values.add(filterValue(a[0], s.trim()));
                    }
                }
                list().search(a[0], values);
                return true;
            }
            case "pick": {
                ListPage p = list();
                if ("all".equals(rest)) {
                    p.selectAll();
                } else if ("none".equals(rest)) {
                    p.select(new int[0]);
                } else {
                    p.select(rows(rest));
                }
                Host.say("[picked] " + Host.show(ids(page().getSelectedRows())));
                return true;
            }
            case "openrow": {
                ListSelectedRow r = row(Integer.parseInt(rest.trim()));
                ListPage.showBill(page(), r.getPrimaryKeyValue(), OperationStatus.EDIT);
                return true;
            }
            case "link": {
                String[] a = rest.split("\\s+");
                int i = Integer.parseInt(a[0]);
                ListSelectedRow r = row(i);
                FormView v = page();
                list().focus(i);
                HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list().billList(), a[1], i));
                v.fire("billListHyperLinkClick", args);
                if (Boolean.TRUE.equals(Beans.get(args, "cancel"))) {
                    Host.say("[link cancelled] " + a[1]);
                } else if ("billno".equals(a[1]) || "number".equals(a[1])) {
                    ListPage.showBill(v, r.getPrimaryKeyValue(), OperationStatus.EDIT);
                }
                return true;
            }
            case "export": {
                FormView v = page();
                ListPage p = list();
                List<Object> pks = new ArrayList<>();
                for (ListSelectedRow r : p.allRows()) {
                    if (!pks.contains(r.getPrimaryKeyValue())) {
                        pks.add(r.getPrimaryKeyValue());
                    }
                }
                AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(v);
                e.setQueryValues(BusinessDataServiceHelper.load(pks.toArray(), v.getEntityId()));
                v.fire("afterQueryOfExport", e);
                DynamicObject[] out = e.getQueryValues();
                Host.say("[export] " + v.getEntityId() + ": " + (out == null ? 0 : out.length) + " record(s)");
                for (DynamicObject o : out == null ? new DynamicObject[0] : out) {
                    Host.say("  " + JSON.toJSONString(kd.bos.stub.Objects.toJson(o)));
                }
                return true;
            }
            case "operate": {
                String[] a = rest.split("\\s+", 4);
                List<Object> pks = new ArrayList<>();
                for (String s : a[2].split(",")) {
                    pks.add(Long.valueOf(s.trim()));
                }
                OperateOption option = OperateOption.create();
                if (a.length > 3) {
                    for (Map.Entry<String, Object> e : JSONObject.parseObject(a[3]).entrySet()) {
                        option.setVariableValue(e.getKey(), String.valueOf(e.getValue()));
                    }
                }
                kd.bos.entity.operate.result.OperationResult r = OperationHost.execute(a[1], a[0], pks.toArray(), option);
                Host.say("[operation] " + a[1] + " on " + a[0] + (r.isSuccess() ? " succeeded" : " failed") + " " + Host.show(r.getSuccessPkIds()));
                if (!r.isSuccess()) {
                    FormOperations.show(r);
                }
                return true;
            }
            case "import": {
                String[] a = rest.split("\\s+", 2);
                String json = a[1].startsWith("@") ? new String(Files.readAllBytes(Paths.get(a[1].substring(1))), StandardCharsets.UTF_8) : a[1];
                ImportHost.run(a[0], json);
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

    private static ListPage list() {
        return ListPage.of(page());
    }

    private static ListSelectedRow row(int i) {
        List<ListSelectedRow> all = list().allRows();
        if (i < 0 || i >= all.size()) {
            throw new IllegalArgumentException("The list has no row " + i + " (" + all.size() + " rows)");
        }
        return all.get(i);
    }

    private static List<Object> ids(List<ListSelectedRow> rows) {
        List<Object> out = new ArrayList<>();
        for (ListSelectedRow r : rows) {
            out.add(r.getEntryPrimaryKeyValue() == null ? r.getPrimaryKeyValue() : r.getPrimaryKeyValue() + "/" + r.getEntryPrimaryKeyValue());
        }
        return out;
    }

    private static int[] rows(String list) {
        String[] parts = list.split(",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Integer.parseInt(parts[i].trim());
        }
        return out;
    }

    /** A filter-panel value as typed: for a column of a reference's property (org.name) the id of the record with that id or number. */
    private static Object filterValue(String field, String typed) {
        String path = field.contains(".") ? field.substring(0, field.lastIndexOf('.')) : field;
        kd.bos.dataentity.metadata.IDataEntityProperty p = ListPage.pathProperty(page().getEntityId(), path);
        if (!(p instanceof kd.bos.entity.property.BasedataProp)) {
            return typed;
        }
        String ref = ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId();
        if (typed.matches("\\d+") && Boolean.TRUE.equals(QueryServiceHelper.exists(ref, Long.valueOf(typed)))) {
            return typed;
        }
        DynamicObject byNumber = QueryServiceHelper.queryOne(ref, "id", new QFilter[] { new QFilter("number", "=", typed) });
        if (byNumber == null) {
            throw new IllegalArgumentException("No " + ref + " with id or number " + typed);
        }
        return String.valueOf(byNumber.get("id"));
    }
}

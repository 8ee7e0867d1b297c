// Stand-in host (the runner's part of the platform): the signed-in user's open pages, the pending message box, and what the user sees.
package kd.bos.stub.runner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;

public final class Host {
    private static final List<String> OUT = new ArrayList<>();
    static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    static FormView current;
    static Confirm confirm;
    static String appId;
    static int pageSeq;

    private Host() {
    }

    /** A message box waiting for the user's answer. */
    static final class Confirm {
        final FormView view;
        final ConfirmCallBackListener listener;
        final String customValue;

        Confirm(FormView view, ConfirmCallBackListener listener, String customValue) {
            this.view = view;
            this.listener = listener;
            this.customValue = customValue;
        }
    }

    /** Records a line the user sees. */
    public static void say(String line) {
        OUT.add(line);
    }

    /** The lines recorded since the last call, and forgets them. */
    public static List<String> drain() {
        List<String> lines = new ArrayList<>(OUT);
        OUT.clear();
        return lines;
    }

    /** Closes every page and forgets all state (for a new script or test). */
    public static void reset() {
        OUT.clear();
        PAGES.clear();
        current = null;
        confirm = null;
        appId = null;
        pageSeq = 0;
    }

    /** The page the user works on now (the last opened and not closed), or null. */
    public static FormView current() {
        return current;
    }

    /** Sets the application that top-level pages open in; null means the form id's prefix (sca_xxx opens in sca). */
    public static void setAppId(String app) {
        appId = app;
    }

    /** How a value looks to the user: base data as number/name, decimals without trailing zeros. */
    public static String show(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            if (d.getDataEntityType() != null && d.containsProperty("fbasedataid")) {
                return show(d.get("fbasedataid")); // an item of a multi-select field shows the record it holds
            }
            StringBuilder sb = new StringBuilder();
            for (String p : new String[] { "number", "name", "billno" }) {
                if (d.containsProperty(p) && d.get(p) != null) {
                    sb.append(sb.length() == 0 ? "" : " ").append(d.get(p));
                }
            }
            return sb.length() == 0 ? "{id=" + d.getPkValue() + "}" : sb + " {id=" + d.getPkValue() + "}";
        }
        if (v instanceof BigDecimal) {
            BigDecimal b = ((BigDecimal) v).stripTrailingZeros();
            return (b.scale() < 0 ? b.setScale(0) : b).toPlainString();
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof Object[]) {
            return show(java.util.Arrays.asList((Object[]) v));
        }
        if (v instanceof Collection) {
            List<String> parts = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                parts.add(show(o));
            }
            return parts.toString();
        }
        if (v instanceof Map || v.getClass().getName().startsWith("kd.")) {
            try {
                return JSON.toJSONString(v);
            } catch (RuntimeException e) {
                return String.valueOf(v);
            }
        }
        return String.valueOf(v);
    }
}

// Stand-in for the platform class kd.bos.form.control.Control: a control of a form page; it keeps its key, its view, listeners and the state the code sets.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Control {
    private String key;
    private kd.bos.form.IFormView view;
    private final Map<String, List<Object>> listeners = new LinkedHashMap<>();
    private final Map<String, Object> state = new LinkedHashMap<>();

    public Control() { }
    public String getKey() {
        return key;
    }

    /** The form page the control sits on (set by the host). */
    protected kd.bos.form.IFormView view() {
        return view;
    }

    /** Registers a listener of the given kind (click, itemClick, beforeF7Select, ...). */
    protected void listen(String kind, Object listener) {
        List<Object> list = listeners.computeIfAbsent(kind, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /** Records a property the code set on the control (must-input, text, items, ...). */
    protected void record(String name, Object value) {
        state.put(name, value);
    }

    protected Object recorded(String name) {
        return state.get(name);
    }
}

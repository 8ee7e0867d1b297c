// Stand-in host: the page cache of one page (strings by key).
package kd.bos.stub.runner;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, String.valueOf(value));
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    public Map<String, String> all() {
        return values;
    }
}

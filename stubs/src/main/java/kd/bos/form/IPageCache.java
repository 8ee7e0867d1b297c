// Stand-in for the platform class kd.bos.form.IPageCache: a page-scoped string cache.
package kd.bos.form;

public interface IPageCache {
    String get(String p0);
    void put(String p0, Object p1);
    void remove(String p0);
}

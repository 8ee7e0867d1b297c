// Stand-in for the platform class kd.bos.form.IClientViewProxy: calls on client-side controls (the runner records them).
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String p0, String p1, Object[] p2);
}

// Stand-in for the platform class kd.bos.form.IClientViewProxy (skeleton; members as the code uses them).
package kd.bos.form;

public interface IClientViewProxy {
    default void invokeControlMethod(String p0, String p1, Object[] p2) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}

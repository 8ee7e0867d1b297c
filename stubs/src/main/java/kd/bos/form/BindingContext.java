// Stand-in for the platform class kd.bos.form.BindingContext (skeleton; members as the code uses them).
package kd.bos.form;

public class BindingContext {
    public BindingContext() { }
}

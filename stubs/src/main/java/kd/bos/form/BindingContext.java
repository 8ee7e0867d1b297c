// Stand-in for the platform class kd.bos.form.BindingContext: the members the code uses.
package kd.bos.form;

public class BindingContext {
    public BindingContext() { }
}

// Stand-in for the platform class kd.bos.entity.plugin.AddValidatorsEventArgs (skeleton; members as the code uses them).
package kd.bos.entity.plugin;

public class AddValidatorsEventArgs extends java.util.EventObject {
    public AddValidatorsEventArgs(Object source) { super(source); }
    public void addValidator(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public java.util.List<kd.bos.entity.validate.AbstractValidator> getValidators() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}

// Stand-in for the platform class kd.bos.entity.plugin.AddValidatorsEventArgs: the validators an operation runs (a mutable list the plug-ins add to).
package kd.bos.entity.plugin;

public class AddValidatorsEventArgs extends java.util.EventObject {
    private final java.util.List<kd.bos.entity.validate.AbstractValidator> validators = new java.util.ArrayList<>();
    public AddValidatorsEventArgs(Object source) { super(source); }
    public void addValidator(Object p0) {
        validators.add((kd.bos.entity.validate.AbstractValidator) p0);
    }
    public java.util.List<kd.bos.entity.validate.AbstractValidator> getValidators() {
        return validators;
    }
}

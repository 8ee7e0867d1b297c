// Stand-in for the platform class kd.bos.entity.validate.AbstractValidator: a validator of an operation; its messages fail the record they name.
package kd.bos.entity.validate;

/**
 * All three message methods feed one errors sink, which must be set first; validate does nothing.
 */
public class AbstractValidator {
    protected kd.bos.entity.ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private java.util.function.BiConsumer<kd.bos.entity.ExtendedDataEntity, String> errors;
    public AbstractValidator() { }
    public void addErrorMessage(kd.bos.entity.ExtendedDataEntity p0, Object p1) {
        errors.accept(p0, String.valueOf(p1));
    }
    public void addFatalErrorMessage(kd.bos.entity.ExtendedDataEntity p0, String p1) {
        errors.accept(p0, p1);
    }
    public void addMessage(kd.bos.entity.ExtendedDataEntity p0, String p1) {
        errors.accept(p0, p1);
    }
    public kd.bos.entity.ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }
    public String getOperateKey() {
        return operateKey;
    }
    public void validate() {
    }
}

// Stand-in for the platform class kd.bos.entity.validate.AbstractValidator (skeleton; members as the code uses them).
package kd.bos.entity.validate;

public class AbstractValidator {
    protected kd.bos.entity.ExtendedDataEntity[] dataEntities;
    public AbstractValidator() { }
    public void addErrorMessage(kd.bos.entity.ExtendedDataEntity p0, Object p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void addFatalErrorMessage(kd.bos.entity.ExtendedDataEntity p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void addMessage(kd.bos.entity.ExtendedDataEntity p0, String p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.entity.ExtendedDataEntity[] getDataEntities() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getOperateKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void validate() {
    }
}

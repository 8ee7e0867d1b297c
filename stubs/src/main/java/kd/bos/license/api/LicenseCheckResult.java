// Stand-in for the platform class kd.bos.license.api.LicenseCheckResult (skeleton; members as the code uses them).
package kd.bos.license.api;

public class LicenseCheckResult {
    public LicenseCheckResult() { }
    public boolean getHasLicense() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getMsg() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}

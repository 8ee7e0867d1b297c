// Stand-in for the platform's kd.bos.servicehelper.TimeServiceHelper: the server time is this process's clock.
package kd.bos.servicehelper;

public class TimeServiceHelper {
    public static java.util.Date now() {
        return new java.util.Date();
    }
}

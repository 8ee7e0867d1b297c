// Stand-in for the platform's kd.bos.servicehelper.org.OrgServiceHelper: the orgs under an org in another view, read as OrgUnitServiceHelper reads them.
package kd.bos.servicehelper.org;

public class OrgServiceHelper {
    /** The org itself (when it belongs to {@code toView}) and the orgs under it in {@code toView}'s tree; the last argument changes nothing here. */
    public static java.util.List<Long> getAllToOrg(String fromView, String toView, Long orgId, long fourth) {
        return OrgUnitServiceHelper.getAllToOrg(fromView, toView, orgId, true);
    }
}

// Stand-in for the platform's kd.bos.servicehelper.license.LicenseServiceHelper: the stand-in grants no licence, so every check refuses.
package kd.bos.servicehelper.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    /** The version of this stand-in platform. */
    private static final String STAND_IN_VERSION = "stand-in 1.0";

    /** Always refuses: the stand-in holds no licence for any user group. */
    public static LicenseCheckResult checkUserInGroup(Long userId, long groupId) {
        return new LicenseCheckResult(false, ResManager.loadKDString(
                "用户（%1$s）不在许可分组（%2$s）中：当前平台没有许可。", "LicenseServiceHelper_0", "bos-stubs",
                userId, groupId));
    }

    public static String getProductVersion() {
        return STAND_IN_VERSION;
    }
}

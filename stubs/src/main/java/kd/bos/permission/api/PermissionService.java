// Stand-in for the platform's kd.bos.permission.api.PermissionService: the one user has no data rules, so no data-rule filter exists.
package kd.bos.permission.api;

public class PermissionService {
    public PermissionService() { }

    /** Returns null: no data rule restricts the user (callers read null as "no restriction"). */
    public kd.bos.orm.query.QFilter getDataRuleWithoutDim(Long userId, String appId, String entity, String permItemId, java.util.List<Long> orgIds) {
        return null;
    }
}

/*
 * Narrows the choices offered by the list's column filters for org and cost account. Org choices
 * are limited to orgs the user has permission on for this entity; all-org permission gives a
 * match-all filter. Cost account choices are limited to accounts whose calorg is the first org
 * picked in the common org filter, or else any of the user's permitted orgs.
 */
package kd.macc.sca.formplugin.restore;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.PermissionHelper;

/**
 * 成本构成分析表列表插件类
 */
public class Coststructuresheet_ListPlugin extends AbstractListPlugin {

    @Override
    public void filterColumnSetFilter(SetFilterEvent evt) {
        super.filterColumnSetFilter(evt);
        String key = evt.getFieldName();
        //核算组织、成本账簿按有权限的组织过滤
        if (("org.name").equals(key)) {
            evt.addCustomQFilter(getCalOrgFilter());
        } else if (("costaccount.name").equals(key)) {
            evt.addCustomQFilter(getCostaccountFilter(evt));
        }
    }

    private QFilter getCalOrgFilter() {
        List<Long> list = getAllPermOrgs();
        // The "1 = 1" condition places no restriction; it stays when getAllPermOrgs returns null,
        // which it does for users with permission on all orgs.
        QFilter q = new QFilter("1", "=", 1);
        if (list != null) {
            q = new QFilter("id", "in", list);
        }
        return q;
    }

    private List<Long> getAllPermOrgs() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, "sca_coststructuresheet", "47150e89000000ac");
        // A null result means all-org permission, not an empty set; callers must keep the two
        // apart.
        return !rs.hasAllOrgPerm() ? rs.getHasPermOrgs() : null;
    }

    private QFilter getCostaccountFilter(SetFilterEvent e) {
        FilterColumnSetFilterEvent orgArgs = (FilterColumnSetFilterEvent) e;
        List<Object> calorgFilterValue = orgArgs.getCommonFilterValue("org.name");
        String calorg = null;
        // Only the first picked org is used, so picking orgs 123 and 456 narrows accounts to
        // calorg 123; a non-numeric value would make Long.parseLong throw.
        if (calorgFilterValue != null && calorgFilterValue.size() > 0) {
            calorg = String.valueOf(calorgFilterValue.get(0));
        }
        // This id = 0 condition is kept when no org is picked and the permitted org list is empty.
        QFilter q = new QFilter("id", "=", 0);
        if (StringUtils.isNotEmpty(calorg)) {
            q = new QFilter("calorg", "=", Long.parseLong(calorg));
        } else {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            List<Long> list = PermissionHelper.getUserPermOrgs(userId, "sca_coststructuresheet", "47150e89000000ac");
            if (list == null) {
                // A null permitted list makes the method return null rather than a filter.
                q= null;
            }else if (list.size() > 0) {
                q = new QFilter("calorg", "in", list);
            }
        }
        return q;
    }
}

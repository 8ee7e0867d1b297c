// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.StartCostHelper (cost accounts started for costing, sca_startstdcost).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StartCostHelper {
    private static final String START_COST = "sca_startstdcost";
    private static final String ACCOUNT_FIELDS =
            "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.number number";

    /** Cost accounts started for the org (enabled ones when enabled is true); rows expose id, name and number. */
    public static DynamicObjectCollection getCostAccounts(Long orgId, Boolean enabled, String appNum) {
        return QueryServiceHelper.query(START_COST, ACCOUNT_FIELDS, startFilters(orgId, enabled, null, appNum));
    }

    public static DynamicObjectCollection getCostAccounts(Long orgId, boolean enabled, String selectFields, String appNum) {
        return QueryServiceHelper.query(START_COST, selectFields, startFilters(orgId, enabled, null, appNum));
    }

    /** Enabled cost accounts of the org as combo items (value = id). */
    public static List<ComboItem> getCostAccountItems(Long orgId, String appNum) {
        return getCostAccountItems(orgId, null, appNum);
    }

    /** Enabled cost accounts of the org as combo items; finishedInit, when given, also selects on the end of initialisation. */
    public static List<ComboItem> getCostAccountItems(Long orgId, Boolean finishedInit, String appNum) {
        DynamicObjectCollection rows = QueryServiceHelper.query(START_COST, ACCOUNT_FIELDS,
                startFilters(orgId, Boolean.TRUE, finishedInit, appNum));
        List<ComboItem> items = new ArrayList<>();
        Set<String> values = new HashSet<>();
        for (DynamicObject row : rows) {
            String id = row.getString("id");
            if (id != null && values.add(id)) {
                items.add(new ComboItem(new LocaleString(row.getString("name")), id));
            }
        }
        return items;
    }

    /** Same as getCostAccountItems, but null when the org has no enabled cost account. */
    public static List<ComboItem> getCostAccountComboItemListBy(Long orgId, String appNum) {
        List<ComboItem> items = getCostAccountItems(orgId, null, appNum);
        return items.isEmpty() ? null : items;
    }

    /** Default cost account of the org: the main one among the enabled ones, else the first; null when none. */
    public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(START_COST,
                "entryentity.costaccount.id id,entryentity.costaccount.ismainaccount ismainaccount",
                startFilters(orgId, Boolean.TRUE, null, appId));
        if (rows.isEmpty()) {
            return null;
        }
        for (DynamicObject row : rows) {
            if (Boolean.TRUE.equals(row.getBoolean("ismainaccount"))) {
                return row.getLong("id");
            }
        }
        return rows.get(0).getLong("id");
    }

    /** Filter id in (cost accounts of the org whose initialisation is finished). */
    public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appNum) {
        return idFilter(accountIds(startFilters(orgId, null, Boolean.TRUE, appNum)));
    }

    /** Filter id in (cost accounts enabled for the org). */
    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appNum) {
        return idFilter(accountIds(startFilters(orgId, Boolean.TRUE, null, appNum)));
    }

    /** Filter id in (cost accounts enabled for any of the orgs). */
    public static QFilter getEnabledCostAccountIdsFilter(List<Object> orgIds, String appNum) {
        QFilter[] filters = new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("appnum", "=", appNum),
                new QFilter("entryentity.isenabled", "=", Boolean.TRUE)};
        return idFilter(accountIds(filters));
    }

    /** Filter id in (cost accounts enabled for the org), restricted on the end of initialisation when finishedInit is given. */
    public static QFilter getEnableQfilterByOrg(Long orgId, Boolean finishedInit, String appNum) {
        return idFilter(accountIds(startFilters(orgId, Boolean.TRUE, finishedInit, appNum)));
    }

    /** Filter id in (cost accounts enabled for the org whose initialisation is finished). */
    public static QFilter getEnableEndInitQfilterByOrg(Long orgId, String appNum) {
        return getEnableQfilterByOrg(orgId, Boolean.TRUE, appNum);
    }

    /**
     * Period filter: periods of the period type of the cost account's calculation policy; periodtype > 0 when the
     * cost account is not started, null when the rows disagree on the period type.
     */
    public static QFilter getPeriodTypeFilter(String appId, Long orgId, Long costAccountId) {
        QFilter[] filters = new QFilter[]{new QFilter("appnum", "=", appId), new QFilter("org", "=", orgId),
                new QFilter("entryentity.costaccount", "=", costAccountId)};
        DynamicObjectCollection rows = QueryServiceHelper.query(START_COST, "entryentity.calpolicy.periodtype periodtype", filters);
        if (rows.isEmpty()) {
            return new QFilter("periodtype", ">", 0L);
        }
        Set<Long> periodTypes = new HashSet<>();
        for (DynamicObject row : rows) {
            periodTypes.add(row.getLong("periodtype"));
        }
        return periodTypes.size() > 1 ? null : new QFilter("periodtype", "in", periodTypes);
    }

    /** True when the cost account has finished initialisation in the app. */
    public static boolean isInit(Long costAccountId, String appNum) {
        QFilter[] filters = new QFilter[]{new QFilter("appnum", "=", appNum),
                new QFilter("entryentity.costaccount", "=", costAccountId),
                new QFilter("entryentity.isinit", "=", Boolean.TRUE)};
        return Boolean.TRUE.equals(QueryServiceHelper.exists(START_COST, filters));
    }

    /** Accounting orgs with at least one cost account enabled in the app. */
    public static Set<Long> getEnabledOrg(String appNum) {
        QFilter[] filters = new QFilter[]{new QFilter("appnum", "=", appNum),
                new QFilter("entryentity.isenabled", "=", Boolean.TRUE)};
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(START_COST, "org", filters)) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }

    private static QFilter[] startFilters(Long orgId, Boolean enabled, Boolean finishedInit, String appNum) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("appnum", "=", appNum));
        if (enabled != null) {
            filters.add(new QFilter("entryentity.isenabled", "=", enabled));
        }
        if (finishedInit != null) {
            filters.add(new QFilter("entryentity.isinit", "=", finishedInit));
        }
        return filters.toArray(new QFilter[0]);
    }

    private static Set<Long> accountIds(QFilter[] filters) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(START_COST, "entryentity.costaccount costaccount", filters)) {
            Long id = row.getLong("costaccount");
            if (id != null && id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** id in ids, or id = 0 (no record) when there is none. */
    private static QFilter idFilter(Set<Long> ids) {
        return ids.isEmpty() ? new QFilter("id", "=", 0L) : new QFilter("id", "in", ids);
    }
}

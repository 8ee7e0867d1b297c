// Stand-in for the platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: org functions from bos_org (dutyentry.duty) and org relations per view from bos_org_structure (view, org, parent).
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

/**
 * Org data of the stand-in. An org's functions (accounting "10", production "04", inventory "05", ...)
 * are the rows of its entry {@code dutyentry} (field {@code duty}, the function code). Each view (a
 * function code, or an {@link OrgViewTypeEnum} code) has its own tree in {@code bos_org_structure}:
 * one row per (view, org, parent). The orgs an org is in charge of in a view are its descendants in
 * that view's tree: an accounting org A with production orgs P1, P2 has rows (04, P1, A), (04, P2, A).
 */
public class OrgUnitServiceHelper {
    private static final String ORG = "bos_org";
    private static final String STRUCTURE = "bos_org_structure";

    /** Whether the org has the function. */
    public static Boolean checkOrgFunction(Object orgId, String function) {
        Long id = toLong(orgId);
        if (id == null || function == null) {
            return Boolean.FALSE;
        }
        return !orgsWithDuty(function, java.util.Collections.singletonList(id)).isEmpty();
    }

    /** The orgs of the list that have the function, in the list's order. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String function) {
        List<Long> result = new ArrayList<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        Set<Long> withDuty = orgsWithDuty(function, orgIds);
        for (Long id : orgIds) {
            if (id != null && withDuty.contains(id) && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /** Every org with the function, by id. */
    public static List<Long> getAllOrg(String function) {
        List<Long> ids = new ArrayList<>(orgsWithDuty(function, null));
        java.util.Collections.sort(ids);
        return ids;
    }

    /**
     * The orgs under {@code orgId} in the tree of view {@code toView} (all levels, nearest first);
     * with {@code includeSelf}, the org itself first when it belongs to that view (it has the
     * function or is a node of the tree). {@code fromView} names the org's own function and does not
     * change the result.
     */
    public static List<Long> getAllToOrg(String fromView, String toView, Object orgId, boolean includeSelf) {
        Long root = toLong(orgId);
        List<Long> result = new ArrayList<>();
        if (root == null || toView == null) {
            return result;
        }
        Tree tree = tree(toView);
        if (includeSelf && (tree.nodes.contains(root) || checkOrgFunction(root, toView))) {
            result.add(root);
        }
        Set<Long> seen = new HashSet<>();
        seen.add(root);
        Deque<Long> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            for (Long child : tree.children.getOrDefault(queue.poll(), java.util.Collections.emptyList())) {
                if (seen.add(child)) {
                    result.add(child);
                    queue.add(child);
                }
            }
        }
        return result;
    }

    /**
     * The company of the org: the org itself or its nearest ancestor in the administrative view
     * that is flagged {@code iscompany} in bos_org, as a map with id, number and name; an empty map
     * when there is none. The two flags change nothing here.
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean first, boolean second) {
        Map<String, Object> company = new HashMap<>();
        if (orgId == null) {
            return company;
        }
        Tree tree = tree(OrgViewTypeEnum.IS_ADMINISTRATIVE.getViewType());
        List<Long> chain = new ArrayList<>();
        chain.add(orgId);
        chain.addAll(tree.ancestors(orgId));
        Map<Long, DynamicObject> orgs = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query(ORG, "id,number,name,iscompany",
                new QFilter[]{new QFilter("id", "in", chain)})) {
            orgs.put(org.getLong("id"), org);
        }
        for (Long id : chain) {
            DynamicObject org = orgs.get(id);
            if (org != null && Boolean.TRUE.equals(org.getBoolean("iscompany"))) {
                company.put("id", id);
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                break;
            }
        }
        return company;
    }

    /**
     * The orgs with function {@code fromFunction} above {@code orgId} in the tree of view
     * {@code view}, nearest first: e.g. the accounting orgs in charge of an inventory org.
     */
    public static List<Long> getFromOrgs(String view, Long orgId, String fromFunction) {
        if (orgId == null || view == null) {
            return new ArrayList<>();
        }
        return filterOrgDuty(tree(view).ancestors(orgId), fromFunction);
    }

    private static Set<Long> orgsWithDuty(String function, Collection<Long> among) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("dutyentry.duty", "=", function));
        if (among != null) {
            filters.add(new QFilter("id", "in", new ArrayList<>(among)));
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(ORG, "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    private static Tree tree(String view) {
        Tree tree = new Tree();
        for (DynamicObject row : QueryServiceHelper.query(STRUCTURE, "org.id orgid,parent.id parentid",
                new QFilter[]{new QFilter("view", "=", view)}, "id")) {
            Long org = row.getLong("orgid");
            Long parent = row.getLong("parentid");
            if (org == null || org == 0L) {
                continue;
            }
            tree.nodes.add(org);
            if (parent != null && parent != 0L) {
                tree.children.computeIfAbsent(parent, k -> new ArrayList<>()).add(org);
                tree.parents.computeIfAbsent(org, k -> new ArrayList<>()).add(parent);
            }
        }
        return tree;
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.valueOf(((String) value).trim());
        }
        return null;
    }

    /** One view's tree. */
    private static final class Tree {
        final Set<Long> nodes = new HashSet<>();
        final Map<Long, List<Long>> children = new LinkedHashMap<>();
        final Map<Long, List<Long>> parents = new LinkedHashMap<>();

        /** All orgs above the org, nearest first. */
        List<Long> ancestors(Long orgId) {
            List<Long> result = new ArrayList<>();
            Set<Long> seen = new HashSet<>();
            seen.add(orgId);
            Deque<Long> queue = new ArrayDeque<>();
            queue.add(orgId);
            while (!queue.isEmpty()) {
                for (Long parent : parents.getOrDefault(queue.poll(), java.util.Collections.emptyList())) {
                    if (seen.add(parent)) {
                        result.add(parent);
                        queue.add(parent);
                    }
                }
            }
            return result;
        }
    }
}

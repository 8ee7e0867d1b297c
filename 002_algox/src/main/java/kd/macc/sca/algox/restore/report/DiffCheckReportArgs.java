/*
 * Carries the filters of the difference allocation check report into
 * DiffCheckQueryHelper.queryDiff. Org, cost account and period are always put into the filter;
 * cost centers and products only narrow the query when not empty. The two flags decide whether
 * types are split into rows and whether all-zero rows are hidden.
 */
package kd.macc.sca.algox.restore.report;

import java.io.Serializable;
import java.util.List;

/**
 * 差异分摊对数报表的查询条件；diffTypes 为只含空串的数组时表示未选分摊类型
 */
public class DiffCheckReportArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long costaccountId;
    private Long period;
    /**
     * When CadEmptyUtils.isEmpty reports this empty, no cost center filter is added.
     */
    private List<Long> costcenters;
    /**
     * Compared against entryproduct; when empty, no product filter is added.
     */
    private List<Long> products;
    /**
     * When true each type gets its own row and the difftype column holds its code; otherwise the
     * column is an empty string.
     */
    private boolean showdiffdetail;
    private boolean showdiffonly;
    /**
     * Codes are matched against DiffCheckQueryHelper's type keys; a null array also selects every
     * type.
     */
    private String[] diffTypes;

    public DiffCheckReportArgs() {
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public List<Long> getCostcenters() {
        return costcenters;
    }

    public void setCostcenters(List<Long> costcenters) {
        this.costcenters = costcenters;
    }

    public List<Long> getProducts() {
        return products;
    }

    public void setProducts(List<Long> products) {
        this.products = products;
    }

    public boolean isShowdiffdetail() {
        return showdiffdetail;
    }

    public void setShowdiffdetail(boolean showdiffdetail) {
        this.showdiffdetail = showdiffdetail;
    }

    public boolean isShowdiffonly() {
        return showdiffonly;
    }

    public void setShowdiffonly(boolean showdiffonly) {
        this.showdiffonly = showdiffonly;
    }

    public String[] getDiffTypes() {
        return diffTypes;
    }

    public void setDiffTypes(String[] diffTypes) {
        this.diffTypes = diffTypes;
    }
}

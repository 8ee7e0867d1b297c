// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.dto.SchemeLogSubDetail (result per org / cost center / cost account).
package kd.macc.cad.common.dto;

public class SchemeLogSubDetail {
    private final Long orgId;
    private final Long costCenterId;
    private final Long costAccountId;
    private final Integer successqty;

    public SchemeLogSubDetail(Long orgId, Long costCenterId, Long costAccountId, Integer successqty) {
        this.orgId = orgId;
        this.costCenterId = costCenterId;
        this.costAccountId = costAccountId;
        this.successqty = successqty;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public Integer getSuccessqty() {
        return successqty;
    }
}

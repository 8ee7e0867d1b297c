package kd.macc.sca.algox.restore;

import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcResult;

/**
 * 差异分摊计算引擎
 */
public class DiffCalcEngine {

    public DiffCalcEngine() {
    }

    /**
     * 差异分摊计算的合法性检查
     */
    public DiffCalcResult diffCalcCheck(DiffCalcDataArgs args) {
        throw new UnsupportedOperationException("The application's own calculation: difference allocation and actual cost reduction");
    }
}

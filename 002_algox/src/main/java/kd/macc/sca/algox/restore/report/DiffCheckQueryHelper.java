package kd.macc.sca.algox.restore.report;

import kd.bos.algo.DataSet;

/**
 * 差异分摊对数报表（sca_diffalloccheckrpt）的数据查询
 */
public class DiffCheckQueryHelper {

    public static DataSet queryDiff(DiffCheckReportArgs args) {
        throw new UnsupportedOperationException("The application's own calculation: difference allocation and actual cost reduction");
    }
}

/*
 * Declares cost calculation operations, each taking a string parameter and returning a string.
 */
package kd.macc.sca.mservice;

import java.util.List;

public interface CostCalcService {
    String finishCalc(String param);

    String finishCalcCheck(String param);

    String periodEndCalc(String param);

    String periodEndCalcCheck(String param);

    /**
     * Also takes an id and an id list.
     */
    String autoFinishCalc(Long id, List<Long> ids, String param);
}

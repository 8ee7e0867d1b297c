// Stand-in of the cost-accounting-base application's interface kd.macc.cad.common.constants.CadEntityConstant (base of the entity-number constant interfaces).
package kd.macc.cad.common.constants;

public interface CadEntityConstant {
}

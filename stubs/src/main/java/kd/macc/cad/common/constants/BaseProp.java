// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.constants.BaseProp (base of the field-key constant classes).
package kd.macc.cad.common.constants;

public class BaseProp {
}

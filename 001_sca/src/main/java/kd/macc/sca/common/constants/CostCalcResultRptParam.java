/*
 * Interface fields are implicitly public static final, so each entry is a constant string key,
 * including a single period key and start/end period keys.
 */
package kd.macc.sca.common.constants;

public interface CostCalcResultRptParam {
  String ORG = "org";
  String MANUORG = "manuorg";
  String COSTACCOUNT = "costaccount";
  String CURRENCY = "currency";
  String FPERIOD = "fperiod";
  String STARTPERIOD = "startperiod";
  String ENDPERIOD = "endperiod";
  String FCOSTCENTER = "fcostcenter";
  String FCOSTOBJECT = "fcostobject";
  String FMATERIAL = "fmaterial";
  String FBIZSTATUS = "fbizstatus";
  String MATERIALGRPSTD = "materialgrpstd";
}

/*
 * Holds plain field-key strings; each value is the lowercase form of its name, though the names
 * mix camel case, such as CostAccount, with upper case, such as MANUORG.
 */
package kd.macc.sca.common.constants;

public class CalcDetailItemRptProp {
  public static final String Org = "org";
  public static final String MANUORG = "manuorg";
  public static final String CostAccount = "costaccount";
  public static final String Currency = "currency";
  public static final String Period = "period";
  public static final String CostCenter = "costcenter";
  public static final String CostObject = "costobject";
  public static final String BizStatus = "bizstatus";
  public static final String IsShowDetail = "isshowdetail";
}

/*
 * String keys for a fee import scheme, extending BaseBillProp. It adds account book and account
 * view fields, source settings, and dimension fields. Cost center, expense item and beneficiary
 * cost center each have a separate "type" key beside their value key.
 */
package kd.macc.sca.common.prop;

public class MfgFeeImpSchProp extends BaseBillProp {
    public final static String ACCOUNTBOOK ="accountbook";
    public final static String BOOKSTYPE ="bookstype";
    public final static String SRCBIZSYS ="srcbizsys";
    public final static String ACCOUNTVIEW ="accountview";
    public final static String ACCOUNTVIEWS ="accountviews";
    public final static String SRCBILL ="srcbill";
    public final static String ISFROMGL ="isfromgl";
    public final static String SHOWASSGRP ="showassgrp";
    public final static String ASSGRP ="assgrp";
    public final static String ADDTYPE ="addtype";
    public final static String BIZDATE ="bizdate";
    /**
     * COSTCENTERTYPE, EXPENSEITEMTYPE and BENEFCOSTCENTERTYPE are distinct keys from COSTCENTER,
     * EXPENSEITEM and BENEFCOSTCENTER.
     */
    public final static String COSTCENTERTYPE ="costcentertype";
    public final static String COSTCENTER ="costcenter";
    public final static String EXPENSEITEMTYPE ="expenseitemtype";
    public final static String EXPENSEITEM ="expenseitem";
    public final static String AMOUNT ="amount";
    public final static String ELEMENT ="element";
    public final static String SUBELEMENT ="subelement";
    public final static String BENEFCOSTCENTERTYPE ="benefcostcentertype";
    public final static String BENEFCOSTCENTER ="benefcostcenter";
    public final static String MANUORG ="manuorg";
}

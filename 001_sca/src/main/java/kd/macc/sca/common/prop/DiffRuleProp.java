/*
 * String keys for difference rule settings, including a rate and a list of entries.
 */
package kd.macc.sca.common.prop;

public class DiffRuleProp {

    public final static String ORG = "org";
    public final static String COSTCENTER = "costcenter";
    public final static String CARRYOVERBILL = "carryoverbill";
    public final static String DIFFRULE = "diffrule";
    public final static String RATE = "rate";
    public final static String MODIFYDATE = "modifydate";
    public final static String MODIFIER = "modifier";
    /**
     * Unlike BaseBillProp.ENTRYENTITY ("entryentity"), the entry key here is "paramlist". This
     * class does not extend BaseBillProp, so the two names never clash.
     */
    public final static String ENTRYENTITY = "paramlist";

}

/*
 * String keys for eight counter fields, each value ending in "num". The class inherits nothing and
 * holds only these constants.
 */
package kd.macc.sca.common.prop;

public class CardProp {
    public final static String UNAUDITNUM = "unauditnum";
    public final static String MONTHNEWNUM = "monthnewnum";
    public final static String UNACCOUNTNUM = "unaccountnum";
    public final static String ACCOUNTNUM = "accountnum";

    public final static String UNCONFIRMNUM = "unconfirmnum";
    public final static String UNALLOCNUM = "unallocnum";
    public final static String UNFEECONFIRMNUM = "unfeeconfirmnum";
    public final static String UNFEEALLOCNUM = "unfeeallocnum";
}

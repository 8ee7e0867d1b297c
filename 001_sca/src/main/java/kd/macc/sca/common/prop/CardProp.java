package kd.macc.sca.common.prop;

/**
 * The string value is what gets used as the key, not the constant name. Read the value before
 * pairing a constant with a field.
 */
public class CardProp {
    public final static String UNAUDITNUM = "unauditnum";
    public final static String MONTHNEWNUM = "monthnewnum";
    public final static String UNACCOUNTNUM = "accountnum";
    public final static String ACCOUNTNUM = "unaccountnum";

    public final static String UNCONFIRMNUM = "unconfirmnum";
    public final static String UNALLOCNUM = "unallocnum";
    public final static String UNFEECONFIRMNUM = "unfeeconfirmnum";
    public final static String UNFEEALLOCNUM = "unfeeallocnum";
}

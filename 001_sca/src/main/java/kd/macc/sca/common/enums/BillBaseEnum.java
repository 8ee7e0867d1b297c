/*
 * Bill status codes: staged maps to "A" and audited to "C", read via getValue.
 */
package kd.macc.sca.common.enums;

/**
* @Description 单据状态枚举

*/
public enum BillBaseEnum {

    BILL_STATUS_STAGED("A"), BILL_STATUS_AUDITED("C");

    private String value;

    BillBaseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}

/*
 * Maps each allocation level constant to its stored one-letter code, returned by getValue.
 */
package kd.macc.sca.algox.enums;

/**
 * 制造费用分配标准的分配层级（字段 allocmold），取值与成本分配枚举的产品分类相同
 */
public enum AllocMoldEnum {
    /** 非生产分配 */
    NON_PRODUCT_ALLOC("A"),
    /** 辅助生产分配 */
    ASSIST_PRODUCT_ALLOC("B"),
    /** 基本生产分配 */
    BASIC_PRODUCT_ALLOC("C");

    private String value;

    private AllocMoldEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

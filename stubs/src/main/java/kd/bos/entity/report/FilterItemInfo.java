// Stand-in for the platform class kd.bos.entity.report.FilterItemInfo: one filter value of a report query (a filter field's key, value and compare type).
package kd.bos.entity.report;

public class FilterItemInfo {
    private final String propName;
    private Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }
}

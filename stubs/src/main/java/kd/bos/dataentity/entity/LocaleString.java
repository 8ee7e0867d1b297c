// Stand-in for the platform's kd.bos.dataentity.entity.LocaleString: a text in the current language (one language in the stand-in).
package kd.bos.dataentity.entity;

public class LocaleString {
    private String value;

    public LocaleString() { }

    public LocaleString(Object value) {
        this.value = value == null ? null : value.toString();
    }

    /** Language code and value. */
    public LocaleString(String lcid, Object value) {
        this.value = value == null ? null : value.toString();
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && java.util.Objects.equals(value, ((LocaleString) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }
}

// Stand-in for the platform's kd.bos.lang.Lang: the current language of the one session (system property stubs.lang, zh_CN when unset).
package kd.bos.lang;

public class Lang {
    private static volatile Lang current = new Lang(System.getProperty("stubs.lang", "zh_CN"));

    private final String code;

    public Lang() {
        this(System.getProperty("stubs.lang", "zh_CN"));
    }

    private Lang(String code) {
        this.code = code;
    }

    public static kd.bos.lang.Lang get() {
        return current;
    }

    @Override
    public String toString() {
        return code;
    }
}

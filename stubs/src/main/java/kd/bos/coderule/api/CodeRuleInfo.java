// Stand-in for the platform's kd.bos.coderule.api.CodeRuleInfo: the numbering rule of an entity (its number prefix).
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entityId;
    private final String prefix;

    public CodeRuleInfo() {
        this(null, "");
    }

    public CodeRuleInfo(String entityId, String prefix) {
        this.entityId = entityId;
        this.prefix = prefix;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getPrefix() {
        return prefix;
    }
}

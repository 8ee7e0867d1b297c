// Stand-in for the platform class kd.bos.coderule.api.CodeRuleInfo (skeleton; members as the code uses them).
package kd.bos.coderule.api;

public class CodeRuleInfo {
    public CodeRuleInfo() { }
}

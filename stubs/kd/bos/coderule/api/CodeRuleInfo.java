package kd.bos.coderule.api;

/**
 * Stand-in for the host platform's numbering rule of an entity (see CodeRuleServiceHelper).
 */
public class CodeRuleInfo {

    private final Object id;

    public CodeRuleInfo(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }
}

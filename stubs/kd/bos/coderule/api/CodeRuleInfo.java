package kd.bos.coderule.api;

/**
 * Stand-in for the host platform's numbering rule of an entity (see CodeRuleServiceHelper); the
 * plug-ins only ask whether there is one.
 */
public class CodeRuleInfo {
}

package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers of the sourcing flow that a bill holds (its entrymainflow rows and their entrysubflow
 * rows, each naming its business node, a pds_biznode row).
 */
public class PdsFlowConfigUtils {

    /** Whether the bill's flow has a main or sub node of the business node with this number. */
    public static boolean existsSpecificNode(DynamicObject billObj, String nodeNumber) {
        // Main nodes name their node in biznode and sub nodes in subbiznode. The first match
        // returns, so a main node is found before its own sub nodes.
        for (DynamicObject node : billObj.getDynamicObjectCollection("entrymainflow")) {
            // Calling equals on nodeNumber means a node with no number (null) simply does not
            // match.
            if (nodeNumber.equals(node.getString("biznode.number"))) {
                return true;
            }
            for (DynamicObject subNode : node.getDynamicObjectCollection("entrysubflow")) {
                if (nodeNumber.equals(subNode.getString("subbiznode.number"))) {
                    return true;
                }
            }
        }
        return false;
    }
}

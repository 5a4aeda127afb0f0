package kd.scm.src.common.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.ExtParameterUtils;
import kd.scm.src.common.enums.SrcBizStatusEnum;

/**
 * Helpers of a sourcing project's flow: the project (src_project, whose id its node bills share)
 * lists its nodes' entities in entrymainflow.bizobject and, below them, entrysubflow.subbizobject.
 */
public class SrcBidCompTplUtil {

    /** Whether the flow of the bill's project has a main or sub node of that entity. */
    public static boolean hasNode(DynamicObject billObj, String nodeEntity) {
        // A match in either a main or a sub node is enough. The array filters below are combined
        // with AND, so the match must also be the bill's own project.
        QFilter nodeFilter = new QFilter("entrymainflow.bizobject", "=", nodeEntity)
                .or("entrymainflow.entrysubflow.subbizobject", "=", nodeEntity);
        return QueryServiceHelper.exists("src_project",
                new QFilter[] {new QFilter("id", "=", SrmCommonUtil.getPkValue(billObj)), nodeFilter});
    }

    /**
     * Whether the bill's own node of the flow that the bill holds (its entrymainflow rows) needs an
     * audit of its own: a main node (bizobject) does, a sub node (subbizobject) when subisaudit is
     * set; a bill that is no node of its flow does not.
     */
    public static boolean isNeedAudit(DynamicObject billObj) {
        DynamicObject own = ownNode(billObj, nodes(billObj));
        return own != null && needsAudit(own);
    }

    // ---- The flow nodes of a project: the bill's own node, the nodes before and after it ----

    /**
     * Whether the bill is the extension form of a node of its flow (a main node's extobject or a
     * sub node's subextobject), a bill that shares its project's id.
     */
    public static boolean isExtObj(DynamicObject billObj) {
        String entity = billObj.getDataEntityType().getName();
        // A sub node is compared through subextobject, by way of key().
        return nodes(billObj).keySet().stream().anyMatch(node -> entity.equals(node.getString(key(node, "extobject"))));
    }

    /** The first node before the bill's own one that needs an audit and is not handled yet; null when none. */
    public static DynamicObject getUnHandledParentNode(DynamicObject billObj) {
        return find(billObj, -1, node -> !isHandled(node));
    }

    /** The first node after the bill's own one that needs an audit and is handled; null when none. */
    public static DynamicObject getHandledChildrenNode(DynamicObject billObj) {
        return find(billObj, 1, SrcBidCompTplUtil::isHandled);
    }

    /**
     * The node that follows the bill's own one: the first of its sub nodes that needs an audit
     * or, for a sub node and a main node without such sub nodes, the next main node; null when none.
     */
    public static DynamicObject getCurrNextNode(DynamicObject billObj) {
        // From a main node at place 2i, its audited sub nodes at 2i + 1 come first; otherwise the
        // next main node at 2i + 2. From a sub node, the ones beside it share its place and are
        // never returned, so the result is the next main node.
        return find(billObj, 1, node -> true);
    }

    /** The number of the business node (pds_biznode) of the node that follows the bill's own one; null when none. */
    public static String getCurrNextNodeNo(DynamicObject billObj) {
        DynamicObject next = getCurrNextNode(billObj);
        return next == null ? null : next.getString(key(next, "biznode") + ".number");
    }

    /** Sets the bill's own node handled (and audited) on the audit, else in process (and saved). */
    public static void updateCurrFlowEntryNode(DynamicObject billObj, String operationKey) {
        // The nodes are the bill's own entry rows, so the statuses change in the bill, which this
        // method does not save.
        Map<DynamicObject, Integer> nodes = nodes(billObj);
        DynamicObject own = ownNode(billObj, nodes);
        if (own != null) {
            // Any operation other than "audit" sets the node in process.
            setStatus(own, "audit".equals(operationKey) ? SrcBizStatusEnum.HANDLED.getVal() : SrcBizStatusEnum.PROCESSING.getVal());
        }
    }

    /**
     * Gives the status to the nodes that follow the bill's own one and are not handled yet: its
     * sub nodes that need an audit (they run side by side) or else the next main node; after a sub
     * node, the next main node once every sub node beside it that needs an audit is handled.
     */
    public static void updateNextNode(DynamicObject billObj, String status) {
        Map<DynamicObject, Integer> nodes = nodes(billObj);
        DynamicObject own = ownNode(billObj, nodes);
        DynamicObject next = getCurrNextNode(billObj);
        if (own == null || next == null) {
            return;
        }
        int ownPos = nodes.get(own);
        int nextPos = nodes.get(next);
        // True when every sub node that needs an audit at the bill's own place is handled. For a
        // main node, its place holds only itself.
        boolean besideHandled = nodes.entrySet().stream().noneMatch(node -> node.getValue() == ownPos
                && needsAudit(node.getKey()) && !isHandled(node.getKey()));
        // An odd place means the bill is a sub node. Its next main node waits until all the
        // audited sub nodes beside it are handled.
        if (ownPos % 2 == 1 && !besideHandled) {
            return;
        }
        nodes.forEach((node, pos) -> {
            // When the next place holds sub nodes, all of the audited ones get the status
            // together; otherwise only the next main node does.
            if (pos == nextPos && needsAudit(node) && !isHandled(node)) {
                setStatus(node, status);
            }
        });
    }

    /** Gives the status to every node after the bill's own one. */
    public static void updateAllChildrenNodes(DynamicObject billObj, String status) {
        Map<DynamicObject, Integer> nodes = nodes(billObj);
        DynamicObject own = ownNode(billObj, nodes);
        if (own != null) {
            int ownPos = nodes.get(own);
            nodes.forEach((node, pos) -> {
                // Unlike updateNextNode, nodes that need no audit and handled nodes get the status
                // too.
                if (pos > ownPos) {
                    setStatus(node, status);
                }
            });
        }
    }

    /**
     * Sets the bill's current node (currentnode, a business node, and currentnodename) to the first
     * node of its flow that needs an audit and is not handled, or the last node when all are.
     */
    public static void updateCurrentNode(DynamicObject billObj) {
        DynamicObject current = null;
        for (DynamicObject node : nodes(billObj).keySet()) {
            // If no node breaks the loop, current is left as the last node. An empty flow leaves
            // the bill unchanged.
            current = node;
            if (needsAudit(node) && !isHandled(node)) {
                break;
            }
        }
        if (current != null) {
            billObj.set("currentnode", current.get(key(current, "biznode")));
            billObj.set("currentnodename", current.get(key(current, "nodename")));
        }
    }

    /**
     * Creates or updates the extension form of the node (its extobject, a row sharing the bill's
     * id) and saves it: its first entryentity row (with that id too) gets the node's status, or,
     * for a node with none yet, in process when it is one of the first two (rowIndex) and not
     * started after them, and the node's template (comptemplate). Null for a node without one.
     */
    public static DynamicObject createOrUpdateExtObjEntry(DynamicObject billObj, DynamicObject node, int rowIndex) {
        String extEntity = node.getString(key(node, "extobject"));
        // With no extension entity, nothing is loaded or saved.
        if (extEntity == null || extEntity.trim().isEmpty()) {
            return null;
        }
        DynamicObject extObj = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), extEntity);
        if (extObj == null) {
            extObj = BusinessDataServiceHelper.newDynamicObject(extEntity);
            // The extension form shares the bill's id, which is the key loadSingle looks it up by
            // on the next call.
            extObj.set("id", billObj.getPkValue());
        }
        setExtRow(billObj, extObj, node, rowIndex);
        SaveServiceHelper.save(new DynamicObject[] {extObj});
        return extObj;
    }

    /** Fills the extension form's first entryentity row (id: the bill's) as createOrUpdateExtObjEntry tells. */
    private static void setExtRow(DynamicObject billObj, DynamicObject extObj, DynamicObject node, int rowIndex) {
        DynamicObjectCollection rows = extObj.getDynamicObjectCollection("entryentity");
        // Only the first row is used; later rows are never touched.
        DynamicObject row = rows.isEmpty() ? rows.addNew() : rows.get(0);
        row.set("id", billObj.getPkValue());
        String status = node.getString(key(node, "flowbizstatus"));
        if (status == null || status.isEmpty()) {
            // Example: rowIndex 0 or 1 gives in process and 2 gives not started. A status the node
            // already has is kept.
            status = rowIndex <= 1 ? SrcBizStatusEnum.PROCESSING.getVal() : SrcBizStatusEnum.NOTSTART.getVal();
        }
        row.set("bizstatus", status);
        row.set("billstatus", SrcBizStatusEnum.HANDLED.getVal().equals(status) ? BillStatusEnum.AUDIT.getVal()
                : BillStatusEnum.SAVE.getVal());
        // Without a node template, the row keeps the template it had.
        if (node.get(key(node, "comptemplate")) != null) {
            row.set("template", node.get(key(node, "comptemplate")));
        }
    }

    /**
     * The nodes of the bill's flow with their places: main node i (an entrymainflow row) at 2i, its
     * sub nodes (its entrysubflow rows, side by side) at 2i + 1.
     */
    private static Map<DynamicObject, Integer> nodes(DynamicObject billObj) {
        // LinkedHashMap keeps flow order, each main node followed by its sub nodes. Example: main
        // A with subs s1 and s2, then main B, gives A 0, s1 1, s2 1, B 2.
        Map<DynamicObject, Integer> nodes = new LinkedHashMap<>();
        DynamicObjectCollection mainNodes = billObj.getDynamicObjectCollection("entrymainflow");
        for (int i = 0; i < mainNodes.size(); i++) {
            nodes.put(mainNodes.get(i), 2 * i);
            for (DynamicObject subNode : mainNodes.get(i).getDynamicObjectCollection("entrysubflow")) {
                nodes.put(subNode, 2 * i + 1);
            }
        }
        return nodes;
    }

    /** The bill's own node: the first whose entity (bizobject, subbizobject) is the bill's; null when none. */
    private static DynamicObject ownNode(DynamicObject billObj, Map<DynamicObject, Integer> nodes) {
        String entity = billObj.getDataEntityType().getName();
        // key() turns this into subbizobject for a sub node. If two nodes share the bill's entity,
        // the earlier one in flow order wins.
        return nodes.keySet().stream().filter(node -> entity.equals(node.getString(key(node, "bizobject"))))
                .findFirst().orElse(null);
    }

    /** The first node that needs an audit and passes the test, before (-1) or after (1) the bill's own one. */
    private static DynamicObject find(DynamicObject billObj, int direction, Predicate<DynamicObject> test) {
        Map<DynamicObject, Integer> nodes = nodes(billObj);
        DynamicObject own = ownNode(billObj, nodes);
        if (own == null) {
            return null;
        }
        int ownPos = nodes.get(own);
        // This relies on Integer.compare giving exactly -1, 0 or 1, so nodes at the bill's own
        // place (0) are never found. The search backwards returns the earliest node before the
        // bill's, not the nearest one.
        return nodes.entrySet().stream().filter(node -> Integer.compare(node.getValue(), ownPos) == direction
                && needsAudit(node.getKey()) && test.test(node.getKey())).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** The node's field: a sub node's has the prefix "sub". */
    private static String key(DynamicObject node, String field) {
        return isSub(node) ? "sub" + field : field;
    }

    /** Whether the node is a sub node (an entrysubflow row). */
    private static boolean isSub(DynamicObject node) {
        // entrysubflow rows are the only nodes of sub-entry type, since entrymainflow rows are
        // plain entry rows.
        return node.getDataEntityType() instanceof SubEntryType;
    }

    /** Whether the node is handled by an audit of its own: a main node is, a sub node when subisaudit is set. */
    private static boolean needsAudit(DynamicObject node) {
        return !isSub(node) || node.getBoolean("subisaudit");
    }

    private static boolean isHandled(DynamicObject node) {
        return SrcBizStatusEnum.HANDLED.getVal().equals(node.getString(key(node, "flowbizstatus")));
    }

    /** The node's business status, and its bill status: audited when handled, else saved. */
    private static void setStatus(DynamicObject node, String status) {
        node.set(key(node, "flowbizstatus"), status);
        node.set(key(node, "flowbillstatus"), SrcBizStatusEnum.HANDLED.getVal().equals(status)
                ? BillStatusEnum.AUDIT.getVal() : BillStatusEnum.SAVE.getVal());
    }

    // ---- The project's own extension form, the nodes reached, publishing groups ----

    /**
     * The extension forms that are the project's own rows (src_project): loaded and saved apart,
     * they would be written over by the save of the project that follows; see handleSpecialExtObjs.
     */
    public static Map<String, String> getSpecialHandleExtObjs() {
        // The map holds the one entry src_project, as both key and value.
        return Map.of("src_project", "src_project");
    }

    /**
     * A node whose extension form is the bill itself: the bill's own first entryentity row takes
     * the node's status and template (see createOrUpdateExtObjEntry; the place of a sub node is
     * that of its main node's next), kept in the bill, which its caller saves.
     */
    public static void handleSpecialExtObjs(DynamicObject billObj, DynamicObject node) {
        Integer pos = nodes(billObj).get(node);
        // Example: main node i at place 2i gives (2i + 1) / 2 = i, and its sub nodes at 2i + 1
        // give i + 1. A node not in the flow gives 0, so it is set in process if it has no status.
        setExtRow(billObj, billObj, node, pos == null ? 0 : (pos + 1) / 2);
    }

    /** The entities (bizobject, subbizobject) of the nodes of the bill's flow that are in process or handled. */
    public static List<String> getProcessingOrHandledBizObjs(DynamicObject billObj) {
        return nodes(billObj).keySet().stream().filter(node -> SrcBizStatusEnum.PROCESSING.getVal()
                .equals(node.getString(key(node, "flowbizstatus"))) || isHandled(node))
                .map(node -> node.getString(key(node, "bizobject"))).collect(Collectors.toList());
    }

    /**
     * The projects (or bills sharing their ids) whose flow (the stored project's srctype, a
     * pds_flowconfig) has the parameter isautopublish set: they are published to the invited
     * suppliers on their own audit.
     */
    public static DynamicObject[] getAutoPublishObjs(DynamicObject[] billObjs) {
        Set<Long> ids = Arrays.stream(billObjs).map(SrmCommonUtil::getPkValue).collect(Collectors.toSet());
        // One query serves all the bills. Bills with no stored project are left out, and
        // duplicates in billObjs stay duplicated.
        Set<Long> autoIds = QueryServiceHelper.query("src_project", "id,srctype.id", new QFilter("id", "in", ids).toArray())
                .stream().filter(row -> ExtParameterUtils.convertToBoolen(ExtParameterUtils.getExtParameterValueById(
                        "pds_flowconfig", row.getLong("srctype.id"), "isautopublish", false, row.getLong("id"))))
                .map(row -> row.getLong("id")).collect(Collectors.toSet());
        return Arrays.stream(billObjs).filter(obj -> autoIds.contains(SrmCommonUtil.getPkValue(obj)))
                .toArray(DynamicObject[]::new);
    }

    /**
     * The bills whose project's flow opens a business bid (a src_compare node, the suppliers'
     * quotes) and no technical one (a src_bidassess node): the suppliers get only a quote bill.
     */
    public static DynamicObject[] getOnlyCreateQuoObjs(DynamicObject[] billObjs) {
        return byNodes(billObjs, true, false);
    }

    /** The bills whose project's flow assesses a technical bid and opens no business one: only a tender bill. */
    public static DynamicObject[] getOnlyCreateTenderObjs(DynamicObject[] billObjs) {
        return byNodes(billObjs, false, true);
    }

    /** The bills whose project's flow has both: a quote bill and a tender bill. */
    public static DynamicObject[] getAllCreateObjs(DynamicObject[] billObjs) {
        return byNodes(billObjs, true, true);
    }

    private static DynamicObject[] byNodes(DynamicObject[] billObjs, boolean quote, boolean tender) {
        // Each bill costs two exists queries. A flow with neither node puts the bill in none of
        // the three results.
        return Arrays.stream(billObjs).filter(obj -> hasNode(obj, "src_compare") == quote
                && hasNode(obj, "src_bidassess") == tender).toArray(DynamicObject[]::new);
    }

    // ---- A node of the bill's project by its entity, whether the project has ended ----

    /**
     * The node of the flow of the bill's project (src_project sharing the bill's id) whose bills are
     * of the entity: among its main nodes (entrymainflow.bizobject), or its sub nodes
     * (entrysubflow.subbizobject) when isSubNode is set; null when it has none.
     */
    public static DynamicObject getCurrNode(DynamicObject billObj, String nodeEntity, boolean isSubNode) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), "src_project");
        // isSubNode must match the node's kind, so a main and a sub node of the same entity are
        // told apart.
        return project == null ? null : nodes(project).keySet().stream().filter(node -> isSubNode == isSub(node)
                && nodeEntity.equals(node.getString(key(node, "bizobject")))).findFirst().orElse(null);
    }

    /** Whether the project of the bill (src_project sharing its id) has ended. */
    public static boolean isProjectEnded(DynamicObject billObj) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(billObj.getPkValue(), "src_project");
        return project != null && SrcProjectUtil.isEnded(project);
    }
}

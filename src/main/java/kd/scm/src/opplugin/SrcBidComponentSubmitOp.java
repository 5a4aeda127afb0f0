package kd.scm.src.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * <p>招标标段提交功能</p>
 *
 */
public class SrcBidComponentSubmitOp extends AbstractOperationServicePlugIn {
}

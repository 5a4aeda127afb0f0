package kd.scm.pds.common.extplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * An extension plug-in: a class that ExtPluginFactory creates for a number it is registered under.
 */
public interface IExtendPlugin {

    /**
     * The step an operation hands over to the plug-in registered under its step's number before its
     * transaction (an extension wrapper); the plug-in may cancel the operation. None by default.
     */
    default void excute(AbstractOperationServicePlugIn plugin, BeforeOperationArgs e) {
    }
}

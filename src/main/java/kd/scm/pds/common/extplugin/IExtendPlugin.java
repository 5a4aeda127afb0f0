package kd.scm.pds.common.extplugin;

/**
 * An extension plug-in: a class that ExtPluginFactory creates for a number it is registered under.
 */
public interface IExtendPlugin {
}

package kd.scm.pds.common.extplugin;

/**
 * An extension handler: run in its registered order by ExtPluginFactory.executeExtplugin on a
 * context; it reports a failure by leaving the context not succeeded, with a message.
 */
public interface IExtPluginHandler extends IExtendPlugin {

    /**
     * To stop the handlers after this one, set succed to false and set a message.
     */
    void process(ExtPluginContext context);
}

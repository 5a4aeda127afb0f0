package kd.scm.common.helper.datahandle;

/**
 * The context a data-handling action runs in: the request's input args.
 */
public class PurDataHandleContext {

    /**
     * Fixed when the context is built; every action of the request reads the same args.
     */
    private final PurDataHandleArgs inputArgs;

    public PurDataHandleContext(PurDataHandleArgs inputArgs) {
        this.inputArgs = inputArgs;
    }

    public PurDataHandleArgs getInputArgs() {
        return inputArgs;
    }
}

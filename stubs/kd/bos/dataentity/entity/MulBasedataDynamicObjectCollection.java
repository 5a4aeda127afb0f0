package kd.bos.dataentity.entity;

/**
 * Stand-in for the host platform's multi-select base data value: rows each holding one
 * referenced row (fbasedataid, its id in fbasedataid_id).
 */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;
}

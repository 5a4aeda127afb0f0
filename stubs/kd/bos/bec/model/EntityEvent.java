package kd.bos.bec.model;

/**
 * Stand-in for the host platform's entity event: a business event raised by an operation on bills
 * of an entity; its source is a JSON array of the bills' data, one object a bill.
 */
public class EntityEvent extends KDBizEvent {

    private final String entityNumber;
    private final String operation;

    public EntityEvent(long eventId, String entityNumber, String operation, String source) {
        super(eventId, source);
        this.entityNumber = entityNumber;
        this.operation = operation;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }
}

package kd.bos.bec.model;

/**
 * Stand-in for the host platform's business event: its id, its event number and its source (the
 * data it carries, as JSON text).
 */
public class KDBizEvent {

    private final long eventId;
    private final String eventNumber;
    private final String source;

    public KDBizEvent(long eventId, String eventNumber, String source) {
        this.eventId = eventId;
        this.eventNumber = eventNumber;
        this.source = source;
    }

    public long getEventId() {
        return eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public String getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "{eventId:" + eventId + ",eventNumber:" + eventNumber + ",source:" + source + "}";
    }
}

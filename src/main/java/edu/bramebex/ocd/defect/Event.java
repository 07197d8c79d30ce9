/*
 * A typed event tied to a numeric instance and the context it occurred in, with value equality and
 * a one-line text model.
 */
package edu.bramebex.ocd.defect;

public class Event implements Modelable {
    static final boolean CHECK_INTERNALIZATION = false;

    public final String type;
    public final int instance;
    public final String context;

    public Event(String type, int instance, String context) {
        this.type = type;
        this.instance = instance;
        this.context = context;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Event event = (Event) o;

        // Context is ignored, so events of the same type and instance compare equal across
        // contexts; hashCode uses the same two fields to stay consistent.
        return instance == event.instance && type.equals(event.type);
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + instance;
        return result;
    }

    @Override
    public String toString() {
        return "Event{" +
                "type='" + type + '\'' +
                ", instance=" + instance +
                ", context='" + context + '\'' +
                '}';
    }

    @Override
    public Object asModel() {
        // Zero-pads the instance to ten digits, so instance 42, type open and context main give
        // "[0000000042] open(main)".
        return String.format("[%010d] %s(%s)", instance, type, context);
    }
}

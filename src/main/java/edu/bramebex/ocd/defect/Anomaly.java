/*
 * Records one rejected pattern instance together with the schema that rejected it and the moment
 * it was created, and turns it into nested maps through asModel. An optional failure snapshot can
 * be attached afterwards and is modeled under its own key; it holds the failing event, the
 * surrounding window of events and a spec schema. isCurrentlyValid rechecks the schema's live
 * state so that stale anomalies can be dropped, and isEquivalentTo detects duplicates by schema
 * identity and matching trace contexts.
 */
package edu.bramebex.ocd.defect;

import edu.bramebex.ocd.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Anomaly implements Modelable {

    public final Date time;
    public final PatternSchema source;
    public final PatternInstance instance;

    /**
     * Stays null until setExtendedFailureInfo runs; asModel then leaves out the extendedInfo key
     * entirely.
     */
    private ExtendedFailureInfo extendedInfo;

    public Anomaly(PatternSchema source, PatternInstance instance) {
        this.source = source;
        this.instance = instance;
        // Stamped at construction, so it reflects when the anomaly was reported rather than when
        // its events happened.
        time = new Date();
    }

    /**
     * Each call replaces any earlier snapshot, and the window list is stored as given rather than
     * copied.
     */
    public void setExtendedFailureInfo(Event failingEvent, List<Event> futureWindow, SpecSchema specSchema) {
        extendedInfo = new ExtendedFailureInfo(failingEvent, futureWindow, specSchema);
    }

    @Override
    public Object asModel() {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("time", time);
        model.put("patternSchema", source.asModel());
        model.put("instance", instance.asModel());
        if (extendedInfo != null)
            model.put("extendedInfo", extendedInfo.asModel());
        return model;
    }

    /**
     * Determine if the conditions which originally gave rise to this anomaly still hold.
     * The pattern must still be enforced, and none of the contexts seen in the rejected
     * instance may have since become a satisfying context for this pattern.
     *
     * @return true if the anomaly still holds, false if it no longer does
     */
    public boolean isCurrentlyValid() {
        PatternSchemaState schemaState = source.getState();

        // fast exits
        if (schemaState.evaluate() != PatternSchemaState.LearningStatus.ENFORCING)
            return false;
        if (CollectionUtils.containsAny(instance.getTrace().getContexts0(), schemaState.getSatContexts0()))
            return false;
        if (CollectionUtils.containsAny(instance.getTrace().getContexts1(), schemaState.getSatContexts1()))
            return false;

        return true;
    }

    public boolean isEquivalentTo(Anomaly other) {
        // Schemas are compared by reference, so two distinct schema objects never count as the
        // same source, even if they describe the same pattern.
        return this.source == other.source && tracesEquivalent(other);
    }

    private boolean tracesEquivalent(Anomaly other) {
        InstanceTrace this_trace = this.instance.getTrace();
        InstanceTrace other_trace = other.instance.getTrace();
        return this_trace.equivalent(other_trace);
    }

    private static class ExtendedFailureInfo implements Modelable {
        private final Event failingEvent;
        private final List<Event> windowContents;
        private final SpecSchema specSchema;

        private ExtendedFailureInfo(Event failingEvent, List<Event> windowContents, SpecSchema specSchema) {
            this.failingEvent = failingEvent;
            this.windowContents = windowContents;
            this.specSchema = specSchema;
        }

        @Override
        public Object asModel() {
            // A TreeMap keeps the snapshot's keys in sorted order, unlike the HashMap used for the
            // outer model.
            Map<String, Object> model = new TreeMap<String, Object>();
            model.put("failingEvent", failingEvent.asModel());

            List<Object> futureWindowModel = new ArrayList<Object>(windowContents.size());
            for (Event futureEvent : windowContents) {
                // Null slots in the window are skipped, so the modeled list may be shorter than
                // the window.
                if (futureEvent == null) {
                    continue;
                }
                // Event.asModel builds its result with String.format, so the cast holds for
                // Event's own model.
                String modeledEvent = (String) futureEvent.asModel();
                // This is a reference comparison: only the very object passed as the failing event
                // gets the three-asterisk prefix, and an equal but separate Event is not marked.
                if (futureEvent == failingEvent)
                    modeledEvent = "***" + modeledEvent;
                futureWindowModel.add(modeledEvent);
            }
            model.put("windowContents", futureWindowModel);

            model.put("specSchema", specSchema.asModel());
            return model;
        }
    }

}

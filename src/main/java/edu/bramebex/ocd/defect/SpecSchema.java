/*
 * Tracks one unordered pair of event types and the pattern schemata that relate them, feeding each
 * incoming Event to every live schema and turning a rejection into an Anomaly. The constructor
 * normalises the pair so event_0 sorts before event_1, which makes equality, hashing and ordering
 * independent of argument order. update removes any schema whose state evaluates DEAD, so dead()
 * becomes true once none remain. getCounts and asModel report on whichever schemata are still
 * held.
 */
package edu.bramebex.ocd.defect;

import edu.bramebex.ocd.util.ReferenceMultiSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SpecSchema implements Comparable<SpecSchema>, Modelable {

	public final String event_0; // as strings
	public final String event_1;
	private final List<PatternSchema> patternSchemata;

	/**
	 * Each pattern is instantiated twice, once per role assignment of the two events. For example,
	 * ("b", "a") with three patterns stores event_0 "a", event_1 "b" and six schemata. Equal
	 * events throw an exception.
	 */
	public SpecSchema(List<FSA> patterns, String e0, String e1, AnalysisOptions options) {
		assert e0 != null && e1 != null;
		assert !patterns.isEmpty();
		int cmp = e0.compareTo(e1);
		if (cmp<0) {
			event_0 = e0;
			event_1 = e1;
		} else if (cmp > 0) {
			event_0 = e1;
			event_1 = e0;
		} else {
			throw new RuntimeException("BUG: A/A assignment: "+e0);
		}
		patternSchemata = new ArrayList<PatternSchema>(2 * patterns.size());
		for (FSA pattern : patterns) {
			patternSchemata.add(new PatternSchema(pattern, event_0, event_1, options));
			patternSchemata.add(new PatternSchema(pattern, event_1, event_0, options));
		}
	}

	public Anomaly update(final Event e, ReferenceMultiSet<String> futureEvents) {
		boolean anomaly = false;
		// Created lazily, so it stays null unless some schema rejects this Event.
		Map<PatternSchema, PatternInstance> rejected = null;
		// Update each pattern schema against this new Event
		for (Iterator<PatternSchema> it = patternSchemata.iterator(); it.hasNext(); ) {
			final PatternSchema patternSchema = it.next();
			final PatternInstance i = patternSchema.update(e, futureEvents);
			if (i.isRejected()) {
				if (rejected == null) {
					rejected = new HashMap<PatternSchema, PatternInstance>();
				}
				rejected.put(patternSchema, i);
			}
			// The state is evaluated after the update, so a schema that rejects and dies in the
			// same step is removed and does not set the anomaly flag.
			switch (patternSchema.getState().evaluate()) {
			case DEAD:
				it.remove();
				break;
			case ENFORCING:
				if (i.isRejected()) {
					anomaly = true;
				}
				break;
			}
		}
		// Even when several enforcing schemata reject, only the strongest remaining enforcing
		// schema decides. If that schema did not reject this Event, rejected holds no instance for
		// it and null is returned.
		if (anomaly) {
			PatternSchema strongestEnforcingPattern = null;
			PatternInstance strongestEnforcingInstance = null;
			for (PatternSchema patternSchema : patternSchemata) {
				// Pick the strongest of the remaining enforcing patterns
				if (patternSchema.getState().evaluate() == PatternSchemaState.LearningStatus.ENFORCING) {
					if (strongestEnforcingPattern == null ||
							patternSchema.getState().isStrongerThan(strongestEnforcingPattern.getState())) {
						strongestEnforcingPattern = patternSchema;
						strongestEnforcingInstance = rejected.get(patternSchema);
					}
				}
			}
			if (strongestEnforcingInstance != null && strongestEnforcingInstance.isRejected()) {
				return new Anomaly(strongestEnforcingPattern, strongestEnforcingInstance);
			}
		}
		return null;
	}

	/**
	 * Returns the other member of the pair. The argument is expected to be event_0 or event_1,
	 * which is checked only by assertion.
	 */
	public String pairEvent(String event) {
		if (event.equals(event_0)) return event_1;
		else {
			assert event.equals(event_1);
			return event_0;
		}
	}

	public boolean dead() {
		return patternSchemata.isEmpty();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("SpecSchema{");
		sb.append("event_0='").append(event_0).append('\'');
		sb.append(", event_1='").append(event_1).append('\'');
		sb.append('}');
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SpecSchema that = (SpecSchema) o;

		return event_0.equals(that.event_0)
			&& event_1.equals(that.event_1)
		;
	}

	@Override
	public int hashCode() {
		int result = event_0.hashCode();
		result = 31 * result + event_1.hashCode();
		return result;
	}

	@Override
	public int compareTo(SpecSchema other) {
		int cmp = event_0.compareTo(other.event_0);
		return (cmp != 0) ? cmp : event_1.compareTo(other.event_1);
	}

	@Override
	public Object asModel() {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("event0", event_0);
		model.put("event1", event_1);
		List<Object> patternSchemaModels = new ArrayList<Object>(patternSchemata.size()*2);
		for (PatternSchema patternSchema : patternSchemata) {
			patternSchemaModels.add(patternSchema.asModel());
		}
		model.put("patternSchemata", patternSchemaModels);
		return model;
	}

	/**
	 * Tallies the remaining schemata by their current evaluated state.
	 */
	public PatternCounts getCounts() {
		int enforcing = 0;
		int learning = 0;
		int dead = 0;
		for (PatternSchema schema : patternSchemata) {
			switch (schema.getState().evaluate()) {
			case ENFORCING:
				enforcing++;
				break;
			case DEAD:
				dead++;
				break;
			case LEARNING:
				learning++;
				break;
			}
		}
		return new PatternCounts(enforcing, learning, dead);
	}

	public static class PatternCounts {
		final int enforcing;
		final int learning;
		final int dead;

		public PatternCounts(int enforcing, int learning, int dead) {
			this.enforcing = enforcing;
			this.learning = learning;
			this.dead = dead;
		}
	}
}

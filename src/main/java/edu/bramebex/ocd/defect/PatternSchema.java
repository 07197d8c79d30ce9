/*
 * Follows one pattern whose two letters are bound to concrete event names, keeping one
 * PatternInstance per event instance id and feeding finished runs into its PatternSchemaState.
 * update creates an instance when its id is first seen, advances it, and drops it from the map
 * once it leaves MATCHING.
 */
package edu.bramebex.ocd.defect;

import edu.bramebex.ocd.util.ArrayIntObjectMap;
import edu.bramebex.ocd.util.ReferenceMultiSet;

import java.util.HashMap;
import java.util.Map;

public class PatternSchema implements Modelable {
  private final FSA pattern;
  private final Assignment symbolicAsgn;
  private final ArrayIntObjectMap<PatternInstance> instances;
  private final PatternSchemaState schemaState;

  public PatternSchema(FSA pattern, String letter0, String letter1, AnalysisOptions options) {
    // Only two-letter patterns are allowed; the assignment maps the pattern's letters 0 and 1 to
    // letter0 and letter1.
    assert pattern.getAlphabet() == 2;
    assert letter0 != null && letter1 != null;
    this.pattern = pattern;
    this.symbolicAsgn = new Assignment(pattern.decodeChar(0), letter0, pattern.decodeChar(1), letter1);
    this.instances = new ArrayIntObjectMap<>(4);
    this.schemaState = new PatternSchemaState(options);
  }

  public PatternInstance update(Event event, ReferenceMultiSet<String> futureEvents) {
    PatternInstance instance = instances.get(event.instance);
    if (instance == null) {
      instance = new PatternInstance(pattern, symbolicAsgn);
      instances.put(event.instance, instance);
    }
    PatternInstanceState instanceState = instance.update(event, futureEvents);
    // Every state except MATCHING removes the instance, so a later event with the same id starts a
    // new run.
    switch (instanceState) {
    case MATCHING:
      break;
    case MATCHED:
      instances.remove(event.instance);
      schemaState.succeeded(instance);
      break;
    case FAILED:
    case TIMEDOUT:
      instances.remove(event.instance);
      schemaState.failed(instance);
      break;
    // Trivial matches are dropped without touching the counts, so they neither support the schema
    // nor count against it.
    case MATCHED_TRIVIAL:
      instances.remove(event.instance);
      break;
    default:
      assert false;
    }
    // The instance is returned even after removal, so the caller can read its final state and
    // trace.
    return instance;
  }
  public PatternInstance getInstance(Event event) {
    return instances.get(event.instance);
  }
  public PatternSchemaState getState() {
    return schemaState;
  }
  @Override
  public String toString() {
    return "PatternSchema: " + pattern.getPattern() + ' ' + symbolicAsgn;
  }
  @Override
  public Object asModel() {
    Map<String, Object> model = new HashMap<String, Object>();
    model.put("pattern", pattern.getPattern());
    model.put("letter0", symbolicAsgn.letter_0);
    model.put("assignment0", symbolicAsgn.asgn_0);
    model.put("letter1", symbolicAsgn.letter_1);
    model.put("assignment1", symbolicAsgn.asgn_1);
    model.put("activeInstances", instances.size());
    model.put("state", schemaState.asModel());
    return model;
  }

}

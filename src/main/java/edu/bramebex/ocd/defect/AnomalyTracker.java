/*
 * Keeps a bounded, newest-first list of distinct anomalies and prunes those that no longer hold
 * whenever it is counted, modeled or given a new anomaly.
 */
package edu.bramebex.ocd.defect;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AnomalyTracker implements Modelable {

    private final Deque<Anomaly> anomalies;
    private final int MAX;

    public AnomalyTracker(AnalysisOptions options) {
        anomalies = new LinkedList<Anomaly>();
        // The cap comes from the static AnalysisOptions.MAX_ANOMALIES constant, not from the
        // options argument.
        MAX = AnalysisOptions.MAX_ANOMALIES;
    }

    public int count() {
        flushStaleAnomalies();
        return anomalies.size();
    }

    /**
     * One pass both searches for an equivalent past anomaly and removes stale ones; equivalence is
     * tested before staleness, so a past anomaly removed in this pass can still block the new one.
     */
    public void onAnomaly(Anomaly anomaly) {
        boolean existsEquivalentAnomaly = false;
        for (Iterator<Anomaly> anomalyIterator = anomalies.iterator(); anomalyIterator.hasNext();) {
            Anomaly pastAnomaly = anomalyIterator.next();
            if (pastAnomaly.isEquivalentTo(anomaly))
                existsEquivalentAnomaly = true;
            if (!pastAnomaly.isCurrentlyValid())
                anomalyIterator.remove();
        }

        // Once MAX anomalies are held, new ones are dropped rather than replacing older ones.
        if (!existsEquivalentAnomaly && anomalies.size() < MAX)
            anomalies.addFirst(anomaly);
    }

    private void flushStaleAnomalies() {
        for (Iterator<Anomaly> anomalyIterator = anomalies.iterator(); anomalyIterator.hasNext(); )
            if (!anomalyIterator.next().isCurrentlyValid())
                anomalyIterator.remove();
    }

    @Override
    public Object asModel() {
        flushStaleAnomalies();
        Map<String, Object> model = new HashMap<String, Object>();

        List<Object> anomalyModels = new ArrayList<Object>(anomalies.size());
        for (Anomaly anomaly : anomalies) {
            anomalyModels.add(anomaly.asModel());
        }
        model.put("anomalies", anomalyModels);

        return model;
    }
}

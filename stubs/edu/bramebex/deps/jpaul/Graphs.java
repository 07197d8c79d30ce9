/*
 * Stand-in for jpaul's Graphs (jpaul is served by no package registry):
 * a small working replacement with only the members that OCD calls.
 */
package edu.bramebex.deps.jpaul;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Graphs {

    private Graphs() { }

    /** Gives the successors of a vertex. */
    public interface ForwardNavigator<V> {
        List<V> next(V vertex);
    }

    /** A strongly connected component of a graph. */
    public static class SCComponent<V> {
        private final Set<V> vertices;

        SCComponent(Set<V> vertices) {
            this.vertices = Collections.unmodifiableSet(vertices);
        }

        public Set<V> vertices() {
            return vertices;
        }
    }

    /** The strongly connected components of a graph, with their order. */
    public static class TopSortedCompDiGraph<V> {
        private final List<SCComponent<V>> decrOrder;

        TopSortedCompDiGraph(List<SCComponent<V>> decrOrder) {
            this.decrOrder = Collections.unmodifiableList(decrOrder);
        }

        /** The components in decreasing topological order: for an arc A->B, A's component comes first. */
        public List<SCComponent<V>> decrOrder() {
            return decrOrder;
        }
    }

    /** A directed graph over the vertices reachable from a set of roots. */
    public static class DiGraph<V> {
        private final Collection<V> roots;
        private final ForwardNavigator<V> navigator;

        private DiGraph(Collection<V> roots, ForwardNavigator<V> navigator) {
            this.roots = roots;
            this.navigator = navigator;
        }

        public static <V> DiGraph<V> diGraph(Collection<V> roots, ForwardNavigator<V> navigator) {
            return new DiGraph<V>(roots, navigator);
        }

        public TopSortedCompDiGraph<V> getComponentDiGraph() {
            return new TopSortedCompDiGraph<V>(new Tarjan().run());
        }

        /**
         * Tarjan's algorithm: it completes each component after all the components
         * reachable from it, so the completion order reversed is the decreasing order.
         */
        private class Tarjan {
            private final Map<V, Integer> index = new HashMap<V, Integer>();
            private final Map<V, Integer> lowLink = new HashMap<V, Integer>();
            private final List<V> stack = new ArrayList<V>();
            private final Set<V> onStack = new LinkedHashSet<V>();
            private final List<SCComponent<V>> completed = new ArrayList<SCComponent<V>>();

            List<SCComponent<V>> run() {
                for (V root : roots) {
                    if (!index.containsKey(root)) {
                        visit(root);
                    }
                }
                Collections.reverse(completed);
                return completed;
            }

            private void visit(V v) {
                index.put(v, index.size());
                lowLink.put(v, index.get(v));
                stack.add(v);
                onStack.add(v);
                for (V w : navigator.next(v)) {
                    if (!index.containsKey(w)) {
                        visit(w);
                        lowLink.put(v, Math.min(lowLink.get(v), lowLink.get(w)));
                    } else if (onStack.contains(w)) {
                        lowLink.put(v, Math.min(lowLink.get(v), index.get(w)));
                    }
                }
                if (lowLink.get(v).equals(index.get(v))) {
                    Set<V> component = new LinkedHashSet<V>();
                    V w;
                    do {
                        w = stack.remove(stack.size() - 1);
                        onStack.remove(w);
                        component.add(w);
                    } while (!w.equals(v));
                    completed.add(new SCComponent<V>(component));
                }
            }
        }
    }
}

/*
 * Stand-in for jpaul's DataStructs (jpaul is served by no package registry):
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

public final class DataStructs {

    private DataStructs() { }

    /** A binary relation: each key is related to a collection of values. */
    public interface Relation<K, V> {
        /** Relates k to v; returns true if the pair is new. */
        boolean add(K k, V v);

        /** The values related to k, empty when there are none. */
        Collection<V> getValues(K k);
    }

    /** A Relation kept as a map from each key to the set of its values. */
    public static class MapSetRelation<K, V> implements Relation<K, V> {
        private final Map<K, Set<V>> map = new HashMap<K, Set<V>>();

        public boolean add(K k, V v) {
            Set<V> values = map.get(k);
            if (values == null) {
                values = new LinkedHashSet<V>();
                map.put(k, values);
            }
            return values.add(v);
        }

        public Collection<V> getValues(K k) {
            Set<V> values = map.get(k);
            return values == null ? Collections.<V>emptySet() : Collections.unmodifiableSet(values);
        }
    }

    /** Union-find over elements compared with equals(). */
    public static class UnionFind<E> {
        private final Map<E, E> parent = new HashMap<E, E>();

        private E find(E e) {
            E p = parent.get(e);
            if (p == null) {
                parent.put(e, e);
                return e;
            }
            if (p.equals(e)) {
                return e;
            }
            E root = find(p);
            parent.put(e, root);
            return root;
        }

        /** Merges the classes of a and b; returns the representative of the merged class. */
        public E union(E a, E b) {
            E ra = find(a);
            E rb = find(b);
            if (!ra.equals(rb)) {
                parent.put(ra, rb);
            }
            return rb;
        }

        /** The equivalence classes with more than one element. */
        public Collection<Set<E>> allNonTrivialEquivalenceClasses() {
            Map<E, Set<E>> classes = new HashMap<E, Set<E>>();
            for (E e : new ArrayList<E>(parent.keySet())) {
                E root = find(e);
                Set<E> members = classes.get(root);
                if (members == null) {
                    members = new LinkedHashSet<E>();
                    classes.put(root, members);
                }
                members.add(e);
            }
            List<Set<E>> result = new ArrayList<Set<E>>();
            for (Set<E> members : classes.values()) {
                if (members.size() > 1) {
                    result.add(members);
                }
            }
            return result;
        }
    }
}

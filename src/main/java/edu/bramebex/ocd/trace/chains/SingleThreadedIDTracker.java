/*
 * Gives objects integer ids with a union-find forest, merging objects that follow each other on
 * the same chain so they share one id. lastChainIds keeps, per chain id, the last object and the
 * instance bits seen; an unseen bit unions the new object with the previous one, while a repeated
 * bit restarts the chain from the new object alone.
 */
package edu.bramebex.ocd.trace.chains;

import edu.bramebex.ocd.util.WeakKeyIdentityHashMap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class SingleThreadedIDTracker {
	private int nextId = 0;
	private final Map<Object,Node> elmap;
	private final Map<Integer,ChainState> lastChainIds;
	private final ReferenceQueue<Object> reclaimedObjs;
	
	SingleThreadedIDTracker() {
		nextId = 0;
		reclaimedObjs = new ReferenceQueue<Object>();
		elmap = new WeakKeyIdentityHashMap<Object,Node>();
		lastChainIds = new FinalizingValueMap<Integer, ChainState, Object>(
				new HashMap<Integer, ChainState>(), reclaimedObjs);
	}
	
	public int getId(final Object obj, final int instance, final int chainId) {
		ChainState chain = lastChainIds.get(chainId);
		// A missing chain or a repeated instance bit falls to the else branch, which replaces any
		// old state for chainId.
		if(chain != null && !chain.hasSeen(instance)) {
			Object other = chain.lastObj.get();
			chain.update(new WeakValueReference<Integer, Object>(
					chainId, obj, reclaimedObjs), instance);
			// other is null when the previous object was collected; obj then just gets its own
			// set's id.
			if(other != null) {
				return union(obj, other);
			} else {
				return find(obj);
			}
		} else {
			chain = new ChainState();
			chain.update(new WeakValueReference<Integer, Object>(
					chainId, obj, reclaimedObjs), instance);
			lastChainIds.put(chainId, chain);
			return find(obj);
		}
	}

	public int getId(final Object obj) {
		return find(obj);
	}

	private int nextObjectId() {
		return ++nextId;
	}

	//
	// Standard weighted quick union find algorithm adapted
	// to support object id trees.
	//
	int union(Object e1, Object e2) {
		Node node1 = _get_or_create_root_set(e1);
		Node node2 = _get_or_create_root_set(e2);
		return _link(node1, node2).id;
	}
	int find(Object e) {
		Node node = _get_or_create_root_set(e);
		return node.id;
	}

	private Node _get_or_create_root_set(Object e) {
		Node node = elmap.get(e);
		if (node==null) {
			node = new Node(e);
			elmap.put(e, node);
			return node;
		} else {
			return _find_root(node);
		}
	}

	private Node _find_root(Node node) {
		if(node.parent!=node){
			// Path compression: each node on the walk is repointed straight at the root.
			node.parent = _find_root(node.parent);
		}
		return node.parent;
	}

	private Node _link(Node node1, Node node2) {

		if(node1==node2){
			return node2;
		}

		// Union by rank: the shallower tree hangs under the deeper one, and the merged root keeps
		// the smaller id, so joining sets with ids 3 and 5 gives 3.
		if(node1.rank>node2.rank) {
			node2.parent = node1;
			node1.nbElems += node2.nbElems;
			node1.id = java.lang.Math.min(node1.id, node2.id);
			return node1;
		} else {
			node1.parent = node2;
			if(node1.rank==node2.rank) {
				node2.rank += 1;
			}
			node2.nbElems += node1.nbElems;
			node2.id = java.lang.Math.min(node1.id, node2.id);
			return node2;
		}
	}

	private class Node {
		Node parent;
		final WeakReference<Object> element;
		int rank = 0;
		int nbElems = 1;

		int id;

		Node(Object element) {
			// A node that is its own parent is a root; ids start at 1, leaving 0 for null in
			// IDTracker.
			this.parent = this;
			this.element = new WeakReference<Object>(element);
			this.id = nextObjectId();
		}
	}
}

/*
 * Static entry point that hands each call to a SingleThreadedIDTracker created lazily per thread,
 * so ids and chains in one thread never affect another's and the same object may get different ids
 * in different threads; a null object always yields 0.
 */
package edu.bramebex.ocd.trace.chains;

public class IDTracker {
	public static int getId(Object obj) {
		if(obj == null) { return 0; }
		return getTracker().getId(obj);
	}
	
	public static int getId(Object obj, int instance, int chainId) {
		if(obj == null) { return 0; }
		return getTracker().getId(obj, instance, chainId);
	}
	
	@SuppressWarnings("serial")
	private static final ThreadLocal<SingleThreadedIDTracker> trackers
		= new ThreadLocal<SingleThreadedIDTracker>();
	
	private static SingleThreadedIDTracker getTracker() {
		SingleThreadedIDTracker tracker = trackers.get();
		if(tracker == null) {
			tracker = new SingleThreadedIDTracker();
			trackers.set(tracker);
		}
		return tracker;
	}
	
	private IDTracker() { /* _NOT_ instantiable */ }
	
	// simple test.
	public static void main(String[] args) {

		// Run on a fresh thread, this prints 1, 1, 1, 2, 3, 3, 0, 4: repeating bit 0x01 on chain
		// 33 restarts the chain, so o2 is not merged with o1.
		int id1 = 0x01;
		int id2 = 0x02;
		int id3 = 0x04;

		Object o1 = new Object();
		Object o2 = new Object();
		Object o3 = new Object();
		Object o4 = new Object();
		Object o5 = new Object();

		System.out.println(IDTracker.getId(o1, id1, 33 ));
		System.out.println(IDTracker.getId(o1, id2, 33 ));
		System.out.println(IDTracker.getId(o1, id3, 33 ));
		System.out.println(IDTracker.getId(o2, id1, 33 ));
		o2 = null;
		for(int i=0;i<10;i++) {
			System.gc();
		}
		System.out.println(IDTracker.getId(o3, id2, 33 ));
		System.out.println(IDTracker.getId(o3, id3, 33 ));
		System.out.println(IDTracker.getId(o2 ));
		System.out.println(IDTracker.getId(o4, id2, 33 ));
	}
}

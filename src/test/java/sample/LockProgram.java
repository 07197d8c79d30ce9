package sample;

/**
 * A program to trace: many locks are acquired then released from two call sites each, then one
 * lock is acquired twice from a call site of its own, and a field of a JDK class is read. Sleeps for
 * args[0] milliseconds at the end.
 */
public class LockProgram {
    public static void main(String[] args) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Lock lock = new Lock();
            // Even i releases directly and odd i releases through a lambda, giving the two release
            // call sites.
            if (i % 2 == 0) {
                lock.acquire();
                lock.release();
            } else {
                lock.acquire();
                Runnable release = () -> lock.release();
                release.run();
            }
        }
        Lock broken = new Lock();
        // Acquired twice and never released, so held ends at 2.
        for (int i = 0; i < 2; i++) {
            broken.acquire();
        }
        for (int i = 0; i < 60; i++) {
            new Lock().transfer(i, i, broken);
        }
        // Reads x, a field of the JDK class java.awt.Point.
        java.awt.Point corner = new java.awt.Point(2, 3);
        System.out.println("program done at " + corner.x);
        if (args.length > 0) {
            Thread.sleep(Long.parseLong(args[0]));
        }
    }
}

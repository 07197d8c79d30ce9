package sample;

/** A traced program's class: a lock that is acquired and then released. */
public class Lock {
    private int held;
    private long stamp;

    public void acquire() {
        held++;
        stamp = held;
    }

    public void release() {
        held--;
    }

    /**
     * Sets stamp to from + to and ignores note; 3 and 4 give 7.
     */
    public long transfer(long from, long to, Object note) {
        stamp = from + to;
        return stamp;
    }
}

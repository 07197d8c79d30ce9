package edu.bramebex.deps.trove.decorator;

import edu.bramebex.deps.trove.TShortHashSet;
import edu.bramebex.deps.trove.TShortIterator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Presents a TShortHashSet as a Set<Short>. Values are boxed on the way out and unboxed on the way
 * in, and all state lives in the wrapped set.
 */
public class TShortHashSetDecorator extends AbstractSet<Short>
	implements Set<Short>, Externalizable, Cloneable {

    /** the wrapped primitive set */
    protected TShortHashSet _set;


    /**
     * Externalizable requires this public no-argument constructor. _set stays null until
     * readExternal assigns it.
     */
    public TShortHashSetDecorator() {
	super();
    }


    /**
     * Creates a wrapper that decorates the specified primitive set.
     *
     * @param set the <tt>TShortHashSet</tt> to wrap.
     */
    public TShortHashSetDecorator( TShortHashSet set ) {
	super();
	this._set = set;
    }


    /**
     * @return the underlying set.
     */
    public TShortHashSet getSet() {
	return this._set;
    }


    public TShortHashSetDecorator clone() {
        try {
            TShortHashSetDecorator copy = (TShortHashSetDecorator) super.clone();
            // super.clone() copies only the reference to _set, so the wrapped set is cloned as
            // well to keep the two decorators from sharing it.
            copy._set = (TShortHashSet) this._set.clone();
            return copy;
        } catch ( CloneNotSupportedException cnse ) {
            // This class implements Cloneable, so super.clone() does not throw here.
            throw new InternalError();
        }
    }


    // Implementation of java.util.Set


    /**
     * Adds the specified element to this set if it is not already
     * present.
     *
     * @param value a <code>Short</code> value
     *
     * @return true if the set was modified by the add operation
     */
    public boolean add( Short value ) {
        // A null value throws NullPointerException in unwrap before the set is touched.
        return _set.add( unwrap( value ) );
    }


    /**
     * Compares the specified object with this set for equality.  Returns
     * <tt>true</tt> if the specified object is also a set, the two sets
     * have the same size, and every member of the specified set is
     * contained in this set (or equivalently, every member of this set is
     * contained in the specified set).  This definition ensures that the
     * equals method works properly across different implementations of the
     * set interface.
     *
     * @param other the object to be compared for equality with this set.
     * @return true if the specified object is equal to this set.
     */
    public boolean equals( Object other ) {
    	// A true answer from the wrapped set's own equals is accepted as is; otherwise any Set is
    	// compared element by element.
    	if ( _set.equals( other ) ) {
	    return true;

	} else if ( other instanceof Set ) {
	    Set that = ( Set ) other;
	    // Sets hold no duplicates, so with equal sizes it is enough that every element of that is
	    // contained here.
	    if ( that.size() != this._set.size() ) {
		return false;
	    }

	    Iterator it = that.iterator();
	    for ( int i = that.size(); i-- > 0; ) {
		Object val = it.next();
		// Null or non-Short elements make the sets unequal instead of reaching the cast in unwrap.
		if ( !( val instanceof Short ) ) {
		    return false;
		}
		short v = unwrap( val );
		if ( !this._set.contains( v ) ) {
		    return false;
		}
	    }

	    return true;

	} else {
	    return false;
	}
    }


    /**
     * Empties the wrapped set.
     */
    public void clear() {
        this._set.clear();
    }


    /**
     * Removes the specified object from this set.
     *
     * @param value the object to remove
     * @return true if the set was modified by the remove operation.
     */
    public boolean remove( Object value ) {
        // unwrap casts, so removing null or a non-Short throws instead of returning false.
        return _set.remove( unwrap( value ) );
    }


    /**
     * Returns an <code>Iterator</code> over this set.
     *
     * @return an <code>Iterator</code> value
     */
    public Iterator<Short> iterator() {
	return new Iterator<Short>() {
	    private final TShortIterator it = _set.iterator();


	    public Short next() {
		return wrap( it.next() );
	    }


	    public boolean hasNext() {
		return it.hasNext();
	    }


	    // Removal goes straight to the wrapped set's own iterator.
	    public void remove() {
		it.remove();
	    }
	};
    }


    /**
     * Returns the number of elements in this set (its cardinality).
     *
     * @return an <code>int</code> value
     */
    public int size() {
	return this._set.size();
    }


    /**
     * Indicates whether set has any elements.
     *
     * @return a <code>boolean</code> value
     */
    public boolean isEmpty() {
	return 0 == this.size();
    }


    /**
     * Wraps a value
     *
     * @param k value in the underlying set
     * @return Short value
     */
     protected Short wrap( short k ) {
        // Short.valueOf returns cached instances for -128 to 127.
        return Short.valueOf( k );
    }


    /**
     * Unwraps a value
     *
     * @param value wrapped value
     * @return an unwrapped value
     */
    protected short unwrap( Object value ) {
        return ( ( Short ) value ).shortValue();
    }


    // Implementation of Externalizable interface

	public void readExternal( ObjectInput in )
                throws IOException, ClassNotFoundException {
            // VERSION
            in.readByte();

            // SET
            this._set = ( TShortHashSet ) in.readObject();
    }

	/**
	 * A version byte of 0 is written ahead of the set; readExternal reads and discards that byte,
	 * then reads the set.
	 */
	public void writeExternal( ObjectOutput out ) throws IOException {
        // VERSION
        out.writeByte( 0 );

        // SET
        out.writeObject( this._set );
    }
} // TShortHashSetDecorator

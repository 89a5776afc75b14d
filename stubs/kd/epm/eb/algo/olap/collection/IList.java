/*
 * Stand-in for the MDX calculation engine: the list a set expression evaluates to (members, in
 * set order).
 */
package kd.epm.eb.algo.olap.collection;

import java.util.Iterator;

public interface IList extends Iterable<Object> {
    int size();

    Object get(int index);

    boolean isEmpty();

    @Override
    Iterator<Object> iterator();
}

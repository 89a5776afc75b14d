/*
 * Stand-in for the MDX calculation engine: an IList kept in an ArrayList.
 */
package kd.epm.eb.algo.olap.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ArrayIList implements IList {
    private final List<Object> items;

    public ArrayIList() {
        this.items = new ArrayList<>();
    }

    public ArrayIList(Collection<?> items) {
        this.items = new ArrayList<>(items);
    }

    public void add(Object item) {
        items.add(item);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public Iterator<Object> iterator() {
        return items.iterator();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}

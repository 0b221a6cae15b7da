/*
 * A deque that, once it holds capacity items, evicts the oldest on each add; with capacity 200,
 * the 201st add removes the first.
 */
package com.lorredex.push;

import java.util.ArrayDeque;

// Keeps the newest capacity items, dropping the oldest
public class BoundedCollection<E> extends ArrayDeque<E> {
    public final int capacity;

    public BoundedCollection(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(E e) {
        if (size() == capacity) {
            removeFirst();
        }
        return super.add(e);
    }
}

/*
 * A bounded FIFO guarded by its own monitor: add evicts the oldest element once the size reaches
 * capacity, and drain returns a snapshot list and empties the queue in one locked step.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Messages waiting for the live link, oldest first; past its capacity the oldest is dropped.
 */
class MessageQueue<E> {
    private final int capacity;
    private final ArrayDeque<E> items = new ArrayDeque<E>();

    MessageQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(E item) {
        // With capacity 3 holding a, b, c, adding d drops a and leaves b, c, d.
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    synchronized Iterable<E> drain() {
        List<E> drained = new ArrayList<E>(items);
        items.clear();
        return drained;
    }
}

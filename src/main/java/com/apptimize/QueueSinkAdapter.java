/*
 * Forwards ids to the queue of the wrapped ComponentTree. onLong drops null values before calling
 * writeLong, while onString passes every value, null included, to writeString.
 */
package com.apptimize;

public class QueueSinkAdapter {

    final ComponentTree componentTree;

    public QueueSinkAdapter(ComponentTree componentTree) {
        this.componentTree = componentTree;
    }

    public void onLong(Long id) {
        if (id != null) {
            componentTree.queue.writeLong(id);
        }
    }

    public void onString(String id) {
        componentTree.queue.writeString(id);
    }
}

package com.apptimize;

import java.util.Stack;

/**
 * A stack of S values.  Items that are instances of V are mapped to S by
 * child classes when pushed; items of other types are ignored by push and pop.
 */
public abstract class TypedStack <V, S> {
    public static int breakFlag;
     private Class<V> type;
    private Stack<S>stack;

    protected abstract S convert(V item);

    public TypedStack(Class<V> type, S default_item) {
        this.stack = new Stack<S>();
        this.type = type;
        this.stack.push(default_item);
    }

    public void push(ItemContainer item) {
        if (this.type.isInstance(item)) {
            stack.push(convert(this.type.cast(item)));

        }
    }

    public S peek() {
        return stack.peek();
    }

    public void pop(ItemContainer item) {
        if (this.type.isInstance(item)) {
            stack.pop();

        }
    }



}

package com.galvitor.db.cdc.impl;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * The open maps and arrays above the node a change-record iterator stands on, innermost on top.
 * Readers reuse their node, so the stack keeps copies.
 */
public class ChangeNodeStack {

    private final Deque<ChangeNodeImpl> nodes_ = new ArrayDeque<ChangeNodeImpl>();

    public ChangeNodeStack() {
    }

    public void pushNode(ChangeNodeImpl node) {
        nodes_.push(new ChangeNodeImpl(node));
    }

    /** The innermost node, taken off the stack; null when the stack is empty. */
    public ChangeNodeImpl popNode() {
        return nodes_.pollFirst();
    }

    public int size() {
        return nodes_.size();
    }

    /**
     * The path of the innermost node, from the outermost down: names joined by dots, array items
     * as [i]; the root (no name) adds nothing. Example: root, "a", array "b", its item 2 give
     * "a.b[2]".
     */
    public String getFieldsInStack() {
        StringBuilder path = new StringBuilder();
        for (Iterator<ChangeNodeImpl> it = nodes_.descendingIterator(); it.hasNext();) {
            ChangeNodeImpl node = it.next();
            if (node.inArray()) {
                path.append('[').append(node.getArrayIndex()).append(']');
            } else if (node.getFieldName() != null && !node.getFieldName().isEmpty()) {
                path.append(path.length() > 0 ? "." : "").append(node.getFieldName());
            }
        }
        return path.toString();
    }
}

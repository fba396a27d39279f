/*
 * The size bound is enforced in add(E) only.
 */
package com.torbedor.report;

import java.util.LinkedList;

/**
 * List that keeps only its last maxSize elements: adding to a full list drops the oldest one.
 */
public class BoundedLinkedList<E> extends LinkedList<E> {

    private final int maxSize;

    public BoundedLinkedList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(E e) {
        super.add(e);
        // With maxSize 3 and a, b, c held, adding d leaves b, c, d; a maxSize of 0 or less leaves
        // the list empty after each add.
        while (size() > maxSize) {
            removeFirst();
        }
        return true;
    }
}

/*
 * Keeps ints in an array that is filled from index 0 and grows by reallocating. count is the
 * number of elements in use, and the reads and writes check indexes against it.
 */
package com.solsavia.util;

/**
 * A growable list of ints.
 */
public class OB_IntVector {
    protected int[] elements;
    protected int count;

    public OB_IntVector(int initialCapacity) {
        elements = new int[initialCapacity];
    }

    public void addElement(int value) {
        if (count == elements.length) {
            // Doubles the capacity when the array is full. The max with 1 lets a vector created
            // with capacity 0 grow to 1 instead of staying at 0 forever.
            int[] larger = new int[Math.max(1, 2 * count)];
            System.arraycopy(elements, 0, larger, 0, count);
            elements = larger;
        }
        elements[count++] = value;
    }

    public int elementAt(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + count);
        }
        return elements[index];
    }

    public void setElementAt(int value, int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index + " >= " + count);
        }
        elements[index] = value;
    }

    public int size() {
        return count;
    }
}

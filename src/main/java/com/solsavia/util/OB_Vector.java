package com.solsavia.util;

import java.util.Vector;

/**
 * A Vector whose setElementAt grows the size to reach the index, so a statement can fill its
 * column values by position after only reserving room with ensureCapacity.
 */
public class OB_Vector extends Vector {

    public OB_Vector(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public synchronized void setElementAt(Object element, int index) {
        if (index >= elementCount) {
            setSize(index + 1);
        }
        super.setElementAt(element, index);
    }

    public int getCapacity() {
        return capacity();
    }

    /**
     * Replaces the contents with the entries of a "|"-separated list and returns their count. A
     * null list leaves the vector empty and gives 0.
     */
    public synchronized int addElementFromString(String list) {
        removeAllElements();
        if (list != null) {
            addAll(OB_Tools.getTokens(list, "|"));
        }
        return elementCount;
    }
}

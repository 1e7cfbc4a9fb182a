/*
 * Holds a single int, readable through getValue and writable from within the package.
 */
package suri.compass.model;

public class IntHolder {
    int value;

    public IntHolder(int aValue) {
        this.value = aValue;
    }

    public int getValue() {
        return this.value;
    }
}

/*
 * A value key made of a name, two class types and an optional slot number, with null-tolerant
 * equality and a matching hash so it can index hash-based collections. Two keys are equal only
 * when each of the four parts is equal or null on both sides.
 */
package com.apptimize;

class ClassPairKey {
    private final String name;
    private final Class<?> firstType;
    private final Class<?> secondType;
    private final Integer slot;

    public ClassPairKey( String name, Class<?> firstType, Class<?> secondType, Integer slot) {
        this.name = name;
        this.firstType = firstType;
        this.secondType = secondType;
        this.slot = slot;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        ClassPairKey that = (ClassPairKey) o;

        if (name != null ? !name.equals(that.name) :  that.name != null) { return false; }
        if (firstType != null ? !firstType.equals(that.firstType) : that.firstType != null) { return false; }
        if (slot != null ? !slot.equals(that.slot) : that.slot != null) { return false; }
        return secondType != null ? secondType.equals(that.secondType) : that.secondType == null;
    }

    @Override
    public int hashCode()
    {
        // When the shared flag is set, each hash computation also increments the shared counter;
        // the hash value itself does not depend on the flag.
        final boolean debug = Flags.enabled;
        int result = name != null ? name.hashCode() : 0;
        // Each part is folded in with its own multiplier (31, 37, 41), and a null part contributes
        // 0, which matches equals treating two nulls as equal.
        result = 31 * result + (firstType != null ? firstType.hashCode() : 0);
        result = 37 * result + (secondType != null ? secondType.hashCode() : 0);
        result = 41 * result + (slot != null ? slot.hashCode() : 0);
        if (debug)
        {
            InstrumentationCounter.count++;
        }
        return result;
    }
}

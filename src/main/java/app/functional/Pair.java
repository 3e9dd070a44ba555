/*
 * Holds two fixed values of any types, read through getters or the matching component accessors,
 * and compares, hashes and prints them by content.
 */
package app.functional;

import java.io.Serializable;

/**
 * Holds two values.
 */
public final class Pair<A, B> implements Serializable {
    /**
     * Instantiates a new pair.
     */
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * The first object.
     */
    public final A getFirst() {
        return this.first;
    }

    /**
     * The second object
     */
    public final B getSecond() {
        return this.second;
    }

    /**
     * First component.
     */
    public final A component1() {
        return this.first;
    }

    /**
     * Second component.
     */
    public final B component2() {
        return this.second;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Pair)) {
            return false;
        } else {
            Pair otherPair = (Pair)other;
            // Compares each half null-safely, so two pairs holding null first and equal seconds
            // count as equal.
            if (!kotlin.jvm.internal.Intrinsics.areEqual(this.first, otherPair.first)) {
                return false;
            } else {
                return kotlin.jvm.internal.Intrinsics.areEqual(this.second, otherPair.second);
            }
        }
    }

    public int hashCode() {
        Object value = this.first;
        int secondHash = 0;
        // A null half counts as 0 in the hash; for example, halves hashing to 2 and 5 give 2*31+5
        // = 67.
        int firstPart = (value != null ? value.hashCode() : 0) * 31;
        value = this.second;
        if (value != null) {
            secondHash = value.hashCode();
        }

        return firstPart + secondHash;
    }

    /**
     * Pairs are easy to display be default.
     */
    public String toString() {
        // Null halves print as null, so a pair of 1 and null shows as (1, null).
        return "(" + this.first + ", " + this.second + ')';
    }

    private final A first;
    private final B second;
}

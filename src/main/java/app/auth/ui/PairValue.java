package app.auth.ui;

/**
 * Container to ease passing around a tuple of two objects. Two pairs are equal when
 * both of their elements are equal.
 */
public class PairValue {

    public final Object first;
    public final Object second;

    /**
     * Constructor for a Pair.
     *
     * @param first  the first object in the Pair
     * @param second the second object in the pair
     */
    public PairValue(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Checks the two pairs for equality element by element.
     *
     * @param o the other object to compare with this instance
     * @return true if the first object of this pair is equal to the first object of
     * another pair, and the second object of this pair is equal to the second object of
     * another pair; false otherwise
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false instead of throwing.
        if (!(o instanceof PairValue)) {
            return false;
        }
        PairValue pair = (PairValue) o;
        return ObjectUtil.equal(pair.first, first) && ObjectUtil.equal(pair.second, second);
    }

    /**
     * Compute a hash code using the hash codes of the underlying objects
     *
     * @return a hashcode of the Pair
     */
    @Override
    public int hashCode() {
        // XOR of the element hashes, with null counting as 0. A pair and its swapped form share a
        // hash, and (a, a) always hashes to 0.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}

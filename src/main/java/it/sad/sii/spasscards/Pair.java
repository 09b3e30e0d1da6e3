/*
 * Immutable two-value holder whose equality and hash are computed from both components, with null
 * allowed in either slot.
 */
package it.sad.sii.spasscards;

public class Pair<A,B>{
    private final A first;
    private final B second;

    public Pair(A  first, B second){
        this.first = first;
        this.second = second;
    }

    public static <T1, T2> Pair<T1, T2> makePair(T1 first, T2 second) {
        return new Pair<T1, T2>(first, second);
    }

    /**
     * Components match when they are the same reference (two nulls included) or are equal by
     * equals. Pairs with different type parameters can still compare equal, because only the
     * stored values are checked.
     */
    public final boolean equals(Object o) {
        if (o instanceof Pair) {
            Pair<?,?> other = (Pair<?,?>) o;
            return (
                       ( this.first == other.first ||
                         (  this.first != null &&
                            other.first != null &&
                            this.first.equals(other.first))
                       ) && ( this.second == other.second ||
                              (  this.second != null &&
                                 other.second != null &&
                                 this.second.equals(other.second) )
                       )
            );
        }
        return false;
    }

    public A getFirst(){
        return first;
    }
    public B getSecond(){
        return second;
    }

    public final int hashCode() {
        int firstHash  = (this.first  != null ? this.first.hashCode()  : 0);
        int secondHash = (this.second != null ? this.second.hashCode() : 0);

        // The mix depends on order: hashes 3 and 5 give 3 + 5*(3+5) = 43, while 5 and 3 give 5 +
        // 3*8 = 29. Int overflow wraps silently.
        return firstHash + (secondHash * (firstHash + secondHash) );
    }

    public final String toString()
    {
        return ("(" + first + ", " + second + ")");
    }
}

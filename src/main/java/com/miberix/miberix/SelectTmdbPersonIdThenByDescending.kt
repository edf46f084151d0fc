/*
 * Defers to the wrapped comparator and breaks its ties by the Int component, largest first. For
 * example, tied triples with counts 3 and 5 put 5 first.
 */
package com.miberix.miberix

internal class SelectTmdbPersonIdThenByDescending<T>(private val comparator: Comparator<Triple<Person, Double, Int>>) : Comparator<Triple<Person, Double, Int>> {
    override fun compare(left: Triple<Person, Double, Int>, right: Triple<Person, Double, Int>): Int {
        return comparator.compare(left, right).takeIf { position -> position != 0 } ?: compareValues(right.third, left.third)
    }
}

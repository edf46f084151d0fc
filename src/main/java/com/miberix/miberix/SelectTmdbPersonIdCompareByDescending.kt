/*
 * Orders triples by their Double component, largest first, by swapping the compared arguments.
 */
package com.miberix.miberix

internal class SelectTmdbPersonIdCompareByDescending<T> : Comparator<Triple<Person, Double, Int>> {
    override fun compare(left: Triple<Person, Double, Int>, right: Triple<Person, Double, Int>): Int {
        return compareValues(right.second, left.second)
    }
}

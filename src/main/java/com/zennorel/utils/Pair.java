package com.zennorel.utils;

/**
 * Simple pair of two values.
 *
 * @param <F> First value type.
 * @param <S> Second value type.
 */
public final class Pair<F, S> {

    public final F first;
    public final S second;

    /**
     * Both values are fixed at construction; either may be null.
     */
    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}

package com.gu.option;

/**
 * Stand-in for com.gu:option's UnitFunction (not served by any registry here), used by the
 * directory chooser library: a function that returns nothing.
 */
public interface UnitFunction<T> {
    void apply(T value);
}

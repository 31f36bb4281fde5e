package com.gu.option;

/**
 * Stand-in for com.gu:option's Option (not served by any registry here), with only the members the
 * directory chooser library calls: a value that may be absent.
 */
public final class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<T>(null);
    }

    public static <T> Option<T> some(T value) {
        return new Option<T>(value);
    }

    public static <T> Option<T> option(T value) {
        return new Option<T>(value);
    }

    public T get() {
        return value;
    }

    public void foreach(UnitFunction<? super T> function) {
        if (value != null) function.apply(value);
    }
}

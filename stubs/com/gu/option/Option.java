/*
 * Replacement for com.gu:option's Option (com.gu:option:1.3 is not served by Maven Central),
 * with what the directory chooser's classes call: a value that may be absent.
 */
package com.gu.option;

import java.util.NoSuchElementException;

public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);
    private final T mValue;

    private Option(T value) {
        mValue = value;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) throw new NullPointerException("some(null)");
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public T get() {
        if (mValue == null) throw new NoSuchElementException("none.get()");
        return mValue;
    }

    public void foreach(UnitFunction<T> function) {
        if (mValue != null) function.apply(mValue);
    }
}

/*
 * Replacement for com.gu:option's UnitFunction (com.gu:option:1.3 is not served by Maven Central),
 * with what the directory chooser's classes call.
 */
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}

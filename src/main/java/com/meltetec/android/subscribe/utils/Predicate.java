/*
 * Single-method test deciding whether an arbitrary object satisfies a condition.
 */
package com.meltetec.android.subscribe.utils;

public interface Predicate {

    boolean evaluate(Object o);

}

/*
 * Single method, so a lambda or method reference can implement it.
 */
package com.lanvino.common.javashims;

/**
 * Supplies a value each time it is asked (java.util.function.Supplier needs API 24).
 */
public interface JavaSupplier<T> {

    T get();
}

/*
 * A single-method callback that receives one value of type T.
 */
package com.obravan.permission;

public interface Action<T> {
    void onAction(T data);
}

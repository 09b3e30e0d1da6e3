/*
 * Adapts a method that may throw into an Rx Func1 by wrapping any exception, checked or unchecked,
 * in a RuntimeException.
 */
package it.sad.sii.android.contract;

import java.io.IOException;

import rx.functions.Func1;

public abstract class IoFunction<T, R> implements Func1<T, R> {
    @Override
    public final R call(T t) {
        try {
            return execute(t);
        } catch (Exception iox) {
            throw new RuntimeException(iox);
        }
    }

    public abstract R execute(T t) throws IOException;
}

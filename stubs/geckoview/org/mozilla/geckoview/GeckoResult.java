/*
 * Posts its single value or error to the last consumers given to accept.
 */
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for GeckoView's GeckoResult (no registry serves GeckoView here): a value or an error
 * that reaches the consumers given to accept on the result's looper, the main one by default.
 */
public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T value);
    }

    private final Handler handler;
    private boolean done;
    private T value;
    private Throwable error;
    private Consumer<T> onValue;
    private Consumer<Throwable> onError;

    public GeckoResult() {
        this(new Handler(Looper.getMainLooper()));
    }

    public GeckoResult(Handler handler) {
        this.handler = handler;
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public synchronized void complete(T value) {
        finish(value, null);
    }

    public synchronized void completeExceptionally(Throwable error) {
        finish(null, error);
    }

    /**
     * Only one consumer pair is kept and nothing is returned, unlike GeckoView, whose accept
     * returns a new GeckoResult.
     */
    public synchronized void accept(Consumer<T> onValue, Consumer<Throwable> onError) {
        this.onValue = onValue;
        this.onError = onError;
        deliver();
    }

    private void finish(T value, Throwable error) {
        if (done) throw new IllegalStateException("GeckoResult is already complete");
        done = true;
        this.value = value;
        this.error = error;
        deliver();
    }

    private void deliver() {
        if (!done || (onValue == null && onError == null)) return;
        Consumer<T> valueConsumer = onValue;
        Consumer<Throwable> errorConsumer = onError;
        handler.post(() -> {
            if (error == null && valueConsumer != null) valueConsumer.accept(value);
            else if (error != null && errorConsumer != null) errorConsumer.accept(error);
        });
    }
}

/*
 * Wraps a Callable as a single-value Flow. Subscribing hands the subscriber a
 * CallableSubscription, and the callable runs inside the first request call, on the requesting
 * thread. A non-null result is sent with onNext and then onComplete, a null result completes with
 * no item, and a thrown error goes to onError after ErrorUtils.throwIfFatal has seen it.
 */
package app.flow.ops;

import com.smaato.sdk.flow.Flow;
import com.smaato.sdk.flow.Subscriber;
import com.smaato.sdk.flow.Subscription;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.errors.ErrorUtils;

public final class CallableFlow<T> extends Flow<T> {

    public final Callable<? extends T> callable;

    public CallableFlow(Callable<? extends T> callable) {
        this.callable = callable;
    }

    @Override
    public final void subscribeActual(Subscriber<? super T> s) {
        Objects.requireNonNull(s, "'s' specified as non-null is null");
        // Subscribing does no work; the callable stays deferred until downstream calls request.
        s.onSubscribe(new CallableSubscription<>(s, callable));
    }

    public static final class CallableSubscription<T> implements Subscription {

        public final Subscriber<? super T> downstream;
        public final Callable<? extends T> callable;
        public final AtomicBoolean requestedOnce = new AtomicBoolean();

        public CallableSubscription(Subscriber<? super T> downstream, Callable<? extends T> callable) {
            this.downstream = downstream;
            this.callable = callable;
        }

        /**
         * Since compareAndSet runs before validateRequest, a first request that validateRequest
         * refuses still uses up the one call. The size of n never matters: request(5) yields at
         * most one item.
         */
        @Override
        public final void request(long n) {
            // Only the first request acts, so the callable runs and signals at most once.
            if (requestedOnce.compareAndSet(false, true) && SubscriptionUtils.validateRequest(downstream, n)) {
                T value;
                try {
                    value = callable.call();
                } catch (Throwable e) {
                    ErrorUtils.throwIfFatal(e);
                    downstream.onError(e);
                    return;
                }
                if (value != null) {
                    downstream.onNext(value);
                }
                downstream.onComplete();
            }
        }

        @Override
        public final void cancel() {
            // no-op
        }
    }
}

/*
 * Moves a publisher's signals onto an Executor by placing an ExecutorSubscriber between source and
 * downstream, acting as both subscriber and subscription. Requests and cancellation pass straight
 * upstream. Each incoming value is queued, and an ExecutorDrainTask holding this subscriber is
 * submitted to the executor for it. onError and onComplete submit such a task too, with any error
 * parked in a volatile field for that task to read.
 */
package app.flow.ops;

import com.smaato.sdk.flow.Flow;
import com.smaato.sdk.flow.Publisher;
import com.smaato.sdk.flow.Subscriber;
import com.smaato.sdk.flow.Subscription;

import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class ExecutorFlow<T> extends Flow<T> {

    public final Publisher<T> source;
    public final Executor executor;

    public ExecutorFlow(Publisher<T> source, Executor executor) {
        this.source = source;
        this.executor = executor;
    }

    @Override
    public final void subscribeActual(Subscriber<? super T> s) {
        Objects.requireNonNull(s, "'s' specified as non-null is null");
        source.subscribe(new ExecutorSubscriber<>(s, executor));
    }

    public static final class ExecutorSubscriber<T> implements Subscriber<T>, Subscription {

        public final Subscriber<? super T> downstream;
        public final Executor executor;
        public final AtomicReference<Subscription> upstream = new AtomicReference<>();
        public final Queue<T> queue = new ConcurrentLinkedQueue<>();
        public final AtomicInteger pendingCount = new AtomicInteger();
        /**
         * Running total of downstream demand, grown with SubscriptionUtils.addRequested while the
         * same n is also forwarded upstream.
         */
        public final AtomicLong requested = new AtomicLong();
        /**
         * onError and onComplete act only when getAndIncrement returns 0. For example, with
         * onComplete then onError and no other change in between, the first gets 0 and schedules a
         * drain, while the second gets 1 and its error is never stored.
         */
        public final AtomicInteger wip = new AtomicInteger();
        public volatile Throwable error;

        public ExecutorSubscriber(Subscriber<? super T> downstream, Executor executor) {
            this.downstream = downstream;
            this.executor = executor;
        }

        public final void scheduleDrain() {
            executor.execute(new ExecutorDrainTask(this));
        }

        @Override
        public final void request(long n) {
            if (SubscriptionUtils.validateRequest(downstream, n)) {
                SubscriptionUtils.addRequested(requested, n);
                // Assumes onSubscribe has already stored upstream; downstream only receives this
                // object from onSubscribe, after setOnce succeeds.
                upstream.get().request(n);
            }
        }

        @Override
        public final void cancel() {
            SubscriptionUtils.cancel(upstream);
        }

        @Override
        public final void onSubscribe(Subscription s) {
            Objects.requireNonNull(s, "'s' specified as non-null is null");
            if (SubscriptionUtils.setOnce(upstream, s)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public final void onNext(T value) {
            Objects.requireNonNull(value, "'value' specified as non-null is null");
            // ConcurrentLinkedQueue is unbounded, so offer returns true and every value schedules
            // its own drain task.
            if (queue.offer(value)) {
                scheduleDrain();
            }
        }

        @Override
        public final void onError(Throwable e) {
            Objects.requireNonNull(e, "'e' specified as non-null is null");
            if (wip.getAndIncrement() == 0) {
                // The error is written before scheduling so that the drain task, which may run on
                // another executor thread, reads it through the volatile field.
                error = e;
                scheduleDrain();
            }
        }

        @Override
        public final void onComplete() {
            if (wip.getAndIncrement() == 0) {
                scheduleDrain();
            }
        }
    }
}

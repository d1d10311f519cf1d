/*
 * Delivers one success value or one error to two consumers supplied by the caller, holding its
 * disposable state in the AtomicReference it extends. It marks itself DISPOSED before invoking
 * either consumer. An exception thrown by a consumer goes to q5.b_2.b and then d6.a_2.l rather
 * than propagating. On the error path the original throwable and the new one are wrapped together.
 */
package app.rx;

import java.util.concurrent.atomic.AtomicReference;

import m5.i_2;

import p5.b_2;

import s5.d_2;

import t5.c_2;

public final class ConsumerSingleObserver
extends AtomicReference
implements i_2, b_2 {

    final d_2 onSuccessConsumer;
    final d_2 onErrorConsumer;

    public ConsumerSingleObserver(d_2 onSuccessConsumer,
          d_2 onErrorConsumer) {
        this.onSuccessConsumer = onSuccessConsumer;
        this.onErrorConsumer = onErrorConsumer;
    }

    @Override
    public void a(Throwable e) {
        lazySet(c_2.DISPOSED);
        try {
            onErrorConsumer.accept(e);
        } catch (Throwable ex) {
            q5.b_2.b(ex);
            d6.a_2.l(new q5.a_2(e, ex));
        }
    }

    @Override
    public void d(b_2 d) {
        c_2.k(this, d);
    }

    @Override
    public void b(Object value) {
        lazySet(c_2.DISPOSED);
        try {
            onSuccessConsumer.accept(value);
        } catch (Throwable e) {
            q5.b_2.b(e);
            d6.a_2.l(e);
        }
    }

    @Override
    public void c() {
        c_2.f(this);
    }
}

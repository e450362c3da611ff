/*
 * Decorates the RxJava 1 adapter factory. For each service method, Retrofit asks the wrapped
 * factory for an adapter and, if it gets one, wraps it so that the Observable it produces has its
 * errors mapped to RetrofitException before they reach subscribers. The wrapped factory is created
 * with the io scheduler, so calls are subscribed there.
 */
package com.solrenex.lib.rest;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * RxJava 1 call adapter factory whose Observables run their calls on the io scheduler and fail
 * with a {@link RetrofitException}: an IOException as NETWORK, an HTTP error status as HTTP,
 * anything else as UNEXPECTED.
 */
public class RxErrorHandlingCallAdapterFactory extends CallAdapter.Factory {
    private final RxJavaCallAdapterFactory original = RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io());

    private RxErrorHandlingCallAdapterFactory() {
    }

    public static CallAdapter.Factory create() {
        return new RxErrorHandlingCallAdapterFactory();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        // Returning null for a return type the RxJava factory cannot handle lets Retrofit try its
        // next registered factory.
        CallAdapter<?, ?> adapter = original.get(returnType, annotations, retrofit);
        return adapter == null ? null : new RxCallAdapterWrapper<>(adapter);
    }

    private static final class RxCallAdapterWrapper<R> implements CallAdapter<R, Object> {
        private final CallAdapter<R, ?> wrapped;

        RxCallAdapterWrapper(CallAdapter<R, ?> wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Type responseType() {
            // The body type comes from the wrapped adapter, so converters still parse the same
            // type.
            return wrapped.responseType();
        }

        @Override
        public Object adapt(Call<R> call) {
            Object adapted = wrapped.adapt(call);
            // Only Observables are used by the callers; Single and Completable pass unchanged.
            if (adapted instanceof Observable) {
                // onErrorResumeNext swaps the failing stream for one that fails with the mapped
                // exception, so a subscriber's onError receives a RetrofitException.
                return ((Observable<?>) adapted).onErrorResumeNext(throwable -> Observable.error(asRetrofitException(throwable)));
            }
            return adapted;
        }

        private static RetrofitException asRetrofitException(Throwable throwable) {
            // An HttpException carries the Response whose status failed, e.g. a 500; any
            // IOException, such as a timeout, becomes NETWORK, and every other throwable becomes
            // UNEXPECTED.
            if (throwable instanceof HttpException) {
                return RetrofitException.httpError(((HttpException) throwable).response(), throwable);
            }
            if (throwable instanceof IOException) {
                return RetrofitException.networkError((IOException) throwable);
            }
            return RetrofitException.unexpectedError(throwable);
        }
    }
}

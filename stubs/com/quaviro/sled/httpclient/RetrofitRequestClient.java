// Stand-in for the host chat app's Retrofit setup: Gson bodies, RxJava 2 Observables, and a
// DataResult2 whose code is not 200 fails the Observable with DataResult2Exception.
package com.quaviro.sled.httpclient;

import android.text.TextUtils;

import com.google.gson.extension.GsonFactory;
import com.quaviro.sled.rx.DataResult2Exception;

import io.reactivex.Observable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitRequestClient {
    // Retrofit needs some base URL; an empty one is replaced before any call is made.
    private static final String UNSET_URL = "http://localhost/";

    public static Retrofit.Builder createRetrofitBuilder(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(TextUtils.isEmpty(baseUrl) ? UNSET_URL : baseUrl)
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.getGson()))
                .addCallAdapterFactory(new ResultCodeCallAdapterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
    }

    /**
     * Wraps the RxJava 2 adapter that follows it; every service method returns an Observable.
     */
    private static class ResultCodeCallAdapterFactory extends CallAdapter.Factory {
        @Override
        @SuppressWarnings("unchecked")
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            final CallAdapter<Object, Object> next = (CallAdapter<Object, Object>) retrofit.nextCallAdapter(this, returnType, annotations);
            return new CallAdapter<Object, Object>() {
                @Override
                public Type responseType() {
                    return next.responseType();
                }

                @Override
                public Object adapt(Call<Object> call) {
                    return ((Observable<Object>) next.adapt(call)).map(result -> {
                        if (result instanceof DataResult2 && ((DataResult2) result).getCode() != 200) {
                            throw new DataResult2Exception((DataResult2) result);
                        }
                        return result;
                    });
                }
            };
        }
    }
}

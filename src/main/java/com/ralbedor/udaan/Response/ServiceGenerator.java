package com.ralbedor.udaan.Response;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services for the error server. Its base URL is the system property
 * api.base.url, by default this machine's port 8080. Callbacks run on the main looper.
 */
public class ServiceGenerator {

    /**
     * Builds a new Retrofit on each call, so a change to api.base.url takes effect for the next
     * service made. Retrofit needs the base URL to end in "/".
     */
    public static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("api.base.url", "http://localhost:8080/"))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Callbacks may touch views because they run on the main thread. Under
                        // Robolectric they run only once the main looper is idled.
                        new Handler(Looper.getMainLooper()).post(command);
                    }
                })
                .build();
        return retrofit.create(serviceClass);
    }
}

package com.evsatro.evsatro.tool;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class RoutingInterceptor implements Interceptor {

    public final int mode;

    public final String userAgent;

    /**
     * mode selects the branch in intercept, and userAgent is the User-Agent value.
     */
    public RoutingInterceptor(String userAgent, int mode) {
        this.mode = mode;
        this.userAgent = userAgent;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        switch (this.mode) {
            case 0:
            case 1:
            default:
                // Files (1) and photos (2) set the header the same way, so every mode shares this.
                Request request = chain.request();
                Request.Builder builder = request.newBuilder();
                builder.header("User-Agent", this.userAgent);
                builder.method(request.method(), request.body());
                return chain.proceed(builder.build());
        }
    }
}

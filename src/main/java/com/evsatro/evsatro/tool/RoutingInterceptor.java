package com.evsatro.evsatro.tool;

import com.evsatro.cloudikefiles.core.FileManager;
import com.evsatro.cloudikephotos.PhotoManager;

import java.io.IOException;

import wf.r_2;
import wf.w_2;
import wf.y;

public final class RoutingInterceptor implements r_2 {

    public final int mode;

    public final String userAgent;

    /**
     * mode selects the branch in intercept, and str is the User-Agent value.
     */
    public RoutingInterceptor(String str, int i2) {
        this.mode = i2;
        this.userAgent = str;
    }

    @Override
    public final y intercept(r_2.a_2 chain) throws IOException {
        switch (this.mode) {
            case 0:
                ag.f_2 realChain = (ag.f_2) chain;
                w_2 request = realChain.e;
                w_2.a_2 builder = new w_2.a_2(request);
                builder.c.d("User-Agent", this.userAgent);
                builder.b(request.b, request.d_3);
                return realChain.a(builder.a());
            case 1:
                return FileManager.userAgentInterceptor(this.userAgent, (ag.f_2) chain);
            default:
                return PhotoManager.userAgentInterceptor(this.userAgent, (ag.f_2) chain);
        }
    }
}

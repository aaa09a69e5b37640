/*
 * Checks withRetry on two kinds of failure. HTTP 401 and 402 answers become typed exceptions
 * through the call adapter and end the stream at once. IOExceptions are retried after 1, 4, 7 and
 * 10 seconds, and then the error passes through.
 */
package com.evsatro.cloudikephotos.core.rest

import com.evsatro.cloudikecommon.exceptions.QuotaExceededException
import com.evsatro.cloudikecommon.exceptions.UnauthorizedException
import com.evsatro.cloudikephotos.core.rest.adapter.RxErrorHandlingCallAdapterFactory
import io.reactivex.Single
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import android.app.Application
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.http.GET
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The retry rules of withRetry and the error mapping of the call adapter that every photo request goes through. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RestHelperTest {
    /**
     * No converter is added, so the body comes back as a raw ResponseBody.
     */
    interface Api {
        @GET("/api/3/user")
        fun get(): Single<ResponseBody>
    }

    /**
     * The interceptor answers without any network: it counts the call and returns the given status
     * with an empty JSON body. The shared counter therefore shows every resubscription by
     * withRetry.
     */
    private fun api(code: Int, calls: AtomicInteger): Api = Retrofit.Builder()
        .baseUrl("http://localhost/")
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            calls.incrementAndGet()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("x")
                .body("{}".toResponseBody("application/json".toMediaType())).build()
        }.build())
        .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
        .build().create(Api::class.java)

    /**
     * Undoes the computation-scheduler override so that later tests get real timers.
     */
    @After
    fun reset() = RxJavaPlugins.reset()

    @Test
    fun authAndQuotaErrorsAreTypedAndNotRetried() {
        val calls = AtomicInteger()
        api(401, calls).get().withRetry().test().awaitDone(5, TimeUnit.SECONDS).assertError(UnauthorizedException::class.java)
        api(402, calls).get().withRetry().test().awaitDone(5, TimeUnit.SECONDS).assertError(QuotaExceededException::class.java)
        // One call per request: 2 means neither error was retried.
        assertEquals(2, calls.get())
    }

    @Test
    fun networkErrorsAreRetriedAfterGrowingDelaysThenGivenUp() {
        val scheduler = TestScheduler()
        // From here the retry delays only elapse when the test advances this clock.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        val attempts = AtomicInteger()
        // test() subscribes at once, so attempt 1 runs at time 0.
        val observer = Single.fromCallable<String> { attempts.incrementAndGet(); throw IOException("offline") }
            .withRetry().test()

        scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals(2, attempts.get())
        // The clock goes from 1 to 21 s. Attempts 3 and 4 run at 5 and 12 s, and the fifth is due
        // at 22 s.
        scheduler.advanceTimeBy(4 + 7 + 10 - 1, TimeUnit.SECONDS)
        assertEquals(4, attempts.get())
        observer.assertNotTerminated()
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
        assertEquals(5, attempts.get())
        observer.assertError(IOException::class.java)
    }
}

/*
 * Pairs each upstream error with an attempt number. A retryable error within the limit waits and
 * then resubscribes; any other error ends the stream.
 */
package com.gallaza.idenfysdk.core.extensions.rxextensions

import io.reactivex.Flowable
import io.reactivex.Single
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Retries a network failure up to [times] times, [delaySeconds] apart; an HTTP error is retried
 * the same way only when [retryHttpErrors] is set. Any other error fails at once.
 */
fun <T> Single<T>.retryWhenError(times: Int, delaySeconds: Long, retryHttpErrors: Boolean): Single<T> =
    retryWhen { errors ->
        errors.zipWith(Flowable.range(1, times + 1), { error: Throwable, attempt: Int -> error to attempt })
            .flatMap { (error, attempt) ->
                val retryable = error is IOException || (retryHttpErrors && error is HttpException)
                // With times = 2, errors 1 and 2 each wait delaySeconds and retry, while error 3
                // has attempt 3 > 2 and fails. The range's extra element makes sure that third
                // error is paired.
                if (retryable && attempt <= times) {
                    Flowable.timer(delaySeconds, TimeUnit.SECONDS)
                } else {
                    Flowable.error(error)
                }
            }
    }

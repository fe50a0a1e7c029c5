/*
 * Holds either a success value or a failure value; Nothing in each case lets it stand for a Result
 * with any type in the other slot.
 */
package com.lanvino.common.util

/**
 * The outcome of an operation: a value of type S, or an error of type F.
 */
sealed class Result<out S, out F> {

    class Success<out S>(val value: S) : Result<S, Nothing>()

    class Failure<out F>(val value: F) : Result<Nothing, F>()
}

/*
 * Models an API call's state: success with optional data, error, or loading.
 */
package de.belsara.androidlib

sealed class ApiResult<out T> {
    data class Success<out T>(val data: T?) : ApiResult<T>()
    data class Error(val exception: BackendException) : ApiResult<Nothing>()
    object Loading : ApiResult<Nothing>()
}

/*
 * Exposes the backend calls of the app-wide Api held by TimeClockApp to the UI as LiveData of
 * ApiResult. Each method hands a block to executeInBackground; that block calls one Api method and
 * posts either Success or Error into the LiveData it returns. Only BackendException is caught.
 * getLocalUser also writes the credentials onto the shared Api and, on success, publishes the user
 * through loggedInUser.
 */
package de.belsara.timeclock

import android.app.Application
import android.graphics.Bitmap

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import de.belsara.androidlib.ApiResult
import de.belsara.androidlib.BackendException
import de.belsara.androidlib.extensions.executeInBackground
import de.belsara.timeclock.model.DriverBreak
import de.belsara.timeclock.model.LocalUser
import de.belsara.timeclock.model.WorkCalculationForMonth

import java.util.Date

class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The Api object is owned by the application, so credentials set here are seen by every other
     * code path that reads TimeClockApp.api.
     */
    private val api: Api = getApplication<TimeClockApp>().api

    /**
     * Stays null until a getLocalUser call succeeds; a failed login leaves the previous value
     * unchanged.
     */
    val loggedInUser = MutableLiveData<LocalUser?>(null)

    fun getLocalUser(user: String, password: String): LiveData<ApiResult<LocalUser>> =
        executeInBackground {
            // The credentials are stored on the shared Api before the request and stay there even
            // if the request throws.
            api.userName = user
            api.password = password

            try {
                val localUser = api.getLocalUser()
                it.postValue(ApiResult.Success(localUser))
                // Only reached on success, so this method never resets loggedInUser to null.
                loggedInUser.postValue(localUser)
            } catch (e: BackendException) {
                it.postValue(ApiResult.Error(e))
            }
        }

    fun getUserPicture(userId: String): LiveData<ApiResult<Bitmap>> =
        executeInBackground {
            try {
                val image = api.getPersonImage(userId)
                // A null image is reported as an Error with code 404, so observers handle a
                // missing picture the same way as a backend failure.
                if (image == null) {
                    it.postValue(ApiResult.Error(BackendException(404, "Bild nicht erhalten", null)))
                } else {
                    it.postValue(ApiResult.Success(image))
                }
            } catch (e: BackendException) {
                it.postValue(ApiResult.Error(e))
            }
        }

    fun setWorkStatus(status: String): LiveData<ApiResult<Void>> = executeInBackground {
        try {
            api.setWorkStatus(status)
            // Void has no instance, so success carries null.
            it.postValue(ApiResult.Success(null))
        } catch (e: BackendException) {
            it.postValue(ApiResult.Error(e))
        }
    }

    fun getWorkHistory(driverId: String, from: Date, to: Date): LiveData<ApiResult<List<DriverBreak>>> = executeInBackground {
        try {
            val driverBreaks = api.getWorkHistory(driverId, from, to)
            it.postValue(ApiResult.Success(driverBreaks))
        } catch (e: BackendException) {
            it.postValue(ApiResult.Error(e))
        }
    }

    fun getWorkCalculationForMonth(driverId: String, year: Int, month: Int): LiveData<ApiResult<List<WorkCalculationForMonth>>> = executeInBackground {
        try {
            val workCalculationForMonths = api.getWorkCalculationsForMonth(driverId, year, month)
            it.postValue(ApiResult.Success(workCalculationForMonths))
        } catch (e: BackendException) {
            it.postValue(ApiResult.Error(e))
        }
    }
}

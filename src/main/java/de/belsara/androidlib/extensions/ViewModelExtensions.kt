package de.belsara.androidlib.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlin.concurrent.thread

/**
 * Runs block on a background thread and returns the LiveData that it posts its results to.
 */
fun <T> ViewModel.executeInBackground(block: (MutableLiveData<T>) -> Unit): LiveData<T> {
    val liveData = MutableLiveData<T>()
    thread { block(liveData) }
    return liveData
}

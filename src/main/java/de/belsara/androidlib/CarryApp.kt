/*
 * An open Application subclass with no members of its own.
 */
package de.belsara.androidlib

import android.app.Application

open class CarryApp : Application()

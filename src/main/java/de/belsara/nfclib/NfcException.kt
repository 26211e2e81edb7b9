/*
 * An exception carrying only a message; writeTag throws it when a tag cannot be written.
 */
package de.belsara.nfclib

class NfcException(message: String) : Exception(message)

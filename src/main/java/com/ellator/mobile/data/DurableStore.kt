package com.ellator.mobile.data

/** Raw byte persistence. */
interface DurableStore {
    /**
     * May return null, so callers must handle having no bytes to read.
     */
    fun read(): ByteArray?
    fun write(plain: ByteArray)
}

/*
 * IllegalStateException whose default message asks to sync unsaved actions first.
 */
package com.ellator.mobile.data

class PendingMutationsException(
    message: String = "Сначала синхронизируйте несохранённые действия"
) : IllegalStateException(message)

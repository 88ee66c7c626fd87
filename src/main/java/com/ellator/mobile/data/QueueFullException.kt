/*
 * IllegalStateException with a fixed message saying the action queue is full.
 */
package com.ellator.mobile.data

class QueueFullException : IllegalStateException("Очередь действий заполнена")

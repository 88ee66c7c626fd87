/*
 * Reads a JSON field as text, giving null when absent or JSON null.
 */
package com.ellator.mobile.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal fun JsonObject.text(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull

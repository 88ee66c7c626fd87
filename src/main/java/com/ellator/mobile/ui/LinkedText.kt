/*
 * Detects web links in plain text and renders them as tappable spans. findWebLinks matches
 * candidates by regex, trims trailing punctuation and unbalanced closing brackets with
 * trimUrlPunctuation, and keeps only those normalizeWebLink accepts. LinkedText then copies the
 * text between links unchanged and wraps each link in a styled URL annotation.
 */
package com.ellator.mobile.ui

import android.net.Uri

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink

import java.util.Locale

/**
 * Case-insensitive; the lookbehind skips schemes glued to a preceding letter, digit or underscore,
 * and a match stops at whitespace, angle brackets, quotes or a backtick.
 */
private val webLinkPattern = Regex("(?i)(?<![a-z0-9_])(?:https?://|www\\.)[^\\s<>\\\"'`]+")

private val trailingUrlPunctuation = setOf('.', ',', ';', ':', '!', '?')

/** Finds http(s) and bare www links in text, with trailing punctuation trimmed off. */
fun findWebLinks(text: String): List<WebLink> = webLinkPattern.findAll(text).mapNotNull { match ->
    val candidate = trimUrlPunctuation(match.value)
    if (candidate.isBlank()) null else {
        // The end offset uses the trimmed length, so trimmed punctuation stays plain text; a
        // candidate that fails normalization is dropped.
        WebLink(candidate, match.range.first, match.range.first + candidate.length, normalizeWebLink(candidate) ?: return@mapNotNull null)
    }
}.toList()

private fun trimUrlPunctuation(candidate: String): String {
    var end = candidate.length
    while (end > 0 && candidate[end - 1] in trailingUrlPunctuation) end--
    while (end > 0) {
        val close = candidate[end - 1]
        val open = when (close) {
            ')' -> '('
            ']' -> '['
            '}' -> '{'
            else -> break
        }
        val prefix = candidate.substring(0, end)
        if (prefix.count { it == close } <= prefix.count { it == open }) break
        end--
        while (end > 0 && candidate[end - 1] in trailingUrlPunctuation) end--
    }
    return candidate.substring(0, end)
}

/** Normalizes bare www links to HTTPS and rejects non-HTTP(S) or credentialed targets. */
fun normalizeWebLink(raw: String): String? {
    val withScheme = raw.trim().let { if (it.startsWith("www.", ignoreCase = true)) "https://$it" else it }
    val uri = runCatching { Uri.parse(withScheme) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    if ((scheme != "http" && scheme != "https") || uri.host.isNullOrBlank() || uri.userInfo != null) return null
    return withScheme
}

/** Renders prose text, adding underlined clickable spans only where a safe browser link is detected. */
@Composable
fun LinkedText(text: String, modifier: Modifier = Modifier, style: TextStyle = MaterialTheme.typography.bodyMedium) {
    val uriHandler = LocalUriHandler.current
    val links = findWebLinks(text)
    if (links.isEmpty()) Text(text, modifier, style = style)
    else {
        val linkStyle = SpanStyle(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline)
        val annotated = buildAnnotatedString {
            // Links arrive in ascending, non-overlapping order from findAll, so cursor never
            // passes a link's start.
            var cursor = 0
            links.forEach { link ->
                append(text.substring(cursor, link.start))
                withLink(LinkAnnotation.Url(link.url) {
                    // A failure to open the URI is swallowed rather than propagated from the tap.
                    runCatching { uriHandler.openUri((it as LinkAnnotation.Url).url) }
                }) {
                    pushStyle(linkStyle)
                    append(link.text)
                    pop()
                }
                cursor = link.end
            }
            append(text.substring(cursor))
        }
        Text(annotated, modifier, style = style)
    }
}

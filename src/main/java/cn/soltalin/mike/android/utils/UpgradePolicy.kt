/*
 * Checks which release-list requests and which destination links the app may use. A request passes
 * only as a GET to the fixed releases address, with or without an explicit 443 port. A destination
 * must first match the host-and-path pattern, then pass strictURL, and finally have its raw path
 * checked segment by segment.
 */
package cn.soltalin.mike.android.utils

import java.net.URI

object UpgradePolicy {
    const val RELEASES_URL = "https://www.puzzle-api.example/mike/v1/app-releases"

    fun releaseRequestAllowed(url: String, method: String) =
        method == "GET" && url in setOf(RELEASES_URL, "https://www.puzzle-api.example:443/mike/v1/app-releases")

    fun destinationAllowed(url: String): Boolean {
        if (!url.matches(Regex("https://www\\.vendor-site\\.example(?::443)?/works/mike/[A-Za-z0-9._~/-]*"))) return false
        val parsed = strictURL(url) ?: return false
        val path = parsed.rawPath
        return path.startsWith("/works/mike/") &&
            path.matches(Regex("/[A-Za-z0-9/._~-]+")) &&
            !path.contains("//") &&
            path.split('/').all { it != "." && it != ".." }
    }

    private fun strictURL(url: String): URI? = runCatching {
        // Rejecting spaces, control and non-ASCII characters, percent escapes and backslashes
        // means rawPath is exactly the literal text that was matched.
        if (url.isEmpty() || url.length > 4096 || url.any { it.code <= 32 || it.code >= 127 }) return null
        if ('%' in url || '\\' in url) return null
        val parsed = URI(url)
        if (parsed.scheme != "https" || parsed.host != "www.vendor-site.example" ||
            parsed.port !in listOf(-1, 443) || parsed.rawUserInfo != null ||
            parsed.rawQuery != null || parsed.rawFragment != null) return null
        parsed
    }.getOrNull()
}

/*
 * Accepts an update download URL only if it uses HTTPS on one fixed host, with no user info, no
 * fragment and the default port.
 */
package com.solmevio.optionswheelhouse.api

import java.net.URI

object UpdateLinkPolicy {
    fun requireTrusted(url: String) {
        // A malformed URL becomes null instead of throwing, so it fails the check.
        val uri = runCatching { URI(url) }.getOrNull()
        // A null scheme or host, as in a relative URI, compares false here; port -1 means no
        // explicit port.
        val trusted = uri != null &&
            uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("northwind.example", ignoreCase = true) &&
            uri.rawUserInfo == null &&
            (uri.port == -1 || uri.port == 443) &&
            uri.rawFragment == null
        // Throws IllegalArgumentException when any condition fails.
        require(trusted) { "The update download link is not hosted by Northwind Apps." }
    }
}

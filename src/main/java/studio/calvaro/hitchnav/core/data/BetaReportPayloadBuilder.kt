/*
 * Turns raw form input into a BetaReportPayload by trimming and length-capping text. Technical
 * fields and coordinates are dropped unless the tester opted in and the values pass checks.
 */
package studio.calvaro.hitchnav.core.data

object BetaReportPayloadBuilder {
    /**
     * @param category Selected category.
     * @param attachTechnicalDetails When true, app version, device, Android version, screen, rig mode
     * and diagnostics are included.
     * @param attachLocation When true and lat/lon are valid coordinates, they are included; otherwise
     * they are left null.
     * @param diagnosticsJson Included only when [attachTechnicalDetails] is true and it is not blank.
     */
    fun build(
        category: BetaReportCategory,
        testerName: String,
        description: String,
        attachTechnicalDetails: Boolean,
        attachLocation: Boolean,
        appVersion: String?,
        deviceModel: String?,
        androidVersion: String?,
        screenName: String?,
        rigMode: String?,
        lat: Double?,
        lon: Double?,
        diagnosticsJson: String?,
    ): BetaReportPayload {
        // Coordinates count only when both are present, finite and within range, so a lat of 91.0
        // or a NaN lon drops both.
        val includeCoords = attachLocation && lat != null && lon != null &&
            lat.isFinite() && lon.isFinite() &&
            lat in -90.0..90.0 && lon in -180.0..180.0
        return BetaReportPayload(
            category = category.label,
            testerName = testerName.trim().take(80),
            description = description.trim().take(4000),
            appVersion = if (attachTechnicalDetails) appVersion?.trim()?.takeIf { it.isNotEmpty() } else null,
            deviceModel = if (attachTechnicalDetails) deviceModel?.trim()?.takeIf { it.isNotEmpty() } else null,
            androidVersion = if (attachTechnicalDetails) androidVersion?.trim()?.takeIf { it.isNotEmpty() } else null,
            screenName = if (attachTechnicalDetails) screenName?.trim()?.takeIf { it.isNotEmpty() } else null,
            rigMode = if (attachTechnicalDetails) rigMode?.trim()?.takeIf { it.isNotEmpty() } else null,
            lat = if (includeCoords) lat else null,
            lon = if (includeCoords) lon else null,
            diagnosticsJson = if (attachTechnicalDetails && !diagnosticsJson.isNullOrBlank()) {
                // Blank diagnostics are dropped, but non-blank text is passed on unchanged,
                // without trimming.
                diagnosticsJson
            } else {
                null
            },
        )
    }
}

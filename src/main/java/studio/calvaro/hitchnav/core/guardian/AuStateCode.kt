/*
 * Fixed reference text for Australian states and territories. Each entry pairs a short code and
 * display name with a quarantine reminder and a towing speed tip, all plain strings meant for
 * display. The code string matches each constant's name, and the entries carry no behaviour of
 * their own.
 */
package studio.calvaro.hitchnav.core.guardian

/**
 * Every constant must supply all four properties, since none has a default.
 */
enum class AuStateCode(
    val code: String,
    val displayName: String,
    val quarantineReminder: String,
    val towingSpeedTip: String,
) {
    /**
     * Entries keep declaration order, so values() lists QLD first and TAS last.
     */
    QLD(
        code = "QLD",
        displayName = "Queensland",
        quarantineReminder = "Watch for biosecurity / tick-line and cape fruit-fly zones heading north.",
        towingSpeedTip = "Posted limits apply up to 110 km/h unless your rig or trailer is rated lower.",
    ),
    /**
     * The ACT has no entry of its own and shares this one, as the display name shows.
     */
    NSW(
        code = "NSW",
        displayName = "New South Wales / ACT",
        quarantineReminder = "No fruit, veg, or plants into the Greater Sunraysia & MIA fruit-fly exclusion zones.",
        towingSpeedTip = "Combinations over 4.5 t GCM are limited to 100 km/h across NSW.",
    ),
    VIC(
        code = "VIC",
        displayName = "Victoria",
        quarantineReminder = "Dispose of restricted fruit and veg at Sunraysia / Yarra Valley quarantine bins.",
        towingSpeedTip = "Posted limits apply; watch steep Great Dividing Range grades and tight rail bridges.",
    ),
    SA(
        code = "SA",
        displayName = "South Australia",
        quarantineReminder = "Strict ZERO fruit-fly tolerance — eat or bin ALL fresh fruit & fruiting veg before Yamba / Ceduna / Pinnaroo checkpoints.",
        towingSpeedTip = "Combinations over 4.5 t GCM or towing a trailer are capped at 100 km/h in SA.",
    ),
    WA(
        code = "WA",
        displayName = "Western Australia",
        quarantineReminder = "Strict quarantine inspection at Eucla & Kununurra — no fresh fruit, veg, honey, seeds, or soil.",
        towingSpeedTip = "All vehicles towing a caravan or trailer are legally capped at 100 km/h in WA.",
    ),
    NT(
        code = "NT",
        displayName = "Northern Territory",
        quarantineReminder = "Declare soil, plants, and fresh produce at WA/SA borders; watch open-range cattle.",
        towingSpeedTip = "Open highways reach 130 km/h — stay within your tyres' and trailer's safe towing speed.",
    ),
    TAS(
        code = "TAS",
        displayName = "Tasmania",
        quarantineReminder = "Biosecurity Tasmania screens fresh produce, fish, and muddy gear on arrival.",
        towingSpeedTip = "Unsealed roads are capped at 80 km/h; allow extra time on winding mountain passes.",
    ),
}

/*
 * Maps the device's SIM and network operator names and codes to a known MobileCarrier, plus
 * user-facing phrases for coverage messages. detectFromContext reads those four strings from
 * TelephonyManager and hands them to resolveFromTelephonyStrings, which can also be called
 * directly with plain strings. Name tokens are matched first, in a fixed order, and then the
 * numeric codes. buildCarrier formats the phrase for a match, while an unmatched or failing lookup
 * yields a generic result with no carrier.
 */
package studio.calvaro.hitchnav.tools.nav

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.TelephonyManager
import studio.calvaro.hitchnav.core.data.MobileCarrier

object PhoneCarrierResolver {
    @SuppressLint("MissingPermission")
    fun detectFromContext(context: Context): DetectedPhoneCarrier = runCatching {
        // A missing service leaves all four inputs null, which falls through to the unmatched
        // branch.
        val tm = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        resolveFromTelephonyStrings(
            simOperatorName = tm?.simOperatorName,
            networkOperatorName = tm?.networkOperatorName,
            simOperatorCode = tm?.simOperator,
            networkOperatorCode = tm?.networkOperator,
        )
    }.getOrElse {
        DetectedPhoneCarrier(
            carrier = null,
            brandName = null,
            spokenLabel = "mobile coverage",
            shortLabel = "Mobile",
        )
    }

    fun resolveFromTelephonyStrings(
        simOperatorName: String?,
        networkOperatorName: String?,
        simOperatorCode: String?,
        networkOperatorCode: String?,
    ): DetectedPhoneCarrier {
        val sim = simOperatorName?.trim().orEmpty()
        val network = networkOperatorName?.trim().orEmpty()
        // Both names are joined and lowercased so that the lowercase tokens below can match by
        // substring in either name.
        val combined = "$sim $network".lowercase()
        // The SIM code is preferred over the network code; when both are null or blank the result
        // is an empty string, which matches no code set.
        val mcc = listOfNotNull(simOperatorCode?.trim(), networkOperatorCode?.trim())
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()

        // The shown name prefers the SIM name and falls back to the network name. It becomes null
        // when both are blank or when the text is "no service" in any letter case.
        val displayTelephony = sim.ifBlank { network }.takeIf { it.isNotBlank() && !it.equals("no service", ignoreCase = true) }

        // Operator names take precedence; the MCC/MNC code is only consulted when no name token matches.
        when {
            // Branch order decides overlaps: a name containing both "telstra" and "wholesale" hits
            // the wholesale list first and is never reported as retail.
            TELSTRA_WHOLESALE_TOKENS.any { combined.contains(it) } ->
                return buildCarrier(displayTelephony, MobileCarrier.TELSTRA_WHOLESALE, "Telstra Wholesale", "Telstra Wholesale")
            OPTUS_TOKENS.any { combined.contains(it) } ->
                return buildCarrier(displayTelephony, MobileCarrier.OPTUS, "Optus", "Optus")
            VODAFONE_TOKENS.any { combined.contains(it) } ->
                return buildCarrier(displayTelephony, MobileCarrier.VODAFONE_TPG, "Vodafone", "Vodafone")
            TELSTRA_RETAIL_TOKENS.any { combined.contains(it) } ->
                return buildCarrier(displayTelephony, MobileCarrier.TELSTRA, "Telstra", "Telstra")
            mcc in OPTUS_MCCS ->
                return buildCarrier(displayTelephony, MobileCarrier.OPTUS, "Optus", "Optus")
            mcc in VODAFONE_MCCS ->
                return buildCarrier(displayTelephony, MobileCarrier.VODAFONE_TPG, "Vodafone", "Vodafone")
            mcc in TELSTRA_MCCS ->
                return buildCarrier(displayTelephony, MobileCarrier.TELSTRA, "Telstra", "Telstra")
            else ->
                return DetectedPhoneCarrier(
                    carrier = null,
                    brandName = displayTelephony,
                    spokenLabel = "mobile coverage",
                    shortLabel = "Mobile",
                )
        }
    }

    private fun buildCarrier(
        telephonyName: String?,
        carrier: MobileCarrier,
        label: String,
        networkLabel: String,
    ): DetectedPhoneCarrier {
        // Worked trace: telephonyName "Home Net" with label "Optus" gives "your Home Net Optus
        // network". A null name, or one that already contains the label, gives just "your Optus
        // network".
        val phrase = if (telephonyName != null && !telephonyName.contains(label, ignoreCase = true)) {
            "your $telephonyName $networkLabel network"
        } else {
            "your $networkLabel network"
        }
        return DetectedPhoneCarrier(
            carrier = carrier,
            brandName = telephonyName,
            spokenLabel = phrase,
            shortLabel = label,
        )
    }

    /**
     * These sets are compared for exact equality with the whole trimmed operator code, not as a
     * prefix.
     */
    private val TELSTRA_MCCS = setOf("50501", "50571", "50572")
    private val OPTUS_MCCS = setOf("50502", "50590")
    private val VODAFONE_MCCS = setOf("50503", "50506", "50512", "50538")

    private val TELSTRA_WHOLESALE_TOKENS = listOf(
        "cmobile",
        "c mobile",
        "belong",
        "aldi",
        "everyday",
        "woolworths",
        "pennytel",
        "tangerine",
        "more telecom",
        "superloop",
        "mate",
        "goodtel",
        "exetel",
        "numobile",
        "telechoice",
        "lyca",
        "better life",
        "jb hi-fi",
        "jbhifi",
        "wholesale",
    )
    private val OPTUS_TOKENS = listOf(
        "optus",
        "amaysim",
        "dodo",
        "spintel",
        "vaya",
        "circles",
        "southern phone",
        "aussie broadband",
        "coles",
        "catch",
        "gomo",
        "onepass",
        "mynetfone",
    )
    private val VODAFONE_TOKENS = listOf(
        "vodafone",
        "tpg",
        "moose",
        "felix",
        "kogan",
        "lebara",
        "iinet",
        "internode",
        "leaptel",
    )
    private val TELSTRA_RETAIL_TOKENS = listOf(
        "telstra",
        "boost",
    )
}

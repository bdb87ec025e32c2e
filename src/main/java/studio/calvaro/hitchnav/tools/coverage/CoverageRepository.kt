package studio.calvaro.hitchnav.tools.coverage

// Australian mobile providers and the network group each one uses.
// Sorted A→Z by name.
val AUSTRALIAN_COVERAGE_PROVIDERS: List<CoverageProviderEntry> = listOf(
    // ── Telstra wholesale ────────────────────────────────────────────────────
    CoverageProviderEntry("ALDI Mobile",       CoverageNetworkGroup.TELSTRA_WHOLESALE, "aldi aldimobile"),
    CoverageProviderEntry("Belong",            CoverageNetworkGroup.TELSTRA_WHOLESALE, "belong"),
    CoverageProviderEntry("Cmobile Blue",      CoverageNetworkGroup.TELSTRA_WHOLESALE, "cmobile blue"),
    CoverageProviderEntry("Everyday Mobile",   CoverageNetworkGroup.TELSTRA_WHOLESALE, "everyday woolworths"),
    CoverageProviderEntry("Tangerine",         CoverageNetworkGroup.TELSTRA_WHOLESALE, "tangerine"),
    // ── Telstra full network ─────────────────────────────────────────────────
    CoverageProviderEntry("Boost Mobile",      CoverageNetworkGroup.TELSTRA_FULL,      "boost"),
    CoverageProviderEntry("JB Hi-Fi",          CoverageNetworkGroup.TELSTRA_FULL,      "jb hi-fi jbhifi"),
    CoverageProviderEntry("Telstra",           CoverageNetworkGroup.TELSTRA_FULL,      "telstra"),
    // ── Optus ────────────────────────────────────────────────────────────────
    CoverageProviderEntry("Amaysim",           CoverageNetworkGroup.OPTUS,             "amaysim"),
    CoverageProviderEntry("Aussie Broadband",  CoverageNetworkGroup.OPTUS,             "aussie bb broadband"),
    CoverageProviderEntry("Coles Mobile",      CoverageNetworkGroup.OPTUS,             "coles"),
    CoverageProviderEntry("Dodo",              CoverageNetworkGroup.OPTUS,             "dodo"),
    CoverageProviderEntry("Optus",             CoverageNetworkGroup.OPTUS,             "optus"),
    CoverageProviderEntry("SpinTel",           CoverageNetworkGroup.OPTUS,             "spintel"),
    // ── Vodafone / TPG ───────────────────────────────────────────────────────
    CoverageProviderEntry("Vodafone",          CoverageNetworkGroup.VODAFONE_TPG,      "vodafone"),
    CoverageProviderEntry("TPG",               CoverageNetworkGroup.VODAFONE_TPG,      "tpg"),
    CoverageProviderEntry("iiNet",             CoverageNetworkGroup.VODAFONE_TPG,      "iinet"),
    CoverageProviderEntry("Felix Mobile",      CoverageNetworkGroup.VODAFONE_TPG,      "felix"),
    CoverageProviderEntry("Kogan Mobile",      CoverageNetworkGroup.VODAFONE_TPG,      "kogan"),
    CoverageProviderEntry("Moose Mobile",      CoverageNetworkGroup.VODAFONE_TPG,      "moose"),
    CoverageProviderEntry("Lebara",            CoverageNetworkGroup.VODAFONE_TPG,      "lebara"),
).sortedBy { it.providerName.lowercase() }

package studio.calvaro.hitchnav.tools.coverage

/**
 * A mobile brand, the network group it runs on, and extra search terms for it.
 * See [AUSTRALIAN_COVERAGE_PROVIDERS] for the list.
 */
data class CoverageProviderEntry(
    val providerName: String,
    val networkGroup: CoverageNetworkGroup,
    val searchAliases: String = "",
)

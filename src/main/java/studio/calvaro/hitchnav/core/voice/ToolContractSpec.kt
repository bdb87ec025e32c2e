/*
 * Describes a callable tool by its name, OpenAPI schema and permitted and required parameter
 * names.
 */
package studio.calvaro.hitchnav.core.voice

data class ToolContractSpec(
    val name: String,
    val description: String,
    /** OpenAPI schema JSON for the tool. */
    val openApiJson: String,
    val allowedParams: Set<String>,
    val requiredParams: Set<String>
)

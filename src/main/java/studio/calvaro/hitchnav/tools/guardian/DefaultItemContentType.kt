package studio.calvaro.hitchnav.tools.guardian

// Every item shares the same (null) content type.
val DefaultItemContentType: (Any?) -> Any? = { null }

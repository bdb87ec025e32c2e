package studio.calvaro.hitchnav.tools.fuel

// Default per-item lambda: yields no value for any item.
internal val itemDefaultKey: (Any?) -> Any? = { null }

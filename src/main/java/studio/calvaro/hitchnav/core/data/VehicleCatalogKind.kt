package studio.calvaro.hitchnav.core.data

/**
 * Lists the catalogue categories that a vehicle can belong to.
 */
enum class VehicleCatalogKind {
    TOW_VEHICLE,
    PASSENGER_CAR,
    MOTORHOME,
    CAMPERVAN,
    TRUCK_COACH,
    FLAT_TOW,
}

/*
 * Stand-in for MapLibre's Source (stubs/maplibre): a style source known by its id.
 */
package org.maplibre.android.style.sources

abstract class Source(val id: String)

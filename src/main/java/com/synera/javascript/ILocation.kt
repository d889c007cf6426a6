package com.synera.javascript

/**
 * The JSON of a location answer; a refused permission answers the defaults.
 */
data class ILocation(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val accuracy: Float = 0f,
    val altitude: Double = 0.0,
    val speed: Float = 0f,
    val heading: Float = 0f
)

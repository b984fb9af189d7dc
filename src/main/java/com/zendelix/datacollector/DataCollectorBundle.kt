/*
 * Holds one snapshot of a recording's figures as plain mutable fields, all starting at zero. The
 * fields are set from outside this class; copy gives a separate instance with every field set from
 * this one, so a reader can keep a snapshot while the original goes on changing.
 */
package com.zendelix.datacollector

/**
 * The figures of a recording at one moment: distances in metres, altitudes in metres, speeds in
 * m/s, times in milliseconds.
 */
class DataCollectorBundle {
    /**
     * Zero is also the value of a field not yet set, so a zero does not tell an unmeasured figure
     * from a measured one.
     */
    var totalDistance = 0.0
    var movedDistance = 0.0
    var totalAscent = 0.0
    var totalDescent = 0.0
    var minAltitude = 0.0
    var maxAltitude = 0.0
    var currentAltitude = 0.0
    var currentSpeed = 0.0
    var maxSpeed = 0.0
    var averageSpeed = 0.0
    var totalAverageSpeed = 0.0
    var acceleration = 0.0
    var minutesPerMeter = 0.0
    var averageMinutesPerMeter = 0.0
    var metersPerMinute = 0.0
    var averageMetersPerMinute = 0.0
    var climbRate = 0.0
    var bearing = 0f
    var gpsAccuracy = 0f
    var gpsSignalStrength = 0
    var latitude = 0.0
    var longitude = 0.0
    var trackedMilliseconds = 0L
    var movedMilliseconds = 0L
    var pausedMilliseconds = 0L
    var recordedMilliseconds = 0L

    /**
     * Each field is a primitive, so the copy shares nothing with this one; a field added to the
     * class must also be set here, or copies leave it at zero.
     */
    fun copy(): DataCollectorBundle = DataCollectorBundle().also {
        it.totalDistance = totalDistance
        it.movedDistance = movedDistance
        it.totalAscent = totalAscent
        it.totalDescent = totalDescent
        it.minAltitude = minAltitude
        it.maxAltitude = maxAltitude
        it.currentAltitude = currentAltitude
        it.currentSpeed = currentSpeed
        it.maxSpeed = maxSpeed
        it.averageSpeed = averageSpeed
        it.totalAverageSpeed = totalAverageSpeed
        it.acceleration = acceleration
        it.minutesPerMeter = minutesPerMeter
        it.averageMinutesPerMeter = averageMinutesPerMeter
        it.metersPerMinute = metersPerMinute
        it.averageMetersPerMinute = averageMetersPerMinute
        it.climbRate = climbRate
        it.bearing = bearing
        it.gpsAccuracy = gpsAccuracy
        it.gpsSignalStrength = gpsSignalStrength
        it.latitude = latitude
        it.longitude = longitude
        it.trackedMilliseconds = trackedMilliseconds
        it.movedMilliseconds = movedMilliseconds
        it.pausedMilliseconds = pausedMilliseconds
        it.recordedMilliseconds = recordedMilliseconds
    }
}

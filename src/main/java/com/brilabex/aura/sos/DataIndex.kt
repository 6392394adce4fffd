/*
 * Gives each constant a fixed integer code that differs from its ordinal position.
 */
package com.brilabex.aura.sos

enum class DataIndex(val value: Int) {
    PHARMACY(11),
    PETROL_STATION(151),
    HOSPITAL_POLYCLINIC(6),
    POLICE_STATION(7),
    CAR_REPAIR_FACILITY(150)
}

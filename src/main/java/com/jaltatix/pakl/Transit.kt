/*
 * One in-transit parcel from Summary.parse; eta and place may be null.
 */
package com.jaltatix.pakl

data class Transit(
    val title: String,
    val carrier: String,
    val status: String,
    val statusLabel: String,
    val eta: String?,
    val place: String? = null
)

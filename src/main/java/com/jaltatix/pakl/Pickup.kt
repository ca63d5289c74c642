/*
 * Holds the pickup fields passed between notifications, widget and receiver.
 */
package com.jaltatix.pakl

data class Pickup(
    val id: String?,
    val title: String,
    val carrier: String,
    val place: String?,
    val pin: String?,
    val deadline: String?
)

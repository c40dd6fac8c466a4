/*
 * Pairs a filter's title and id with a mutable selection flag, unselected by default.
 */
package com.dm.dmplayer.model

/**
 * isSelected is a constructor property, so toggling it changes equals and hashCode.
 */
data class FilterItem(
    val title: String,
    val id: String,
    var isSelected: Boolean = false
)

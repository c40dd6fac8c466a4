/*
 * Fixed label strings; the source grid sets each row's name and description text from two of them.
 */
package com.dm.dmplayer

internal const val ACTIVITY_SOURCE_NAME_STRING = "Source Name"

internal const val ACTIVITY_SOURCE_DESCRIPTION_STRING = "Source Description"

internal const val ACTIVITY_SOURCE_LOGO_STRING = "Source Logo"

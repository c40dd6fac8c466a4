/*
 * Holds the fixed text shown as every row's name, description and logo description in the source
 * list.
 */
package com.dm.dmplayer

// Constants for hardcoded strings
internal const val DIALOG_SOURCE_NAME_STRING = "Source Name"
internal const val DIALOG_SOURCE_DESCRIPTION_STRING = "Source Description"
internal const val DIALOG_SOURCE_LOGO_STRING = "Source Logo"

/*
 * Declares an empty internal class with no members or behavior.
 */
package com.dm.dmplayer.models

internal class ExternalSyntheticBackport0

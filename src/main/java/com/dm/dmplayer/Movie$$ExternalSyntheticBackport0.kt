/*
 * Declares an empty public final class with no fields, methods or state.
 */
package com.dm.dmplayer

public final class `Movie$$ExternalSyntheticBackport0` {
}

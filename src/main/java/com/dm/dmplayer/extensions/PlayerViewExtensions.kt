package com.dm.dmplayer.extensions

import androidx.media3.ui.PlayerView

/**
 * Extension property to check if the player controller is visible.
 * True when the controller is fully shown.
 *
 * @return true if the controller is visible, false otherwise
 */
inline val PlayerView.isControllerVisible: Boolean
    get() = isControllerFullyVisible

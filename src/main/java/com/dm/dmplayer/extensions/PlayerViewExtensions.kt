package com.dm.dmplayer.extensions

import androidx.media3.ui.PlayerView

/**
 * Extension property to check if the player controller is treated as visible.
 * True when the controller has a non-zero show timeout and hides on touch.
 *
 * @return true if the controller is visible, false otherwise
 */
inline val PlayerView.isControllerVisible: Boolean
    get() = controllerShowTimeoutMs != 0 && controllerHideOnTouch

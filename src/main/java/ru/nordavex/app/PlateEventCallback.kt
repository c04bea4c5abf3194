package ru.nordavex.app

import ru.evnefen.app.PlateEvent

/** Колбэк распознавания: принятое событие передаётся в onPlate. */
class PlateEventCallback(private val activity: HuntActivity) : (PlateEvent, Boolean) -> Unit {
    override fun invoke(ev: PlateEvent, send: Boolean) {
        // Events with send set to false are dropped here.
        if (send) activity.onPlate(ev)
    }
}

package ru.evnefen.app

import android.graphics.Bitmap

/** Лучшее наблюдение номера в треке: оценка, уменьшенный кадр и рамка в нём, кроп, уверенность OCR, время. */
data class Obs(val score: Float, val frame: Bitmap, val box: Box, val crop: Bitmap, val conf: Float, val tMs: Long)

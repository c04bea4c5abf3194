/*
 * Pairs a detected box with its confidence score.
 */
package ru.evnefen.app

data class Det(val box: Box, val conf: Float)

/*
 * Holds one box to draw, with label and flags.
 */
package ru.evnefen.app

data class Overlay(
    val box: Box,
    val label: String,
    val accepted: Boolean,
    val face: Boolean = false,
)

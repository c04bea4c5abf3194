package ru.nordavex.app

/** Снимки по событию номера: JPEG номера, машины, полного кадра и строка box. */
data class FindShot(val plate: ByteArray?, val car: ByteArray?, val frame: ByteArray?, val box: String?)

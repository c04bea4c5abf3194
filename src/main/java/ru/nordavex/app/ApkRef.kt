package ru.nordavex.app

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Чтение реферального кода, вшитого в APK, без сети: APK Signing Block (блок в ZIP перед
 * central directory, magic "APK Sig Block 42"), пара с id=0x4E485246 несёт payload вида "NH-REF:CODE".
 */
object ApkRef {
    private const val ID = 1313362502

    fun read(apkPath: String): String? {
        fun le64(a: ByteArray, o: Int) = ByteBuffer.wrap(a, o, 8).order(ByteOrder.LITTLE_ENDIAN).long
        fun le32(a: ByteArray, o: Int) = ByteBuffer.wrap(a, o, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
        // Any read, bounds or parse error makes read return null.
        return runCatching {
            RandomAccessFile(apkPath, "r").use { f ->
                val len = f.length()
                // EOCD: ищем с конца в последних ~64K
                val tail = minOf(len, 65535L + 22).toInt()
                // The EOCD record is 22 bytes plus a comment of up to 65535 bytes.
                val tb = ByteArray(tail); f.seek(len - tail); f.readFully(tb)
                var eocd = -1
                // The scan starts 22 bytes from the end so a whole record fits, and goes backward
                // to find the last signature.
                for (i in tb.size - 22 downTo 0)
                    if (tb[i] == 0x50.toByte() && tb[i+1] == 0x4b.toByte() && tb[i+2] == 5.toByte() && tb[i+3] == 6.toByte()) { eocd = i; break }
                if (eocd < 0) return null
                // EOCD offset 16 holds the unsigned 32-bit start of the central directory.
                val cdOff = le32(tb, eocd + 16)
                // 24 байта до central directory: u64 size блока + 16B magic в конце
                f.seek(cdOff - 24); val footer = ByteArray(24); f.readFully(footer)
                if (String(footer, 8, 16, Charsets.US_ASCII) != "APK Sig Block 42") return null
                // The size excludes its own leading 8 bytes. Seeking back bsize bytes lands on the
                // first pair. The 24 trailing bytes are left out, so bsize 4120 reads 4096 bytes.
                val bsize = le64(footer, 0)
                // Also rejects a negative value read from the signed 64-bit field.
                if (bsize <= 0 || bsize > (64 shl 20)) return null
                f.seek(cdOff - bsize); val block = ByteArray(bsize.toInt() - 24); f.readFully(block)
                var pos = 0
                // Each pair needs at least 8 length bytes and 4 id bytes.
                while (pos + 12 <= block.size) {                    // пары id-value
                    val plen = le64(block, pos)
                    // plen covers the id and value and must fit after the length field.
                    if (plen < 4 || plen > block.size - pos - 8) return null
                    val pid = le32(block, pos + 8).toInt()
                    val vlen = (plen - 4).toInt()
                    if (pid == ID) {
                        val payload = String(block, pos + 12, vlen)   // "NH-REF:" + code
                            .removePrefix("NH-REF:")
                            .uppercase().filter { it.isLetterOrDigit() }.take(12)
                        return payload.ifEmpty { null }
                    }
                    pos += 8 + plen.toInt()                          // к следующей паре (8 = u64 длина)
                }
                null
            }
        }.getOrNull()
    }
}

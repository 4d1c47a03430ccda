// Stand-in for the outside QRC decrypter library (io.github.proify.qrckit), which no registry here
// serves. It decodes what the stand-in lyric services send: hex text of zlib-deflated UTF-8 QRC.
package io.github.proify.qrckit.decrypt

import java.util.zip.Inflater

object QrcDecrypter {
    /** The decoded text, or null when raw is not hex of a complete zlib stream. */
    fun decrypt(raw: String): String? {
        if (raw.isEmpty() || raw.length % 2 != 0 || !raw.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
        val bytes = raw.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val inflater = Inflater()
        return try {
            inflater.setInput(bytes)
            val out = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null
                out.write(buffer, 0, count)
            }
            out.toString(Charsets.UTF_8.name())
        } catch (_: java.util.zip.DataFormatException) {
            null
        } finally {
            inflater.end()
        }
    }
}

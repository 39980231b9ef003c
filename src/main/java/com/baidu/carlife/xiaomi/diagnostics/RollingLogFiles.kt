/*
 * Appends text to CarNat-0.log, rotating first when the entry would push that file past fileLimit.
 * Rotation deletes the highest index and shifts every other file up by one. snapshot joins the
 * tail of each file, oldest to newest.
 */
package com.baidu.carlife.xiaomi.diagnostics

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

class RollingLogFiles(
    private val directory: File,
    private val fileLimit: Int = 128 * 1024,
    private val fileCount: Int = 3
) {
    init { require(fileLimit > 0 && fileCount > 0) }

    @Throws(IOException::class)
    fun append(entry: String) {
        val bytes = entry.toByteArray()
        // An entry larger than a whole file fails here, so after rotation it always fits.
        require(bytes.size <= fileLimit)
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Cannot create log directory")
        val current = file(0)
        // For example, with a limit of 131072, a current size of 131000 and a 100-byte entry, the
        // files rotate and the entry starts a fresh file.
        if (current.length() + bytes.size > fileLimit) {
            file(fileCount - 1).takeIf(File::exists)?.let {
                if (!it.delete()) throw IOException("Cannot remove oldest log")
            }
            // Renaming from high to low indexes keeps each rename from landing on a file not yet
            // moved.
            for (index in fileCount - 2 downTo 0) {
                val source = file(index)
                if (source.exists() && !source.renameTo(file(index + 1))) throw IOException("Cannot rotate projection log")
            }
        }
        current.appendBytes(bytes)
    }

    fun snapshot(): String = (fileCount - 1 downTo 0).joinToString("") { file(it).takeIf(File::isFile)?.readTail().orEmpty() }

    private fun File.readTail(): String = RandomAccessFile(this, "r").use { log ->
        val size = log.length()
        val maxBytes = minOf(size, fileLimit.toLong()).toInt()
        val start = size - maxBytes
        log.seek(start)
        val bytes = ByteArray(maxBytes)
        log.readFully(bytes)
        // Drop a partial first line when the tail starts mid-line.
        val skip = if (start == 0L) 0 else {
            log.seek(start - 1)
            // A tail that begins mid-line skips up to its first newline, or drops everything if
            // none is found.
            if (log.read() == '\n'.code) 0
            else bytes.indexOf('\n'.code.toByte()).takeIf { it >= 0 }?.plus(1) ?: maxBytes
        }
        bytes.decodeToString(skip)
    }

    private fun file(index: Int) = File(directory, "CarNat-$index.log")
}

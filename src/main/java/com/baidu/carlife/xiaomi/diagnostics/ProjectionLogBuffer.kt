/*
 * Buffers log messages in a bounded in-memory queue and writes them to rolling files on an
 * executor. enqueue adds an entry and schedules at most one drain task, which writes batches of 16
 * under the disk lock until the queue is empty. snapshot flushes up to capacity entries before
 * reading the files. tryWriteCrash writes directly, but only if the lock is free. A run of failed
 * writes is reported once.
 */
package com.baidu.carlife.xiaomi.diagnostics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ProjectionLogBuffer(
    private val files: RollingLogFiles,
    private val executor: Executor,
    private val capacity: Int = 128,
    private val onWriteFailure: (Exception) -> Unit
) {
    private data class Entry(val timeMs: Long, val message: String)

    private val pending = ArrayDeque<Entry>()
    private val disk = ReentrantLock()
    private val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ROOT)
    private var dropped = 0L; private var scheduled = false; private var writeFailed = false
    init { require(capacity > 0) }
    fun enqueue(message: String) {
        val entry = entry(message)
        val schedule = synchronized(pending) {
            // When the queue is full, the oldest entry is evicted. For example, with capacity 128
            // the 129th pending message removes the first one and raises dropped to 1.
            if (pending.size == capacity) { pending.removeFirst(); dropped += 1 }
            pending.addLast(entry)
            // Only the caller that flips scheduled from false starts a drain; later callers rely
            // on the running loop.
            if (scheduled) false else { scheduled = true; true }
        }
        if (schedule) {
            // On rejection the entry stays queued and scheduled is reset, so the next enqueue
            // retries.
            try { executor.execute(::writePending) } catch (e: RejectedExecutionException) { synchronized(pending) { scheduled = false } }
        }
    }
    fun snapshot(): String = disk.withLock { writeBatch(capacity); files.snapshot() }
    fun tryWriteCrash(message: String) {
        // Skips the entry instead of blocking while another write holds the disk lock.
        if (disk.tryLock()) try { write(entry(message)) } finally { disk.unlock() }
    }
    private fun writePending() {
        do {
            disk.withLock { writeBatch(16) }
            // scheduled is cleared under the same lock as the emptiness check, so a racing enqueue
            // is either drained here or schedules a new task.
            val empty = synchronized(pending) { pending.isEmpty().also { scheduled = !it } }
        } while (!empty)
    }
    private fun writeBatch(limit: Int) {
        val (entries, skipped) = synchronized(pending) {
            if (pending.isEmpty()) return
            // dropped is read and reset together with the removal, so the notice counts only
            // entries lost before this batch.
            List(minOf(limit, pending.size)) { pending.removeFirst() } to dropped.also { dropped = 0 }
        }
        if (skipped > 0) write(Entry(entries.first().timeMs, "日志写入繁忙 · 已略过 $skipped 条记录"))
        entries.forEach(::write)
    }
    private fun write(entry: Entry) {
        try {
            files.append("${timestamp.format(Date(entry.timeMs))} ${entry.message}\n")
            writeFailed = false
        } catch (e: Exception) {
            // onWriteFailure fires once per run of failures; the next successful write re-arms it.
            if (!writeFailed) { writeFailed = true; onWriteFailure(e) }
        }
    }
    private fun entry(message: String) = Entry(System.currentTimeMillis(), message.take(2_000))
}

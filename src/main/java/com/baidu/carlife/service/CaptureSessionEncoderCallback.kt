/*
 * Handles the asynchronous H.264 encoder callbacks for a capture session. Output buffers are
 * inspected and released, and real frames are counted into session.frames and session.bytes.
 * Format changes publish the visible output size and pass the codec configuration to the session.
 * The first counted frame cancels the session timeout and moves the shared state to RECEIVING;
 * after that, CaptureSessionSampleOutputTask publishes the running figures. Any RuntimeException
 * here, and any codec error, ends the session through session.fail.
 */
package com.baidu.carlife.service

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log

import com.baidu.carlife.xiaomi.diagnostics.ProjectionLog

import kotlinx.coroutines.flow.update

internal class CaptureSessionEncoderCallback(
    private val session: CarlifeConnectService.CaptureSession,
    private val service: CarlifeConnectService
) : MediaCodec.Callback() {
    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
    }

    override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
        try {
            // The buffer is released even when the session is closed or inspection throws, so the
            // codec does not run short of output buffers; a failure in either step ends the session.
            try {
                if (session.closed) {
                    return
                }
                session.inspectOutput(codec, index, info)
            } finally {
                codec.releaseOutputBuffer(index, false)
            }
        } catch (e: RuntimeException) {
            ProjectionLog.failure("读取或释放 AVC 输出缓冲失败", e)
            session.fail("无法读取或释放视频编码器输出")
            return
        }
        // Codec-config buffers (SPS/PPS) are not counted as frames.
        if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            // For example, a 12,000-byte frame adds 1 to frames and 12,000 to bytes, while a
            // 30-byte codec-config buffer adds nothing.
            session.frames += 1
            session.bytes += info.size.toLong()
            if (session.frames == 1L) {
                Log.i("CarNatCapture", "First H.264 frame, ${info.size} bytes")
                service.worker.removeCallbacks(session.timeout)
                ProjectionLog.event("CarWith 首个编码帧已输出")
                CarlifeConnectService.mutableState.update {
                    it.copy(
                        phase = CapturePhase.RECEIVING,
                        frames = session.frames,
                        bytes = session.bytes
                    )
                }
            }
        }
    }

    override fun onError(codec: MediaCodec, error: MediaCodec.CodecException) {
        if (session.closed) {
            return
        }
        ProjectionLog.failure(
            "视频编码器异常 · code=${error.errorCode} transient=${error.isTransient} recoverable=${error.isRecoverable}",
            error
        )
        session.fail(error.diagnosticInfo)
    }

    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        if (session.closed) {
            return
        }
        try {
            // Each dimension is looked up together with its own pair of crop keys, so the
            // published size is the visible area.
            val width = session.visibleDimension(format, "width", "crop-left", "crop-right")
            val height = session.visibleDimension(format, "height", "crop-top", "crop-bottom")
            CarlifeConnectService.mutableState.update {
                it.copy(outputWidth = width, outputHeight = height)
            }
            val csd0 = format.getByteBuffer("csd-0")
            ProjectionLog.event("AVC 输出格式 · ${width}×${height} · hasSps=${csd0 != null}")
            // csd-1 is read only when csd-0 exists, and it may itself be null when it is passed
            // on.
            if (csd0 != null) {
                session.readConfiguration(csd0, format.getByteBuffer("csd-1"))
            }
        } catch (e: RuntimeException) {
            ProjectionLog.failure("读取 AVC 输出格式失败", e)
            session.fail("无法读取视频编码器输出格式")
        }
    }
}

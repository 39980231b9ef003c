package com.baidu.carlife.mixing.aidl

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/**
 * The callback through which the car-link app offers its system audio, in the shape AIDL
 * generates for it. getStreamData's buffer is an out parameter.
 */
interface ISystemAudioCallback : IInterface {
    fun getStreamData(buffer: ByteArray?): Int
    fun startAudio(): Boolean
    fun stopAudio()
    fun onAudioStreamReady(data: ByteArray?, stream: Int, sampleRate: Int, channels: Int, format: Int)
    fun onAudioStateChange(stream: Int, state: Int)
    fun onAudioStateChangeWithParams(stream: Int, state: Int, sampleRate: Int, channels: Int, format: Int)

    abstract class Stub : Binder(), ISystemAudioCallback {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code !in FIRST_CALL_TRANSACTION..FIRST_CALL_TRANSACTION + 5) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            when (code - FIRST_CALL_TRANSACTION) {
                0 -> {
                    val length = data.readInt()
                    val buffer = if (length < 0) null else ByteArray(length)
                    val result = getStreamData(buffer)
                    reply?.writeNoException()
                    reply?.writeInt(result)
                    reply?.writeByteArray(buffer)
                    return true
                }
                1 -> {
                    val result = startAudio()
                    reply?.writeNoException()
                    reply?.writeInt(if (result) 1 else 0)
                    return true
                }
                2 -> stopAudio()
                3 -> onAudioStreamReady(data.createByteArray(), data.readInt(), data.readInt(), data.readInt(), data.readInt())
                4 -> onAudioStateChange(data.readInt(), data.readInt())
                else -> onAudioStateChangeWithParams(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt())
            }
            reply?.writeNoException()
            return true
        }

        private class Proxy(private val remote: IBinder) : ISystemAudioCallback {
            override fun asBinder(): IBinder = remote

            private fun <T> call(method: Int, write: (Parcel) -> Unit, read: (Parcel) -> T): T {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    write(data)
                    remote.transact(FIRST_CALL_TRANSACTION + method, data, reply, 0)
                    reply.readException()
                    return read(reply)
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            override fun getStreamData(buffer: ByteArray?): Int =
                call(0, { it.writeInt(buffer?.size ?: -1) }) { reply ->
                    reply.readInt().also { if (buffer != null) reply.readByteArray(buffer) }
                }

            override fun startAudio(): Boolean = call(1, {}) { it.readInt() != 0 }
            override fun stopAudio() = call(2, {}) {}
            override fun onAudioStreamReady(data: ByteArray?, stream: Int, sampleRate: Int, channels: Int, format: Int) =
                call(3, {
                    it.writeByteArray(data)
                    it.writeInt(stream)
                    it.writeInt(sampleRate)
                    it.writeInt(channels)
                    it.writeInt(format)
                }) {}

            override fun onAudioStateChange(stream: Int, state: Int) = call(4, {
                it.writeInt(stream)
                it.writeInt(state)
            }) {}

            override fun onAudioStateChangeWithParams(stream: Int, state: Int, sampleRate: Int, channels: Int, format: Int) =
                call(5, {
                    it.writeInt(stream)
                    it.writeInt(state)
                    it.writeInt(sampleRate)
                    it.writeInt(channels)
                    it.writeInt(format)
                }) {}
        }

        companion object {
            private const val DESCRIPTOR = "com.baidu.carlife.mixing.aidl.ISystemAudioCallback"

            @JvmStatic
            fun asInterface(obj: IBinder?): ISystemAudioCallback? {
                if (obj == null) return null
                return obj.queryLocalInterface(DESCRIPTOR) as? ISystemAudioCallback ?: Proxy(obj)
            }
        }
    }
}

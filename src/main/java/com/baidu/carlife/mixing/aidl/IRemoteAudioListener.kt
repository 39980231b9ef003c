package com.baidu.carlife.mixing.aidl

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

/** The car-link app's microphone listener, in the shape AIDL generates for it. */
interface IRemoteAudioListener : IInterface {
    fun onReceiveAudioStream(data: ByteArray?, sampleRate: Int, channels: Int, format: Int)

    abstract class Stub : Binder(), IRemoteAudioListener {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != TRANSACTION_onReceiveAudioStream) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            onReceiveAudioStream(data.createByteArray(), data.readInt(), data.readInt(), data.readInt())
            reply?.writeNoException()
            return true
        }

        private class Proxy(private val remote: IBinder) : IRemoteAudioListener {
            override fun asBinder(): IBinder = remote

            override fun onReceiveAudioStream(data: ByteArray?, sampleRate: Int, channels: Int, format: Int) {
                val request = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    request.writeInterfaceToken(DESCRIPTOR)
                    request.writeByteArray(data)
                    request.writeInt(sampleRate)
                    request.writeInt(channels)
                    request.writeInt(format)
                    remote.transact(TRANSACTION_onReceiveAudioStream, request, reply, 0)
                    reply.readException()
                } finally {
                    reply.recycle()
                    request.recycle()
                }
            }
        }

        companion object {
            private const val DESCRIPTOR = "com.baidu.carlife.mixing.aidl.IRemoteAudioListener"
            private const val TRANSACTION_onReceiveAudioStream = IBinder.FIRST_CALL_TRANSACTION

            @JvmStatic
            fun asInterface(obj: IBinder?): IRemoteAudioListener? {
                if (obj == null) return null
                return obj.queryLocalInterface(DESCRIPTOR) as? IRemoteAudioListener ?: Proxy(obj)
            }
        }
    }
}

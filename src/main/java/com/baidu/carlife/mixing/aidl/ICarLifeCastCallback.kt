package com.baidu.carlife.mixing.aidl

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import com.baidu.carlife.mixing.MusicInfo

/** The callback the car-link app reports its cast to, in the shape AIDL generates for it. */
interface ICarLifeCastCallback : IInterface {
    fun onCastPrepared(displayId: Int)
    fun onCastError(code: Int, message: String?)
    fun setTouchEventListener(listener: IRemoteTouchListener?)
    fun setKeyEventListener(listener: IRemoteKeyListener?)
    fun setAudioEventListener(listener: IRemoteAudioListener?)
    fun onServiceReady()
    fun notifyAudioState(state: Int)
    fun addTouchListener(listener: IRemoteTouchListener?)
    fun removeTouchListener(listener: IRemoteTouchListener?)
    fun addKeyListener(listener: IRemoteKeyListener?)
    fun removeKeyListener(listener: IRemoteKeyListener?)
    fun notifyMusicProgress(positionMs: Long)
    fun sendMusicInfo(info: MusicInfo?)
    fun invokeMethod(intent: Intent?): Bundle?
    fun addAudioListener(listener: IRemoteAudioListener?)
    fun removeAudioListener(listener: IRemoteAudioListener?)
    fun onServiceDestroy()

    abstract class Stub : Binder(), ICarLifeCastCallback {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code !in FIRST_CALL_TRANSACTION..FIRST_CALL_TRANSACTION + 16) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            when (code - FIRST_CALL_TRANSACTION) {
                0 -> onCastPrepared(data.readInt())
                1 -> onCastError(data.readInt(), data.readString())
                2 -> setTouchEventListener(IRemoteTouchListener.Stub.asInterface(data.readStrongBinder()))
                3 -> setKeyEventListener(IRemoteKeyListener.Stub.asInterface(data.readStrongBinder()))
                4 -> setAudioEventListener(IRemoteAudioListener.Stub.asInterface(data.readStrongBinder()))
                5 -> onServiceReady()
                6 -> notifyAudioState(data.readInt())
                7 -> addTouchListener(IRemoteTouchListener.Stub.asInterface(data.readStrongBinder()))
                8 -> removeTouchListener(IRemoteTouchListener.Stub.asInterface(data.readStrongBinder()))
                9 -> addKeyListener(IRemoteKeyListener.Stub.asInterface(data.readStrongBinder()))
                10 -> removeKeyListener(IRemoteKeyListener.Stub.asInterface(data.readStrongBinder()))
                11 -> notifyMusicProgress(data.readLong())
                12 -> sendMusicInfo(data.readTypedObject(MusicInfo.CREATOR))
                13 -> {
                    val result = invokeMethod(data.readTypedObject(Intent.CREATOR))
                    reply?.writeNoException()
                    reply?.writeTypedObject(result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
                    return true
                }
                14 -> addAudioListener(IRemoteAudioListener.Stub.asInterface(data.readStrongBinder()))
                15 -> removeAudioListener(IRemoteAudioListener.Stub.asInterface(data.readStrongBinder()))
                else -> onServiceDestroy()
            }
            reply?.writeNoException()
            return true
        }

        private class Proxy(private val remote: IBinder) : ICarLifeCastCallback {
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

            private fun send(method: Int, write: (Parcel) -> Unit = {}) = call(method, write) {}

            override fun onCastPrepared(displayId: Int) = send(0) { it.writeInt(displayId) }
            override fun onCastError(code: Int, message: String?) = send(1) {
                it.writeInt(code)
                it.writeString(message)
            }
            override fun setTouchEventListener(listener: IRemoteTouchListener?) = send(2) { it.writeStrongBinder(listener?.asBinder()) }
            override fun setKeyEventListener(listener: IRemoteKeyListener?) = send(3) { it.writeStrongBinder(listener?.asBinder()) }
            override fun setAudioEventListener(listener: IRemoteAudioListener?) = send(4) { it.writeStrongBinder(listener?.asBinder()) }
            override fun onServiceReady() = send(5)
            override fun notifyAudioState(state: Int) = send(6) { it.writeInt(state) }
            override fun addTouchListener(listener: IRemoteTouchListener?) = send(7) { it.writeStrongBinder(listener?.asBinder()) }
            override fun removeTouchListener(listener: IRemoteTouchListener?) = send(8) { it.writeStrongBinder(listener?.asBinder()) }
            override fun addKeyListener(listener: IRemoteKeyListener?) = send(9) { it.writeStrongBinder(listener?.asBinder()) }
            override fun removeKeyListener(listener: IRemoteKeyListener?) = send(10) { it.writeStrongBinder(listener?.asBinder()) }
            override fun notifyMusicProgress(positionMs: Long) = send(11) { it.writeLong(positionMs) }
            override fun sendMusicInfo(info: MusicInfo?) = send(12) { it.writeTypedObject(info, 0) }
            override fun invokeMethod(intent: Intent?): Bundle? =
                call(13, { it.writeTypedObject(intent, 0) }) { it.readTypedObject(Bundle.CREATOR) }
            override fun addAudioListener(listener: IRemoteAudioListener?) = send(14) { it.writeStrongBinder(listener?.asBinder()) }
            override fun removeAudioListener(listener: IRemoteAudioListener?) = send(15) { it.writeStrongBinder(listener?.asBinder()) }
            override fun onServiceDestroy() = send(16)
        }

        companion object {
            private const val DESCRIPTOR = "com.baidu.carlife.mixing.aidl.ICarLifeCastCallback"

            @JvmStatic
            fun asInterface(obj: IBinder?): ICarLifeCastCallback? {
                if (obj == null) return null
                return obj.queryLocalInterface(DESCRIPTOR) as? ICarLifeCastCallback ?: Proxy(obj)
            }
        }
    }
}

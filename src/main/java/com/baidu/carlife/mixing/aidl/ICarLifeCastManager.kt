package com.baidu.carlife.mixing.aidl

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import com.baidu.carlife.mixing.CastConfig

/** The car-link app's cast service, in the shape AIDL generates for it. */
interface ICarLifeCastManager : IInterface {
    fun setCastCallback(callback: ICarLifeCastCallback?)
    fun setSystemAudioCallback(callback: ISystemAudioCallback?)
    fun prepareCast(config: CastConfig?)
    fun stopCast()

    abstract class Stub : Binder(), ICarLifeCastManager {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code !in FIRST_CALL_TRANSACTION..FIRST_CALL_TRANSACTION + 3) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            when (code - FIRST_CALL_TRANSACTION) {
                0 -> setCastCallback(ICarLifeCastCallback.Stub.asInterface(data.readStrongBinder()))
                1 -> setSystemAudioCallback(ISystemAudioCallback.Stub.asInterface(data.readStrongBinder()))
                2 -> prepareCast(data.readTypedObject(CastConfig.CREATOR))
                else -> stopCast()
            }
            reply?.writeNoException()
            return true
        }

        private class Proxy(private val remote: IBinder) : ICarLifeCastManager {
            override fun asBinder(): IBinder = remote

            private fun call(method: Int, write: (Parcel) -> Unit = {}) {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    write(data)
                    remote.transact(FIRST_CALL_TRANSACTION + method, data, reply, 0)
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            override fun setCastCallback(callback: ICarLifeCastCallback?) = call(0) { it.writeStrongBinder(callback?.asBinder()) }
            override fun setSystemAudioCallback(callback: ISystemAudioCallback?) = call(1) { it.writeStrongBinder(callback?.asBinder()) }
            override fun prepareCast(config: CastConfig?) = call(2) { it.writeTypedObject(config, 0) }
            override fun stopCast() = call(3)
        }

        companion object {
            private const val DESCRIPTOR = "com.baidu.carlife.mixing.aidl.ICarLifeCastManager"

            @JvmStatic
            fun asInterface(obj: IBinder?): ICarLifeCastManager? {
                if (obj == null) return null
                return obj.queryLocalInterface(DESCRIPTOR) as? ICarLifeCastManager ?: Proxy(obj)
            }
        }
    }
}

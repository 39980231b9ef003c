package com.baidu.carlife.mixing.aidl

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.view.KeyEvent

/** The car-link app's key listener, in the shape AIDL generates for it. */
interface IRemoteKeyListener : IInterface {
    fun onKeyEvent(event: KeyEvent?): Boolean

    abstract class Stub : Binder(), IRemoteKeyListener {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != TRANSACTION_onKeyEvent) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            val result = onKeyEvent(data.readTypedObject(KeyEvent.CREATOR))
            reply?.writeNoException()
            reply?.writeInt(if (result) 1 else 0)
            return true
        }

        private class Proxy(private val remote: IBinder) : IRemoteKeyListener {
            override fun asBinder(): IBinder = remote

            override fun onKeyEvent(event: KeyEvent?): Boolean {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeTypedObject(event, 0)
                    remote.transact(TRANSACTION_onKeyEvent, data, reply, 0)
                    reply.readException()
                    return reply.readInt() != 0
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }

        companion object {
            private const val DESCRIPTOR = "com.baidu.carlife.mixing.aidl.IRemoteKeyListener"
            private const val TRANSACTION_onKeyEvent = IBinder.FIRST_CALL_TRANSACTION

            @JvmStatic
            fun asInterface(obj: IBinder?): IRemoteKeyListener? {
                if (obj == null) return null
                return obj.queryLocalInterface(DESCRIPTOR) as? IRemoteKeyListener ?: Proxy(obj)
            }
        }
    }
}

package com.baidu.carlife.mixing.aidl

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.view.MotionEvent

/** The car-link app's touch listener, in the shape AIDL generates for it. */
interface IRemoteTouchListener : IInterface {
    fun onTouchEvent(event: MotionEvent?): Boolean

    abstract class Stub : Binder(), IRemoteTouchListener {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != TRANSACTION_onTouchEvent) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            val result = onTouchEvent(data.readTypedObject(MotionEvent.CREATOR))
            reply?.writeNoException()
            reply?.writeInt(if (result) 1 else 0)
            return true
        }

        private class Proxy(private val remote: IBinder) : IRemoteTouchListener {
            override fun asBinder(): IBinder = remote

            override fun onTouchEvent(event: MotionEvent?): Boolean {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeTypedObject(event, 0)
                    remote.transact(TRANSACTION_onTouchEvent, data, reply, 0)
                    reply.readException()
                    return reply.readInt() != 0
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }

        companion object {
            private const val DESCRIPTOR = "com.baidu.carlife.mixing.aidl.IRemoteTouchListener"
            private const val TRANSACTION_onTouchEvent = IBinder.FIRST_CALL_TRANSACTION

            @JvmStatic
            fun asInterface(obj: IBinder?): IRemoteTouchListener? {
                if (obj == null) return null
                return obj.queryLocalInterface(DESCRIPTOR) as? IRemoteTouchListener ?: Proxy(obj)
            }
        }
    }
}

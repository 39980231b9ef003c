/*
 * Checks CarPlayTouchEvents in two ways. The first test exercises the parsers that turn HID
 * reports into normalized contacts and key codes. The second runs a full encrypted event channel
 * over loopback sockets, with the test playing the car. The car writes RTSP hidSendReport commands
 * through CarPlayControlRecords using the key the phone reads with, and reads the answers with the
 * key the phone writes with, while the service's global remote sinks capture what the phone
 * delivers. A malformed report must end the channel through the failure callback and deliver an
 * empty, cancelling contact list; the sinks are cleared afterwards.
 */
package com.baidu.carlife.xiaomi.carplay

import android.view.KeyEvent
import com.baidu.carlife.service.CarlifeConnectService
import com.baidu.carlife.service.RemoteContact
import com.dd.plist.BinaryPropertyListWriter
import com.dd.plist.NSData
import com.dd.plist.NSDictionary
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ProtocolException
import java.net.ServerSocket
import java.net.Socket
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarPlayTouchEventsTest {
    @Test
    fun reportsScaleToTheDisplayAndKnownKeysOnly() {
        // 1281×721: pixel 640 is the middle, 720 the bottom edge, 0xffff is clamped to the edge.
        val report = byteArrayOf(1, 3, 1, 0x80.toByte(), 2, 0xd0.toByte(), 2, 7, 0, -1, -1, 0, 0)
        // After the leading 1, each contact takes five bytes: id, pressed flag, then x and y low
        // byte first. 0x0280 = 640 over 1280 gives 0.5, 0x02d0 = 720 over 720 gives 1, and 0xffff
        // clamps to 1.
        assertEquals(
            listOf(RemoteContact(3, 0.5f, 1f, true), RemoteContact(7, 1f, 0f, false)),
            CarPlayTouchEvents.contacts(report, 1281, 721),
        )
        // Dropping the last byte leaves a partial contact, which is rejected with
        // ProtocolException rather than read short.
        assertThrows(ProtocolException::class.java) { CarPlayTouchEvents.contacts(report.copyOf(12), 1281, 721) }
        // Key reports start with 2 and carry two more bytes. 0x23, 0x02 maps to HOME, while an
        // all-zero code or an unmapped one gives null.
        assertEquals(KeyEvent.KEYCODE_HOME, CarPlayTouchEvents.keyCode(byteArrayOf(2, 0x23, 0x02)))
        assertNull(CarPlayTouchEvents.keyCode(byteArrayOf(2, 0, 0)))
        assertNull(CarPlayTouchEvents.keyCode(byteArrayOf(2, 0x99.toByte(), 0)))
    }

    @Test
    fun encryptedEventChannelDeliversTouchAndKeysAndCancelsOnFailure() {
        val touches = LinkedBlockingQueue<Pair<List<RemoteContact>, Boolean>>()
        val keyCodes = LinkedBlockingQueue<Int>()
        // Both sinks are global on the service; the queues let the test block until the event
        // thread has delivered.
        CarlifeConnectService.remoteTouchSink = { contacts, cancel -> touches.add(contacts to cancel) }
        CarlifeConnectService.remoteKeySink = { keyCodes.add(it) }
        val failed = CountDownLatch(1)
        // Fixed 32-byte key material, so the phone side and the test's car side derive the same
        // event keys.
        val keys = CarPlaySessionKeys(ByteArray(32) { it.toByte() })
        // Loopback with a backlog of 1 gives one connected pair: the phone socket goes to the code
        // under test, and the accepted socket plays the car.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val phone = Socket(server.inetAddress, server.localPort)
            server.accept().use { car ->
                val control = RtspControl(ByteArrayInputStream(ByteArray(0)), ByteArrayOutputStream(), phone)
                // 801×481 puts the middle pixels at 400 and 240. The failure callback counts down
                // the latch, and start runs the channel on its own thread.
                CarPlayTouchEvents(phone, keys, control, 801, 481, certificate(), { failed.countDown() }, {}).start()
                // The car writes with the key the phone reads with, and the other way round.
                val toPhone = CarPlayControlRecords.output(car.getOutputStream(), keys.eventRead())
                val fromPhone = CarPlayControlRecords.input(car.getInputStream(), keys.eventWrite())
                fun send(sequence: Int, report: ByteArray, answered: Boolean = true): String {
                    val body = BinaryPropertyListWriter.writeToArray(NSDictionary().apply {
                        put("type", "hidSendReport")
                        put("params", NSDictionary().apply { put("hidReport", NSData(report)) })
                    })
                    toPhone.write("POST /command RTSP/1.0\r\nCSeq: $sequence\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray() + body)
                    toPhone.flush()
                    return if (answered) readResponse(fromPhone) else ""
                }
                // x 0x0190 = 400 over 800 and y 0x00f0 = 240 over 480 both give 0.5 for contact 9.
                // The answer is 200 OK and echoes the CSeq.
                assertEquals("RTSP/1.0 200 OK\r\nCSeq: 4\r\nContent-Length: 0\r\n\r\n", send(4, byteArrayOf(1, 9, 1, 0x90.toByte(), 1, 0xf0.toByte(), 0)))
                // The second value of the pair is the cancel flag, which is false for an ordinary
                // report.
                assertEquals(listOf(RemoteContact(9, 0.5f, 0.5f, true)) to false, touches.poll(5, TimeUnit.SECONDS))
                // Key bytes 0xcd, 0 reach the key sink as MEDIA_PLAY_PAUSE, and this command is
                // answered in the same way.
                assertEquals("RTSP/1.0 200 OK\r\nCSeq: 5\r\nContent-Length: 0\r\n\r\n", send(5, byteArrayOf(2, 0xcd.toByte(), 0)))
                assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, keyCodes.poll(5, TimeUnit.SECONDS))
                // A malformed report ends the channel as a failure and cancels the held finger.
                send(6, byteArrayOf(1, 9), answered = false)
                assertTrue(failed.await(5, TimeUnit.SECONDS))
                assertEquals(emptyList<RemoteContact>() to true, touches.poll(5, TimeUnit.SECONDS))
            }
            phone.close()
        }
        // Cleared so later tests do not deliver events into these queues.
        CarlifeConnectService.remoteTouchSink = null
        CarlifeConnectService.remoteKeySink = null
    }

    /**
     * Reads one byte at a time until the blank line that ends the headers; the expected answers
     * carry Content-Length 0, so no body follows.
     */
    private fun readResponse(input: InputStream): String {
        val text = StringBuilder()
        while (!text.endsWith("\r\n\r\n")) text.append(input.read().toChar())
        return text.toString()
    }

    /** Any X.509 certificate will do: no iAP2 bytes are sent, so the network link never reads it. */
    private fun certificate() = CertificateFactory.getInstance("X.509").generateCertificate(
        java.util.Base64.getDecoder().decode(
            "MIIBbjCCAROgAwIBAgIUB6BfrDduk32lxsDH0oPDgobqurEwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBdDAeFw0yNjEyMTYyMTI2NThaFw0yNjEyMTcyMTI2NThaMAwxCjAIBgNVBAMMAXQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASaD6xL/HNnzkJkZ1Wbk9F++JATVaSlnB3/RZvO0qnym5M63RLZgLh3MKDOdo9uQP7FXHNK" +
                "SGLfeKBmlheiogmYo1MwUTAdBgNVHQ4EFgQU+S5lnnpzsvvTaTDr0utBjtQb+aAwHwYDVR0jBBgwFoAU+S5lnnpzsvvTaTDr0utBjtQb+aAwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEAx2f3BoHiV/tDm1RS0nAIzIFZOreMuZhOkN4Z+quklwsCIQDvIa3/+rDcAymXDrCHEemRuvT5p2GXau6/AgA9bhbSiQ=="
        ).inputStream()
    ) as X509Certificate
}

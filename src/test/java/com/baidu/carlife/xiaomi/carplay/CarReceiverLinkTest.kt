package com.baidu.carlife.xiaomi.carplay

import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.ProtocolException
import java.net.ServerSocket
import java.net.Socket
import java.security.cert.CertPathValidatorException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.car.CarIap2
import stubs.car.CarMfi
import stubs.car.CarStandIn
import stubs.car.CarWifi

/** The app's car link against the car stand-in: iAP2 with MFi trust, and PIN pairing on the test host. */
@RunWith(RobolectricTestRunner::class)
class CarReceiverLinkTest {
    /**
     * Set only by the pairing test and stopped after every test.
     */
    private var car: CarStandIn? = null

    @After
    fun stopCar() {
        car?.stop()
    }

    /** Runs the app's Bluetooth iAP2 exchange against the car's accessory side over a pipe pair. */
    private fun iap2(accessory: CarMfi.Accessory, wifi: CarWifi, onWifi: (ReceiverWifi) -> Unit = {}): Iap2LinkProbe.Endpoint {
        // Two pipes form a duplex link. The car writes into toApp, which the app reads as
        // appInput, and the app writes into toCar, which the car reads as carInput; each pipe has
        // a 64 KiB buffer.
        val toApp = PipedOutputStream()
        val appInput = PipedInputStream(toApp, 65536)
        val toCar = PipedOutputStream()
        val carInput = PipedInputStream(toCar, 65536)
        // The car side runs on a daemon thread, and runCatching swallows its errors, so a failed
        // exchange surfaces as the app side's exception.
        val carSide = Thread {
            runCatching { CarIap2(accessory, "CarNat HU", wifi, "10.203.0.2" to 7000) {}.run(carInput, toApp) }
        }.apply { isDaemon = true; start() }
        try {
            return Iap2LinkProbe.run(appInput, toCar, onWifi) {}
        } finally {
            toCar.close()
            carSide.join(2000)
        }
    }

    @Test
    fun iap2ExchangeAuthenticatesTheCarAndReadsItsWifiAndEndpoint() {
        val accessory = CarMfi.accessory()
        val wifi = CarWifi("CarNat-HU", "secret-pass-123", security = 2, channel = 149)
        val seen = mutableListOf<ReceiverWifi>()

        val endpoint = iap2(accessory, wifi) { seen += it }

        assertEquals("10.203.0.2", endpoint.host)
        assertEquals(7000, endpoint.port)
        // The endpoint carries the same certificate the accessory presented, compared by its
        // encoded bytes.
        assertTrue(endpoint.certificate.encoded.contentEquals(accessory.certificate.encoded))
        // onWifi is called exactly once, with the car's SSID and passphrase.
        assertEquals(listOf("CarNat-HU" to "secret-pass-123"), seen.map { it.ssid to it.passphrase })
        assertEquals(149, endpoint.wifi?.channel)
    }

    @Test
    fun iap2RefusesACertificateNotIssuedByTheAnchor() {
        // An accessory built with trusted = false must fail certificate path validation inside the
        // exchange, and the exception escapes iap2.
        val refused = assertThrows(CertPathValidatorException::class.java) {
            iap2(CarMfi.accessory(trusted = false), CarWifi("CarNat-HU", "secret-pass-123"))
        }
        // Same issuer name as the anchor, so it is the anchor's signature that is missing.
        assertEquals(CertPathValidatorException.BasicReason.INVALID_SIGNATURE, refused.reason)
    }

    @Test
    fun pairingSucceedsWithTheCarsPinAndFailsWithAnother() {
        // Also stored in the field, so stopCar shuts the car down even when an assertion fails.
        val car = CarStandIn.start(RuntimeEnvironment.getApplication(), pin = "3939").also { car = it }

        val message = CarPlayReceiverProbe.verify(car.host, car.port, "3939") {}
        assertTrue(message, message.startsWith("接收端身份验证通过"))
        assertEquals(1, car.pairings.get())

        // A wrong PIN throws with the receiver's rejection code 2 and adds one failure, while the
        // success count stays at 1.
        val refused = assertThrows(ProtocolException::class.java) {
            CarPlayReceiverProbe.verify(car.host, car.port, "1234") {}
        }
        assertEquals("Receiver rejected pairing (code 2)", refused.message)
        assertEquals(1, car.pairingFailures.get())
    }

    @Test
    fun closeFromAnotherThreadAbortsARequestTheReceiverNeverAnswers() {
        // A server that accepts the connection but never replies, so the request blocks waiting
        // for its answer.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val socket = Socket(silent.inetAddress, silent.localPort)
            val control = RtspControl(socket.getInputStream(), socket.getOutputStream(), socket)
            val request = Thread { runCatching { control.request("OPTIONS", "*") } }.apply { isDaemon = true; start() }
            // The request has gone out, so it now waits for the answer while holding the lock.
            silent.accept().getInputStream().read()
            // Both threads must end within five seconds. So close must not block on the lock the
            // waiting request holds, and closing must release the blocked read.
            val closer = Thread { control.close() }.apply { isDaemon = true; start() }
            closer.join(5_000)
            request.join(5_000)
            assertFalse(closer.isAlive || request.isAlive)
        }
    }
}

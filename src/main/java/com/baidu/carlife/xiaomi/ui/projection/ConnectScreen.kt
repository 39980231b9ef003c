/*
 * Renders the Connect tab: a phone-address field, a car-device picker, a start/stop button and a
 * card with both link states and the status message. ConnectScreen collects
 * CarlifeConnectService.state and counts Android 13 (TIRAMISU) or newer as supported.
 * ConnectContent maps the CaptureStatus through connectionStatus and keeps the user's entries in
 * remembered state, saving each accepted change through ReceiverSettings.
 * missingReceiverPermissions gates both the device list and starting the service. A single
 * permission launcher serves both, and startAfterGrant decides whether a grant starts the service
 * or opens the picker.
 */
package com.baidu.carlife.xiaomi.ui.projection

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.baidu.carlife.service.CapturePhase
import com.baidu.carlife.service.CaptureStatus
import com.baidu.carlife.service.CarlifeConnectService
import com.baidu.carlife.xiaomi.R
import com.baidu.carlife.xiaomi.carplay.ConnectionMode
import com.baidu.carlife.xiaomi.carplay.ProjectionLinkStatus
import com.baidu.carlife.xiaomi.carplay.ReceiverSettings
import com.baidu.carlife.xiaomi.carplay.connectionStatus
import com.baidu.carlife.xiaomi.carplay.missingReceiverPermissions
import com.baidu.carlife.xiaomi.ui.theme.CarNatTheme

/**
 * The Connect tab. The screen itself is ConnectContent, fed with the service's state.
 */
@Composable
fun ConnectScreen(active: Boolean) {
    // The service state is collected only while the lifecycle is at least STARTED, so the page
    // stops following it in the background.
    val state by CarlifeConnectService.state.collectAsStateWithLifecycle()
    // Below TIRAMISU, supported is false, so connectionStatus reports the unsupported notice and
    // the start button stays disabled.
    ConnectContent(state, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU, active)
}

@Composable
fun ProjectionScreen(active: Boolean) {
    ConnectScreen(active)
}

@Composable
fun ProjectionReadyPreviewContent() {
    // A fixed READY_TO_START_CAR_WITH status, with supported and active left at their defaults of
    // true, shows the page enabled without a running service.
    ConnectContent(state = CaptureStatus(phase = CapturePhase.READY_TO_START_CAR_WITH))
}

@Composable
fun SelectionCheck() {
    Icon(Icons.Filled.Check, contentDescription = null)
}

/**
 * Phone address, car device, start/stop and the two link states for the given status. Inputs and
 * the button are disabled while the page is not active.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectContent(state: CaptureStatus, supported: Boolean = true, active: Boolean = true) {
    val context = LocalContext.current
    // Settings are loaded once when the composable enters composition; receiver and address both
    // start from this copy and are not reloaded by later saves.
    val saved = remember { ReceiverSettings.load(context) }
    var receiver by remember { mutableStateOf(saved) }
    var address by remember { mutableStateOf(saved.address) }
    // The bonded list is read at first composition and refreshed after a grant and each time the
    // picker opens.
    var devices by remember { mutableStateOf(bondedDevices(context)) }
    var expanded by remember { mutableStateOf(false) }
    var addressHelp by remember { mutableStateOf(false) }
    var permissionRefused by remember { mutableStateOf(false) }
    // Set when the permission request comes from the start button, so a grant goes on to start.
    var startAfterGrant by remember { mutableStateOf(false) }
    // Read again whenever the page becomes active, so a mode changed in Settings applies.
    val mode = remember(active) { ConnectionMode.load(context) }
    // An empty field is not an error, so "" leaves the field unmarked and the button enabled,
    // while any other text must pass validAddress.
    val addressError = address.isNotEmpty() && !ReceiverSettings.validAddress(address)
    // No local error is passed, so failures shown here come only from the capture status.
    val status = state.connectionStatus(supported)

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Checked again rather than read from the result map.
        if (missingReceiverPermissions(context).isEmpty()) {
            devices = bondedDevices(context)
            // A grant either starts the service, when it came from the button, or opens the
            // picker, when it came from the device field.
            if (startAfterGrant) CarlifeConnectService.startDiagnostic(context) else expanded = true
        } else {
            // A refusal shows a dialog that leads to this app's system settings page.
            permissionRefused = true
        }
        // The flag is cleared on both outcomes, so a later picker request never starts the
        // service.
        startAfterGrant = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        OutlinedTextField(
            value = address,
            onValueChange = { value ->
                address = value
                // Only a valid address is saved; a malformed one stays on screen, marked as an error.
                if (ReceiverSettings.validAddress(value)) {
                    // The trimmed value is saved, while address keeps the text exactly as typed.
                    receiver = receiver.copy(address = value.trim())
                    receiver.savePhoneAddress(context)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = active,
            label = ConnectScreenSingletons.phoneAddressLabel,
            placeholder = ConnectScreenSingletons.phoneAddressPlaceholder,
            leadingIcon = ConnectScreenSingletons.bluetoothSettingsIcon,
            trailingIcon = {
                IconButton(
                    onClick = { addressHelp = true },
                    enabled = active,
                    content = ConnectScreenSingletons.addressHelpIcon,
                )
            },
            isError = addressError,
            singleLine = true,
        )

        // In CarWith mode, the device field is blank and disabled and shows the mode note instead
        // of a name.
        val carWith = mode == ConnectionMode.CAR_WITH
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { open ->
                // The bonded list needs the nearby-devices permission, so it is asked for first.
                val missing = missingReceiverPermissions(context)
                if (!open) {
                    expanded = false
                } else if (missing.isNotEmpty()) {
                    // Opening waits for the permission result; the launcher's callback then opens
                    // the picker.
                    launcher.launch(missing)
                } else {
                    devices = bondedDevices(context)
                    expanded = true
                }
            },
        ) {
            // The menu anchor uses the same active && !carWith condition as the field, so a
            // disabled field cannot open the picker.
            OutlinedTextField(
                value = if (carWith) "" else receiver.name,
                onValueChange = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, active && !carWith),
                enabled = active && !carWith,
                readOnly = true,
                label = ConnectScreenSingletons.carBluetoothLabel,
                placeholder = ConnectScreenSingletons.pairedDevicePlaceholder,
                leadingIcon = ConnectScreenSingletons.bluetoothDriveIcon,
                supportingText = if (carWith) ConnectScreenSingletons.carWithModeNote else null,
                singleLine = true,
            )
        }
        // The choices open in a dialog rather than a dropdown popup.
        if (expanded) {
            // The dialog has no confirm action; tapping a device saves it and closes the dialog.
            AlertDialog(
                onDismissRequest = { expanded = false },
                confirmButton = {},
                icon = ConnectScreenSingletons.bluetoothDriveIcon,
                title = ConnectScreenSingletons.carBluetoothLabel,
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        devices.forEach { device ->
                            ListItem(
                                headlineContent = { Text(device.name) },
                                modifier = Modifier.clickable {
                                    // Choosing a device replaces name and receiverAddress but
                                    // keeps the saved phone address in receiver.
                                    receiver = receiver.copy(name = device.name, receiverAddress = device.receiverAddress)
                                    receiver.saveReceiver(context)
                                    expanded = false
                                },
                                trailingContent = if (device.receiverAddress == receiver.receiverAddress) {
                                    // The check marks the device whose receiverAddress matches the
                                    // saved one, so two devices with the same name are still told
                                    // apart.
                                    ConnectScreenSingletons.selectedCheckIcon
                                } else {
                                    null
                                },
                                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                            )
                        }
                    }
                },
            )
        }

        // The same button stops a running projection.
        Button(
            onClick = {
                if (state.active) {
                    // A running projection is stopped without any permission or address check.
                    CarlifeConnectService.stopDiagnostic(context)
                } else {
                    val missing = missingReceiverPermissions(context)
                    if (missing.isEmpty()) {
                        CarlifeConnectService.startDiagnostic(context)
                    } else {
                        // The start is deferred: the launcher callback starts the service only if
                        // every permission is granted afterwards.
                        startAfterGrant = true
                        launcher.launch(missing)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = active && (state.active || supported && !addressError),
        ) {
            // The button is enabled while the page is active and either a projection runs or the
            // device is supported and the address is not marked invalid, so a running projection
            // can always be stopped.
            if (state.active) {
                Icon(painterResource(R.drawable.ic_link_off), contentDescription = null)
            } else {
                ConnectScreenSingletons.castIcon()
            }
        }

        Card(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The first row shows the CarWith side and the second the car receiver, each with
                // its ProjectionLinkStatus from connectionStatus.
                LinkRow(ConnectScreenSingletons.castIcon, status.carWithLink)
                LinkRow(ConnectScreenSingletons.bluetoothDriveIcon, status.receiverLink)
                Text(status.message, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }

    // Shown when the address field's help icon is tapped; dismissing it only clears the flag.
    if (addressHelp) {
        AlertDialog(
            onDismissRequest = { addressHelp = false },
            confirmButton = {},
            icon = ConnectScreenSingletons.addressHelpIcon,
            title = ConnectScreenSingletons.addressHelpTitle,
            text = ConnectScreenSingletons.addressHelpText,
        )
    }
    if (permissionRefused) {
        // Open settings sends the user to this app's details page in system settings, where
        // permissions can be granted by hand.
        AlertDialog(
            onDismissRequest = { permissionRefused = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        permissionRefused = false
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        )
                    },
                    content = ConnectScreenSingletons.openSettingsText,
                )
            },
            dismissButton = {
                TextButton(onClick = { permissionRefused = false }, content = ConnectScreenSingletons.cancelText)
            },
        )
    }
}

@Composable
private fun LinkRow(side: @Composable () -> Unit, link: ProjectionLinkStatus) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        side()
        // Each link shows its status icon and description from ProjectionLinkStatus, after the
        // side icon passed in.
        Icon(painterResource(link.icon), contentDescription = null)
        Text(link.description)
    }
}

/**
 * The bonded devices as receiver choices (name and receiverAddress). Empty while the
 * nearby-devices permission is missing or the phone has no Bluetooth adapter.
 */
@SuppressLint("MissingPermission")
private fun bondedDevices(context: Context): List<ReceiverSettings> {
    // The list is empty while any receiver permission is missing; this is the same check that
    // callers run before they open the picker.
    if (missingReceiverPermissions(context).isNotEmpty()) return emptyList()
    // A phone without a BluetoothManager service or adapter gets an empty list instead of an
    // error.
    val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
    // A null bonded set counts as empty, and a device without a name is listed under its hardware
    // address.
    return adapter.bondedDevices.orEmpty().map { device ->
        ReceiverSettings(name = device.name ?: device.address, receiverAddress = device.address)
    }
}

@Preview(showBackground = true)
@Composable
private fun ProjectionScreenPreview() {
    // The preview wraps the shared receiving preview in the app theme.
    CarNatTheme { ConnectScreenSingletons.receivingPreview() }
}

package com.aldenor.blesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;

import com.aldenor.blesdk.service.BleScanService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The beacons around the test device: their advertisements (iBeacon frame, battery service data, a name
 * "<maker>-<model>-<serial number>") reach the Bluetooth LE scans running, as the radio would deliver them.
 */
public final class BeaconRadio {

    /** The proximity UUID of the sample beacons. */
    public static final String UUID_SAMPLE = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

    private BeaconRadio() {
    }

    /** The sample site's zones, beacons or triggers (stubs/server/data/ble/<name>.json). */
    public static <T> List<T> sample(String name, TypeToken<List<T>> type) throws IOException {
        return new Gson().fromJson(new String(Files.readAllBytes(new File("stubs/server/data/ble/" + name + ".json").toPath()),
                StandardCharsets.UTF_8), type.getType());
    }

    /** The system's side of binding BleScanService: the service, created, answers the binds of the app. */
    public static ServiceController<BleScanService> bindableScanService() {
        ServiceController<BleScanService> service = Robolectric.buildService(BleScanService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BleScanService.class),
                service.get().onBind(new Intent()));
        return service;
    }

    /** One advertisement of the iBeacon major/minor at this address, heard with this signal strength. */
    public static void advert(String address, String name, int major, int minor, int battery, int rssi) {
        UUID uuid = UUID.fromString(UUID_SAMPLE);
        ByteBuffer frame = ByteBuffer.allocate(36)
                .put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59)
                .put(new byte[]{4, 0x16, 0x0F, 0x18, (byte) battery});
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(frame.array()), rssi, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}

/*
 * Connects to the heart-rate, cadence and speed sensors whose addresses are stored on
 * RunningActivity, shows which are connected, and decodes their readings into RunningActivity's
 * static fields. onCreate builds one scan callback and one GATT callback, unless earlier instances
 * already set them, then starts a scan. A matched address starts a thread that opens a GATT
 * connection. That connection then discovers services, enables notifications on the measurement
 * characteristic and decodes each changed value. A one-second loop started in onResume redraws the
 * status icons and finishes with RESULT_OK once every configured device is connected.
 */
package es.callarix.bikeandgo.go;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.Constants;
import es.callarix.bikeandgo.widgets.RobotoTextView;

import java.util.List;
import java.util.UUID;

/**
 * The activity keeps almost no state of its own: addresses, adapter, GATT handles, connection
 * flags and decoded values are all static fields on RunningActivity, shared with whatever else
 * reads them there.
 */
public class SynchronizeBluetoothActivity extends Activity {
    // Nos conectamos con los dispositivos

    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * One status icon per sensor kind; each is hidden in onCreate when no address is configured
     * for that kind.
     */
    protected ImageView chkHeartRate, chkCadence, chkSpeed;
    protected RobotoTextView btnContinuar;
    /**
     * Request code passed with the enable-Bluetooth intent and matched again in onActivityResult.
     */
    private int REQUEST_ENABLE_BT = 100;
    /**
     * Each field keeps only the latest thread started for that sensor, and a new one is assigned
     * whenever the scan reports the matching address again.
     */
    private Thread heartRateThread, cadenceThread, speedThread;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.go_synchronize_bluetooth);

        btnContinuar = (RobotoTextView)findViewById(R.id.btnContinuar);
        chkHeartRate = (ImageView)findViewById(R.id.chkHeartRate);
        chkCadence = (ImageView)findViewById(R.id.chkCadence);
        chkSpeed = (ImageView)findViewById(R.id.chkSpeed);
        setFinishOnTouchOutside(false);

        // Resource id of the platform's "online" presence drawable, looked up by name; the resume
        // loop later swaps between it and the "offline" one.
        int id = getResources().getIdentifier("@android:drawable/presence_online", null, null);

        // An absent or empty address means the sensor is not in use, so its icon is removed.
        // Otherwise the icon is only changed if a connection already exists from an earlier run.
        if ((RunningActivity.mDeviceAddressHeartRate == null)||(RunningActivity.mDeviceAddressHeartRate.equals(""))){
            chkHeartRate.setVisibility(View.GONE);
        }else{
            if (RunningActivity.mHeartRateConnected) chkHeartRate.setImageResource(id);
        }

        if ((RunningActivity.mDeviceAddressCadence == null)||(RunningActivity.mDeviceAddressCadence.equals(""))){
            chkCadence.setVisibility(View.GONE);
        }else{
            if (RunningActivity.mCadenceConnected) chkCadence.setImageResource(id);
        }

        if ((RunningActivity.mDeviceAddressSpeed == null)||(RunningActivity.mDeviceAddressSpeed.equals(""))){
            chkSpeed.setVisibility(View.GONE);
        }else{
            if (RunningActivity.mSpeedConnected) chkSpeed.setImageResource(id);
        }


        // The user may continue before all sensors connect; this also reports RESULT_OK, the same
        // as the automatic finish in the resume loop.
        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // Scan callback: connects to the configured devices when they are found
        if (RunningActivity.mLeScanCallback == null){
            // Created only when the static slot is empty, so later instances reuse this callback.
            // Its threads keep using the activity that created it as the connectGatt context.
            RunningActivity.mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    final BluetoothDevice dev = device;

                    // A scanned address is compared with all three configured addresses in turn.
                    // One device configured for several roles therefore starts several connection
                    // threads, one per role.
                    if ((RunningActivity.mDeviceAddressHeartRate!=null) && (RunningActivity.mDeviceAddressHeartRate.length()>0) && (RunningActivity.mDeviceAddressHeartRate.equals(dev.getAddress()))){
                        // Lanzamos el thread para que se conecte
                        heartRateThread = new Thread() {
                            public void run() {
                                RunningActivity.mBluetoothDeviceHeartRate = RunningActivity.mBluetoothAdapter.getRemoteDevice(RunningActivity.mDeviceAddressHeartRate);
                                // The GATT handle is stored statically so other code can reach it.
                                // Heart rate connects with autoConnect false, while cadence and
                                // speed pass true.
                                RunningActivity.mBluetoothGattHeartRate = RunningActivity.mBluetoothDeviceHeartRate.connectGatt(SynchronizeBluetoothActivity.this, false, RunningActivity.mGattCallback);
                            }
                        };
                        heartRateThread.start();
                    }

                    if ((RunningActivity.mDeviceAddressCadence!=null) && (RunningActivity.mDeviceAddressCadence.length()>0) && (RunningActivity.mDeviceAddressCadence.equals(dev.getAddress()))){
                        // Lanzamos el thread para que se conecte
                        cadenceThread = new Thread() {
                            public void run() {
                                RunningActivity.mBluetoothDeviceCadence = RunningActivity.mBluetoothAdapter.getRemoteDevice(RunningActivity.mDeviceAddressCadence);
                                RunningActivity.mBluetoothGattCadence = RunningActivity.mBluetoothDeviceCadence.connectGatt(SynchronizeBluetoothActivity.this, true, RunningActivity.mGattCallback);
                            }
                        };
                        cadenceThread.start();

                    }
                    if ((RunningActivity.mDeviceAddressSpeed!=null) && (RunningActivity.mDeviceAddressSpeed.length()>0) && (RunningActivity.mDeviceAddressSpeed.equals(dev.getAddress()))){
                        // Lanzamos el thread para que se conecte
                        speedThread = new Thread() {
                            public void run() {
                                RunningActivity.mBluetoothDeviceSpeed = RunningActivity.mBluetoothAdapter.getRemoteDevice(RunningActivity.mDeviceAddressSpeed);
                                RunningActivity.mBluetoothGattSpeed = RunningActivity.mBluetoothDeviceSpeed.connectGatt(SynchronizeBluetoothActivity.this, true, RunningActivity.mGattCallback);
                            }
                        };
                        speedThread.start();
                    }

                }
            };
        }

        // Gatt callback
        if (RunningActivity.mGattCallback == null){
            Log.d("","Enlazado el Callback del Gatt.");

            // Shared by all three GATT connections; every method tells the sensors apart by
            // comparing gatt's device address with the configured addresses.
            RunningActivity.mGattCallback = new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

                    // Only the connected state is handled; a disconnect leaves the connected flags
                    // as they are, so the icons keep showing online.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d("",String.format("Se ha conectado un dispositivo: %s", gatt.getDevice().getAddress()));
                                // The flags are written on the UI thread, the same thread on which
                                // the resume loop reads them.
                                if (gatt.getDevice().getAddress().equals(RunningActivity.mDeviceAddressHeartRate)) RunningActivity.mHeartRateConnected = true;
                                if (gatt.getDevice().getAddress().equals(RunningActivity.mDeviceAddressCadence)) RunningActivity.mCadenceConnected = true;
                                if (gatt.getDevice().getAddress().equals(RunningActivity.mDeviceAddressSpeed)) RunningActivity.mSpeedConnected = true;
                            }
                        });
                        // Service discovery starts straight away from the callback thread, without
                        // waiting for the flag update posted above.
                        gatt.discoverServices();
                    }
                }

                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // A failed discovery leaves notifications off, so no readings arrive for that
                    // device.
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        List<BluetoothGattService> servicios = gatt.getServices();

                        // Searches every service for the heart-rate service and, inside it, for
                        // the measurement characteristic. Notifications need both the local
                        // setCharacteristicNotification call and the descriptor write to the
                        // device.
                        if (gatt.getDevice().getAddress().equals(RunningActivity.mDeviceAddressHeartRate)){
                            for(int i=0;i<servicios.size();i++){
                                if (servicios.get(i).getUuid().equals(Constants.UUID_HEART_RATE_SERVICE)){
                                    for (int characteristicIndex = 0; characteristicIndex < servicios.get(i).getCharacteristics().size(); characteristicIndex++){
                                        if (servicios.get(i).getCharacteristics().get(characteristicIndex).getUuid().equals(Constants.UUID_HEART_RATE_MEASUREMENT)){
                                            BluetoothGattCharacteristic characteristic = servicios.get(i).getCharacteristics().get(characteristicIndex);
                                            gatt.setCharacteristicNotification(characteristic, true);
                                            // Uses the descriptor UUID held in
                                            // CLIENT_CHARACTERISTIC_CONFIG; the descriptor is set
                                            // to the enable-notification value before it is
                                            // written.
                                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            gatt.writeDescriptor(descriptor);
                                        }
                                    }
                                }
                            }
                        }
                        // The speed and cadence sensors use the same service and characteristic
                        // UUIDs, and only the device address decides which branch runs. One
                        // address configured for both roles gets two descriptor writes.
                        if (gatt.getDevice().getAddress().equals(RunningActivity.mDeviceAddressSpeed)){
                            for(int i=0;i<servicios.size();i++){
                                if (servicios.get(i).getUuid().equals(Constants.UUID_CADENCE_SPEED_SERVICE)){
                                    for (int characteristicIndex = 0; characteristicIndex < servicios.get(i).getCharacteristics().size(); characteristicIndex++){
                                        if (servicios.get(i).getCharacteristics().get(characteristicIndex).getUuid().equals(Constants.UUID_CADENCE_SPEED_MEASUREMENT)){
                                            BluetoothGattCharacteristic characteristic = servicios.get(i).getCharacteristics().get(characteristicIndex);
                                            gatt.setCharacteristicNotification(characteristic, true);
                                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            gatt.writeDescriptor(descriptor);
                                        }
                                    }
                                }
                            }
                        }
                        if (gatt.getDevice().getAddress().equals(RunningActivity.mDeviceAddressCadence)){
                            for(int i=0;i<servicios.size();i++){
                                if (servicios.get(i).getUuid().equals(Constants.UUID_CADENCE_SPEED_SERVICE)){
                                    for (int characteristicIndex = 0; characteristicIndex < servicios.get(i).getCharacteristics().size(); characteristicIndex++){
                                        if (servicios.get(i).getCharacteristics().get(characteristicIndex).getUuid().equals(Constants.UUID_CADENCE_SPEED_MEASUREMENT)){
                                            BluetoothGattCharacteristic characteristic = servicios.get(i).getCharacteristics().get(characteristicIndex);
                                            gatt.setCharacteristicNotification(characteristic, true);
                                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            gatt.writeDescriptor(descriptor);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                @Override
                // Notification of a changed characteristic value
                public void onCharacteristicChanged(BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic) {
                    // if HeartRate
                    if ((gatt.getDevice().getAddress().equals(RunningActivity.mDeviceAddressHeartRate)) && (Constants.UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid()))) {
                        // The first byte of the value holds the flags; for example flag 0x01 makes
                        // the reading a UINT16 at offset 1, and flag 0x00 a UINT8 at offset 1.
                        int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        int format = -1;
                        // Bit 0 of the value's leading flags byte selects a 16-bit or 8-bit reading,
                        // and the value is read at offset 1, after that byte.
                        if ((flag & 0x01) != 0) {
                            format = BluetoothGattCharacteristic.FORMAT_UINT16;
                        } else {
                            format = BluetoothGattCharacteristic.FORMAT_UINT8;
                        }
                        Integer heartRate = characteristic.getIntValue(format, 1);
                        // A null result from getIntValue, when the value is too short for the
                        // chosen format, leaves the previous heart rate in place.
                        if (heartRate != null) RunningActivity.mHeartRateValue = heartRate.intValue();
                    }// end HeartRate
                    // if SPEED
                    if ((gatt.getDevice().getAddress().equals(RunningActivity.mDeviceAddressSpeed)) && (Constants.UUID_CADENCE_SPEED_MEASUREMENT.equals(characteristic.getUuid())) && hasCscMeasurementData(characteristic.getValue())) {
                        byte[] data = characteristic.getValue();
                        int offset = 0;
                        // hasCscMeasurementData has already checked that the array is long enough
                        // for every field the flags announce, so the fixed offsets below stay
                        // inside it.
                        byte flags = data[offset++];
                        long cumulativeWheelRevolutions = 0L;
                        int lastWheelEventTime = 0;
                        int cumulativeCrankRevolutions = 0;
                        int lastCrankEventTime = 0;
                        // If there is the wheel revolution data present
                        if ((flags & 0x0001) > 0) {
                            // Four bytes, least significant first, form the cumulative wheel
                            // count. For example bytes 10 00 00 00 give 16.
                            cumulativeWheelRevolutions = ((data[offset + 3] & 0xff) << 24)
                                    | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8)
                                    | (data[offset] & 0xff);
                            // Moves offset past the four count bytes to the two-byte wheel event
                            // time, counted in 1/1024 s.
                            offset += 4;
                            // WheelEvent Time (1/1024 s) UINT16
                            lastWheelEventTime = (data[offset + 1] & 0xff) << 8 | (data[offset] & 0xff);
                            offset += 2;
                        }
                        // If there is the crank revolution data present
                        if ((flags & 0x0002) > 0) {
                            // Crank Revolutions UINT16
                            cumulativeCrankRevolutions = (data[offset + 1] & 0xff) << 8 | (data[offset] & 0xff);

                            // Crank data, when present, starts right after the wheel fields, so
                            // offset must already have moved past them.
                            offset += 2;
                            // Last CrankEvent Time (1/1024 s) UINT16
                            lastCrankEventTime = (data[offset + 1] & 0xff) << 8 | (data[offset] & 0xff);
                            offset += 2;
                        }
                        // Calculate the speed only if there is a previous reading
                        if (RunningActivity.lastCumulativeWheelRevolutions > -1) {
                            // Differences are taken against the previous notification stored on
                            // RunningActivity; the -1 check skips the very first reading, which
                            // only seeds those fields.
                            long totalRevolutions =  cumulativeWheelRevolutions - RunningActivity.lastCumulativeWheelRevolutions;
                            int timeDiff = lastWheelEventTime - RunningActivity.lastWheelEventTime;
                            // The event time is a 16-bit counter that wraps. For example 65000
                            // then 500 gives -64500, plus 65536, which is 1036 ticks. A difference
                            // of exactly 0 also gets 65536 added.
                            if (timeDiff <= 0) timeDiff = timeDiff + 65536;
                            // Revolutions times wheelSize over 1000, divided by the seconds
                            // (ticks/1024), times 3.6. For example 10 revolutions, wheelSize 2100
                            // and 2048 ticks: 21 / 2 = 10.5, times 3.6 = 37.8, truncated to 37.
                            final int velocidad = (int)((double)totalRevolutions * RunningActivity.wheelSize / 1000 / ((double)timeDiff / 1024) * 3.6);
                            RunningActivity.mSpeedValue = velocidad;

                        }
                        // Stored even on the first reading, so the next notification has a
                        // baseline to compare with.
                        RunningActivity.lastCumulativeWheelRevolutions = cumulativeWheelRevolutions;
                        RunningActivity.lastWheelEventTime = lastWheelEventTime;

                    }// end SPEED
                    // if CADENCE
                    if ((gatt.getDevice().getAddress().equals(RunningActivity.mDeviceAddressCadence)) && (Constants.UUID_CADENCE_SPEED_MEASUREMENT.equals(characteristic.getUuid())) && hasCscMeasurementData(characteristic.getValue())) {
                        byte[] data = characteristic.getValue();
                        int offset = 0;
                        // Same layout as in the speed branch. The wheel fields are decoded only to
                        // move offset past them, because the crank fields follow them in the
                        // array.
                        byte flags = data[offset++];
                        int cumulativeWheelRevolutions = 0;
                        int lastWheelEventTime = 0;
                        int cumulativeCrankRevolutions = 0;
                        int lastCrankEventTime = 0;
                        // If there is the wheel revolution data present
                        if ((flags & 0x0001) > 0) {
                            cumulativeWheelRevolutions = ((data[offset + 3] & 0xff) << 24)
                                    | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8)
                                    | (data[offset] & 0xff);
                            offset += 4;
                            // WheelEvent Time (1/1024 s) UINT16
                            lastWheelEventTime = (data[offset + 1] & 0xff) << 8 | (data[offset] & 0xff);
                            offset += 2;
                        }
                        // If there is the crank revolution data present
                        if ((flags & 0x0002) > 0) {
                            // Crank Revolutions UINT16
                            cumulativeCrankRevolutions = (data[offset + 1] & 0xff) << 8 | (data[offset] & 0xff);
                            offset += 2;
                            // crank events Time (1/1024 s) UINT16
                            lastCrankEventTime = (data[offset + 1] & 0xff) << 8 | (data[offset] & 0xff);
                            offset += 2;
                        }
                        // Calculate the cadence only if there is a previous reading
                        if (RunningActivity.lastCumulativeCrankRevolutions > -1) {
                            // The crank count and time are 16-bit values; the time wraps the same
                            // way as in the speed branch and is corrected by adding 65536.
                            long totalRevolutions = cumulativeCrankRevolutions - RunningActivity.lastCumulativeCrankRevolutions;
                            int timeDiffCrank = lastCrankEventTime - RunningActivity.lastCrankEventTime;
                            if (timeDiffCrank <= 0) timeDiffCrank = timeDiffCrank + 65536;
                            // Revolutions per minute from ticks of 1/1024 s. For example 3
                            // revolutions over 2048 ticks gives 3 * 60 * 1024 / 2048 = 90. Equal
                            // times with no new revolutions give a difference of 65536 and a
                            // cadence of 0.
                            double doble = (double)totalRevolutions * 60d * 1024d / (double)timeDiffCrank;
                            final int pedaladasPorMinuto = (int)doble;
                            RunningActivity.mCadenceValue = pedaladasPorMinuto;
                        }
                        // As with the wheel values, these become the baseline for the next cadence
                        // notification.
                        RunningActivity.lastCumulativeCrankRevolutions = cumulativeCrankRevolutions;
                        RunningActivity.lastCrankEventTime = lastCrankEventTime;

                    }// end Cadence
                }
            };
        }

        // Runs after both callbacks exist, because the scan and the connections it triggers use
        // them.
        ConectarBluetooth();
    }

    /**
     * Returns true only when the array holds the flags byte and every field the flags announce.
     * Bit 0 needs 6 more bytes and bit 1 needs 4 more, so flags 0x03 need 11 bytes, 0x01 need 7,
     * and an empty or null array gives false.
     */
    private static boolean hasCscMeasurementData(byte[] data) {
        if (data == null || data.length < 1) return false;
        int required = 1;
        if ((data[0] & 0x0001) > 0) required += 6;
        if ((data[0] & 0x0002) > 0) required += 4;
        return data.length >= required;
    }

    private void ConectarBluetooth(){
        // The adapter is fetched once and kept statically, so later calls and other instances
        // reuse it.
        if (RunningActivity.mBluetoothAdapter == null){
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            RunningActivity.mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Check if bluetooth is enabled
        if ((RunningActivity.mBluetoothAdapter == null) || (!RunningActivity.mBluetoothAdapter.isEnabled())) {
            // A missing adapter also leads to this request; the answer comes back through
            // onActivityResult, which either cancels or calls this method again.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }else{
            // The scan keeps running until onPause stops it; each result goes to the shared scan
            // callback.
            RunningActivity.mBluetoothAdapter.startLeScan(RunningActivity.mLeScanCallback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enable-Bluetooth request is handled here; any other result code, including
        // RESULT_OK, leads to another connection attempt.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_CANCELED) {
                // Volvemos sin conectar
                setResult(RESULT_CANCELED);
                finish();
            }else{
                // With Bluetooth now on, this call reaches the else branch and starts scanning.
                ConectarBluetooth();
            }
        }
    }

    /**
     * Set in onResume and cleared in onPause; the status loop schedules its next run only while
     * this is true.
     */
    protected boolean timer = false;

    @Override
    protected void onPause() {
        super.onPause();
        timer = false;
        // The scan stops whenever the activity leaves the foreground, and onResume starts it again
        // through ConectarBluetooth.
        if (RunningActivity.mBluetoothAdapter != null) RunningActivity.mBluetoothAdapter.stopLeScan(RunningActivity.mLeScanCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Must be set before the first run is posted, or the loop would not schedule itself again.
        timer = true;

        //Comprobar cada segundo que estén conectados todos
        final Handler handler = new Handler();
        // Runs one second after onResume, then every second while timer stays true. A run already
        // queued when onPause clears timer still executes once but does not post itself again.
        Runnable r = new Runnable(){
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The icons of hidden sensors are updated too; being GONE they stay
                        // invisible, so only the configured sensors show a state.
                        int idYes = getResources().getIdentifier("@android:drawable/presence_online", null, null);
                        int idNo = getResources().getIdentifier("@android:drawable/presence_offline", null, null);
                        chkHeartRate.setImageResource(RunningActivity.mHeartRateConnected ? idYes : idNo );
                        chkCadence.setImageResource(RunningActivity.mCadenceConnected ? idYes : idNo );
                        chkSpeed.setImageResource(RunningActivity.mSpeedConnected ? idYes : idNo );

                        // Only sensors with a non-empty address count toward this check. With no
                        // sensors configured it stays true, and the first run finishes the
                        // activity after one second.
                        boolean todosLosDispositivosEstanConectados = true;
                        if ((RunningActivity.mDeviceAddressHeartRate!=null) && (!RunningActivity.mDeviceAddressHeartRate.equals(""))){
                            if (!RunningActivity.mHeartRateConnected) todosLosDispositivosEstanConectados = false;
                        }
                        if ((RunningActivity.mDeviceAddressCadence!=null) && (!RunningActivity.mDeviceAddressCadence.equals(""))){
                            if (!RunningActivity.mCadenceConnected) todosLosDispositivosEstanConectados = false;
                        }
                        if ((RunningActivity.mDeviceAddressSpeed!=null) && (!RunningActivity.mDeviceAddressSpeed.equals(""))){
                            if (!RunningActivity.mSpeedConnected) todosLosDispositivosEstanConectados = false;
                        }

                        // The same RESULT_OK that the continue button sends, returned here without
                        // any user action.
                        if (todosLosDispositivosEstanConectados){
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
                // Checked after posting the UI work, so the decision to schedule again uses the
                // value current at this moment.
                if (timer){
                    handler.postDelayed(this, 1000);
                }
            }
        };
        // The first check runs one second after resuming, which gives the scan started below time
        // to find devices.
        handler.postDelayed(r, 1000);

        // onPause stopped the scan, so it is started again here on each resume, including the
        // first one right after onCreate's call.
        ConectarBluetooth();

    }
}

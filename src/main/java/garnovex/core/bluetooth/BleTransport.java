/*
 * Runs a GATT client link and reports to subclass hooks. connect opens the gatt. The callback then
 * discovers services, picks a writer and a notifier, turns notifications on and only then calls
 * setConnected(true). A write goes out in 20-byte pieces, each sent after the previous piece's
 * onCharacteristicWrite. Notifications pass through one parser into onPackage. The object's lock
 * guards gatt, writer, connected and pending, which both callers and GATT callbacks touch; hooks
 * and the listener are called outside it.
 */
package garnovex.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import garnovex.core.protocol.DataPackage;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A link to a printer over GATT: the first characteristic that can be written carries commands,
 * and the first that notifies carries replies, cut into packages as on a socket.
 */
public abstract class BleTransport implements DataLink {
    /**
     * The Client Characteristic Configuration descriptor: writing ENABLE_NOTIFICATION_VALUE to it
     * turns on the printer's notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Bytes one write carries at the default ATT MTU.
     */
    private static final int ATT_PAYLOAD = 20;
    private final Context context;
    private final DataPackage.Parser parser = new DataPackage.Parser();
    private volatile Listener listener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writer;
    private boolean connected;
    /**
     * pending is the copy of the write in progress and is non-null exactly while one runs, which
     * is why write refuses a second. pendingOffset is the first byte not yet sent.
     */
    private byte[] pending;
    private int pendingOffset;

    protected BleTransport(Context context) {
        this.context = context;
    }

    /**
     * The link is up: services found and notifications on.
     */
    protected abstract void onConnected();

    /**
     * All pieces of a write were sent, or one failed.
     */
    protected abstract void onWriteDone(boolean success);

    protected abstract void onPackage(DataPackage pkg);

    protected abstract void onLinkLost();

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns false when the address gives no device or a gatt is still open; close or a lost link
     * clears gatt. With autoConnect false, the system connects directly instead of waiting for the
     * device to appear.
     */
    public synchronized boolean connect(String address) {
        BluetoothDevice device = BluetoothUtils.getRemoteDevice(BluetoothAdapter.getDefaultAdapter(), address);
        if (device == null || gatt != null) {
            return false;
        }
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        return gatt != null;
    }

    /**
     * Sends the bytes in ATT-sized pieces, one after another; onWriteDone tells the end. False
     * when the link is not up, a write is still going, or the first piece was refused.
     */
    public synchronized boolean write(byte[] buffer, int offset, int length) {
        if (!connected || pending != null) {
            return false;
        }
        // The bytes are copied, so the caller may reuse its buffer at once.
        pending = Arrays.copyOfRange(buffer, offset, offset + length);
        pendingOffset = 0;
        return writeNext();
    }

    private synchronized boolean writeNext() {
        // Each call sends at most the next 20 bytes and moves the offset past them: for 50 bytes,
        // 0-20, 20-40, then 40-50.
        int end = Math.min(pending.length, pendingOffset + ATT_PAYLOAD);
        writer.setValue(Arrays.copyOfRange(pending, pendingOffset, end));
        pendingOffset = end;
        if (gatt.writeCharacteristic(writer)) {
            return true;
        }
        pending = null;
        return false;
    }

    /**
     * A scan shares the radio, so the link asks for high priority only while none runs.
     */
    public synchronized void setScanning(boolean scanning) {
        if (connected) {
            gatt.requestConnectionPriority(scanning ? BluetoothGatt.CONNECTION_PRIORITY_BALANCED : BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    /**
     * Ends the link; a link closed here is not reported lost.
     */
    @Override
    public void close() {
        BluetoothGatt current;
        // The fields are cleared under the lock and the gatt is shut outside it. Once gatt is
        // null, isCurrent rejects this gatt's later state changes, so no onLinkLost follows.
        synchronized (this) {
            current = gatt;
            gatt = null;
            connected = false;
            pending = null;
        }
        if (current != null) {
            current.disconnect();
            current.close();
        }
    }

    private synchronized boolean isCurrent(BluetoothGatt other) {
        return other == gatt;
    }

    private void setConnected(boolean up) {
        synchronized (this) {
            connected = up;
        }
        // The listener hears first, then the hook. Both run outside the lock, so they may call
        // write or close.
        Listener current = listener;
        if (current != null) {
            current.onLinkStateChanged(this, up);
        }
        if (up) {
            onConnected();
        } else {
            onLinkLost();
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
            if (!isCurrent(link)) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                link.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // gatt is cleared before setConnected(false), so connect works again from inside
                // onLinkLost.
                synchronized (BleTransport.this) {
                    gatt = null;
                }
                link.close();
                setConnected(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt link, int status) {
            BluetoothGattCharacteristic notifier = null;
            synchronized (BleTransport.this) {
                // writer is reset so that a new discovery never keeps an old characteristic. The
                // first writable and the first notifying characteristic, in service order, win,
                // and one characteristic may be both.
                writer = null;
                for (BluetoothGattService service : link.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        int properties = characteristic.getProperties();
                        if (writer == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                            writer = characteristic;
                        }
                        if (notifier == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            notifier = characteristic;
                        }
                    }
                }
            }
            if (writer == null || notifier == null || !link.setCharacteristicNotification(notifier, true)) {
                link.disconnect();
                return;
            }
            BluetoothGattDescriptor config = notifier.getDescriptor(CLIENT_CONFIG);
            // Without the descriptor there is nothing to write remotely, so the link is up at
            // once.
            if (config == null) {
                setConnected(true);
                return;
            }
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!link.writeDescriptor(config)) {
                link.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setConnected(true);
            } else {
                link.disconnect();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
            boolean success = status == BluetoothGatt.GATT_SUCCESS;
            synchronized (BleTransport.this) {
                if (pending == null) {
                    return;
                }
                // A piece goes out only after the previous one's callback. onWriteDone(true)
                // follows the last piece; a failed status or a refused next piece gives
                // onWriteDone(false).
                if (success && pendingOffset < pending.length) {
                    if (writeNext()) {
                        return;
                    }
                    success = false;
                }
                pending = null;
            }
            // The hook is called after pending is cleared and outside the lock, so it may start
            // the next write.
            onWriteDone(success);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt link, BluetoothGattCharacteristic characteristic, byte[] value) {
            for (DataPackage pkg : feed(value)) {
                onPackage(pkg);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt link, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(link, characteristic, characteristic.getValue());
        }
    };

    private List<DataPackage> feed(byte[] value) {
        synchronized (parser) {
            return parser.feed(value, 0, value.length);
        }
    }
}

/*
 * STAND-IN, not a product part: a plain label printer device for the tests and the example.
 * It sits behind Robolectric's Bluetooth shadows (the RFCOMM socket's pipes, the GATT callback),
 * parses the command packages the driver sends and answers from its own state: the parameters
 * it was set to, the pages and lines it received, and a status a test sets.
 */
package garnovex.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import garnovex.core.bluetooth.BluetoothUtils;
import garnovex.core.printer.PrinterApi;
import garnovex.core.protocol.CommandPackage;
import garnovex.core.protocol.DataPackage;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

public class StandInPrinter {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final String name;
    public final String address;
    public volatile byte status = 0;
    public volatile int bufferUnits = 20;
    /**
     * Set when more bytes of data arrive than the last 119 reply left room for.
     */
    public volatile boolean overrun;
    public volatile int dpi = 203;
    public volatile int printWidth = 384;
    public volatile int density = 5;
    public volatile int speed = 2;
    public volatile int gapType = 1;
    public volatile int gapLength = 300;
    public volatile int motorMode = 0;
    public volatile int autoPowerOff = 30;
    public volatile int language = 1;
    /**
     * The line count of each page received, in order.
     */
    public final List<Integer> pages = new ArrayList<>();
    private final DataPackage.Parser commands = new DataPackage.Parser();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private int lines;
    private int freeBytes = Integer.MAX_VALUE;
    private volatile boolean running;
    private volatile boolean linkDropped;
    private Thread sppThread;
    private ShadowBluetoothGatt gatt;
    private BluetoothGattCallback driver;
    private BluetoothGattCharacteristic notifier;

    /**
     * A printer on the default adapter, paired, of the given BluetoothDevice type.
     */
    public StandInPrinter(String name, String address, int deviceType) {
        this.name = name;
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(deviceType);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setCreatedBond(true);
    }

    public synchronized int pageCount() {
        return pages.size();
    }

    /**
     * Serves RFCOMM connections, one after another, until stop.
     */
    public void startSpp() {
        running = true;
        sppThread = new Thread(this::serveSpp, "StandIn-SPP");
        sppThread.setDaemon(true);
        sppThread.start();
    }

    /**
     * Answers each GATT connection made to the device.
     */
    public void startBle() {
        running = true;
        shadowOf(device).setGattConnectionInterceptor(this::acceptGatt);
    }

    /**
     * Ends the current link from the printer's side, as when it is switched off.
     */
    public void dropLink() {
        linkDropped = true;
        sender.execute(() -> {
            if (gatt != null) {
                gatt.notifyDisconnection(address);
            }
        });
    }

    /**
     * Ends the link and waits until the printer has let go of the shared socket.
     */
    public void stop() {
        running = false;
        linkDropped = true;
        sender.shutdown();
        try {
            if (sppThread != null) {
                sppThread.join(2000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serveSpp() {
        byte[] buffer = new byte[4096];
        while (running) {
            BluetoothSocket socket;
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                return;
            }
            ReflectionHelpers.setField(socket, "mDevice", device);
            ShadowBluetoothSocket shadow = shadowOf(socket);
            InputStream input = shadow.getOutputStreamSink();
            OutputStream output = shadow.getInputStreamFeeder();
            linkDropped = false;
            try {
                while (running && !socket.isConnected()) {
                    Thread.sleep(1);
                }
                while (socket.isConnected() && !linkDropped) {
                    if (input.available() <= 0) {
                        Thread.sleep(1);
                        continue;
                    }
                    int count = input.read(buffer);
                    // A piped writer waiting for space is not woken by a read; wake it.
                    synchronized (input) {
                        input.notifyAll();
                    }
                    byte[] replies = answer(buffer, count);
                    if (replies.length > 0) {
                        output.write(replies);
                        output.flush();
                    }
                }
                output.close();
            } catch (IOException | InterruptedException e) {
                // The link is over either way.
            }
            ShadowBluetoothDevice.reset();
        }
    }

    private void acceptGatt(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writer = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writer);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback driverCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
                driverCallback.onConnectionStateChange(link, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt link, int status) {
                driverCallback.onServicesDiscovered(link, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt link, BluetoothGattDescriptor descriptor, int status) {
                driverCallback.onDescriptorWrite(link, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
                byte[] written = characteristic.getValue();
                sender.execute(() -> notifyReplies(link, answer(written, written.length)));
                driverCallback.onCharacteristicWrite(link, characteristic, status);
            }
        });
        sender.execute(() -> {
            gatt = shadow;
            driver = driverCallback;
            notifier = notify;
            shadow.notifyConnection(address);
        });
    }

    private void notifyReplies(BluetoothGatt link, byte[] replies) {
        for (int offset = 0; offset < replies.length && !linkDropped; offset += 20) {
            byte[] piece = Arrays.copyOfRange(replies, offset, Math.min(replies.length, offset + 20));
            notifier.setValue(piece);
            driver.onCharacteristicChanged(link, notifier, piece);
        }
    }

    /**
     * The replies to the commands in the bytes, framed as the printer sends them.
     */
    private synchronized byte[] answer(byte[] bytes, int count) {
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        for (DataPackage pkg : commands.feed(bytes, 0, count)) {
            CommandPackage reply = new CommandPackage();
            if (answer(pkg, reply)) {
                replies.write(reply.buffer, 0, reply.size());
            }
        }
        return replies.toByteArray();
    }

    private boolean answer(DataPackage pkg, CommandPackage reply) {
        byte[] data = pkg.data;
        boolean query = data.length == 0;
        byte command = pkg.command;
        if (!query) {
            freeBytes -= data.length + 3;
            overrun |= freeBytes < 0;
        }
        switch (command) {
            case 0x30:
                lines = 0;
                return false;
            case 0x31:
                lines++;
                return false;
            case 0x32:
                pages.add(lines);
                return false;
            case 112:
                return reply.add(command, status);
            case 119:
                freeBytes = bufferUnits * 500;
                return reply.add(command, (short) bufferUnits, false);
            case 120:
                return reply.add(command, deviceInfo());
            case 121:
                return reply.add(command, text(query ? modelName() : data[0] == 83 ? "Stand-in series" : "Stand-in " + name));
            case 122:
                return reply.add(command, (byte) 0x13);
            case 124:
                return reply.add(command, text("HW-1"));
            case 125: {
                byte[] entry = new byte[7];
                entry[0] = (byte) connectCode();
                System.arraycopy(addressBytes(), 0, entry, 1, 6);
                return reply.add(command, entry);
            }
            case 113:
                return reply.add(command, (short) dpi, false);
            case 114:
                return reply.add(command, (short) printWidth, false);
            case 117:
                return reply.add(command, text("ID-" + address.replace(":", "")));
            case 82:
                return reply.add(command, new byte[]{status, (byte) pageCount()});
            case 87:
                return reply.add(command, new byte[]{(byte) density, (byte) speed});
            case 89:
                return reply.add(command, new byte[]{(byte) gapType});
            case -128:
                return reply.add(command, (byte) (query || data[0] != 0 ? -127 : 0));
            case -125:
                return reply.add(command, (byte) 1);
            case -124:
                return reply.add(command, new byte[]{0x31, 0, 0, 0});
            case 66:
                gapType = query ? gapType : data[0] & 0xff;
                return query && reply.add(command, (byte) gapType);
            case 67:
                density = query ? density : data[0] & 0xff;
                return query && reply.add(command, (byte) density);
            case 68:
                speed = query ? speed : data[0] & 0xff;
                return query && reply.add(command, (byte) speed);
            case 69:
                // Two bytes big-endian, or three with the top two bits set as a marker.
                if (data.length == 3) {
                    gapLength = (data[0] & 0x3f) << 16 | (data[1] & 0xff) << 8 | data[2] & 0xff;
                } else if (!query) {
                    gapLength = (data[0] & 0xff) << 8 | data[1] & 0xff;
                }
                return query && reply.add(command, (short) gapLength, false);
            case 71:
                motorMode = query ? motorMode : data[0] & 0xff;
                return query && reply.add(command, (byte) motorMode);
            case 72:
                autoPowerOff = query ? autoPowerOff : (data[0] & 0xff) << 8 | data[1] & 0xff;
                return query && reply.add(command, (short) autoPowerOff, false);
            case 73:
                language = query ? language : data[0] & 0xff;
                return query && reply.add(command, (byte) language);
            default:
                return false;
        }
    }

    private String modelName() {
        int dash = name.indexOf('-');
        return dash < 0 ? name : name.substring(0, dash);
    }

    private int connectCode() {
        return PrinterApi.ConnectionTypeCodec.toCode(BluetoothUtils.getConnectionType(device));
    }

    private byte[] addressBytes() {
        byte[] bytes = new byte[6];
        String[] parts = address.split(":");
        for (int index = 0; index < 6; index++) {
            bytes[index] = (byte) Integer.parseInt(parts[index], 16);
        }
        return bytes;
    }

    private static byte[] text(String value) {
        return (value + "\0").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The 120 reply, layout version 2: type, a reserved word, layout version, feature flags,
     * protocol version and model type, id, model name, connect type, address, dpi, width,
     * software version, hardware version, status, extended status and mode.
     */
    private byte[] deviceInfo() {
        BluetoothUtils.ModelInfo model = new BluetoothUtils.ModelInfo();
        BluetoothUtils.parseModel(name, model);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write(1);
        info.writeBytes(new byte[]{0, 0, 2});
        info.writeBytes(new byte[]{0, 0, 0, 0});
        info.writeBytes(new byte[]{0, (byte) model.modelType, 1, 0});
        info.writeBytes(text("ID-" + address.replace(":", "")));
        info.writeBytes(text(modelName()));
        info.write(connectCode());
        info.writeBytes(addressBytes());
        info.writeBytes(new byte[]{(byte) dpi, (byte) (dpi >>> 8), (byte) printWidth, (byte) (printWidth >>> 8)});
        info.write(0x13);
        info.writeBytes(text("HW-1"));
        info.writeBytes(new byte[]{status, 0, 0});
        return info.toByteArray();
    }
}

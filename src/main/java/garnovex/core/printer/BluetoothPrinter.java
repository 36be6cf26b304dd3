/*
 * Drives a Bluetooth label printer through two state machines run on one message thread. mainFsm
 * connects over an SPP socket or a BLE transport, reads and commits printer parameters, prints
 * bitmaps and pages, sends raw command jobs and writes settings; bondFsm turns the adapter on,
 * bonds and runs discovery. Most public calls check initialization and post a message;
 * handleMessage applies pending cancels and hands each message to mainFsm through dispatchEvent,
 * and when a state returns 2 it parks a copy in pendingMessages for a later state to resend.
 * Printer replies arrive from the socket reader or BLE transport in handleReadPackage, which fills
 * pendingParams, lastStatus and bufferBudget and posts 268435456 or 536870912 so the waiting state
 * moves on. Results reach the per-request OperationCallback through notifyCurrent, and the
 * callback given to init through the on... listener methods. init must succeed before anything
 * else works, and release cancels queued work and stops the thread.
 */
package garnovex.core.printer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import garnovex.core.app.common.AppUtils;
import garnovex.core.bluetooth.BleTransport;
import garnovex.core.bluetooth.BluetoothUtils;
import garnovex.core.bluetooth.DataLink;
import garnovex.core.bluetooth.PackageReader;
import garnovex.core.printer.PrinterModel.ConnectionType;
import garnovex.core.printer.PrinterModel.DeviceInfo;
import garnovex.core.printer.PrinterModel.ErrorCode;
import garnovex.core.printer.PrinterModel.EventType;
import garnovex.core.printer.PrinterModel.OperationCallback;
import garnovex.core.printer.PrinterModel.PrinterState;
import garnovex.core.printer.PrinterModel.ProgressState;
import garnovex.core.protocol.CommandPackage;
import garnovex.core.protocol.DataPackage;
import garnovex.core.protocol.PrinterParamsFactory;
import garnovex.core.ui.BaseActivity;
import garnovex.core.util.DataUtils;
import garnovex.core.util.Hex;
import garnovex.core.util.Logger;
import garnovex.core.util.MessageThread;
import garnovex.core.util.Permissions;
import garnovex.core.util.StateMachine;
import garnovex.core.util.StateWaiter;
import garnovex.core.util.StringUtils;
import garnovex.core.util.SystemEnv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static garnovex.core.util.StateMachine.EVENT_ALARM;
import static garnovex.core.util.StateMachine.EVENT_ENTER;
import static garnovex.core.util.StateMachine.EVENT_EXIT;
import static garnovex.core.util.StateMachine.EVENT_TICK;
import static garnovex.core.util.StateMachine.EVENT_TIMEOUT;

/**
 * The object is its own message thread and its own PrinterEventListener: state handlers call the
 * on... methods, which log and then forward to the callback given to init. Fields that public
 * calls touch from other threads, such as targetDevice, params, state and pendingFlags, are read
 * and written under lock.
 */
public class BluetoothPrinter extends MessageThread implements PrinterApi, PrinterApi.PrinterEventListener {

    /**
     * Created lazily by getInstance under the class lock and cleared by release, so a later
     * getInstance builds a fresh object that needs init again.
     */
    private static BluetoothPrinter instance;
    public static final Logger LOG = Logger.get("Bluetooth.Printer");
    /**
     * Read once from app config when the class loads. When true, state 270532608 sends a one-byte
     * -128 probe with the default start char and waits for its reply before the parameter query;
     * when false it goes straight to the query with the extended start char.
     */
    private static boolean packetMode = AppUtils.getBoolean(PrinterConfig.packetMode, false);
    /**
     * When true, a PrinterHandler is created and registered for visibility changes once connected,
     * and state 536936448 moves to 537001984, closing the link, when the app is not visible.
     */
    private static boolean autoDisconnect = AppUtils.getBoolean(PrinterConfig.autoDisconnect, true);
    /**
     * Normalized once. buildConnectRequest and applyAddressPackage splice it over the start of a
     * DUAL printer's address to get the address used for BLE, and a DUAL address that already
     * starts with it is taken as BLE.
     */
    private static String bleAddressPrefix = StringUtils.normalize(AppUtils.getString(PrinterConfig.bleAddressPrefix, "00:13:04"));
    public static boolean enableDebug = false;
    /**
     * init asks for storage and location permissions at most once per process, and only when it
     * gets a BaseActivity context; the flag is cleared before the request is made.
     */
    private static boolean askPermissions = true;
    /**
     * Backoff used on entering state 33554432 when no operation is queued: retryCount picks the
     * delay, so reconnects follow after 2, 5, 11, 23 and 47 s, and once retryCount reaches 5 no
     * further tick is scheduled until a connect or state 16777216 resets it.
     */
    private static long[] retryDelaysSec = { 2L, 5L, 11L, 23L, 47L };
    /**
     * Number of the copy being printed, with its sign as a flag: negative means the next chunk
     * written starts that copy, and the writer flips it and reports StartCopy. Trace with two
     * copies: -1, then 1 at the first write; after copy 1 ends it becomes -2, then 2 at the next
     * write; at 2 the job is complete.
     */
    private int copyIndex;
    private Context context;
    /**
     * Listener given to init; init stores null instead when it is given this object. getCallback
     * hands it out only while initialized.
     */
    private PrinterModel.PrinterCallback callback;
    /**
     * Created in onInit and set to null in onRelease; its per-state handling is dispatchEvent.
     * bondFsm handles adapter enabling, bonding and discovery through dispatchBondEvent.
     */
    protected StateMachine mainFsm;
    protected StateMachine bondFsm;
    /**
     * Taken from the arg of message 131072. In the low two bits, 1 gives classic discovery only, 3
     * alternates BLE scanning and classic discovery, and any other value gives BLE scanning only.
     */
    protected int discoveryMode;
    /**
     * Holds the discovery callback between the 131072 request and entry to bondFsm state
     * 134217728, which moves it into activeCallback.
     */
    private OperationCallback pendingCallback;
    private BroadcastReceiver stateReceiver;
    protected BroadcastReceiver discoveryReceiver;
    protected BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * The package of the last 536870912 message; handleMessage stores it before dispatch, so
     * states that test readPackage.command see the package that raised the event.
     */
    private DataPackage readPackage;
    /**
     * Callback of the operation in progress. notifyCurrent delivers to it and drops it after any
     * event other than Start and Info, so it hears at most one final result.
     */
    private OperationCallback activeCallback;
    /**
     * Last device given to connectWith, after DUAL resolution. reconnect reuses it, and
     * printBitmap, sendData and setParams refuse to queue work while it is null.
     */
    private DeviceInfo targetDevice;
    /**
     * Set when bondFsm takes a 65536 request in its state 16777216 and cleared on re-entering that
     * state; the bonding handlers compare reported devices with its address.
     */
    protected TargetDevice bondTarget;
    /**
     * Copies of messages a state returned 2 for. It is null whenever it holds nothing:
     * resendMessages and cancelMessages set it back to null once emptied, and handleMessage
     * creates it on demand.
     */
    private ArrayList<Message> pendingMessages;
    /**
     * Thread making the SPP socket connection while state 268566528 is active; cleared on leaving
     * that state.
     */
    protected Thread workerThread;
    /**
     * Socket and its two streams are set together in handleConnectionCommand and cleared together
     * by disconnectAll; while transport is set, writePackage writes through it and not through
     * outputStream.
     */
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Reader of the current socket. isActiveReader compares callers against it, so a reader left
     * from a closed socket has its data and disconnect reports ignored.
     */
    private PackageReader readerThread;
    /**
     * BLE link. While it is set, writes go through it, and the chunk writers wait for event
     * 10485760 instead of ticking straight on.
     */
    protected BleTransport transport;
    /**
     * Bitmap or PrintContent of the print in progress, passed back in print callbacks; cleared on
     * leaving state 537985024.
     */
    private Object currentData;
    /**
     * Settings bundle of the parameter write in progress, passed back in its callbacks; cleared on
     * leaving state 539099136.
     */
    private Bundle currentBundle;
    /**
     * Encoded job being printed or sent. remainingJob is the next chunk to write and null once the
     * job is written; printing resets it to the first chunk for each copy.
     */
    private CommandPackage.Job currentJob;
    private CommandPackage.Chunk remainingJob;
    /**
     * Copies requested through PRINT_COPIES; null options, a missing key, zero or a negative value
     * give 1.
     */
    private int copies;
    /**
     * Created only when autoDisconnect is on; otherwise null, and state 536870912 skips
     * registering it for visibility changes.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = autoDisconnect ? new PrinterHandler(this) : null;
    /**
     * Bytes the printer can still take. A 119 reply sets it to its word times 500, fast write sets
     * it to 50000, and each written chunk subtracts its size; a chunk is written only when it
     * fits.
     */
    private int bufferBudget = 0;
    /**
     * Status byte of the last 112 reply, read by handleErrorCode and the print states; queryStatus
     * sets it to -1 while a reply is awaited.
     */
    protected byte lastStatus = 0;
    /**
     * Counts entries into state 33554432; reset when a connection is made, on entering 16777216
     * and after queued work times out.
     */
    private int retryCount = 0;
    /**
     * Tells which field the next 121 reply fills: 1 model name, 2 series name, 3 display name.
     * queryParams sets it and each matching reply advances it.
     */
    private byte paramStep = 0;
    /**
     * Screen wake lock held while work runs; wakeLockRelease is the runnable that lets it go 15 s
     * after releaseWakeLock(false), cancelled if work starts again first.
     */
    private PowerManager.WakeLock wakeLock = null;
    private Runnable wakeLockRelease = null;
    /**
     * Bits of message what values cancelled by cancelOperation. handleMessage skips, as Cancelled,
     * any message other than 2, 32 and 536870912 whose what shares a bit with it, and folds it
     * into arg1 of the next message 2, clearing it there.
     */
    private int pendingFlags = 0;
    /**
     * Reported state. Connected2 is never stored: setState stores Connected for it.
     */
    private PrinterState state = PrinterState.Disconnected;
    /**
     * Signalled by onStateChange so waitForState wakes before its 100 ms slice ends.
     */
    private StateWaiter stateWaiter = new StateWaiter();
    /**
     * Link kind of the current attempt, SPP or BLE once beginConnect sets it.
     */
    private ConnectionType connectionType = ConnectionType.SPP;
    /**
     * Device of the current attempt or link, set by beginConnect and set to null on entering
     * 16777216. State handlers read it directly; public calls read it under lock.
     */
    protected DeviceInfo connectedDevice = null;
    /**
     * Replaced with values parsed from the device name when the adapter or bond step succeeds,
     * then updated by 120 and 113 replies. Its modelType picks command sets: 16 leaves 119 out of
     * status queries, 0 sends the connect to the basic query, 513 gets a link state listener.
     */
    protected BluetoothUtils.ModelInfo printerInfo = new BluetoothUtils.ModelInfo();
    /**
     * Committed parameters returned by getParams. syncParams replaces the whole object rather than
     * changing its fields.
     */
    private PrinterApi.PrinterParams params = PrinterParamsFactory.create(null);
    /**
     * Working copy that replies fill in. States clone params into it before a query, and
     * syncParams commits it.
     */
    protected PrinterApi.PrinterParams pendingParams = PrinterParamsFactory.create(null);

    /**
     * Private, so getInstance is the way to obtain the object.
     */
    private BluetoothPrinter() {
    }

    // Re-sends queued messages matching the mask: the first one, or all of them.
    private int resendMessages(int mask, boolean all) {
        // With all false the iterator finds the oldest match; it is removed from the list and
        // resent, and the loop breaks before the iterator is used again. With all true the list is
        // walked from its end so remove(index) does not move entries still to be checked, and
        // matches go out newest first. Callers use mask 65535 for any operation, 256 for bitmap
        // prints and 983040 for bond and discovery requests.
        int count = 0;
        if (pendingMessages == null) {
            return 0;
        }
        if (!all) {
            Iterator<Message> iterator = pendingMessages.iterator();
            while (iterator.hasNext()) {
                Message message = iterator.next();
                if ((message.what & mask) != 0) {
                    pendingMessages.remove(message);
                    sendMessage(message);
                    count = 1;
                    break;
                }
            }
        } else {
            for (int index = pendingMessages.size() - 1; index >= 0; index--) {
                Message message = pendingMessages.get(index);
                if ((message.what & mask) != 0) {
                    pendingMessages.remove(index);
                    sendMessage(message);
                    count++;
                }
            }
        }
        if (pendingMessages.size() <= 0) {
            pendingMessages = null;
        }
        return count;
    }

    /**
     * Returns a new DeviceInfo with the system's name for the address when force is set or the
     * name is empty and a lookup finds one; otherwise it returns the same object. A null device
     * gives null.
     */
    protected static DeviceInfo resolveDeviceName(DeviceInfo device, boolean force) {
        if (device == null) {
            return null;
        }
        if (force || TextUtils.isEmpty(device.name)) {
            String name = BluetoothUtils.getDeviceName(device.address);
            if (!TextUtils.isEmpty(name)) {
                return new DeviceInfo(name, device.address, device.type);
            }
        }
        return device;
    }

    /**
     * Reuses the connected or target object whose address matches, so the caller gets the object
     * the states already hold; otherwise it builds one with the given type and looks up a missing
     * name.
     */
    private DeviceInfo findOrCreateDevice(String name, String address, ConnectionType type) {
        synchronized (lock) {
            if (connectedDevice != null && connectedDevice.matches(address)) {
                return connectedDevice;
            }
            if (targetDevice != null && targetDevice.matches(address)) {
                return targetDevice;
            }
        }
        return resolveDeviceName(new DeviceInfo(name, address, type), false);
    }

    /**
     * Filters scan results: null for unsupported devices, unknown connection types and BLE devices
     * on a phone without BLE. A missing name falls back to a system lookup.
     */
    protected static PrinterApi.DiscoveredPrinter createDiscoveredPrinter(BluetoothDevice device, Integer rssi) {
        if (!BluetoothUtils.isSupportedDevice(device)) {
            return null;
        }
        ConnectionType type = BluetoothUtils.getConnectionType(device);
        if (type == null) {
            return null;
        }
        if (type == ConnectionType.BLE && !SystemEnv.hasBle()) {
            return null;
        }
        DeviceInfo info = resolveDeviceName(new DeviceInfo(device.getName(), BluetoothUtils.getAddress(device), type), false);
        if (info == null) {
            return null;
        }
        return new PrinterApi.DiscoveredPrinter(info, type, rssi);
    }

    /**
     * A missing RSSI extra reads as 0 from getShort, so it and any other non-negative value give
     * null, and only negative readings are returned. Any exception, such as from null extras, also
     * gives null.
     */
    public static Integer readRssi(Intent intent) {
        try {
            short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
            if (rssi >= 0) {
                return null;
            }
            return (int) rssi;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Walks from the end so remove(index) does not shift entries still to be checked, reports each
     * removed message through cancelMessage with the given event, and resets the list to null once
     * empty.
     */
    private void cancelMessages(int mask, EventType event) {
        if (pendingMessages == null) {
            return;
        }
        for (int index = pendingMessages.size() - 1; index >= 0; index--) {
            Message message = pendingMessages.get(index);
            if ((message.what & mask) != 0) {
                pendingMessages.remove(index);
                cancelMessage(message, event);
            }
        }
        if (pendingMessages.size() <= 0) {
            pendingMessages = null;
        }
    }

    /**
     * Reports a message that will not run. The request's own callback hears the event first; then
     * the listener gets the report for its what: connects 4 and 16 report Disconnected for their
     * device, 256 a failed print with Cancelled, 1024 and 2048 parameter and data progress, 65536
     * bond progress, 131072 and 262144 discovery.
     */
    private void cancelMessage(Message message, EventType event) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("DzPrinter.onCancelMessage(%s)", message.toString());
        }
        Object obj = message.obj;
        if (obj instanceof Request) {
            Request request = (Request) obj;
            OperationCallback requestCallback = request.callback;
            if (requestCallback != null) {
                requestCallback.onEvent(event, request.data);
            }
        }
        switch (message.what) {
            case 4:
            case 16:
                if (message.obj instanceof ConnectRequest) {
                    onStateChange(resolveDeviceName((DeviceInfo) ((ConnectRequest) message.obj).data, false), PrinterState.Disconnected);
                }
                break;
            case 256: {
                DeviceInfo device = connectedDevice;
                if (device != null && message.obj instanceof BitmapRequest) {
                    onPrintProgress(device, ((BitmapRequest) message.obj).data, ProgressState.Failed, ErrorCode.Cancelled);
                }
                break;
            }
            case 1024: {
                DeviceInfo device = connectedDevice;
                if (device != null) {
                    onSetParamProgress(device, event);
                }
                break;
            }
            case 2048:
                if (message.obj instanceof PrintRequest) {
                    onSendDataProgress((CommandPackage.Job) ((PrintRequest) message.obj).data, event);
                }
                break;
            case 65536:
                if (message.obj instanceof TargetDevice) {
                    onBondProgress(((TargetDevice) message.obj).device, event);
                }
                break;
            case 131072:
            case 262144:
                onDeviceDiscovery(event, null);
                break;
            default:
                break;
        }
    }

    /**
     * Called from states 16777216 and 33554432 for messages 4 and 16. Under lock it takes the
     * request's callback, type and device and starts fresh params for that device; then SPP and
     * BLE both move to state 268500992 with the flag as arg. The flag is 1 only for message 16
     * with a nonzero arg, as posted by reconnect(true, ...).
     */
    private void beginConnect(ConnectRequest request, int flag) {
        ConnectionType type;
        synchronized (lock) {
            activeCallback = request.callback;
            type = connectionType = request.connectionType;
            connectedDevice = resolveDeviceName((DeviceInfo) request.data, false);
            params = PrinterParamsFactory.create(connectedDevice);
        }
        // buildConnectRequest resolves DUAL to SPP or BLE, so requests from connectWith and
        // reconnect carry one of the two handled types.
        switch (type) {
            case SPP:
            case BLE:
                mainFsm.transitionTo(268500992, flag);
                break;
            default:
                break;
        }
    }

    /**
     * Ends a print with a Failed report to the callback and a failed progress to the listener,
     * then picks the next state from the causing event: 8 or 3145728 lead to 16777216, 9437184 to
     * 33554432, and anything else, including the 0 most callers pass, to 536936448.
     */
    private void failWithError(ErrorCode error, int event) {
        notifyCurrent(EventType.Failed, currentData);
        onPrintProgress(connectedDevice, currentData, ProgressState.Failed, error);
        switch (event) {
            case 8:
            case 3145728:
                mainFsm.transitionTo(16777216);
                break;
            case 9437184:
                mainFsm.transitionTo(33554432);
                break;
            default:
                mainFsm.transitionTo(536936448);
                break;
        }
    }

    /**
     * Stores the new state under lock and reports it outside the lock. Connected2 is stored as
     * Connected, yet it is still reported, so a repeat connect to the same device can be signalled
     * without a state change. Any other unchanged state reports nothing, and when the callback is
     * not a PrinterEventListener, changes within one state group report nothing either.
     */
    private void setState(PrinterState newState) {
        DeviceInfo device;
        synchronized (lock) {
            PrinterState oldState = state;
            if (newState == PrinterState.Connected2) {
                state = PrinterState.Connected;
                device = connectedDevice;
            } else if (state == newState) {
                device = null;
            } else {
                state = newState;
                device = connectedDevice;
            }
            if (!(callback instanceof PrinterApi.PrinterEventListener) && oldState.group() == newState.group()) {
                return;
            }
        }
        if (device != null) {
            onStateChange(device, newState);
        }
    }

    /**
     * Maps a status byte to an ErrorCode and fails the print through failWithError(error, 0).
     * Values of 11 and below, including the -1 left by queryStatus, return false; 12 is Cancelled,
     * 30 to 41 have their own codes, and any other value above 11 is Other. As status is a signed
     * byte, raw values from 128 to 255 arrive negative and count as no error. Example: 35 gives
     * No_Paper, and the print moves to 536936448.
     */
    private boolean handleErrorCode(byte status) {
        if (status <= 11) {
            return false;
        }
        ErrorCode error;
        if (status != 12) {
            switch (status) {
                case 30:
                    error = ErrorCode.VolTooLow;
                    break;
                case 31:
                    error = ErrorCode.VolTooHigh;
                    break;
                case 32:
                    error = ErrorCode.TphNotFound;
                    break;
                case 33:
                    error = ErrorCode.TphTooHot;
                    break;
                case 34:
                    error = ErrorCode.CoverOpened;
                    break;
                case 35:
                    error = ErrorCode.No_Paper;
                    break;
                case 36:
                    error = ErrorCode.TphOpened;
                    break;
                case 37:
                    error = ErrorCode.No_Ribbon;
                    break;
                case 38:
                    error = ErrorCode.Unmatched_Ribbon;
                    break;
                case 39:
                    error = ErrorCode.TphTooCold;
                    break;
                case 40:
                    error = ErrorCode.Usedup_Ribbon;
                    break;
                case 41:
                    error = ErrorCode.Usedup_Ribbon2;
                    break;
                default:
                    error = ErrorCode.Other;
                    break;
            }
        } else {
            error = ErrorCode.Cancelled;
        }
        if (error == null) {
            return false;
        }
        failWithError(error, 0);
        return true;
    }

    /**
     * Writes pkg.size() bytes from the start of its buffer. A BLE transport reports a failed write
     * by returning false; the socket path writes and flushes, and an IOException becomes false.
     */
    private boolean writePackage(CommandPackage pkg) {
        try {
            if (LOG.isTraceEnabled()) {
                LOG.debug("DzPrinter.writePackage start writeSize:" + pkg.size());
            }
            if (transport != null) {
                if (!transport.write(pkg.buffer, 0, pkg.size())) {
                    return false;
                }
            } else {
                outputStream.write(pkg.buffer, 0, pkg.size());
                outputStream.flush();
            }
            if (LOG.isTraceEnabled()) {
                LOG.debug("DzPrinter.writePackage end");
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Lets states that receive 9437184 ignore a disconnect reported for a device other than the
     * connected one.
     */
    private boolean isCurrentDevice(Object obj) {
        if (!(obj instanceof DeviceInfo)) {
            return false;
        }
        return ((DeviceInfo) obj).equals(getConnectedDevice());
    }

    /**
     * Builds a fresh request for targetDevice, so a DUAL device is resolved again against its
     * current bond state, and posts message 16 with auto as its arg. Returns false when not
     * initialized, when no target is known or when no request can be built.
     */
    private boolean reconnect(boolean auto, OperationCallback operationCallback) {
        if (!isInitialized()) {
            return false;
        }
        DeviceInfo device;
        synchronized (lock) {
            if (targetDevice == null) {
                return false;
            }
            device = targetDevice;
        }
        ConnectRequest request = buildConnectRequest(device, operationCallback);
        if (request == null) {
            return false;
        }
        DeviceInfo target = (DeviceInfo) request.data;
        if (LOG.isTraceEnabled()) {
            LOG.debug("DzPrinter.reconnect(" + target + ", " + auto + ")");
        }
        return sendMessage(16, auto ? 1 : 0, request);
    }

    /**
     * Handles state 539033600, entered from 537920000 for a 512 refresh request and after a
     * parameter write. Entry clones params and sends a query: a nonzero model type gets the
     * device-info query (mask 0), others the basic one, with mask 255 when DataPackage reports
     * extended params. The 268435456 ending the replies commits them with syncParams; a failed
     * send, a timeout or a cancel with bit 0x200 (the 512 request) go back to 536936448 without
     * committing.
     */
    private int handleRefreshCommand(int event, int arg) {
        if (event != 2) {
            if (event != 268435456) {
                switch (event) {
                    case EVENT_ENTER:
                        synchronized (lock) {
                            pendingParams = params.clone();
                        }
                        // Mask 255 sets both bits queryParams tests, so basic and extended
                        // commands go in one package.
                        if (printerInfo.modelType != 0 ? !queryParams(0) : !queryParams(DataPackage.hasExtendedParams() ? 255 : 1)) {
                            break;
                        }
                        // Working and the wake lock come only once the query is sent; on exit the
                        // lock goes to releaseWakeLock(false), which keeps it 15 s longer.
                        setState(PrinterState.Working);
                        acquireWakeLock();
                        mainFsm.startTimeout(5000L);
                        return 0;
                    case EVENT_EXIT:
                        releaseWakeLock(false);
                        mainFsm.stopTimeout();
                        return 0;
                    case EVENT_TIMEOUT:
                        break;
                    default:
                        return 0;
                }
            } else {
                syncParams();
            }
        } else if ((arg & 0x200) == 0) {
            return 0;
        }
        mainFsm.transitionTo(536936448);
        return 1;
    }

    /**
     * Handles state 268566528, the SPP connect step. The 10 ms tick starts WorkerThreadTask on a
     * new thread and arms a 10 s timeout; the result comes back as message 8388608 carrying a
     * BluetoothSocket. A timeout reports Timeout and moves to 33554432.
     */
    private int handleConnectionCommand(int event, Object obj) {
        OutputStream output = null;
        if (event != 8388608) {
            switch (event) {
                case EVENT_ENTER:
                    mainFsm.scheduleTick(10L);
                    break;
                case EVENT_EXIT:
                    mainFsm.stopTimeout();
                    mainFsm.cancelTick();
                    synchronized (lock) {
                        workerThread = null;
                    }
                    break;
                case EVENT_TIMEOUT:
                    notifyCurrent(EventType.Timeout, connectedDevice);
                    mainFsm.transitionTo(33554432);
                    return 1;
                case EVENT_TICK: {
                    Thread thread = new Thread(new WorkerThreadTask(this));
                    synchronized (lock) {
                        workerThread = thread;
                    }
                    thread.start();
                    mainFsm.startTimeout(10000L);
                    return 1;
                }
                default:
                    break;
            }
            return 0;
        }
        // Both streams must be obtained before the socket is taken over. If either fails, the
        // socket is closed here, as the method still returns 1 and handleMessage does not close it.
        if (obj instanceof BluetoothSocket) {
            BluetoothSocket bluetoothSocket = (BluetoothSocket) obj;
            InputStream input = null;
            try {
                input = bluetoothSocket.getInputStream();
                output = bluetoothSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                BluetoothUtils.closeSocket(bluetoothSocket);
            }
            if (input != null && output != null) {
                // Socket, streams and reader are all in place before moving on, so the query
                // states that follow can write and hear replies.
                socket = bluetoothSocket;
                inputStream = input;
                outputStream = output;
                // The budget starts at 0, so no chunk is written before the printer's first 119
                // reply.
                bufferBudget = 0;
                // Assigned under lock because isActiveReader compares reader callbacks against it
                // under the same lock.
                synchronized (lock) {
                    readerThread = new SocketReader(this, inputStream);
                    readerThread.setListener(createStateListener());
                    readerThread.start();
                }
                mainFsm.transitionTo(270532608);
                return 1;
            }
        }
        mainFsm.transitionTo(33554432);
        return 1;
    }

    /**
     * Turns a device into a request with SPP or BLE. SPP stays; BLE needs BLE support. A bonded
     * DUAL device uses SPP; an unbonded one uses BLE as is when its address starts with
     * bleAddressPrefix, and with BLE support and API 21 or later gets the prefix spliced over the
     * start of its address; otherwise SPP. Returns null for an invalid device, any other type, or
     * BLE without support.
     */
    private static ConnectRequest buildConnectRequest(DeviceInfo device, OperationCallback operationCallback) {
        if (device != null && device.isValid()) {
            ConnectionType type = device.type;
            String address = StringUtils.normalize(device.address);
            switch (device.type) {
                case SPP:
                    break;
                case BLE:
                    if (!SystemEnv.hasBle()) {
                        return null;
                    }
                    break;
                case DUAL:
                    if (BluetoothUtils.getBondState(address) != BluetoothDevice.BOND_BONDED) {
                        if (address.startsWith(bleAddressPrefix)) {
                            if (!SystemEnv.hasBle()) {
                                return null;
                            }
                            type = ConnectionType.BLE;
                            break;
                        }
                        if (isBleSupported()) {
                            type = ConnectionType.BLE;
                            // With the default 8-character prefix, a 17-character address keeps
                            // its last 9 characters, from the colon on, after the prefix.
                            address = bleAddressPrefix + address.substring(bleAddressPrefix.length());
                            break;
                        }
                    }
                    type = ConnectionType.SPP;
                    break;
                default:
                    return null;
            }
            DeviceInfo resolved = new DeviceInfo(device, address);
            return new ConnectRequest(type, resolved, operationCallback);
        }
        return null;
    }

    /**
     * SPP-typed lookup by address that reuses the connected or target object on a match.
     */
    private DeviceInfo findDevice(String name, String address) {
        return findOrCreateDevice(name, address, ConnectionType.SPP);
    }

    // Picks the connect mode and address from the 7-byte entries of the package.
    private void applyAddressPackage(DataPackage pkg) {
        // Entries are 7 bytes, a connect code then 6 address bytes; the first entry with a nonzero
        // code and a valid address wins and the rest are ignored. connectType is reset to 0 first,
        // so a package with no such entry leaves 0. When the model name gives a known link type,
        // the code is replaced by that type's code. Example: 14 data bytes give entries at offsets
        // 0 and 7; fewer than 7 bytes give none.
        if (pkg != null) {
            byte[] data = pkg.data;
            if (data.length > 1) {
                int index = 0;
                pendingParams.connectType = 0;
                int count = data.length / 7;
                for (; index < count; index++) {
                    int offset = index * 7;
                    int code = data[offset] & 0xff;
                    String address = StringUtils.bytesToAddress(data, offset + 1);
                    if (code != 0 && StringUtils.isValidAddress(address)) {
                        BluetoothUtils.LinkType linkType = BluetoothUtils.getModelType(pendingParams.modelName);
                        if (linkType != BluetoothUtils.LinkType.None) {
                            ConnectionType current = PrinterApi.ConnectionTypeCodec.fromCode(code);
                            ConnectionType expected;
                            switch (linkType) {
                                case LSPP:
                                case SPP:
                                    expected = ConnectionType.SPP;
                                    if (current != expected) {
                                        code = PrinterApi.ConnectionTypeCodec.toCode(expected);
                                    }
                                    break;
                                case BLE:
                                    expected = ConnectionType.BLE;
                                    if (current != expected) {
                                        code = PrinterApi.ConnectionTypeCodec.toCode(expected);
                                    }
                                    break;
                                case Dual:
                                    expected = ConnectionType.DUAL;
                                    if (current != expected) {
                                        code = PrinterApi.ConnectionTypeCodec.toCode(expected);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        pendingParams.connectType = code;
                        // A Dual model reached over BLE stores the address with the prefix spliced
                        // in, the same form buildConnectRequest uses when it picks BLE.
                        if (linkType == BluetoothUtils.LinkType.Dual && transport != null) {
                            pendingParams.address = bleAddressPrefix + address.substring(bleAddressPrefix.length());
                            return;
                        }
                        pendingParams.address = address;
                        return;
                    }
                }
            }
        }
    }

    /**
     * After disconnectAll sets readerThread to null, every earlier reader fails this check.
     */
    private boolean isActiveReader(PackageReader reader) {
        synchronized (lock) {
            return reader == readerThread;
        }
    }

    /**
     * The package always starts with 112 (status, stored in lastStatus). Except for model type
     * 16, it also ends with 119 (buffer budget). lastStatus is reset to -1 first, and -1 is not
     * an error to handleErrorCode, so the old status is not acted on before the new reply arrives.
     */
    private boolean queryStatus(boolean unused) {
        lastStatus = -1;
        CommandPackage pkg = new CommandPackage();
        if (!pkg.add((byte) 112)) {
            return false;
        }
        // Other models also send -128, -125 and -124 with the status; their replies refresh
        // mediaStatus and the support and capability flags in pendingParams.
        if (printerInfo.modelType != 16) {
            if (!pkg.add((byte) -128, (byte) 127)) {
                return false;
            }
            if (!pkg.add((byte) -125)) {
                return false;
            }
            if (!pkg.add((byte) -124, (byte) 0)) {
                return false;
            }
            if (!pkg.add((byte) -128, (byte) 0)) {
                return false;
            }
            if (!pkg.add((byte) 119)) {
                return false;
            }
        }
        // False when adding a command or the write fails; callers then fail the job or leave the
        // connection.
        return writePackage(pkg);
    }

    /**
     * Handles state 33554432, entered when a link fails or is lost. Entry reports Disconnected and
     * schedules a reconnect tick: 500 ms when operations are queued, otherwise the retryDelaysSec
     * backoff. The tick reconnects only when bondFsm is not in its discovery state 134217728, the
     * adapter is not discovering and the app is visible; otherwise it checks again in 500 ms.
     */
    private int handleWaitCommand(int event, int arg, Object obj) {
        if (event == 2) {
            // 0x14 covers messages 4 and 16, so cancelling a connect or reconnect gives up waiting
            // and moves to 16777216.
            if ((arg & 0x14) == 0) {
                return 0;
            }
            mainFsm.transitionTo(16777216);
            return 3;
        }
        if (event == 4 || event == 16) {
            if (obj instanceof ConnectRequest) {
                beginConnect((ConnectRequest) obj, event == 16 && arg != 0 ? 1 : 0);
                return 3;
            }
            return 4;
        }
        if (event == 8 || event == 3145728) {
            mainFsm.transitionTo(16777216);
            return 3;
        }
        if (event == EVENT_TICK) {
            if (!bondFsm.isInState(134217728) && !BluetoothAdapter.getDefaultAdapter().isDiscovering()
                    && SystemEnv.getVisibility() == SystemEnv.Visibility.Visible) {
                reconnect(true, null);
            } else {
                mainFsm.scheduleTick(500L);
            }
            return 1;
        }
        switch (event) {
            case EVENT_ENTER: {
                SystemEnv.refreshState();
                setState(PrinterState.Disconnected);
                boolean hasPending = false;
                if (pendingMessages != null) {
                    for (int index = pendingMessages.size() - 1; index >= 0; index--) {
                        // The operation messages 256, 512, 1024 and 2048 all fall within 0xff00.
                        if ((pendingMessages.get(index).what & 0xff00) != 0) {
                            hasPending = true;
                            break;
                        }
                    }
                }
                if (hasPending) {
                    // Queued work gets one retry. Trace: the first entry with work queued finds
                    // retryCount 0, ticks in 500 ms and sets it to 1; if that reconnect fails, the
                    // next entry cancels the work with Timeout, ticks again and sets retryCount
                    // back to 0 without incrementing.
                    if (retryCount > 0) {
                        cancelMessages(65280, EventType.Timeout);
                        mainFsm.scheduleTick(500L);
                        retryCount = 0;
                        return 0;
                    }
                    mainFsm.scheduleTick(500L);
                } else {
                    if (retryCount >= retryDelaysSec.length) {
                        return 0;
                    }
                    mainFsm.scheduleTick(retryDelaysSec[retryCount] * 1000L);
                }
                retryCount++;
                return 0;
            }
            case EVENT_EXIT:
                mainFsm.cancelTick();
                return 0;
            default:
                // Operation messages are parked (2) behind a new reconnect when a target is known
                // and the reconnect is posted. Otherwise they are dropped (4), and their callback
                // and listener hear Failed only when connectedDevice is set.
                if ((0xff00 & event) == event) {
                    synchronized (lock) {
                        if (targetDevice != null && tryReconnect()) {
                            return 2;
                        }
                    }
                    DeviceInfo device = getConnectedDevice();
                    if (device != null) {
                        if (obj instanceof Request) {
                            Request request = (Request) obj;
                            OperationCallback requestCallback = request.callback;
                            if (requestCallback != null) {
                                requestCallback.onEvent(EventType.Failed, request.data);
                            }
                        }
                        if (event != 256) {
                            if (event != 1024) {
                                if (event == 2048 && obj instanceof PrintRequest) {
                                    onSendDataProgress((CommandPackage.Job) ((PrintRequest) obj).data, EventType.Failed);
                                }
                            } else {
                                onSetParamProgress(device, EventType.Failed);
                            }
                        } else if (obj instanceof BitmapRequest) {
                            onPrintProgress(device, ((BitmapRequest) obj).data, ProgressState.Failed, ErrorCode.Other);
                        }
                    }
                    return 4;
                }
                return 0;
        }
    }

    /**
     * Handles state 269484032, the BLE connect step. The tick builds a BluetoothTransport for
     * connectedDevice's address and arms a 10 s timeout, or reports Failed and moves to 33554432
     * when connect refuses at once. An 8388608 event for the current device moves on to 270532608;
     * one for another device is taken without effect.
     */
    private int handleTransportCommand(int event, Object obj) {
        if (event != 8388608) {
            switch (event) {
                case EVENT_ENTER:
                    mainFsm.scheduleTick(10L);
                    break;
                case EVENT_EXIT:
                    mainFsm.stopTimeout();
                    mainFsm.cancelTick();
                    break;
                case EVENT_TIMEOUT:
                    notifyCurrent(EventType.Timeout, connectedDevice);
                    mainFsm.transitionTo(33554432);
                    return 1;
                case EVENT_TICK: {
                    String address = null;
                    synchronized (lock) {
                        if (connectedDevice != null) {
                            address = connectedDevice.address;
                        }
                    }
                    // A new transport is built for each attempt; its listener is null except for
                    // model type 513.
                    transport = new BluetoothTransport(this, context);
                    transport.setListener(createStateListener());
                    if (transport.connect(address)) {
                        mainFsm.startTimeout(10000L);
                    } else {
                        notifyCurrent(EventType.Failed, connectedDevice);
                        mainFsm.transitionTo(33554432);
                    }
                    return 1;
                }
                default:
                    break;
            }
            return 0;
        }
        if (isCurrentDevice(obj)) {
            mainFsm.transitionTo(270532608);
        }
        return 1;
    }

    /**
     * Starts one kind of discovery and returns whether it began. BLE scanning uses a new
     * LeScanListener and flags the current transport as scanning; classic discovery registers
     * DiscoveryReceiver for ACTION_FOUND and ACTION_NAME_CHANGED before starting. Any exception
     * gives false. stopDiscovery(false), run when the discovery state exits, unregisters the
     * receiver even when the start failed.
     */
    private boolean startDiscovery(boolean ble) {
        try {
            if (ble) {
                leScanCallback = new LeScanListener(this);
                if (BluetoothAdapter.getDefaultAdapter().startLeScan(leScanCallback)) {
                    if (transport != null) {
                        transport.setScanning(true);
                    }
                    return true;
                }
            } else {
                discoveryReceiver = new DiscoveryReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
                AppUtils.registerReceiver(context, discoveryReceiver, filter);
                if (BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Handles state 268435456. Entry replaces params when connectedDevice's address differs from
     * theirs and, unless arg is 1, reports Connecting and Start. Exit closes any socket or
     * transport through disconnectAll and reports Failed, which reaches the callback only if no
     * final event was sent first; transitionKeepingLink hides the link from this so a finished
     * connect keeps it.
     */
    private int handleConnectingCommand(int event, int arg, Object obj) {
        if (event == 2) {
            if ((arg & 0x14) != 0) {
                mainFsm.transitionTo(16777216);
                notifyCurrent(EventType.Cancelled, connectedDevice);
            }
            return 1;
        }
        if (event == 4) {
            if (obj instanceof ConnectRequest) {
                ConnectRequest request = (ConnectRequest) obj;
                synchronized (lock) {
                    // A connect for the device already being connected joins this attempt: the old
                    // callback hears Success2, and the new one takes over and hears Start. A
                    // connect for another device abandons this attempt to 33554432 and is parked.
                    if (connectedDevice.equals(request.data)) {
                        notifyCurrent(EventType.Success2, connectedDevice);
                        activeCallback = request.callback;
                        setState(PrinterState.Connecting);
                        notifyCurrent(EventType.Start, connectedDevice);
                        return 3;
                    }
                }
                mainFsm.transitionTo(33554432);
                return 2;
            }
            return 4;
        }
        if (event == 8 || event == 3145728) {
            mainFsm.transitionTo(16777216);
            return 1;
        }
        if (event == 9437184) {
            if (isCurrentDevice(obj)) {
                mainFsm.transitionTo(33554432);
                return 1;
            }
            return 0;
        }
        EventType result;
        switch (event) {
            case EVENT_ENTER:
                synchronized (lock) {
                    if (!connectedDevice.matches(params.address)) {
                        params = PrinterParamsFactory.create(connectedDevice);
                    }
                }
                if (arg != 1) {
                    setState(PrinterState.Connecting);
                    result = EventType.Start;
                    break;
                }
                return 0;
            case EVENT_EXIT:
                disconnectAll();
                result = EventType.Failed;
                break;
            default:
                // Operation messages are parked until the link is ready; any other event whose arg
                // has bond or discovery bits (0xf0000) ends the attempt in 33554432.
                if ((0xff00 & event) == event) {
                    return 2;
                }
                if ((0xf0000 & arg) != 0) {
                    mainFsm.transitionTo(33554432);
                    return 1;
                }
                return 0;
        }
        notifyCurrent(result, connectedDevice);
        return 0;
    }

    /**
     * Stops one kind of discovery. For BLE the transport's scanning flag is cleared before
     * stopLeScan, errors are printed, and the scan callback is dropped either way. For classic
     * discovery the receiver is unregistered and adapter discovery cancelled only if a receiver is
     * registered, so a repeat call does nothing.
     */
    private void stopDiscovery(boolean ble) {
        if (ble) {
            BleTransport current = transport;
            if (current != null) {
                current.setScanning(false);
            }
            try {
                if (leScanCallback != null) {
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            leScanCallback = null;
            return;
        }
        BroadcastReceiver receiver = discoveryReceiver;
        if (receiver != null) {
            AppUtils.unregisterReceiver(context, receiver);
            discoveryReceiver = null;
            BluetoothUtils.cancelDiscovery();
        }
    }

    // Enters the connected state while the link is hidden from the exit handlers, so it stays open.
    private void transitionKeepingLink(int unused) {
        BluetoothSocket savedSocket = socket;
        socket = null;
        BleTransport savedTransport = transport;
        transport = null;
        mainFsm.transitionTo(536936448);
        // Both fields are put back as soon as transitionTo returns, so the state now running owns
        // the open link.
        socket = savedSocket;
        transport = savedTransport;
    }

    /**
     * Handles state 271581184, entered from 270532608 for model type 16. Entry clones params, arms
     * a 6 s timeout and ticks once to send the device-info query (mask 0). On 268435456 an invalid
     * printerInfo goes to 16777216, a modelType of 0 goes on to the basic query in 272629760, and
     * anything else commits the values, reports Success and keeps the link.
     */
    private int handleSyncCommand(int event) {
        if (event != 268435456) {
            switch (event) {
                case EVENT_ENTER:
                    synchronized (lock) {
                        pendingParams = params.clone();
                    }
                    mainFsm.startTimeout(6000L);
                    mainFsm.scheduleTick(10L);
                    break;
                case EVENT_EXIT:
                    mainFsm.stopTimeout();
                    mainFsm.cancelTick();
                    break;
                case EVENT_TIMEOUT:
                    mainFsm.transitionTo(16777216);
                    return 1;
                case EVENT_TICK:
                    if (!queryParams(0)) {
                        mainFsm.transitionTo(16777216);
                    }
                    return 1;
                default:
                    break;
            }
            return 0;
        }
        if (!printerInfo.isValid()) {
            mainFsm.transitionTo(16777216);
        } else if (printerInfo.modelType == 0) {
            mainFsm.transitionTo(272629760);
        } else {
            syncParams();
            notifyCurrent(EventType.Success, connectedDevice);
            transitionKeepingLink(536936448);
        }
        return 1;
    }

    /**
     * Handles state 272629760, the basic parameter query (mask 1) with a 6 s timeout; a failed
     * send or the timeout go to 16777216. Entry clears DataPackage.extendedParams. On 268435456
     * the extended query in 273678336 follows when DataPackage reports extended params; otherwise
     * the values are committed and the connect reports Success.
     */
    private int handleParamCommand(int event) {
        if (event != 268435456) {
            switch (event) {
                case EVENT_ENTER:
                    DataPackage.extendedParams = false;
                    synchronized (lock) {
                        pendingParams = params.clone();
                    }
                    mainFsm.startTimeout(6000L);
                    mainFsm.scheduleTick(10L);
                    break;
                case EVENT_EXIT:
                    mainFsm.stopTimeout();
                    mainFsm.cancelTick();
                    break;
                case EVENT_TIMEOUT:
                    mainFsm.transitionTo(16777216);
                    return 1;
                case EVENT_TICK:
                    if (!queryParams(1)) {
                        mainFsm.transitionTo(16777216);
                    }
                    return 1;
                default:
                    break;
            }
            return 0;
        }
        if (DataPackage.hasExtendedParams()) {
            mainFsm.transitionTo(273678336);
        } else {
            syncParams();
            notifyCurrent(EventType.Success, connectedDevice);
            transitionKeepingLink(536936448);
        }
        return 1;
    }

    // Mask 0 asks for the device info only, bit 1 for the basic parameters, bit 2 for the extended ones.
    private boolean queryParams(int mask) {
        // Mask 0 sends only 120, whose reply posts 268435456 by itself when longer than 10 bytes.
        // Other masks put their commands into one package that ends with 119, and the budget reply
        // to it posts the 268435456 the waiting state acts on.
        CommandPackage pkg = new CommandPackage();
        if (mask == 0) {
            if (!pkg.add((byte) 120)) {
                return false;
            }
            return writePackage(pkg);
        }
        int basic = mask & 1;
        if (basic != 0) {
            if (!pkg.add((byte) 120)) {
                return false;
            }
            if (!pkg.add((byte) 121)) {
                return false;
            }
            if (!pkg.add((byte) 122)) {
                return false;
            }
            if (!pkg.add((byte) 124)) {
                return false;
            }
            if (!pkg.add((byte) 125)) {
                return false;
            }
            if (!pkg.add((byte) 113)) {
                return false;
            }
            if (!pkg.add((byte) 114)) {
                return false;
            }
            if (!pkg.add((byte) 117)) {
                return false;
            }
            if (!pkg.add((byte) 67)) {
                return false;
            }
            if (!pkg.add((byte) 68)) {
                return false;
            }
            if (!pkg.add((byte) 66)) {
                return false;
            }
            if (!pkg.add((byte) 69)) {
                return false;
            }
            if (!pkg.add((byte) 71)) {
                return false;
            }
            if (!pkg.add((byte) 72)) {
                return false;
            }
            if (!pkg.add((byte) 73)) {
                return false;
            }
            if (!pkg.add((byte) 82)) {
                return false;
            }
            if (!pkg.add((byte) 87)) {
                return false;
            }
            if (!pkg.add((byte) 89)) {
                return false;
            }
        }
        int extended = mask & 2;
        if (extended != 0) {
            // Replies to these two come back as further 121 packages, which paramStep routes to
            // seriesName and displayName.
            if (!pkg.add((byte) 121, (byte) 83)) {
                return false;
            }
            if (!pkg.add((byte) 121, (byte) 68)) {
                return false;
            }
            if (!pkg.add((byte) -128, (byte) 127)) {
                return false;
            }
            if (!pkg.add((byte) -125)) {
                return false;
            }
            if (!pkg.add((byte) -124, (byte) 0)) {
                return false;
            }
            if (!pkg.add((byte) -128, (byte) 0)) {
                return false;
            }
        }
        if (!pkg.add((byte) 119)) {
            return false;
        }
        // Trace: mask 1 sends one 121, so the model name fills and paramStep ends at 2. Mask 255
        // sends three, filling model, series and display names in turn. Mask 2 starts at 2, so its
        // two replies fill series and display names.
        if (basic != 0) {
            paramStep = 1;
        } else if (extended != 0) {
            paramStep = 2;
        } else {
            paramStep = 0;
        }
        return writePackage(pkg);
    }

    /**
     * Reflects the packetMode config value read at class load.
     */
    public static boolean isPacketMode() {
        return packetMode;
    }

    protected static void reserved() {
    }

    protected static int getDefaultTimeout() {
        return 0;
    }

    /**
     * Creates the single instance on first use; it still needs init before it can do anything.
     */
    public static PrinterApi getInstance() {
        synchronized (BluetoothPrinter.class) {
            if (instance == null) {
                instance = new BluetoothPrinter();
                LOG.info("DzPrinter.getInstance() created.");
            }
            return instance;
        }
    }

    /**
     * BLE hardware present and API level 21 or later; buildConnectRequest uses it to decide
     * whether an unbonded DUAL device whose address lacks the prefix goes over BLE.
     */
    private static boolean isBleSupported() {
        return SystemEnv.hasBle() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Null before init and after release, so the on... methods report nothing then.
     */
    private PrinterModel.PrinterCallback getCallback() {
        synchronized (lock) {
            if (!isInitialized()) {
                return null;
            }
            return callback;
        }
    }

    /**
     * Closes the current link under lock. For a socket, the device is looked up from the remote
     * address before closing; then streams and reader are dropped and 9437184 is posted with that
     * device so states react to the loss. A BLE transport is closed without posting 9437184. With
     * nothing open it does nothing.
     */
    private void disconnectAll() {
        synchronized (lock) {
            if (socket != null) {
                DeviceInfo device = findDevice(null, BluetoothUtils.getAddress(socket.getRemoteDevice()));
                BluetoothUtils.closeSocket(socket);
                socket = null;
                inputStream = null;
                outputStream = null;
                readerThread = null;
                sendMessage(9437184, device);
            }
            if (transport != null) {
                transport.close();
                transport = null;
            }
        }
    }

    private DeviceInfo getConnectedDevice() {
        synchronized (lock) {
            return connectedDevice;
        }
    }

    /**
     * Commits pendingParams when it differs from params: it becomes params, and pendingParams
     * becomes a clone of it, so later replies edit a copy. The listener gets old and new values
     * outside the lock. Returns false with no connected device, no pending values or no change.
     */
    private boolean syncParams() {
        PrinterApi.PrinterParams oldParams;
        PrinterApi.PrinterParams newParams;
        synchronized (lock) {
            if (connectedDevice == null) {
                return false;
            }
            if (pendingParams == null) {
                return false;
            }
            if (params.equals(pendingParams)) {
                return false;
            }
            oldParams = params;
            newParams = pendingParams;
            params = newParams;
            pendingParams = newParams.clone();
        }
        onPrinterParamChanged(connectedDevice, oldParams, newParams);
        return true;
    }

    /**
     * Only model type 513 gets a LinkStateListener on its reader or transport; for other types the
     * listener is null.
     */
    private DataLink.Listener createStateListener() {
        if (printerInfo.modelType != 513) {
            return null;
        }
        return new LinkStateListener(this);
    }

    /**
     * Lets the exit of state 268500992 reset bondFsm only when the bond target is the device being
     * connected.
     */
    private boolean isTargetConnected() {
        synchronized (lock) {
            if (connectedDevice == null) {
                return false;
            }
            if (bondTarget == null) {
                return false;
            }
            return connectedDevice.equals(bondTarget.device);
        }
    }

    /**
     * True for a connection type that supports fast writes when bit 0 of featureFlags, from the
     * 120 reply, is set. The buffer wait states then set the budget to 50000 instead of waiting
     * for room.
     */
    private boolean usesFastWrite() {
        DeviceInfo device = connectedDevice;
        return device != null && ConnectionType.supportsFastWrite(device.type) && (params.featureFlags & 1) != 0;
    }

    /**
     * The first call creates and acquires a SCREEN_BRIGHT wake lock tagged with the logger tag;
     * errors are printed, not thrown. While one is held, a later call cancels its pending delayed
     * release, so it stays held across back-to-back jobs.
     */
    private void acquireWakeLock() {
        synchronized (lock) {
            if (wakeLock == null) {
                try {
                    wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                            .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, LOG.tag);
                    wakeLock.acquire();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (wakeLockRelease != null) {
                removeCallbacks(wakeLockRelease);
                wakeLockRelease = null;
            }
        }
    }

    // Handles an event in a state of the main state machine; the result tells how the event was taken.
    protected final int dispatchEvent(int fsmState, int event, int arg, Object obj) {
        switch (fsmState) {
            // State 16777216 clears the connection on entry and resends every parked message on
            // its first tick, so queued work is offered again from a clean state.
            case 16777216:
                // Every request but a connect has its callback told Failed first, then the
                // connect, print, parameter or data progress is reported per event.
                if (obj instanceof Request && !(obj instanceof ConnectRequest)) {
                    Request request = (Request) obj;
                    OperationCallback requestCallback = request.callback;
                    if (requestCallback != null) {
                        requestCallback.onEvent(EventType.Failed, request.data);
                    }
                }
                // Connect requests start an attempt and return 3; other operations are dropped (4)
                // after the failure reports above.
                if (event == 4 || event == 16) {
                    if (obj instanceof ConnectRequest) {
                        beginConnect((ConnectRequest) obj, event != 16 || arg == 0 ? 0 : 1);
                        break;
                    }
                    return 4;
                }
                if (event == 256) {
                    DeviceInfo device = connectedDevice;
                    if (device != null && obj instanceof BitmapRequest) {
                        onPrintProgress(device, ((BitmapRequest) obj).data, ProgressState.Failed, ErrorCode.Other);
                    }
                    return 4;
                }
                if (event == 1024) {
                    DeviceInfo device = connectedDevice;
                    if (device != null) {
                        onSetParamProgress(device, EventType.Failed);
                    }
                    return 4;
                }
                if (event == 2048) {
                    if (obj instanceof PrintRequest) {
                        onSendDataProgress((CommandPackage.Job) ((PrintRequest) obj).data, EventType.Failed);
                    }
                    return 4;
                }
                if (event == EVENT_TICK) {
                    // Resent messages go back through handleMessage: connects start an attempt
                    // here, other operations fail and are dropped.
                    resendMessages(65535, true);
                    return 1;
                }
                switch (event) {
                    case EVENT_ENTER:
                        // With the handler removed, visibility changes stop reaching it until
                        // state 536870912 adds it again.
                        SystemEnv.visibilityHandlers.remove(handler);
                        setState(PrinterState.Disconnected);
                        activeCallback = null;
                        pendingCallback = null;
                        connectedDevice = null;
                        retryCount = 0;
                        mainFsm.scheduleTick(10L);
                        break;
                    case EVENT_EXIT:
                        mainFsm.cancelTick();
                        break;
                    default:
                        break;
                }
                return 0;
            case 33554432:
                return handleWaitCommand(event, arg, obj);
            case 268435456:
                return handleConnectingCommand(event, arg, obj);
            // State 268500992 prepares the link before connecting, bounded by 65 s. BLE needs only
            // the adapter: bondFsm is reset with Cancelled and sent to its adapter state with
            // 33554432 as the next state. SPP posts connectName so bondFsm bonds. Either way
            // bondFsm posts 5242880 back with arg 1 on success and 0 on failure.
            case 268500992: {
                if (event != 5242880) {
                    switch (event) {
                        case EVENT_ENTER:
                            if (connectionType == ConnectionType.BLE) {
                                bondFsm.transitionTo(16777216, 0, EventType.Cancelled);
                                bondFsm.transitionTo(33554432, 33554432);
                            } else {
                                connectName(connectedDevice.address);
                            }
                            mainFsm.startTimeout(65000L);
                            break;
                        case EVENT_EXIT:
                            mainFsm.stopTimeout();
                            if (isTargetConnected()) {
                                bondFsm.transitionTo(16777216);
                            }
                            break;
                        case EVENT_TIMEOUT:
                            notifyCurrent(EventType.Timeout, connectedDevice);
                            mainFsm.transitionTo(33554432);
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                // The model info is parsed from the device name before the link opens, so
                // createStateListener and the query states see its modelType.
                if (arg != 0) {
                    printerInfo = new BluetoothUtils.ModelInfo();
                    BluetoothUtils.parseModel(connectedDevice.name, printerInfo);
                    if (connectionType == ConnectionType.BLE) {
                        mainFsm.transitionTo(269484032);
                    } else {
                        mainFsm.transitionTo(268566528);
                    }
                } else {
                    mainFsm.transitionTo(33554432);
                }
                return 1;
            }
            case 268566528:
                return handleConnectionCommand(event, obj);
            case 269484032:
                return handleTransportCommand(event, obj);
            // State 270532608 runs once the link is up. Entry clears the budget, arms 6 s and
            // ticks once after 10 ms; the tick picks the start char and the next query state by
            // model type and packetMode.
            case 270532608:
                if (event != 536870912) {
                    switch (event) {
                        case EVENT_ENTER:
                            mainFsm.startTimeout(6000L);
                            mainFsm.scheduleTick(10L);
                            bufferBudget = 0;
                            break;
                        case EVENT_EXIT:
                            mainFsm.stopTimeout();
                            mainFsm.cancelTick();
                            break;
                        case EVENT_TIMEOUT:
                            mainFsm.transitionTo(16777216);
                            return 1;
                        case EVENT_TICK: {
                            if (printerInfo.modelType == 16) {
                                DataPackage.useExtendedStartChar();
                                DataPackage.extendedParams = true;
                                mainFsm.transitionTo(271581184);
                            } else if (packetMode) {
                                DataPackage.useDefaultStartChar();
                                DataPackage.extendedParams = false;
                                CommandPackage probe = new CommandPackage();
                                if (probe.add((byte) -128) && writePackage(probe)) {
                                    return 1;
                                }
                                mainFsm.transitionTo(16777216);
                            } else {
                                DataPackage.useExtendedStartChar();
                                DataPackage.extendedParams = false;
                                mainFsm.transitionTo(272629760);
                            }
                            return 1;
                        }
                        default:
                            break;
                    }
                } else if (readPackage.command == -128) {
                    mainFsm.transitionTo(272629760);
                    return 1;
                }
                return 0;
            case 271581184:
                return handleSyncCommand(event);
            case 272629760:
                return handleParamCommand(event);
            // State 273678336 reads the extended parameters (mask 2). A timeout still commits what
            // arrived and goes to 536936448 without a Success report; the 268435456 ending the
            // replies commits, reports Success and keeps the link.
            case 273678336: {
                if (event != 268435456) {
                    switch (event) {
                        case EVENT_ENTER:
                            mainFsm.startTimeout(6000L);
                            mainFsm.scheduleTick(10L);
                            break;
                        case EVENT_EXIT:
                            mainFsm.stopTimeout();
                            mainFsm.cancelTick();
                            break;
                        case EVENT_TIMEOUT:
                            syncParams();
                            mainFsm.transitionTo(536936448);
                            return 1;
                        case EVENT_TICK:
                            if (!queryParams(2)) {
                                mainFsm.transitionTo(536936448);
                            }
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                syncParams();
                notifyCurrent(EventType.Success, connectedDevice);
                transitionKeepingLink(536936448);
                return 1;
            }
            // State 536870912: entry marks the printer Connected, records the device in History,
            // resets retries and registers the visibility handler when autoDisconnect is on; exit
            // closes the link. Message 4 is taken without action, 8 and 3145728 go to 16777216, 16
            // goes there too and is parked, a 9437184 for this device goes to 33554432, and other
            // operations are parked.
            case 536870912:
                if (event != 4) {
                    if (event != 8) {
                        if (event == 16) {
                            mainFsm.transitionTo(16777216);
                            return 2;
                        }
                        if (event != 3145728) {
                            if (event != 9437184) {
                                switch (event) {
                                    case EVENT_ENTER:
                                        setState(PrinterState.Connected);
                                        PrinterModel.History.add(connectedDevice);
                                        retryCount = 0;
                                        if (autoDisconnect) {
                                            SystemEnv.addVisibilityHandler(handler);
                                        }
                                        break;
                                    case EVENT_EXIT:
                                        disconnectAll();
                                        break;
                                    default:
                                        if ((0xff00 & event) == event) {
                                            return 2;
                                        }
                                        break;
                                }
                            } else if (isCurrentDevice(obj)) {
                                mainFsm.transitionTo(33554432);
                                return 1;
                            }
                            return 0;
                        }
                    }
                    mainFsm.transitionTo(16777216);
                }
                return 1;
            // State 536936448 waits for work. Operations are parked and trigger a status check in
            // 537919744 with their what as arg. A connect for the same device takes that path with
            // arg 4, ending in a Connected2 report; one for another device drops to 16777216 and
            // is parked. The 1 s tick resends parked messages; when none are resent, and for event
            // 805306368, an invisible app with autoDisconnect leads to 537001984.
            case 536936448:
                if (event != 4) {
                    if (event != 805306368) {
                        if (event != EVENT_TICK) {
                            switch (event) {
                                case EVENT_ENTER:
                                    setState(PrinterState.Connected);
                                    mainFsm.scheduleTick(10L);
                                    break;
                                case EVENT_EXIT:
                                    mainFsm.cancelTick();
                                    break;
                                default:
                                    if ((0xff00 & event) == event) {
                                        mainFsm.transitionTo(537919744, event);
                                        return 2;
                                    }
                                    break;
                            }
                            return 0;
                        }
                        mainFsm.scheduleTick(1000L);
                        if (resendMessages(65535, true) > 0) {
                            return 1;
                        }
                    }
                    if (autoDisconnect && SystemEnv.getVisibility() != SystemEnv.Visibility.Visible) {
                        mainFsm.transitionTo(537001984);
                    }
                    return 1;
                }
                if (obj instanceof ConnectRequest) {
                    ConnectRequest request = (ConnectRequest) obj;
                    DeviceInfo device = getConnectedDevice();
                    if (device != null) {
                        if (device.equals(request.data)) {
                            mainFsm.transitionTo(537919744, event);
                            break;
                        }
                        mainFsm.transitionTo(16777216);
                        return 2;
                    }
                }
                return 4;
            // State 537001984 holds a link closed while the app is not visible: entry closes it
            // and reports Disconnected. Event 805306368 with the app visible restarts through
            // 16777216 and a reconnect; an operation does so too, and connects and operations are
            // parked for the restart.
            case 537001984:
                if (event != 4 && event != 16) {
                    if (event != 9437184) {
                        if (event != 805306368) {
                            if (event != EVENT_ENTER) {
                                if ((0xff00 & event) == event) {
                                    mainFsm.transitionTo(16777216);
                                    tryReconnect();
                                    return 2;
                                }
                            } else {
                                disconnectAll();
                                setState(PrinterState.Disconnected);
                            }
                            return 0;
                        }
                        if (SystemEnv.getVisibility() == SystemEnv.Visibility.Visible) {
                            mainFsm.transitionTo(16777216);
                            tryReconnect();
                        }
                    }
                    return 1;
                }
                mainFsm.transitionTo(16777216);
                return 2;
            // State 537919744 checks the printer before work. Entry stores its arg in
            // mainFsm.param, 4 for a repeat connect or else the operation's what, and sends a
            // status query. On 268435456, param 4 reports Connected2; otherwise the oldest parked
            // message is resent and 537920000 waits for it, and with none the machine returns to
            // 536936448. A failed query or a 6 s timeout goes to 33554432.
            case 537919744:
                if (event != 268435456) {
                    switch (event) {
                        case EVENT_ENTER:
                            mainFsm.param = arg;
                            if (!queryStatus(false)) {
                                mainFsm.transitionTo(33554432);
                                break;
                            }
                            mainFsm.startTimeout(6000L);
                            break;
                        case EVENT_EXIT:
                            mainFsm.stopTimeout();
                            break;
                        case EVENT_TIMEOUT:
                            mainFsm.transitionTo(33554432);
                            return 1;
                        default:
                            if ((0xff00 & event) == event) {
                                return 2;
                            }
                            break;
                    }
                    return 0;
                }
                if (mainFsm.param == 4) {
                    setState(PrinterState.Connected2);
                } else if (resendMessages(65535, false) > 0) {
                    mainFsm.transitionTo(537920000);
                    return 1;
                }
                mainFsm.transitionTo(536936448);
                return 1;
            // State 537920000 routes the resent message to its state with arg and request: 256
            // print, 512 refresh, 1024 parameter write, 2048 data send. If nothing arrives within
            // 100 ms it returns to 536936448.
            case 537920000:
                if (event == 256) {
                    mainFsm.transitionTo(537985280, arg, obj);
                    return 1;
                }
                if (event == 512) {
                    mainFsm.transitionTo(539033600, arg, obj);
                    return 1;
                }
                if (event == 1024) {
                    mainFsm.transitionTo(539099136, arg, obj);
                    return 1;
                }
                if (event == 2048) {
                    mainFsm.transitionTo(538120448, arg, obj);
                    return 1;
                }
                switch (event) {
                    case EVENT_ENTER:
                        mainFsm.startTimeout(100L);
                        break;
                    case EVENT_EXIT:
                        mainFsm.stopTimeout();
                        break;
                    case EVENT_TIMEOUT:
                        mainFsm.transitionTo(536936448);
                        return 1;
                    default:
                        break;
                }
                return 0;
            // State 537985024 spans a whole print. A cancel with bit 0x100 (256) fails it with
            // Cancelled; 8 or 3145728 fail it and lead to 16777216; losing this device fails it
            // with Other. Entry sets Printing and takes the wake lock, and fails at once toward
            // 16777216 for the software versions and model names in the condition. Exit reports
            // Failed if no final event came first, defers the wake lock release 15 s and clears
            // the job.
            case 537985024:
                if (event != 2) {
                    if (event == 8 || event == 3145728) {
                        failWithError(ErrorCode.Cancelled, event);
                        return 1;
                    }
                    if (event == 9437184) {
                        if (isCurrentDevice(obj)) {
                            failWithError(ErrorCode.Other, event);
                        }
                        return 1;
                    }
                    switch (event) {
                        case EVENT_ENTER:
                            setState(PrinterState.Printing);
                            acquireWakeLock();
                            if (!params.softwareVersion.equals("2.4") && !params.softwareVersion.equals("2.5")
                                    && !StringUtils.normalize(params.modelName).startsWith("MP58L-")
                                    && params.modelName.indexOf("-2018") <= 0) {
                                break;
                            }
                            failWithError(ErrorCode.Cancelled, 8);
                            break;
                        case EVENT_EXIT:
                            notifyCurrent(EventType.Failed, currentData);
                            releaseWakeLock(false);
                            currentData = null;
                            currentJob = null;
                            remainingJob = null;
                            copies = 0;
                            break;
                        default:
                            break;
                    }
                } else if ((arg & 0x100) != 0) {
                    failWithError(ErrorCode.Cancelled, event);
                    return 1;
                }
                return 0;
            // State 537985280 starts a print: it encodes a Bitmap with BitmapEncoder or a
            // PrintContent with PageEncoder, reports Start and Connected, reads the copy count and
            // sends a status query with a 5 s timeout. Any other data, an empty job, a job with no
            // first chunk or a failed query fail the print with Other.
            case 537985280: {
                if (event != 268435456) {
                    switch (event) {
                        case EVENT_ENTER:
                            if (obj instanceof BitmapRequest) {
                                BitmapRequest request = (BitmapRequest) obj;
                                activeCallback = request.callback;
                                currentData = request.data;
                                Bundle options = request.bundle;
                                notifyCurrent(EventType.Start, currentData);
                                DeviceInfo device = connectedDevice;
                                onPrintProgress(device, currentData, ProgressState.Connected, device);
                                if (currentData instanceof Bitmap) {
                                    BitmapEncoder encoder = new BitmapEncoder(printerInfo, params);
                                    encoder.addBitmap((Bitmap) currentData, options);
                                    currentJob = encoder.build();
                                } else if (!(currentData instanceof PrintContent)) {
                                    currentJob = null;
                                } else {
                                    currentJob = new PageEncoder((PrintContent) currentData, options).build();
                                }
                                if (currentJob != null && !currentJob.isEmpty()) {
                                    remainingJob = currentJob.firstChunk();
                                    if (remainingJob != null) {
                                        copies = options == null ? 1 : options.getInt("PRINT_COPIES", 1);
                                        if (copies <= 0) {
                                            copies = 1;
                                        }
                                        copyIndex = -1;
                                        if (queryStatus(false)) {
                                            mainFsm.startTimeout(5000L);
                                            break;
                                        }
                                    }
                                }
                            }
                            failWithError(ErrorCode.Other, 0);
                            break;
                        case EVENT_EXIT:
                            mainFsm.stopTimeout();
                            mainFsm.cancelTick();
                            break;
                        case EVENT_TIMEOUT:
                            failWithError(ErrorCode.Timeout, 0);
                            return 1;
                        case EVENT_TICK:
                            // The tick comes 5 s after the first waiting status; it fails the
                            // print with the mapped error, or with Other when the latest status is
                            // no error.
                            if (!handleErrorCode(lastStatus)) {
                                failWithError(ErrorCode.Other, 0);
                            }
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                // Statuses 30, 33 and 39 (VolTooLow, TphTooHot, TphTooCold) are waited out: a new
                // query, a fresh 5 s timeout and one 5 s tick that later replies do not push back.
                // An error status fails the print; anything else moves to the buffer wait in
                // 537989632.
                byte status = lastStatus;
                if (status != 30 && status != 33 && status != 39) {
                    if (!handleErrorCode(status)) {
                        mainFsm.transitionTo(537989632);
                    }
                } else if (!queryStatus(false)) {
                    failWithError(ErrorCode.Other, 0);
                } else {
                    mainFsm.startTimeout(5000L);
                    if (!mainFsm.isTickScheduled()) {
                        mainFsm.scheduleTick(5000L);
                    }
                }
                return 1;
            }
            // State 537989376 writes chunks while the budget allows. Over a socket each write
            // schedules the next tick at once; over BLE the next waits for event 10485760, whose
            // nonzero arg schedules it and zero fails the print. A chunk that does not fit moves
            // to 537989632; no chunk left moves to 537993472. Example: a budget of 10000 and
            // chunks of 4000 give two writes, leave 2000, then a buffer wait.
            case 537989376:
                switch (event) {
                    case 10485760:
                        if (arg != 0) {
                            mainFsm.scheduleTick(0L);
                        } else {
                            failWithError(ErrorCode.Other, 0);
                        }
                        return 1;
                    case EVENT_ENTER:
                    case EVENT_TICK: {
                        CommandPackage.Chunk chunk = remainingJob;
                        if (chunk == null) {
                            mainFsm.transitionTo(537993472);
                            return 1;
                        }
                        if (bufferBudget >= chunk.size()) {
                            // First chunk of a copy: copyIndex turns from -n to n and StartCopy is
                            // reported with n.
                            if (copyIndex < 0) {
                                copyIndex = -copyIndex;
                                onPrintProgress(connectedDevice, currentData, ProgressState.StartCopy, copyIndex);
                            }
                            if (!writePackage(remainingJob)) {
                                failWithError(ErrorCode.Other, 0);
                                return 1;
                            }
                            bufferBudget -= remainingJob.size();
                            remainingJob = remainingJob.next();
                            if (transport == null) {
                                mainFsm.scheduleTick(0L);
                            }
                            return 1;
                        }
                        mainFsm.transitionTo(537989632);
                        return 1;
                    }
                    case EVENT_EXIT:
                        mainFsm.cancelTick();
                        break;
                    default:
                        break;
                }
                return 0;
            // State 537989632 waits for buffer room. Its tick sends a status query, repeated every
            // 1.3 s; each 268435456 from a reply rechecks: with fast write the budget becomes
            // 50000, a fitting chunk returns to the writer, and otherwise polling restarts at 100
            // ms with a 5 s timeout that fails the print with Timeout.
            case 537989632:
                if (event != 268435456) {
                    switch (event) {
                        case EVENT_ENTER:
                            break;
                        case EVENT_EXIT:
                            mainFsm.stopTimeout();
                            mainFsm.cancelTick();
                            return 0;
                        case EVENT_TIMEOUT:
                            failWithError(ErrorCode.Timeout, 0);
                            return 1;
                        case EVENT_TICK:
                            if (!queryStatus(false)) {
                                failWithError(ErrorCode.Other, 0);
                            } else {
                                mainFsm.scheduleTick(1300L);
                            }
                            return 1;
                        default:
                            return 0;
                    }
                }
                if (usesFastWrite()) {
                    bufferBudget = 50000;
                }
                // Every path into this state has a chunk left, so remainingJob is set here.
                if (bufferBudget >= remainingJob.size()) {
                    mainFsm.transitionTo(537989376);
                } else {
                    mainFsm.scheduleTick(100L);
                    mainFsm.startTimeout(5000L);
                }
                return 0;
            // State 537993472 follows the last chunk of a copy: entry reports Info and DataEnded,
            // then polls status every 1.3 s from 100 ms on, with a 5 s timeout that fails the
            // print.
            case 537993472: {
                if (event != 268435456) {
                    switch (event) {
                        case EVENT_ENTER:
                            notifyCurrent(EventType.Info, currentData);
                            onPrintProgress(connectedDevice, currentData, ProgressState.DataEnded, copyIndex);
                            mainFsm.scheduleTick(100L);
                            mainFsm.startTimeout(5000L);
                            break;
                        case EVENT_EXIT:
                            mainFsm.stopTimeout();
                            mainFsm.cancelTick();
                            mainFsm.cancelAlarm();
                            break;
                        case EVENT_TIMEOUT:
                            failWithError(ErrorCode.Timeout, 0);
                            return 1;
                        case EVENT_TICK:
                            if (!queryStatus(false)) {
                                failWithError(ErrorCode.Other, 0);
                            } else {
                                mainFsm.scheduleTick(1300L);
                            }
                            return 1;
                        case EVENT_ALARM:
                            if (copyIndex >= copies) {
                                notifyCurrent(EventType.Success, currentData);
                                onPrintProgress(connectedDevice, currentData, ProgressState.Success, copyIndex);
                                mainFsm.transitionTo(536936448);
                            } else if (!handleErrorCode(lastStatus)) {
                                failWithError(ErrorCode.Other, 0);
                            }
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                byte status = lastStatus;
                // Statuses 1 and 2 keep polling every 200 ms with no timeout and drop any armed
                // alarm.
                if (status != 1 && status != 2) {
                    if (status != 30 && status != 33 && status != 39) {
                        if (!handleErrorCode(status)) {
                            // The copy finished. Success goes to the request callback, which
                            // notifyCurrent then drops, so later copies reach only the listener's
                            // progress. With all copies done, the next parked bitmap print is
                            // resent and 537920000 takes it, or the machine returns to 536936448;
                            // otherwise the chunks restart and copyIndex becomes -(n + 1) for the
                            // next copy.
                            notifyCurrent(EventType.Success, currentData);
                            onPrintProgress(connectedDevice, currentData, ProgressState.Success, copyIndex);
                            if (copyIndex >= copies) {
                                if (resendMessages(256, false) <= 0) {
                                    mainFsm.transitionTo(536936448);
                                    return 1;
                                }
                                mainFsm.transitionTo(537920000);
                            } else {
                                remainingJob = currentJob.firstChunk();
                                if (remainingJob == null) {
                                    failWithError(ErrorCode.Other, 0);
                                    return 1;
                                }
                                copyIndex = -(copyIndex + 1);
                                mainFsm.transitionTo(537989632);
                            }
                        }
                    } else {
                        // The 10 s alarm is armed only once, so repeated transient statuses do not
                        // push it back. When it fires (EVENT_ALARM), the job succeeds only if all
                        // copies are done.
                        mainFsm.stopTimeout();
                        mainFsm.scheduleTick(200L);
                        if (!mainFsm.isAlarmScheduled()) {
                            mainFsm.scheduleAlarm(10000L);
                        }
                    }
                } else {
                    mainFsm.stopTimeout();
                    mainFsm.scheduleTick(200L);
                    mainFsm.cancelAlarm();
                }
                return 1;
            }
            // State 538116096 spans a raw data send: entry sets Working and takes the wake lock. A
            // cancel with bit 0x800 (2048) ends it Cancelled in 536936448; 8 or 3145728 end it
            // Cancelled in 16777216; a 9437184 reports Failed only for this device but goes to
            // 33554432 either way. Exit reports Failed if no final event came and clears the job.
            case 538116096:
                if (event != 2) {
                    if (event == 8 || event == 3145728) {
                        notifyCurrent(EventType.Cancelled, currentJob);
                        onSendDataProgress(currentJob, EventType.Cancelled);
                        mainFsm.transitionTo(16777216);
                        return 1;
                    }
                    if (event == 9437184) {
                        if (isCurrentDevice(obj)) {
                            notifyCurrent(EventType.Failed, currentJob);
                            onSendDataProgress(currentJob, EventType.Failed);
                        }
                        mainFsm.transitionTo(33554432);
                        return 1;
                    }
                    switch (event) {
                        case EVENT_ENTER:
                            setState(PrinterState.Working);
                            acquireWakeLock();
                            break;
                        case EVENT_EXIT:
                            notifyCurrent(EventType.Failed, currentJob);
                            releaseWakeLock(false);
                            currentJob = null;
                            remainingJob = null;
                            break;
                        default:
                            break;
                    }
                } else if ((arg & 0x800) != 0) {
                    notifyCurrent(EventType.Cancelled, currentJob);
                    onSendDataProgress(currentJob, EventType.Cancelled);
                    mainFsm.transitionTo(536936448);
                    return 1;
                }
                return 0;
            // State 538120448 writes data chunks. Entry takes the job from a PrintRequest and
            // ticks at once; each tick writes one chunk when the budget allows, reporting Start
            // before the first, and goes on as the print writer does over socket or BLE (event
            // 10485760). Once written, a plain callback gets Success; a DataCallback waits in
            // 538120960 for the printer's reply.
            case 538120448:
                switch (event) {
                    case 10485760:
                        if (arg != 0) {
                            mainFsm.scheduleTick(0L);
                        } else {
                            notifyCurrent(EventType.Failed, currentJob);
                            onSendDataProgress(currentJob, EventType.Failed);
                            mainFsm.transitionTo(536936448);
                        }
                        return 1;
                    case EVENT_ENTER:
                        if (obj instanceof PrintRequest) {
                            PrintRequest request = (PrintRequest) obj;
                            activeCallback = request.callback;
                            currentJob = (CommandPackage.Job) request.data;
                            remainingJob = currentJob.firstChunk();
                        } else if (remainingJob == null) {
                            // Only a job not under way is dropped. Back from the buffer wait in
                            // 538120704, the job goes on from the chunk that waited.
                            currentJob = null;
                        }
                        if (remainingJob == null) {
                            mainFsm.transitionTo(536936448);
                            break;
                        }
                        mainFsm.scheduleTick(0L);
                        break;
                    case EVENT_EXIT:
                        mainFsm.cancelTick();
                        break;
                    case EVENT_TICK: {
                        CommandPackage.Chunk chunk = remainingJob;
                        if (chunk == null) {
                            notifyCurrent(EventType.Info, currentJob);
                            if (!(activeCallback instanceof PrinterModel.DataCallback)) {
                                notifyCurrent(EventType.Success, currentJob);
                                onSendDataProgress(currentJob, EventType.Success);
                                mainFsm.transitionTo(536936448);
                                return 1;
                            }
                            mainFsm.transitionTo(538120960);
                            return 1;
                        }
                        if (bufferBudget >= chunk.size()) {
                            if (remainingJob == currentJob.firstChunk()) {
                                notifyCurrent(EventType.Start, currentJob);
                                onSendDataProgress(currentJob, EventType.Start);
                            }
                            if (writePackage(remainingJob)) {
                                bufferBudget -= remainingJob.size();
                                remainingJob = remainingJob.next();
                                if (transport == null) {
                                    mainFsm.scheduleTick(0L);
                                }
                                return 1;
                            }
                            notifyCurrent(EventType.Failed, currentJob);
                            onSendDataProgress(currentJob, EventType.Failed);
                            mainFsm.transitionTo(536936448);
                            return 1;
                        }
                        mainFsm.transitionTo(538120704);
                        return 1;
                    }
                    default:
                        break;
                }
                return 0;
            // State 538120704 waits for buffer room during a data send. Its tick sends 119 alone,
            // repeated every 1.3 s; the 268435456 from the reply rechecks the budget, 50000 with
            // fast write, and returns to the writer when the chunk fits, otherwise polls from 100
            // ms with a 60 s timeout.
            case 538120704:
                if (event != 268435456) {
                    switch (event) {
                        case EVENT_ENTER:
                            break;
                        case EVENT_EXIT:
                            mainFsm.stopTimeout();
                            mainFsm.cancelTick();
                            return 0;
                        case EVENT_TIMEOUT:
                            notifyCurrent(EventType.Timeout, currentJob);
                            onSendDataProgress(currentJob, EventType.Timeout);
                            mainFsm.transitionTo(536936448);
                            return 1;
                        case EVENT_TICK: {
                            CommandPackage query = new CommandPackage();
                            if (!query.add((byte) 119) || !writePackage(query)) {
                                notifyCurrent(EventType.Failed, currentJob);
                                onSendDataProgress(currentJob, EventType.Failed);
                                mainFsm.transitionTo(536936448);
                            } else {
                                mainFsm.scheduleTick(1300L);
                            }
                            return 1;
                        }
                        default:
                            return 0;
                    }
                }
                if (usesFastWrite()) {
                    bufferBudget = 50000;
                }
                if (bufferBudget >= remainingJob.size()) {
                    mainFsm.transitionTo(538120448);
                } else {
                    mainFsm.scheduleTick(100L);
                    mainFsm.startTimeout(60000L);
                }
                return 1;
            // State 538120960 waits up to 5 s for the reply a DataCallback expects; on timeout it
            // reports Timeout and returns to 536936448.
            case 538120960: {
                if (event != 536870912) {
                    switch (event) {
                        case EVENT_ENTER:
                            mainFsm.startTimeout(5000L);
                            break;
                        case EVENT_EXIT:
                            mainFsm.stopTimeout();
                            break;
                        case EVENT_TIMEOUT:
                            notifyCurrent(EventType.Timeout, currentJob);
                            onSendDataProgress(currentJob, EventType.Timeout);
                            mainFsm.transitionTo(536936448);
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                // readPackage is set by handleMessage just before this 536870912 dispatch.
                // The -128 probe reply is not the awaited answer. Any other package ends the send
                // and passes its payload to the DataCallback.
                if (readPackage.command != -128) {
                    if (activeCallback instanceof PrinterModel.DataCallback) {
                        ((PrinterModel.DataCallback) activeCallback).onData(readPackage.payload());
                    }
                    notifyCurrent(EventType.Success, currentJob);
                    onSendDataProgress(currentJob, EventType.Success);
                    mainFsm.transitionTo(536936448);
                }
                return 1;
            }
            case 539033600:
                return handleRefreshCommand(event, arg);
            // State 539099136 writes the bundle's settings in one package, waits for the 268435456
            // from its closing 119, reports Success and moves to 539033600 to read the values
            // back. A cancel, a disconnect, loss of this device and a 5 s timeout end it with
            // their own reports.
            case 539099136:
                if (event != 2) {
                    if (event == 8 || event == 3145728) {
                        notifyCurrent(EventType.Cancelled, currentBundle);
                        onSetParamProgress(connectedDevice, EventType.Cancelled);
                        mainFsm.transitionTo(16777216);
                        return 1;
                    }
                    if (event == 9437184) {
                        if (isCurrentDevice(obj)) {
                            notifyCurrent(EventType.Failed, currentBundle);
                            onSetParamProgress(connectedDevice, EventType.Failed);
                        }
                        mainFsm.transitionTo(33554432);
                        return 1;
                    }
                    if (event == 268435456) {
                        notifyCurrent(EventType.Success, currentBundle);
                        onSetParamProgress(connectedDevice, EventType.Success);
                        mainFsm.transitionTo(539033600);
                        return 1;
                    }
                    switch (event) {
                        case EVENT_ENTER:
                            if (obj instanceof ParamRequest) {
                                ParamRequest request = (ParamRequest) obj;
                                activeCallback = request.callback;
                                currentBundle = (Bundle) request.data;
                                Bundle settings = currentBundle;
                                CommandPackage pkg = new CommandPackage();
                                boolean written = false;
                                // Each key is optional: a missing key reads as -1 and its command
                                // is left out. Values are cast to a byte or short, so larger
                                // numbers lose their high bits.
                                int density = settings.getInt("PRINT_DENSITY", -1);
                                if (density < 0 || pkg.add((byte) 67, (byte) density)) {
                                    int speed = settings.getInt("PRINT_SPEED", -1);
                                    if (speed < 0 || pkg.add((byte) 68, (byte) speed)) {
                                        int gapType = settings.getInt("GAP_TYPE", -1);
                                        if (gapType < 0 || pkg.add((byte) 66, (byte) gapType)) {
                                            // GAP_LENGTH_01MM takes priority; GAP_LENGTH_PX is
                                            // scaled by 2540 / dpi with integer division, so 24 px
                                            // at 203 dpi gives 24 * 2540 / 203 = 300.
                                            int gapLength = settings.getInt("GAP_LENGTH_01MM", -1);
                                            if (gapLength < 0) {
                                                gapLength = settings.getInt("GAP_LENGTH_PX", -1);
                                                if (gapLength >= 0) {
                                                    gapLength = gapLength * 2540 / params.dpi;
                                                }
                                            }
                                            boolean gapWritten = true;
                                            if (gapLength >= 0) {
                                                // Values up to 16383 go as a 2-byte word; larger
                                                // ones are capped at 4194303 and sent as 3 bytes
                                                // with the top two bits of the first set. Example:
                                                // 20000 is 0x004E20 and goes as 0xC0, 0x4E, 0x20.
                                                if (gapLength > 16383) {
                                                    int clamped = Math.min(gapLength, 4194303);
                                                    gapWritten = pkg.add((byte) 69,
                                                            new byte[]{(byte) (clamped >>> 16 | 0xc0), (byte) (clamped >>> 8), (byte) clamped});
                                                } else {
                                                    gapWritten = pkg.add((byte) 69, (short) gapLength, true);
                                                }
                                            }
                                            if (gapWritten) {
                                                int motorMode = settings.getInt("MOTOR_MODE", -1);
                                                if (motorMode < 0 || pkg.add((byte) 71, (byte) motorMode)) {
                                                    int autoPowerOff = settings.getInt("AUTO_POWEROFF", -1);
                                                    if (autoPowerOff < 0 || pkg.add((byte) 72, (short) autoPowerOff, true)) {
                                                        int language = settings.getInt("LANGUAGE", -1);
                                                        // 79 is added for every model except type 16, and
                                                        // 119 closes every written package so its reply ends
                                                        // the wait.
                                                        if ((language < 0 || pkg.add((byte) 73, (byte) language))
                                                                && (printerInfo.modelType == 16 || pkg.add((byte) 79))
                                                                && pkg.add((byte) 119)) {
                                                            written = writePackage(pkg);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (written) {
                                    setState(PrinterState.Working);
                                    acquireWakeLock();
                                    notifyCurrent(EventType.Start, currentBundle);
                                    onSetParamProgress(connectedDevice, EventType.Start);
                                    mainFsm.startTimeout(5000L);
                                    break;
                                }
                                notifyCurrent(EventType.Failed, currentBundle);
                                onSetParamProgress(connectedDevice, EventType.Failed);
                            }
                            mainFsm.transitionTo(536936448);
                            break;
                        case EVENT_EXIT:
                            notifyCurrent(EventType.Failed, currentBundle);
                            releaseWakeLock(false);
                            mainFsm.stopTimeout();
                            currentBundle = null;
                            break;
                        case EVENT_TIMEOUT:
                            notifyCurrent(EventType.Timeout, currentBundle);
                            onSetParamProgress(connectedDevice, EventType.Timeout);
                            mainFsm.transitionTo(536936448);
                            return 1;
                        default:
                            break;
                    }
                } else {
                    // When the cancel message carries a request, its callback hears Cancelled
                    // first. Bit 0x400 (1024) reports this write Cancelled and returns without
                    // changing state; bit 0x800 with a PrintRequest reports that data send
                    // Cancelled.
                    if (obj instanceof Request) {
                        Request request = (Request) obj;
                        OperationCallback requestCallback = request.callback;
                        if (requestCallback != null) {
                            requestCallback.onEvent(EventType.Cancelled, request.data);
                        }
                    }
                    if ((arg & 0x400) != 0) {
                        notifyCurrent(EventType.Cancelled, currentBundle);
                        onSetParamProgress(connectedDevice, EventType.Cancelled);
                        return 1;
                    }
                    if ((arg & 0x800) != 0 && obj instanceof PrintRequest) {
                        onSendDataProgress((CommandPackage.Job) ((PrintRequest) obj).data, EventType.Cancelled);
                        return 1;
                    }
                }
                return 0;
            default:
                return 0;
        }
        return 3;
    }

    /**
     * Snapshot of the committed params; values that replies have filled in but syncParams has not
     * committed are not included.
     */
    @Override
    public PrinterModel.PrinterInfo getPrinterInfo() {
        PrinterApi.PrinterParams current = getParams();
        return new PrinterModel.PrinterInfo(current.deviceType, current.modelName, current.softwareVersion, current.hardwareVersion,
                current.address, current.connectType, current.dpi, current.printWidth, current.deviceId, current.seriesName,
                current.displayName, current.mediaStatus, current.supportFlags, current.capabilityFlags);
    }

    /**
     * Like createDiscoveredPrinter but from an address: findDevice reuses the connected or target
     * object, and the result is kept only if its name is supported and, for BLE, the phone has
     * BLE.
     */
    protected final PrinterApi.DiscoveredPrinter createDiscoveredByAddress(String address, Integer rssi) {
        DeviceInfo device = findDevice(null, address);
        if (device == null) {
            return null;
        }
        if (!BluetoothUtils.isSupportedName(device.name)) {
            return null;
        }
        if (device.type == ConnectionType.BLE && !SystemEnv.hasBle()) {
            return null;
        }
        return new PrinterApi.DiscoveredPrinter(device, device.type, rssi);
    }

    protected final void onBondStateChanged(BluetoothDevice device, int bondState) {
        // An unbond is offered to both machines, and the progress info is sent only if one of them
        // took it. 10000 is passed to the bond machine as 7340032.
        if (bondState != 10000) {
            PrinterModel.ProgressInfoType info;
            switch (bondState) {
                case BluetoothDevice.BOND_NONE: {
                    boolean handled = mainFsm.dispatch(6291456, 0, device) != 0;
                    if (bondFsm.dispatch(6291456, 0, device) != 0 || handled) {
                        info = PrinterModel.ProgressInfoType.DeviceUnbonded;
                        break;
                    }
                    return;
                }
                case BluetoothDevice.BOND_BONDING:
                    if (bondFsm.dispatch(4194304, 0, device) != 0) {
                        info = PrinterModel.ProgressInfoType.DeviceBonding;
                        break;
                    }
                    return;
                case BluetoothDevice.BOND_BONDED:
                    if (bondFsm.dispatch(5242880, 0, device) != 0) {
                        info = PrinterModel.ProgressInfoType.DeviceBonded;
                        break;
                    }
                    return;
                default:
                    return;
            }
            // findDevice passes the connected or target object when the address matches.
            onProgressInfo(info, findDevice(device.getName(), BluetoothUtils.getAddress(device)));
            return;
        }
        bondFsm.dispatch(7340032, 0, device);
    }

    /**
     * Only the current reader's loss closes the link, and disconnectAll then posts 9437184 for the
     * states.
     */
    protected final void onReaderDisconnect(PackageReader reader) {
        if (isActiveReader(reader)) {
            disconnectAll();
        }
    }

    protected final void onReaderData(PackageReader reader, DataPackage pkg) {
        if (isActiveReader(reader)) {
            handleReadPackage(pkg);
        }
    }

    protected final void onReaderReady(PackageReader reader, String unused) {
        isActiveReader(reader);
    }

    /**
     * Applies one reply by command byte to pendingParams, lastStatus or bufferBudget, then posts
     * 536870912 with the package for the states that wait on raw replies. The 119 reply returns
     * before that and posts 268435456 instead; long 120 replies, and 112 for model type 16, post
     * 268435456 as well.
     */
    protected final void handleReadPackage(DataPackage pkg) {
        DataPackage.Reader reader = pkg.reader();
        switch (pkg.command) {
            case -128:
                // A reply byte of -127 switches DataPackage to the extended start char for later
                // packages.
                if (reader.readByte() == -127) {
                    DataPackage.useExtendedStartChar();
                    if (LOG.isTraceEnabled()) {
                        LOG.debug("This printer supported command package start char is "
                                + Hex.toHex(DataPackage.startChar, true, DataUtils.HexPrefix.WithOx));
                    }
                }
                break;
            case 82:
                pendingParams.setRuntimeInfo(reader.readRemaining());
                break;
            case 87:
                pendingParams.setConfigInfo(reader.readRemaining());
                break;
            case 89:
                pendingParams.setMediaInfo(reader.readRemaining());
                break;
            case 117:
                pendingParams.deviceId = reader.readString();
                break;
            case -125:
                pendingParams.mediaStatus = reader.readByte() & 0xff;
                break;
            case -124:
                pendingParams.supportFlags = reader.readInt();
                // Without a second int, capability flags come from bits 4 and 5 of supportFlags
                // plus bit 0: supportFlags 0x3A gives 0x31.
                if (reader.remaining() >= 4) {
                    pendingParams.capabilityFlags = reader.readInt();
                } else {
                    pendingParams.capabilityFlags = pendingParams.supportFlags & 0x30 | 1;
                }
                break;
            case 124:
                pendingParams.hardwareVersion = reader.readString();
                break;
            case 125:
                applyAddressPackage(pkg);
                break;
            case 66:
                pendingParams.gapType = reader.readByte() & 0xff;
                break;
            case 67:
                pendingParams.printDensity = reader.readByte() & 0xff;
                break;
            case 68:
                pendingParams.printSpeed = reader.readByte() & 0xff;
                break;
            case 69:
                pendingParams.gapLength = reader.readWord();
                break;
            case 71:
                pendingParams.motorMode = reader.readByte() & 0xff;
                break;
            case 72:
                pendingParams.autoPowerOff = reader.readWord();
                break;
            case 73:
                pendingParams.language = reader.readByte() & 0xff;
                break;
            case 112:
                // The status byte is kept in lastStatus for handleErrorCode and the print states.
                // Values up to 11 are not errors.
                lastStatus = reader.readByte();
                // Model type 16 is never asked for 119 (see queryStatus), so the status reply
                // alone has to produce the 268435456 that the waiting states expect.
                if (printerInfo.modelType == 16) {
                    sendMessage(268435456);
                }
                break;
            case 113:
                pendingParams.dpi = reader.readShort();
                printerInfo.dpi = pendingParams.dpi;
                break;
            case 114:
                pendingParams.printWidth = reader.readShort();
                break;
            case 119:
                // The reply word counts 500-byte units. A word of 20 gives a budget of 10000
                // bytes. bufferBudget holds this budget, and the send loops subtract each chunk
                // they write from it.
                bufferBudget = (reader.readWord() & 0xffff) * 500;
                // Nonzero bytes at index 1 or 2 are logged as an error; the budget is taken from
                // the word either way.
                if (LOG.isErrorEnabled() && (pkg.length() >= 2 && pkg.data[1] != 0
                        || pkg.length() >= 3 && pkg.data[2] != 0)) {
                    LOG.error("CMD_BUFFER_SIZE with ERROR: " + DataUtils.toHexString(pkg.data));
                }
                sendMessage(268435456);
                return;
            case 120:
                // Replies longer than 10 bytes carry the full device info and post 268435456 even
                // when parsing throws; shorter ones only set deviceType and post nothing extra.
                if (pkg.length() > 10) {
                    try {
                        pendingParams.deviceType = reader.readByte() & 0xff;
                        reader.readWord();
                        int version = reader.readByte() & 0xff;
                        // Version 2 and later replies have 4-byte feature flags and two more
                        // status bytes; older ones have 2-byte flags, and those two values are set
                        // to 0.
                        if (version >= 2) {
                            pendingParams.featureFlags = reader.readInt();
                        } else {
                            pendingParams.featureFlags = reader.readShort();
                        }
                        String charset;
                        // Bit 1 of featureFlags selects GBK for the strings that follow; otherwise
                        // UTF-8.
                        if ((pendingParams.featureFlags & 2) != 0) {
                            charset = "GBK";
                        } else {
                            charset = "UTF-8";
                        }
                        // Bits 16 to 31 of this int give protocolVersion and bits 8 to 15
                        // modelType; bits 0 to 7 are not used.
                        Hex model = new Hex(reader.readInt());
                        printerInfo.protocolVersion = (short) (model.value >>> 16);
                        printerInfo.modelType = (byte) (model.value >>> 8);
                        pendingParams.deviceId = reader.readString(charset);
                        pendingParams.modelName = reader.readString(charset);
                        pendingParams.connectType = reader.readByte();
                        pendingParams.address = StringUtils.bytesToAddress(reader.readBytes(6));
                        pendingParams.dpi = reader.readShort() & 0xffff;
                        printerInfo.dpi = pendingParams.dpi;
                        pendingParams.printWidth = 0xffff & reader.readShort();
                        String versionText = Hex.toHex(reader.readByte(), true);
                        // The hex text of one byte is split after its first character, so hex text
                        // "25" gives "2.5".
                        pendingParams.softwareVersion = versionText.substring(0, 1) + "." + versionText.substring(1);
                        pendingParams.hardwareVersion = reader.readString(charset);
                        pendingParams.deviceStatus = reader.readByte() & 0xff;
                        if (version >= 2) {
                            pendingParams.extendedStatus = reader.readByte() & 0xff;
                            pendingParams.extendedMode = reader.readByte() & 0xff;
                        } else {
                            pendingParams.extendedStatus = 0;
                            pendingParams.extendedMode = 0;
                        }
                        // Capability flags get 0x400, 0x100 when bit 0 of featureFlags is set, and
                        // bits 4 to 7 of featureFlags, which also add 0x10 to supportFlags.
                        pendingParams.capabilityFlags = 0x400 | ((1 & pendingParams.featureFlags) != 0 ? 256 : 0);
                        if ((pendingParams.featureFlags & 0xf0) != 0) {
                            pendingParams.capabilityFlags |= pendingParams.featureFlags & 0xf0;
                            pendingParams.supportFlags |= 0x10;
                        }
                        // A dpi below 96 or a print width below 16 zeroes protocolVersion, as a
                        // parse error does.
                        if (!(pendingParams.dpi >= 96 && pendingParams.printWidth >= 16)) {
                            printerInfo.protocolVersion = 0;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        printerInfo.protocolVersion = 0;
                    }
                    sendMessage(268435456);
                } else {
                    pendingParams.deviceType = reader.readByte() & 0xff;
                }
                break;
            case 121: {
                // paramStep picks the field and then advances; a 121 reply with paramStep 0 or
                // above 3 changes nothing.
                if (paramStep == 1) {
                    pendingParams.modelName = reader.readString();
                } else if (paramStep == 2) {
                    pendingParams.seriesName = StringUtils.cleanText(reader.readString());
                } else if (paramStep == 3) {
                    pendingParams.displayName = StringUtils.cleanText(reader.readString());
                } else {
                    break;
                }
                paramStep++;
                break;
            }
            case 122: {
                String versionText = Hex.toHex(reader.readByte(), true);
                pendingParams.softwareVersion = versionText.substring(0, 1) + "." + versionText.substring(1);
                break;
            }
            default:
                break;
        }
        sendMessage(536870912, pkg);
    }

    /**
     * Failures and timeouts log at info level and other events at debug; only a
     * PrinterEventListener callback gets the event. Bond and parameter progress follow the same
     * pattern.
     */
    @Override
    public void onSendDataProgress(CommandPackage.Job job, EventType event) {
        if (LOG.isInfoEnabled()) {
            switch (event) {
                case Failed:
                case Timeout:
                    LOG.info("onSendDataProgress(%d, %s)", job.getId(), event);
                    break;
                default:
                    LOG.debug("onSendDataProgress(%d, %s)", job.getId(), event);
                    break;
            }
        }
        PrinterModel.PrinterCallback listener = getCallback();
        if (listener != null && listener instanceof PrinterApi.PrinterEventListener) {
            ((PrinterApi.PrinterEventListener) listener).onSendDataProgress(job, event);
        }
    }

    /**
     * A plain PrinterCallback does not get discovery events; they go to PrinterEventListener
     * callbacks only.
     */
    @Override
    public void onDeviceDiscovery(EventType event, Object data) {
        if (LOG.isInfoEnabled()) {
            LOG.debug("onDeviceDiscovery(%s, %s)", event, data);
        }
        PrinterModel.PrinterCallback listener = getCallback();
        if (listener != null && listener instanceof PrinterApi.PrinterEventListener) {
            ((PrinterApi.PrinterEventListener) listener).onDeviceDiscovery(event, data);
        }
    }

    @Override
    public void onBondProgress(DeviceInfo device, EventType event) {
        if (LOG.isInfoEnabled()) {
            switch (event) {
                case Failed:
                case Timeout:
                    LOG.info("onBondProgress(%s, %s)", device, event);
                    break;
                default:
                    LOG.debug("onBondProgress(%s, %s)", device, event);
                    break;
            }
        }
        PrinterModel.PrinterCallback listener = getCallback();
        if (listener != null && listener instanceof PrinterApi.PrinterEventListener) {
            ((PrinterApi.PrinterEventListener) listener).onBondProgress(device, event);
        }
    }

    /**
     * Reaches any callback, not only a PrinterEventListener.
     */
    @Override
    public void onPrinterDiscovery(DeviceInfo device, PrinterModel.PrinterInfo info) {
        if (LOG.isInfoEnabled()) {
            LOG.debug("onPrinterDiscovery(%s, %s)", device, info);
        }
        PrinterModel.PrinterCallback listener = getCallback();
        if (listener != null) {
            listener.onPrinterDiscovery(device, info);
        }
    }

    /**
     * The waiter is signalled before the callback runs, so waitForState wakes even when no
     * callback is set.
     */
    @Override
    public void onStateChange(DeviceInfo device, PrinterState newState) {
        if (LOG.isInfoEnabled()) {
            LOG.debug("onStateChange(%s, %s)", device, newState);
        }
        stateWaiter.signal();
        PrinterModel.PrinterCallback listener = getCallback();
        if (listener != null) {
            listener.onStateChange(device, newState);
        }
    }

    @Override
    public void onPrinterParamChanged(DeviceInfo device, PrinterApi.PrinterParams oldParams, PrinterApi.PrinterParams newParams) {
        if (LOG.isInfoEnabled()) {
            LOG.debug("onPrinterParamChanged(%s, %s, %s)", device, oldParams, newParams);
        }
        PrinterModel.PrinterCallback listener = getCallback();
        if (listener != null && listener instanceof PrinterApi.PrinterEventListener) {
            ((PrinterApi.PrinterEventListener) listener).onPrinterParamChanged(device, oldParams, newParams);
        }
    }

    /**
     * Failed progress logs at info level; any callback gets print progress.
     */
    @Override
    public void onPrintProgress(DeviceInfo device, Object data, ProgressState progress, Object extra) {
        if (LOG.isInfoEnabled()) {
            if (progress == ProgressState.Failed) {
                LOG.info("onPrintProgress(%s, %s, %s, %s)", device, data, progress, extra);
            } else {
                LOG.debug("onPrintProgress(%s, %s, %s, %s)", device, data, progress, extra);
            }
        }
        PrinterModel.PrinterCallback listener = getCallback();
        if (listener != null) {
            listener.onPrintProgress(device, data, progress, extra);
        }
    }

    @Override
    public void onProgressInfo(PrinterModel.ProgressInfoType type, Object data) {
        if (LOG.isInfoEnabled()) {
            LOG.debug("onProgressInfo(%s, %s)", type, data);
        }
        PrinterModel.PrinterCallback listener = getCallback();
        if (listener != null) {
            listener.onProgressInfo(type, data);
        }
    }

    /**
     * With releaseNow the lock is released at once. Otherwise the release is deferred 15 s through
     * one reused WakeLockReleaser; each call restarts the 15 s, and acquireWakeLock in between
     * cancels it. With no lock held it does nothing.
     */
    protected final void releaseWakeLock(boolean releaseNow) {
        synchronized (lock) {
            if (wakeLock != null) {
                if (wakeLockRelease != null) {
                    removeCallbacks(wakeLockRelease);
                }
                if (releaseNow) {
                    wakeLock.release();
                    wakeLock = null;
                    wakeLockRelease = null;
                } else {
                    if (wakeLockRelease == null) {
                        wakeLockRelease = new WakeLockReleaser(this);
                    }
                    postDelayed(wakeLockRelease, 15000L);
                }
            }
        }
    }

    /**
     * Falls back to the context from SystemEnv when none is given and fails if that is null too.
     * If the thread already runs, only context and callback are updated and true is returned;
     * otherwise it starts the thread and posts message 1, and a failed start runs onRelease and
     * returns false. This object given as callback is stored as null, since its on... methods
     * forward to the callback and would call themselves.
     */
    @Override
    public boolean init(Context context, PrinterModel.PrinterCallback callback) {
        if (context == null) {
            context = SystemEnv.getContext();
            if (context == null) {
                return false;
            }
        }
        if (askPermissions && context instanceof BaseActivity) {
            askPermissions = false;
            Permissions.request((BaseActivity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[]{PrinterConfig.storagePermissionText, PrinterConfig.locationPermissionText}, null);
        }
        synchronized (lock) {
            this.context = context.getApplicationContext();
            this.callback = callback == this ? null : callback;
        }
        if (isInitialized()) {
            return true;
        }
        if (!start(8)) {
            LOG.error("DzPrinter.init() start thread failed!");
            onRelease();
            return false;
        }
        LOG.debug("DzPrinter.init() success.");
        return sendMessage(1);
    }

    /**
     * Queues one bitmap as message 256; it needs initialization and a target from a connect call.
     * Returns whether the message was posted.
     */
    public boolean printBitmap(Bitmap bitmap, Bundle options, OperationCallback operationCallback) {
        if (bitmap == null) {
            return false;
        }
        synchronized (lock) {
            if (!isInitialized()) {
                return false;
            }
            if (targetDevice == null) {
                return false;
            }
        }
        return sendMessage(256, new BitmapRequest(bitmap, options, operationCallback));
    }

    @Override
    public boolean connect(DeviceInfo device) {
        return connectWith(device, null);
    }

    /**
     * Resolves the device into a request, records it as targetDevice and posts message 4. params
     * are replaced with fresh ones only for the first target or a new address, so connecting again
     * to the same printer keeps the last known values. Returns false when not initialized or when
     * no request can be built.
     */
    public boolean connectWith(DeviceInfo device, OperationCallback operationCallback) {
        if (!isInitialized()) {
            return false;
        }
        ConnectRequest request = buildConnectRequest(device, operationCallback);
        if (request == null) {
            return false;
        }
        DeviceInfo target = (DeviceInfo) request.data;
        synchronized (lock) {
            if (targetDevice == null || !target.matches(params.address)) {
                params = PrinterParamsFactory.create(target);
            }
            targetDevice = target;
        }
        if (LOG.isTraceEnabled()) {
            LOG.debug("DzPrinter.connect(" + target + ")");
        }
        return sendMessage(4, request);
    }

    /**
     * Polls getState in waits of at most 100 ms, waking early when stateWaiter is signalled; a
     * negative timeout waits without limit. Example: 4500 sets a deadline 4500 ms ahead; with 60
     * ms left the last wait is 60 ms, and once the deadline has passed it returns false.
     */
    public boolean waitForState(PrinterState expected, long timeout) {
        if (timeout >= 0L) {
            timeout += SystemClock.uptimeMillis();
        }
        while (expected != getState()) {
            long wait = 100L;
            if (timeout >= 0L) {
                long left = timeout - SystemClock.uptimeMillis();
                if (left < 0L) {
                    return false;
                }
                if (left == 0L) {
                    wait = 1L;
                } else if (left <= 100L) {
                    wait = left;
                }
            }
            stateWaiter.await(wait);
        }
        return true;
    }

    @Override
    public boolean print(PageSource source, Bundle options) {
        return printWithCallback(source, options, null);
    }

    /**
     * Each page becomes its own 256 message with the same options and callback. The first page
     * that cannot be queued ends the loop with false, and pages already queued stay queued; a
     * source with no pages gives false.
     */
    public boolean printWithCallback(PageSource source, Bundle options, OperationCallback operationCallback) {
        if (source == null) {
            return false;
        }
        synchronized (lock) {
            if (!isInitialized()) {
                return false;
            }
            if (targetDevice == null) {
                return false;
            }
        }
        List<Bitmap> pages = source.getPages();
        if (pages != null && pages.size() > 0) {
            for (Bitmap bitmap : pages) {
                if (!printBitmap(bitmap, options, operationCallback)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean connectAddress(String address) {
        return connectAddressWith(address, null);
    }

    public boolean connectAddressWith(String address, OperationCallback operationCallback) {
        return connectWith(BluetoothUtils.toDeviceInfo(address), operationCallback);
    }

    /**
     * Posts 65536 so bondFsm turns the adapter on and bonds with this address; state 268500992
     * does this through connectName for SPP connects.
     */
    public boolean connectNamed(String address, String pin) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        if (!isInitialized()) {
            return false;
        }
        return sendMessage(65536, new TargetDevice(address, pin));
    }

    // Handles an event in a state of the bonding and discovery state machine.
    protected final int dispatchBondEvent(int fsmState, int event, int arg, Object obj) {
        // The handled states are 16777216, 33554432 (adapter check), 50331648 (bonding) and
        // 134217728 (discovery); any other state returns 0.
        if (fsmState != 16777216) {
            if (fsmState != 33554432) {
                if (fsmState != 50331648) {
                    if (fsmState != 134217728) {
                        return 0;
                    }
                    // Cancels carrying bit 0x20000 or 0x40000 end discovery with Cancelled.
                    if (event == 2) {
                        if ((0x60000 & arg) == 0) {
                            return 0;
                        }
                        bondFsm.transitionTo(16777216, 0, EventType.Cancelled);
                        return 1;
                    }
                    if (event == 131072) {
                        return 1;
                    }
                    if (event == 3145728) {
                        bondFsm.transitionTo(16777216, 0, EventType.Cancelled);
                        return 1;
                    }
                    // 1073741824 starts the alternation for mode 3; once param is nonzero, repeats
                    // are ignored.
                    if (event == 1073741824) {
                        if (bondFsm.param == 0) {
                            bondFsm.param = 1;
                            bondFsm.scheduleTick(1L);
                        }
                        return 1;
                    }
                    switch (event) {
                        case EVENT_ENTER: {
                            activeCallback = pendingCallback;
                            pendingCallback = null;
                            bondFsm.param = 0;
                            bondFsm.scheduleTick(10L);
                            return 0;
                        }
                        case EVENT_EXIT:
                            bondFsm.stopTimeout();
                            bondFsm.cancelTick();
                            stopDiscovery(true);
                            stopDiscovery(false);
                            // The final result travels as obj of the move to 16777216, so both the
                            // listener and the discovery callback hear it.
                            if (obj instanceof EventType) {
                                EventType result = (EventType) obj;
                                onDeviceDiscovery(result, null);
                                notifyCurrent(result, null);
                            }
                            activeCallback = null;
                            return 0;
                        case EVENT_TIMEOUT:
                            bondFsm.transitionTo(16777216, 0, EventType.Timeout);
                            return 1;
                        case EVENT_TICK: {
                            // Alternation trace: step 1 stops the BLE scan and goes to 2 after 50
                            // ms; 2 starts classic discovery for 5 s; 3 stops it and goes to 4
                            // after 50 ms; 4 starts BLE for 2 s and returns to 1. The cycle runs
                            // until the 60 s timeout or a cancel.
                            int step = bondFsm.param;
                            if (step != 0) {
                                long delay;
                                if (step != 1) {
                                    if (step == 2) {
                                        startDiscovery(false);
                                        bondFsm.param = 3;
                                        delay = 5000L;
                                    } else if (step != 3) {
                                        if (step != 4) {
                                            return 1;
                                        }
                                        startDiscovery(true);
                                        bondFsm.param = 1;
                                        delay = 2000L;
                                    } else {
                                        stopDiscovery(false);
                                        bondFsm.param = 4;
                                        delay = 50L;
                                    }
                                } else {
                                    stopDiscovery(true);
                                    bondFsm.param = 2;
                                    delay = 50L;
                                }
                                bondFsm.scheduleTick(delay);
                            } else if (startDiscovery((discoveryMode & 3) != 1)) {
                                onDeviceDiscovery(EventType.Start, null);
                                notifyCurrent(EventType.Start, null);
                                bondFsm.startTimeout(60000L);
                                // Mode 3 (both kinds) then alternates them.
                                if ((discoveryMode & 3) == 3) {
                                    bondFsm.dispatch(1073741824);
                                }
                            } else {
                                bondFsm.transitionTo(16777216, 0, EventType.Failed);
                            }
                            return 1;
                        }
                        default:
                            if ((event & 0xf0000) == event) {
                                break;
                            }
                            return 0;
                    }
                } else {
                    if (event == 2) {
                        if ((0x10000 & arg) == 0) {
                            return 0;
                        }
                        bondFsm.transitionTo(16777216, 0, EventType.Cancelled);
                        return 1;
                    }
                    if (event != 65536) {
                        if (event == 1048576) {
                            return 1;
                        }
                        if (event == 3145728) {
                            bondFsm.transitionTo(16777216, 0, EventType.Cancelled);
                            return 1;
                        }
                        // A BONDING report for the target is acknowledged, so onBondStateChanged
                        // reports DeviceBonding.
                        if (event == 4194304) {
                            if (!(obj instanceof BluetoothDevice)) {
                                return 0;
                            }
                            BluetoothDevice device = (BluetoothDevice) obj;
                            if (!bondTarget.device.matches(device.getAddress())) {
                                return 0;
                            }
                            return 1;
                        }
                        // BOND_BONDED for the target finishes through BondCompleteTask after 100
                        // ms.
                        if (event == 5242880) {
                            if (obj instanceof BluetoothDevice) {
                                BluetoothDevice device = (BluetoothDevice) obj;
                                if (bondTarget.device.matches(device.getAddress())) {
                                    postDelayed(new BondCompleteTask(this), 100L);
                                    return 1;
                                }
                            }
                            return 0;
                        }
                        if (event == 6291456) {
                            if (obj instanceof BluetoothDevice) {
                                BluetoothDevice device = (BluetoothDevice) obj;
                                if (bondTarget.device.matches(device.getAddress())) {
                                    bondFsm.transitionTo(16777216, 0, EventType.Failed);
                                    return 1;
                                }
                            }
                            return 0;
                        }
                        // 7340032 comes from a bond state of 10000 in onBondStateChanged; for the
                        // target it schedules BondRetryTask after 100 ms.
                        if (event == 7340032) {
                            if (obj instanceof BluetoothDevice) {
                                BluetoothDevice device = (BluetoothDevice) obj;
                                if (bondTarget.device.matches(device.getAddress())) {
                                    postDelayed(new BondRetryTask(this, device), 100L);
                                    return 1;
                                }
                            }
                            return 0;
                        }
                        switch (event) {
                            case EVENT_ENTER:
                                bondFsm.scheduleTick(10L);
                                return 0;
                            case EVENT_EXIT:
                                bondFsm.stopTimeout();
                                bondFsm.cancelTick();
                                // The result goes to the bond listener and to mainFsm as 5242880,
                                // whose arg tells state 268500992 whether to go on connecting.
                                if (obj instanceof EventType) {
                                    EventType result = (EventType) obj;
                                    onBondProgress(bondTarget.device, result);
                                    mainFsm.post(5242880, arg, obj);
                                }
                                return 0;
                            case EVENT_TIMEOUT:
                                bondFsm.transitionTo(16777216, 0, EventType.Timeout);
                                return 1;
                            case EVENT_TICK: {
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                if (adapter != null) {
                                    BluetoothDevice device = BluetoothUtils.getRemoteDevice(adapter, bondTarget.device.address);
                                    if (device != null) {
                                        // A bond in progress is waited for up to 60 s, and a
                                        // device already bonded succeeds at once. Otherwise the
                                        // PIN from the target name is set before bonding starts.
                                        int deviceBondState = device.getBondState();
                                        if (deviceBondState == BluetoothDevice.BOND_BONDING) {
                                            bondFsm.startTimeout(60000L);
                                            return 1;
                                        }
                                        if (deviceBondState == BluetoothDevice.BOND_BONDED) {
                                            bondFsm.transitionTo(16777216, 1, EventType.Success2);
                                            return 1;
                                        }
                                        if (!TextUtils.isEmpty(bondTarget.name)) {
                                            BluetoothUtils.setPin(device, bondTarget.name);
                                        }
                                        if (BluetoothUtils.createBond(device)) {
                                            onBondProgress(bondTarget.device, EventType.Start);
                                            bondFsm.startTimeout(60000L);
                                            return 1;
                                        }
                                    }
                                }
                                // No adapter, no remote device or a refused createBond fail the
                                // bond.
                                bondFsm.transitionTo(16777216, 0, EventType.Failed);
                                return 1;
                            }
                            default:
                                if ((event & 0xf0000) == event) {
                                    break;
                                }
                                return 0;
                        }
                    } else {
                        // A second bond request for the same device is absorbed; one for another
                        // device cancels this bond below and is parked for state 16777216 to
                        // resend.
                        if (!(obj instanceof TargetDevice)) {
                            return 4;
                        }
                        if (((TargetDevice) obj).device.equals(bondTarget.device)) {
                            return 1;
                        }
                    }
                }
                // Reached when a request for other bond or discovery work arrives: the current
                // work ends Cancelled and the request is parked.
                bondFsm.transitionTo(16777216, 0, EventType.Cancelled);
                return 2;
            }
            // In state 33554432, param holds the state to enter once the adapter is on, and
            // 33554432 itself means the adapter was the only goal. Cancels and bond or discovery
            // events go to that next state's handler, or cancel when there is none.
            if (event != 2) {
                if (event != 2097152) {
                    switch (event) {
                        case EVENT_ENTER: {
                            bondFsm.param = arg;
                            bondFsm.scheduleTick(10L);
                            break;
                        }
                        case EVENT_EXIT:
                            bondFsm.stopTimeout();
                            bondFsm.cancelTick();
                            if (obj instanceof EventType) {
                                int next = bondFsm.param;
                                if (33554432 == next) {
                                    mainFsm.post(5242880, arg, obj);
                                    break;
                                }
                                // On exit with a result, the next state's exit handler runs as
                                // well, so a bond or discovery caller still hears the outcome.
                                dispatchBondEvent(next, EVENT_EXIT, arg, obj);
                            }
                            break;
                        case EVENT_TIMEOUT:
                            bondFsm.transitionTo(16777216, 0, EventType.Timeout);
                            return 1;
                        case EVENT_TICK: {
                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            if (adapter != null) {
                                // Classic discovery is cancelled first. An enabled adapter moves
                                // on at once; a disabled one is asked to enable, and the 2097152
                                // from onAdapterStateChange is awaited for up to 15 s.
                                BluetoothUtils.cancelDiscovery();
                                if (adapter.isEnabled()) {
                                    int next = bondFsm.param;
                                    if (33554432 == next) {
                                        bondFsm.transitionTo(16777216, 1, EventType.Success2);
                                        return 1;
                                    }
                                    bondFsm.transitionTo(next);
                                    return 1;
                                }
                                if (adapter.enable()) {
                                    bondFsm.startTimeout(15000L);
                                    return 1;
                                }
                            }
                            bondFsm.transitionTo(16777216, 0, EventType.Failed);
                            return 1;
                        }
                        default:
                            if ((event & 0xf0000) == event) {
                                int next = bondFsm.param;
                                if (33554432 == next) {
                                    bondFsm.transitionTo(16777216, 0, EventType.Cancelled);
                                    return 1;
                                }
                                return dispatchBondEvent(next, event, arg, obj);
                            }
                            break;
                    }
                    return 0;
                }
                int next = bondFsm.param;
                if (33554432 == next) {
                    bondFsm.transitionTo(16777216, 1, EventType.Success);
                } else {
                    bondFsm.transitionTo(next);
                }
                return 1;
            }
            int next = bondFsm.param;
            if (33554432 == next) {
                bondFsm.transitionTo(16777216, 0, EventType.Cancelled);
                return 1;
            }
            return dispatchBondEvent(next, event, arg, obj);
        }
        // Bond and discovery requests both pass through the adapter state first, with their own
        // state as next.
        switch (event) {
            case 65536:
                if (obj instanceof TargetDevice) {
                    bondTarget = (TargetDevice) obj;
                    bondFsm.transitionTo(33554432, 50331648);
                    return 1;
                }
                return 4;
            case 131072:
                discoveryMode = arg;
                pendingCallback = (OperationCallback) obj;
                bondFsm.transitionTo(33554432, 134217728);
                return 1;
            case EVENT_ENTER:
                bondTarget = null;
                bondFsm.scheduleTick(10L);
                break;
            case EVENT_EXIT:
                bondFsm.cancelTick();
                break;
            case EVENT_TICK:
                // The oldest parked bond or discovery request is resent on the entry tick.
                resendMessages(983040, false);
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * Message 2 removes parked messages whose what shares bits with arg and reports them
     * Cancelled, forwarding the cancel to bondFsm only when arg touches bond or discovery bits
     * (0xf0000); bond and discovery events go to bondFsm as they are. The result is 0 in every
     * case.
     */
    protected final int dispatchTargetEvent(int event, int arg, Object obj) {
        if (event != 2) {
            if ((0xf0000 & event) != event) {
                return 0;
            }
        } else {
            cancelMessages(arg, EventType.Cancelled);
            if ((0xf0000 & arg) == 0) {
                return 0;
            }
        }
        bondFsm.dispatch(event, arg, obj);
        return 0;
    }

    /**
     * 65300 is 0xFF14: it covers connects 4 and 16 and every operation in 0xff00, so queued work
     * and attempts are cancelled before 8 is posted; 8 is not in the mask.
     */
    @Override
    public void disconnect() {
        if (!isInitialized()) {
            return;
        }
        LOG.debug("DzPrinter.disconnect()");
        cancelOperation(65300);
        sendMessage(8);
    }

    /**
     * Start and Info leave the callback in place for more events; any other event is final and
     * drops it after delivery.
     */
    protected final void notifyCurrent(EventType event, Object data) {
        OperationCallback current = activeCallback;
        if (current != null) {
            current.onEvent(event, data);
            switch (event) {
                case Start:
                case Info:
                    break;
                default:
                    activeCallback = null;
                    break;
            }
        }
    }

    @Override
    public void onSetParamProgress(DeviceInfo device, EventType event) {
        if (LOG.isInfoEnabled()) {
            switch (event) {
                case Failed:
                case Timeout:
                    LOG.info("onSetParamProgress(%s, %s)", device, event);
                    break;
                default:
                    LOG.debug("onSetParamProgress(%s, %s)", device, event);
                    break;
            }
        }
        PrinterModel.PrinterCallback listener = getCallback();
        if (listener != null && listener instanceof PrinterApi.PrinterEventListener) {
            ((PrinterApi.PrinterEventListener) listener).onSetParamProgress(device, event);
        }
    }

    @Override
    protected final boolean handleMessage(Message message) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("handleMessage(0x%08X, %s)", message.what, message.toString());
        }
        // Message 2 takes all cancel bits gathered since the last one into arg1 and clears them.
        if (message.what == 2) {
            synchronized (lock) {
                message.arg1 |= pendingFlags;
                pendingFlags = 0;
            }
        } else if (message.what == 32) {
            Object obj = message.obj;
            if (obj instanceof Intent) {
                PrinterModel.PrinterInfo info = PrinterModel.PrinterInfo.fromIntent((Intent) obj);
                if (info != null) {
                    if (info.deviceType > 0 && info.deviceType <= 63) {
                        postDelayed(new PrinterDiscoveryTask(this, info), 600L);
                    }
                }
            }
            return true;
        } else if (message.what == 536870912) {
            Object obj = message.obj;
            if (obj instanceof DataPackage) {
                readPackage = (DataPackage) obj;
            } else {
                LOG.error("Invalid WhatOnReadDataPackage message!");
            }
        } else {
            // Messages posted before a cancel but handled after it are reported Cancelled and not
            // dispatched.
            boolean cancelled;
            synchronized (lock) {
                cancelled = (pendingFlags & message.what) != 0;
            }
            if (cancelled) {
                cancelMessage(message, EventType.Cancelled);
                return true;
            }
        }
        // A result of 2 means the current state cannot take this operation yet. A copy is parked
        // in pendingMessages, and resendMessages later re-sends it when a state pulls queued work.
        // Any other result drops the message here.
        int result = mainFsm.dispatch(message.what, message.arg1, message.obj);
        if (result == 2) {
            Message copy = DataUtils.copyMessage(message);
            if (copy != null) {
                if (pendingMessages == null) {
                    pendingMessages = new ArrayList<>();
                }
                pendingMessages.add(copy);
            }
        } else if (result == 0 && message.what == 8388608) {
            Object obj = message.obj;
            if (obj instanceof BluetoothSocket) {
                BluetoothUtils.closeSocket((BluetoothSocket) obj);
            }
        }
        return true;
    }

    /**
     * Posts a connect, then waits up to 4.5 s for Connected while Connecting, or while
     * Disconnected when an address or a History entry exists; any other state returns true at
     * once. A false can mean only that the wait ran out while the connect goes on.
     */
    @Override
    public boolean ensureConnected(DeviceInfo device) {
        if (!connect(device)) {
            return false;
        }
        switch (getState()) {
            case Disconnected:
                if (TextUtils.isEmpty(getPrinterInfo().address) && PrinterModel.History.getLast() == null) {
                    return false;
                }
                // falls through
            case Connecting:
                if (!waitForState(PrinterState.Connected, 4500L)) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean reconnectAddress(String address) {
        return ensureConnected(BluetoothUtils.toDeviceInfo(address));
    }

    protected final DeviceInfo findDeviceByAddress(String address) {
        return findDevice(null, address);
    }

    protected final void onAdapterStateChange(int adapterState) {
        boolean handled = false;
        PrinterModel.ProgressInfoType info;
        // Both machines always see the event, and "handled" tells listeners whether either reacted.
        switch (adapterState) {
            case BluetoothAdapter.STATE_TURNING_ON:
                if (mainFsm.dispatch(1048576) != 0) {
                    handled = true;
                }
                if (bondFsm.dispatch(1048576) != 0) {
                    handled = true;
                }
                info = PrinterModel.ProgressInfoType.AdapterEnabling;
                break;
            case BluetoothAdapter.STATE_ON:
                if (mainFsm.dispatch(2097152) != 0) {
                    handled = true;
                }
                if (bondFsm.dispatch(2097152) != 0) {
                    handled = true;
                }
                info = PrinterModel.ProgressInfoType.AdapterEnabled;
                break;
            // Turning off reports AdapterDisabled at once and returns; STATE_OFF and any other
            // value report nothing.
            case BluetoothAdapter.STATE_TURNING_OFF: {
                boolean mainHandled = mainFsm.dispatch(3145728) != 0 || handled;
                boolean anyHandled = bondFsm.dispatch(3145728) != 0 || mainHandled;
                onProgressInfo(PrinterModel.ProgressInfoType.AdapterDisabled, anyHandled);
            }
            // falls through
            default:
                return;
        }
        onProgressInfo(info, handled);
    }

    /**
     * Same waiting rules as ensureConnected, but starts with a reconnect to the last target, so it
     * returns false when no target was ever set.
     */
    @Override
    public boolean isReady() {
        if (!tryReconnect()) {
            return false;
        }
        switch (getState()) {
            case Disconnected:
                if (TextUtils.isEmpty(getPrinterInfo().address) && PrinterModel.History.getLast() == null) {
                    return false;
                }
                // falls through
            case Connecting:
                if (!waitForState(PrinterState.Connected, 4500L)) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void cancel() {
        cancelOperation(256);
    }

    /**
     * The callback is dropped first so shutdown reports nothing. All cancel bits except 8 are set
     * (0xfffff & ~8 = 0xffff7), so queued work is cancelled while the final 8 still runs; the wake
     * lock is released at once.
     */
    @Override
    public void release() {
        synchronized (lock) {
            callback = null;
        }
        synchronized (BluetoothPrinter.class) {
            if (this == instance) {
                instance = null;
            }
        }
        if (isInitialized()) {
            prepareQuit();
            synchronized (lock) {
                pendingFlags |= 0xfffff;
                pendingFlags &= ~8;
            }
            releaseWakeLock(true);
            sendMessage(8);
            LOG.debug("DzPrinter.quit() ...");
        }
        super.release();
    }

    /**
     * Flags and message are set under one lock hold, so the message 2 that handleMessage merges
     * them into is posted together with these bits.
     */
    public void cancelOperation(int flags) {
        synchronized (lock) {
            if (!isInitialized()) {
                return;
            }
            pendingFlags |= flags;
            sendMessage(2, flags);
        }
    }

    /**
     * Sets the parameters whose keys the bundle holds: PRINT_DENSITY, PRINT_SPEED, GAP_TYPE,
     * GAP_LENGTH_01MM or GAP_LENGTH_PX, MOTOR_MODE, AUTO_POWEROFF, LANGUAGE. Like printing, it
     * needs a target set by a connect call.
     */
    public boolean setParams(Bundle settings, OperationCallback operationCallback) {
        if (settings == null) {
            return false;
        }
        synchronized (lock) {
            if (!isInitialized() || targetDevice == null) {
                return false;
            }
        }
        return sendMessage(1024, new ParamRequest(settings, operationCallback));
    }

    // Reads the printer's parameters again; onPrinterParamChanged tells of any change.
    public boolean refreshParams() {
        if (!isInitialized()) {
            return false;
        }
        return sendMessage(512);
    }

    /**
     * Sends the job's commands as they are. A DataCallback gets the printer's reply package;
     * other callbacks end with the last chunk written.
     */
    public boolean sendData(CommandPackage.Job job, OperationCallback operationCallback) {
        if (job == null || job.isEmpty()) {
            return false;
        }
        synchronized (lock) {
            if (!isInitialized() || targetDevice == null) {
                return false;
            }
        }
        return sendMessage(2048, new PrintRequest(job, operationCallback));
    }

    /**
     * Discovers printers for 60 s: mode 1 classic discovery, 2 BLE scan, 3 both in turn. The
     * callback gets Start, Info with each PrinterApi.DiscoveredPrinter, then how it ended;
     * cancelOperation(131072) stops it.
     */
    public boolean discoverPrinters(int mode, OperationCallback operationCallback) {
        if (!isInitialized()) {
            return false;
        }
        return sendMessage(131072, mode, operationCallback);
    }

    /**
     * Bonds with the PIN taken from the device name.
     */
    public boolean connectName(String address) {
        return connectNamed(address, null);
    }

    /**
     * Reconnects to the last target as a non-auto attempt; false when there is none.
     */
    @Override
    public boolean tryReconnect() {
        return reconnect(false, null);
    }

    @Override
    public PrinterState getState() {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * True between a successful start and onRelease, when context and threadHandler are both set.
     */
    @Override
    public final boolean isInitialized() {
        synchronized (lock) {
            return context != null && threadHandler != null;
        }
    }

    /**
     * Both machines start in 16777216, and the receiver, registered with the context stored by
     * init, forwards adapter state, bond state and pairing request broadcasts.
     */
    @Override
    protected final void onInit() {
        super.onInit();
        mainFsm = new MainFsm(this, "DzPrinter.MainFsm");
        bondFsm = new BondFsm(this, "DzPrinter.BondFsm");
        mainFsm.transitionTo(16777216);
        bondFsm.transitionTo(16777216);
        stateReceiver = new StateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        AppUtils.registerReceiver(context, stateReceiver, filter);
    }

    /**
     * Both machines are moved to state 0 and dropped, then the receiver and visibility handler are
     * removed and state, context and callback cleared under lock.
     */
    @Override
    protected final void onRelease() {
        StateMachine bond = bondFsm;
        if (bond != null) {
            bond.transitionTo(0);
            bondFsm = null;
        }
        StateMachine main = mainFsm;
        if (main != null) {
            main.transitionTo(0);
            mainFsm = null;
        }
        BroadcastReceiver receiver = stateReceiver;
        if (receiver != null) {
            AppUtils.unregisterReceiver(context, receiver);
            stateReceiver = null;
        }
        Handler current = this.handler;
        if (current != null) {
            SystemEnv.visibilityHandlers.remove(current);
        }
        synchronized (lock) {
            state = PrinterState.Disconnected;
            context = null;
            callback = null;
        }
        super.onRelease();
    }

    /**
     * Committed values only; pendingParams stays hidden until syncParams commits it.
     */
    public PrinterApi.PrinterParams getParams() {
        synchronized (lock) {
            return params;
        }
    }

    /**
     * Data and callback of a queued operation; cancelMessage and the state handlers report failure
     * or cancel to this callback when the operation does not run.
     */
    public static class Request {
        public final Object data;
        public final OperationCallback callback;

        protected Request(Object data, OperationCallback callback) {
            this.data = data;
            this.callback = callback;
        }
    }

    /**
     * Raw CommandPackage.Job queued by sendData as message 2048.
     */
    public static final class PrintRequest extends Request {
        protected PrintRequest(CommandPackage.Job job, OperationCallback callback) {
            super(job, callback);
        }
    }

    /**
     * Settings bundle queued by setParams as message 1024.
     */
    public static final class ParamRequest extends Request {
        protected ParamRequest(Bundle settings, OperationCallback callback) {
            super(settings, callback);
        }
    }

    /**
     * Bond target queued by connectNamed; the bonding state matches reported devices against
     * device.address and sets name as the PIN.
     */
    public final class TargetDevice {
        public final DeviceInfo device;
        public final String name;

        /**
         * An empty PIN is replaced by the PIN parsed from the device name. The field name holds
         * the pairing PIN.
         */
        private TargetDevice(DeviceInfo device, String pin) {
            if (TextUtils.isEmpty(pin)) {
                BluetoothUtils.ModelInfo info = new BluetoothUtils.ModelInfo();
                BluetoothUtils.parseModel(device.name, info);
                pin = info.pin;
            }
            this.device = device;
            this.name = pin;
        }

        /**
         * Builds an SPP DeviceInfo from the address and resolves its name, which the private
         * constructor parses for a PIN when none is given.
         */
        public TargetDevice(String address, String pin) {
            this(resolveDeviceName(new DeviceInfo(address, ConnectionType.SPP), false), pin);
        }
    }

    /**
     * Bitmap print queued as message 256; bundle carries options such as PRINT_COPIES.
     */
    public static final class BitmapRequest extends Request {
        public final Bundle bundle;

        public BitmapRequest(Bitmap bitmap, Bundle bundle, OperationCallback callback) {
            super(bitmap, callback);
            this.bundle = bundle;
        }
    }

    /**
     * Connect queued as message 4 or 16; connectionType is the resolved SPP or BLE, and data holds
     * the DeviceInfo with the address used for it.
     */
    public static final class ConnectRequest extends Request {
        public final ConnectionType connectionType;

        protected ConnectRequest(ConnectionType connectionType, DeviceInfo device, OperationCallback callback) {
            super(device, callback);
            this.connectionType = connectionType;
        }
    }
}

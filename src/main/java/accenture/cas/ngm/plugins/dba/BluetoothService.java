/*
 * Keeps one lazily created instance that holds the default Bluetooth adapter, the open socket and
 * the queue of bytes to send. init must run first; until it does, the other instance methods
 * return early, "" or false. connect starts a thread that opens an RFCOMM socket and then drains
 * its own queue in FIFO order, while putOutgoingQueue appends to whichever queue the latest
 * connect created. The instance's monitor guards mOutgoing and mSocket, and each thread compares
 * its queue with mOutgoing to tell whether it still owns the connection.
 */
package accenture.cas.ngm.plugins.dba;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one Bluetooth connection of the app: bonded devices, discovery, and an RFCOMM connection to a
 * printer whose outgoing bytes are written in the order they were queued.
 */
public class BluetoothService {

    private static final String TAG = "BluetoothService";
    /** The serial port profile. */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Created on the first getBTService call, under the class lock, so concurrent first calls
     * share one instance.
     */
    private static BluetoothService sInstance = null;

    /**
     * Stays null until init runs, and each method checks it before touching Bluetooth.
     */
    private BluetoothAdapter mAdapter = null;
    private BluetoothSocket mSocket = null;
    /**
     * The queue of the most recent connect. A connection thread holds a reference to its own
     * queue, so a mismatch here means it has been replaced. It is null before any connect and
     * after the current connection fails.
     */
    private LinkedBlockingQueue<byte[]> mOutgoing = null;

    public static synchronized BluetoothService getBTService() {
        if (sInstance == null) {
            sInstance = new BluetoothService();
        }
        return sInstance;
    }

    public void init() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * @return a JSON array text of the bonded devices' names and addresses, "" when there are none
     */
    public String getBondedDevices() {
        if (mAdapter == null) {
            return "";
        }
        Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
        if (devices == null || devices.isEmpty()) {
            return "";
        }
        JSONArray list = new JSONArray();
        try {
            for (BluetoothDevice device : devices) {
                JSONObject item = new JSONObject();
                item.put("name", device.getName());
                item.put("address", device.getAddress());
                list.put(item);
            }
        } catch (JSONException e) {
            // A JSON error stops the loop, and the array built so far is still returned.
            Log.e(TAG, "" + e.getMessage());
        }
        return list.toString();
    }

    public void doDiscovery() {
        if (mAdapter != null && !mAdapter.isDiscovering()) {
            mAdapter.startDiscovery();
        }
    }

    public void stopDiscovery() {
        if (mAdapter != null && mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }
    }

    /**
     * Connects to the device off the caller's thread, then writes the queued bytes to it until the
     * connection is replaced or fails.
     */
    public synchronized void connect(final String macAddress) {
        if (mAdapter == null) {
            return;
        }
        // The previous connection's socket is closed before its queue is replaced.
        closeSocket();
        // Each connect gets a fresh queue, so bytes queued from now on reach only the new device,
        // and bytes left in the old queue are not carried over.
        final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
        mOutgoing = outgoing;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    stopDiscovery();
                    BluetoothDevice device = mAdapter.getRemoteDevice(macAddress);
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    socket.connect();
                    // socket.connect() can block for a while. If another connect ran meanwhile,
                    // mOutgoing now holds a newer queue, so this socket is closed and the thread
                    // ends without ever becoming mSocket.
                    synchronized (BluetoothService.this) {
                        if (mOutgoing != outgoing) {
                            socket.close();
                            return;
                        }
                        mSocket = socket;
                    }
                    OutputStream out = socket.getOutputStream();
                    // take blocks while the queue is empty. The loop ends only by an exception,
                    // such as a failed write or an interrupt.
                    while (true) {
                        byte[] bytes = outgoing.take();
                        out.write(bytes);
                        out.flush();
                    }
                } catch (IOException | InterruptedException | IllegalArgumentException e) {
                    Log.e(TAG, "Bluetooth connection to " + macAddress + " ended: " + e.getMessage());
                    synchronized (BluetoothService.this) {
                        // Only the thread whose queue is still current clears the state. Without
                        // this check, a late failure on an old connection would close the newer
                        // socket. Once cleared, putOutgoingQueue returns false until the next
                        // connect.
                        if (mOutgoing == outgoing) {
                            mOutgoing = null;
                            closeSocket();
                        }
                    }
                }
            }
        }, "BluetoothService_" + macAddress).start();
    }

    /**
     * @return false when no connection was asked for or the bytes are missing
     */
    public synchronized boolean putOutgoingQueue(byte[] bytes) {
        if (bytes == null || mOutgoing == null) {
            return false;
        }
        // The queue is unbounded, so offer succeeds. Bytes offered before the socket opens wait in
        // the queue until the thread starts writing.
        return mOutgoing.offer(bytes);
    }

    /**
     * Callers hold the instance lock: connect is synchronized, and the failing thread locks before
     * calling this.
     */
    private void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "" + e.getMessage());
            }
            mSocket = null;
        }
    }
}

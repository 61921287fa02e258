// Stand-in for the com.zj.btsdk Bluetooth device SDK (a vendor jar, not served by any registry).
// It reaches no device: connect() reports the connection at once, and what is written is kept per
// device address, so a run can read what was sent to a printer, display or register; received()
// hands bytes to the service connected to an address, as the device sending them would.
package com.zj.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class BluetoothService {
    /** Handler messages, as the SDK's callers read them. */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int STATE_CONNECTED = 3;

    private static final Map<String, ByteArrayOutputStream> sWritten = new HashMap<>();
    private static final Map<String, Handler> sReaders = new HashMap<>();

    private final Handler mHandler;
    private BluetoothDevice mDevice;

    public BluetoothService(Context context, Handler handler) {
        mHandler = handler;
    }

    public BluetoothDevice getDevByMac(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (adapter == null) ? null : adapter.getRemoteDevice(mac);
    }

    public void connect(BluetoothDevice device) {
        mDevice = device;
        synchronized (sWritten) { sReaders.put(device.getAddress(), mHandler); }
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
    }

    public void write(byte[] buffer) {
        if (mDevice == null) return;
        synchronized (sWritten) {
            ByteArrayOutputStream out = sWritten.get(mDevice.getAddress());
            if (out == null) sWritten.put(mDevice.getAddress(), out = new ByteArrayOutputStream());
            out.write(buffer, 0, buffer.length);
        }
        mHandler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
    }

    public void sendMessage(String message, String charset) {
        try {
            write(message.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            write(message.getBytes());
        }
    }

    /** What was written to the device with this address so far. */
    public static byte[] written(String mac) {
        synchronized (sWritten) {
            ByteArrayOutputStream out = sWritten.get(mac);
            return (out == null) ? new byte[0] : out.toByteArray();
        }
    }

    /** Bytes that the device with this address sends to the service connected to it. */
    public static void received(String mac, byte[] data) {
        Handler handler;
        synchronized (sWritten) { handler = sReaders.get(mac); }
        if (handler != null) handler.obtainMessage(MESSAGE_READ, data.length, -1, data).sendToTarget();
    }
}

/*
 * Holds one RFCOMM serial link at a time, run by three worker threads: AcceptThread waits on a
 * server socket, ConnectThread dials a chosen device, and ConnectedThread reads and writes the
 * open socket. Every state change and every handover between threads happens under the service's
 * monitor. A thread that wakes from a blocking call first checks that it is still the current one,
 * so a cancelled thread posts nothing. Callers use start() to listen, connect() to dial, write()
 * once connected and stop() to drop everything.
 */
package com.ralrara.azya.NeatoBluetoothRemote;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Keeps the Bluetooth serial link to the robot: listens for an incoming connection, connects to
 * a device, and hands what is read and written to the activity's Handler.
 */
public class BluetoothService {
    private static final String TAG = "BluetoothService";
    private static final String NAME = "NeatoBluetoothRemote";
    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // States, as the activity reads them
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    /**
     * write() sends only in this state; in any other state it drops the data.
     */
    public static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * The listener survives start() calls and is cleared only by connected() or stop(), so at most
     * one server socket is open.
     */
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;

    public BluetoothService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
    }

    /**
     * Every change is posted as MESSAGE_STATE_CHANGE with the new state in arg1, so the activity
     * sees transitions in the order they happen.
     */
    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(NeatoBluetoothRemote.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /** Drops any connection and listens for an incoming one. */
    public synchronized void start() {
        // Cancels a pending dial and a live link but keeps an existing listener, so calling it
        // again, as the worker threads do after a failure, opens no second server socket.
        cancelConnect();
        cancelConnected();
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        // The listener stays up while dialing, so an incoming connection accepted in the
        // CONNECTING state can still win.
        if (mState == STATE_CONNECTING) cancelConnect();
        cancelConnected();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Cancels every other thread, including the listener, whose server socket it closes, so the
     * new ConnectedThread is the only one left; a ConnectThread handing over must already have
     * cleared mConnectThread, or its socket would be closed here.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // The name goes first: the activity's title appends it on the connected state.
        Message msg = mHandler.obtainMessage(NeatoBluetoothRemote.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(NeatoBluetoothRemote.DEVICE_NAME, device.getName());
        bundle.putString(NeatoBluetoothRemote.DEVICE_ADDRESS, device.getAddress());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        setState(STATE_NONE);
    }

    /**
     * The thread is picked under the lock but written to outside it, so a slow write never blocks
     * connect() or stop(); an IOException from it is only logged by ConnectedThread.write.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * These helpers run only from synchronized methods. Closing the socket wakes a thread blocked
     * in connect(), accept() or read(), and nulling the field makes a woken dial or link thread
     * fail its identity check and return quietly.
     */
    private void cancelConnect() {
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
    }

    private void cancelConnected() {
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
    }

    private void cancelAccept() {
        if (mAcceptThread != null) {mAcceptThread.cancel(); mAcceptThread = null;}
    }

    private void toast(String text) {
        Message msg = mHandler.obtainMessage(NeatoBluetoothRemote.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(NeatoBluetoothRemote.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Accepts null, and a failing close is only logged, so cleanup paths carry on.
     */
    private static void close(Closeable socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() of socket failed", e);
        }
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen() failed", e);
            }
            mmServerSocket = tmp;
        }

        @Override
        public void run() {
            while (mmServerSocket != null) {
                BluetoothSocket socket;
                try {
                    // Blocks until a peer connects or cancel() closes the server socket, which
                    // throws and ends the thread.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.d(TAG, "accept() ended", e);
                    return;
                }
                synchronized (BluetoothService.this) {
                    // Checked under the lock so connect() or stop() can't change the state between
                    // this test and the handover; a socket arriving while connected or stopped is
                    // closed, and the loop waits again.
                    if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
                        // connected() also cancels this listener, so the thread returns right
                        // after.
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                    close(socket);
                }
            }
        }

        void cancel() {
            close(mmServerSocket);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG, "create() failed", e);
            }
            mmSocket = tmp;
        }

        @Override
        public void run() {
            // Discovery slows a connection down
            mAdapter.cancelDiscovery();
            try {
                // Blocks until the link is up or cancel() closes the socket.
                mmSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect() failed", e);
                close(mmSocket);
                synchronized (BluetoothService.this) {
                    // A dial that was cancelled or replaced by a newer connect() returns without
                    // toasting or restarting.
                    if (mConnectThread != this) return;
                    mConnectThread = null;
                }
                toast("Unable to connect device");
                BluetoothService.this.start();
                return;
            }
            synchronized (BluetoothService.this) {
                if (mConnectThread != this) return;
                // Cleared before connected() so its cancelConnect() does not close mmSocket, which
                // now belongs to the ConnectedThread.
                mConnectThread = null;
                connected(mmSocket, mmDevice);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "socket streams not created", e);
            }
        }

        @Override
        public void run() {
            // A reply longer than 1024 bytes arrives as several MESSAGE_READ messages, each with
            // its byte count in arg1.
            byte[] buffer = new byte[1024];
            try {
                for (;;) {
                    int bytes = mmInStream.read(buffer);
                    // End of stream is handled as a lost link, like any read error.
                    if (bytes < 0) throw new IOException("end of stream");
                    // A copy, since the buffer is read into again before the message is handled
                    mHandler.obtainMessage(NeatoBluetoothRemote.MESSAGE_READ, bytes, -1,
                            Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                Log.e(TAG, "disconnected", e);
                synchronized (BluetoothService.this) {
                    // A link that was dropped on purpose is not lost
                    if (mConnectedThread != this) return;
                }
                // start() also closes this thread's socket through cancelConnected(), since
                // mConnectedThread is still this thread.
                toast("Device connection was lost");
                BluetoothService.this.start();
            }
        }

        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
                // Posted only after the write succeeds; the caller's array itself goes in obj, so
                // changing it afterwards changes what the handler sees.
                mHandler.obtainMessage(NeatoBluetoothRemote.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        void cancel() {
            close(mmSocket);
        }
    }
}

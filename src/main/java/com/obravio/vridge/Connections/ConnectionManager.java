/*
 * Singleton that owns the data connection and turns incoming frame packets into a queue of H.264
 * NAL units. Discovery calls OnDebugDiscovery, which calls Connect, which builds a UdpConnection
 * and starts motion tracking once it connects. Each frame packet starts with a 4-byte rotation
 * number that goes to ReceivedOrientations, and the rest is stream bytes. Until an SPS unit is
 * seen, those bytes are buffered and split on start codes. After that, each packet's payload is
 * queued whole on NALUnits. The class also holds a Wi-Fi lock while connected and has Bluetooth
 * helpers.
 */
package com.obravio.vridge.Connections;

import android.accounts.NetworkErrorException;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;

import com.obravio.common.util.stats.FrameTimings;
import com.obravio.vridge.MotionTracker;
import com.obravio.vridge.Vridge;
import com.obravio.vridge.utils.Logger;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

public class ConnectionManager implements ConnectionListener{

    public static final String TAG="ConManager";
    /**
     * Must be set before discovery, Connect or keepWiFiOn run, because each of them passes it to
     * Android system calls.
     */
    public static Context context;

    private static final int NAL_TYPE_SPS = 7;
    private static final int NAL_TYPE_PPS = 8;
    private static final int NAL_TYPE_IDR = 5;

    private static ConnectionManager instance;
    /**
     * Shared by all instances and created on first use. It is not reference-counted, so one
     * release undoes any number of acquires.
     */
    private static WifiManager.WifiLock wifiLock;

    Connection connection;
    UdpHostDiscovery discovery;
    /**
     * One permit, so only one ParseFramePacket at a time touches buffer, bufferPos, zeros and
     * decoderConfigured.
     */
    private final Semaphore mutex = new Semaphore(1, false);

    /**
     * Holds only pre-SPS stream bytes, which are valid in [0, bufferPos). It starts at 64 KiB and
     * doubles when a packet would not fit.
     */
    byte[] buffer = new byte[65536];
    int bufferPos = 0;
    long timeParsing = 0;
    long lastPrint=0;
    boolean decoderConfigured=false;
    /**
     * Number of zero bytes before the 1 in the start code, measured from the first frame packet.
     * For example, 00 00 00 01 gives 3.
     */
    int zeros=0;
    boolean initialized = false;

    /**
     * Consumed elsewhere. Each element is one unit with its start code, or after configuration a
     * whole packet payload.
     */
    public LinkedBlockingQueue<byte[]> NALUnits=new LinkedBlockingQueue<>();
    /**
     * One rotation number per frame packet, in arrival order.
     */
    public ConcurrentLinkedQueue<Integer> ReceivedOrientations = new ConcurrentLinkedQueue<>();

    private ConnectionManager(){}

    public static ConnectionManager getInstance(){
        if(instance==null){
            instance=new ConnectionManager();
        }

        return instance;
    }

    /**
     * Replaces the singleton, so queues and buffer state of the old instance are discarded.
     * Callers still holding the old reference keep using it.
     */
    public static void reset(){
        if(instance!=null && instance.connection!=null){
            instance.connection.Disconnect();
        }

        MotionTracker.GetInstance().Stop();

        instance=new ConnectionManager();
    }

    /**
     * Registers this manager so that a found host arrives in OnDebugDiscovery.
     */
    public void BeginDebugDiscovery(){

        discovery=new UdpHostDiscovery();
        discovery.AddListener(this);

        Detect();
    }

    private void Detect() {

        discovery.Detect(context);
    }

    private void OnDisconnected() {
        ConnectionManager.keepWiFiOn(context, false);

        MotionTracker.GetInstance().Stop();
        Detect();
    }



    @Override
    public void OnDebugDiscovery(Object sender) {
        if(sender instanceof UdpHostDiscovery){
            UdpHostDiscovery host=(UdpHostDiscovery)sender;

            try {
                Connect(host.SERVER_IP);
            } catch (NetworkErrorException e) {
                e.printStackTrace();
                Vridge.VridgeControl.OnDataConnectionCrash();
            }
        }
    }

    /**
     * The old connection and tracking are stopped first so that two links never feed the queues.
     * Tracking starts only after ConnectBlocking reports success.
     */
    public void Connect(InetAddress address) throws NetworkErrorException {
        StopActiveConnectionIfRunning();

        Logger.d(TAG,"Connecting to data server: "+address.toString());
        ConnectionManager.keepWiFiOn(context, true);

        connection = new UdpConnection(this);

        if(!connection.ConnectBlocking(address)){
            throw new NetworkErrorException("Couldn't connect to data socket.");
        }
        MotionTracker.GetInstance().StartTracking(connection,context);

    }

    /**
     * Performs Disconnect on Connection and stops motion tracking
     */
    public void StopActiveConnectionIfRunning() {
        Logger.d(TAG,"Closing active connection to vridge data server.");

        MotionTracker.GetInstance().Stop();

        if (connection != null) {
            connection.Disconnect();
        }
    }

    /**
     * Shows the dialog only when an adapter exists and is enabled.
     */
    public static void askForBluetoothDisable(final Context context) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        boolean enabled= mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();

        if(enabled) {
            new AlertDialog.Builder(context)
                    .setTitle("Image quality improvement")
                    .setMessage("Bluetooth radio is likely to cause interference. Do you want to disable Bluetooth now?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setBluetooth(false);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

    /**
     * Returns true without a request when the adapter is already in the wanted state, otherwise
     * the result of the enable or disable request.
     */
    public static boolean setBluetooth(boolean enabled) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        boolean isEnabled = mBluetoothAdapter.isEnabled();

        if (enabled && !isEnabled) {
            return mBluetoothAdapter.enable();
        }

        else if(!enabled && isEnabled) {
            return mBluetoothAdapter.disable();
        }

        // No need to change bluetooth state
        return true;
    }

    public static void keepWiFiOn(Context context, boolean on) {
        if(wifiLock==null){
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wm != null) {
                // WIFI_MODE_FULL_HIGH_PERF asks the radio to stay in a high performance state
                // while the lock is held.
                wifiLock = wm.createWifiLock(wm.WIFI_MODE_FULL_HIGH_PERF, "Vridge");
                wifiLock.setReferenceCounted(false);
            }
        }

        if(wifiLock!=null){
            if (on) {
                wifiLock.acquire();
            } else if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    public void ProcessPacket(Packet p) {
        switch (p.Type) {
            case FrameData:
                ParseFramePacket(p);
                break;
            case Ping:{
                Logger.d("ConMan","Ping received");
                // Pings are answered on the same connection. Pongs are only logged and do not
                // update LastPacketTime here.
                connection.Send(new Packet(PacketType.Pong, new byte[1]));
                break;
            }
            case Pong:{
                Logger.d("ConMan","Pong received");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Scans from offset 4, after the rotation number, and counts zero bytes up to the first 1. For
     * example, content of 4 rotation bytes followed by 00 00 00 01 67 sets zeros to 3. Any other
     * byte first throws; the caller only logs that, so initialized stays false and the next packet
     * tries again.
     */
    private void Initialize(Packet p) throws Exception {
        zeros = 0;
        for (int i = 4; ; i++)
        {
            if (p.Content[i] == 1)
            {
                break;
            }
            if (p.Content[i] != 0)
            {
                throw new Exception("Wrong start sequence");
            }

            zeros++;
        }

        initialized = true;
    }

    private void ParseFramePacket(Packet p) {
        // Set before waiting on the mutex, so the monitor sees traffic even while parsing is
        // blocked.
        connection.LastPacketTime = System.currentTimeMillis();
        try {
            mutex.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
        //mutex acquired
        try {

            //parse rotation number

            byte[] rotationNumberBytes= new byte[4];
            System.arraycopy(p.Content,0,rotationNumberBytes,0,4);


            // Utils is not shown here, so the byte order of this number is set there.
            int rotationNumber = Utils.GetIntFromBytes(rotationNumberBytes);
            ReceivedOrientations.add(rotationNumber);

            if(!initialized) {
                try {
                    Initialize(p);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //modify packet, remove rotation number
            byte[] buf = new byte[p.ContentSize-4];
            // Drops the rotation number, so 1004 bytes of content become 1000 bytes.
            System.arraycopy(p.Content,4,buf,0,p.ContentSize-4);

                // buf[zeros + 1] is the header byte right after the start code, and its low 5 bits
                // are the NAL type. When a packet starts with an SPS, configuration is switched on
                // at once and the thread sleeps 3 s while still holding the mutex. This packet is
                // then queued whole by the branch below.
                if ((buf[zeros + 1] & 0x1F) == NAL_TYPE_SPS && !decoderConfigured)  {
                decoderConfigured=true;
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (decoderConfigured) {
                FrameTimings.stamp(p.Content, buf, FrameTimings.QUEUED);
                NALUnits.add(buf);
            } else {
                int availableSpace = buffer.length - bufferPos;

                // Doubling repeats until the remaining space is at least ContentSize, 4 bytes more
                // than are copied.
                while (availableSpace < p.ContentSize) {
                    IncreaseBufferSize();
                    availableSpace = buffer.length - bufferPos;

                }

                System.arraycopy(p.Content, 4, buffer, bufferPos, p.ContentSize-4);
                bufferPos += p.ContentSize-4;

                boolean seqFound = true;

                // Each pass looks for the next start code after the one at offset 0 and cuts [0,
                // i) off as a complete unit. Example with zeros 3 and buffer 00 00 00 01 67 AA 00
                // 00 00 01 68: i stops at 6, the unit is 00 00 00 01 67 AA, and 0x67 & 0x1F is 7,
                // an SPS.
                while (seqFound) {
                    seqFound = false;
                    int i;
                    // check every position until there are not enough bytes left to read the sequence
                    for (i = zeros; i <= bufferPos - zeros - 1; i++) {

                        seqFound = true;

                        int j = i;
                        for (; j < zeros + i; j++) {
                            if (buffer[j] != 0)
                                seqFound = false;
                        }
                        if (seqFound && buffer[zeros + i] == 1)
                            break;

                        seqFound = false;
                    }
                    if (seqFound) {
                        byte[] output = new byte[i];
                        System.arraycopy(buffer, 0, output, 0, i);

                        // Cuts too short to hold a header byte are not queued, but they are still
                        // shifted out below.
                        if (output.length > zeros + 1) {
                            int nalUnitType = output[zeros + 1] & 0x1F;
                            Logger.d(TAG,"NAL: "+nalUnitType);
                            if (decoderConfigured) {
                                NALUnits.add(output);
                            } else {
                                if (nalUnitType == NAL_TYPE_SPS) {
                                    NALUnits.add(output);
                                    decoderConfigured = true;
                                }
                                else {
                                    // Before configuration, every unit that is not an SPS is
                                    // dropped and triggers a keyframe request.
                                    connection.Send(new Packet(PacketType.KeyFrameRequest));
                                }
                            }
                        }


                        //extract the offset buffer with the header
                        System.arraycopy(buffer, i, buffer, 0,bufferPos-i);
                        //treat the rest of the buffer as filled up to the next delimiter index
                        bufferPos -= i;
                    }
                }

                // After the SPS, the rest of this packet is the last unit; later packets skip the buffer.
                if (decoderConfigured && bufferPos > 0) {
                    NALUnits.add(Arrays.copyOf(buffer, bufferPos));
                    bufferPos = 0;
                }
            }
        } finally {
            mutex.release();
        }
    }

    /**
     * Copies the whole old array, although only [0, bufferPos) holds data.
     */
    private void IncreaseBufferSize() {
        byte[] buf = new byte[buffer.length * 2];

        System.arraycopy(buffer, 0, buf, 0, buffer.length);

        buffer = buf;

        Logger.d("ConMan", "Buffer size increased, new size: " + buffer.length);
    }

    private void OnDisconnect() {
        Logger.w("ConnectionManager","Disconnecting.");
        connection.Disconnect();
        Vridge.VridgeControl.OnDataConnectionCrash();
    }
}

/*
 * Finds a desktop streaming server on the local network and keeps a TCP control session with it,
 * driving a shared connection state that listeners see as display strings. A background discovery
 * runnable waits for a UDP broadcast whose text matches MSG_DISCOVERY, stores the sender in
 * foundServerIp, and then starts a control runnable. That runnable connects over TCP, sends the
 * phone's registration, and reads packets that move state from PendingConfirmation towards
 * ExpectingStream and Streaming. ManualConnect skips discovery by probing a given address first. A
 * failure in either runnable restarts discovery unless the close was requested, while decoder or
 * data-connection crashes finish the streaming activity and reset ConnectionManager.
 */
package com.obravio.vridge.Connections;

import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.obravio.vridge.Connections.PacketPayloads.PhoneRegInfo;
import com.obravio.vridge.MotionTracker;
import com.obravio.vridge.R;
import com.obravio.vridge.StreamingCardboardActivity;
import com.obravio.vridge.VideoDecoderThread;
import com.obravio.vridge.Vridge;
import com.obravio.vridge.utils.CancellableRunnable;
import com.obravio.vridge.utils.Logger;
import com.obravio.vridge.utils.VideoSettings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class VridgeControlClient {

	private static final int SIZE_INPUT_BUFFER = 1024;
	private static final int MAX_UDP_PAYLOAD = 65507;

	/**
	 * TCP port of the control channel; discovery broadcasts arrive on the UDP port below.
	 */
	private static final int PORT_CHANNEL_MSG = 38216;
	private static final int PORT_CHANNEL_DISCOVERY = 38217;
	private static final String TAG = "Control";
	private static final String MSG_DISCOVERY = "Vridge10";
	/**
	 * Protocol version sent in the registration packet.
	 */
	private static final int SupportedProtocolVersion = 540;

	private ProcessControlMessages controlChannel;
	private EstablishControlChannel awaiter;

	private StreamingCardboardActivity currentlyStreamingActivity;

	public void setCurrentlyStreamingActivity(
			StreamingCardboardActivity activeActivity) {
		currentlyStreamingActivity = activeActivity;
	}

	private InetAddress foundServerIp;
	/**
	 * Stays null until the first ChangeState call, so getState can return null before discovery
	 * starts.
	 */
	private ConnectionState state;
	public InetAddress getFoundServerIp() {
		return foundServerIp;
	}
	private Vridge app;

	public ConnectionState getState() {
		return state;
	}
	
	public boolean isControlChannelActive()
	{
		// PendingConfirmation is left out, so a channel that is still waiting for the PC to accept
		// it does not count as active; ReadFromSocket adds that state to its own loop condition.
		return (state == ConnectionState.ExpectingStream || state == ConnectionState.Streaming || state == ConnectionState.ReconnectingToStream);
	}
	
	private ArrayList<IVridgeConnectionListener> vridgeConnectionListeners = new ArrayList<IVridgeConnectionListener>();
	
	public void AddConnectionListener(IVridgeConnectionListener listener)
	{
		vridgeConnectionListeners.add(listener);
	}
	
	
	public VridgeControlClient(Vridge app) {
		this.app = app;
	}
	public void onConnectingNavigatedTo() {
		StopDiscovery();
		StartDiscovery();
	}

	/**
	 * Once the session has reached ExpectingStream or later, neither the discovery runnable nor
	 * the control channel is closed here, so the session outlives the connecting screen.
	 */
	public void onConnectingNavigatedAway() {

		if(state == ConnectionState.PendingConfirmation)
		{
			CloseControlChannel();
		}

		// if discovering, cancel
		if (state == ConnectionState.PendingConfirmation || state == ConnectionState.Searching)
			StopDiscovery();
	}

	/**
	 * Any existing control channel is closed before a new discovery runnable starts, so only the
	 * runnable created here can start the next channel.
	 */
	public void StartDiscovery() {
		Logger.d(TAG, "StartDiscovery.");
		CloseControlChannel();

		foundServerIp = null;
		awaiter = new EstablishControlChannel();
		awaiter.runInBackground();
	}

	public void StopDiscovery() {
		Logger.d(TAG, "StopDiscovery.");
		if (awaiter != null) {
			try {
				awaiter.interrupt();
				awaiter = null;
			} catch (Exception x) {
				Logger.e(TAG, "Couldn't stop discovery gracefully.");
				Logger.e(TAG,x.toString());
			}
		}
	}

	/**
	 * interrupt marks the close as graceful and closes the socket, which makes the blocking read
	 * throw and end that thread without triggering ConnectionCrashed.
	 */
	public void CloseControlChannel() {
		if (controlChannel != null) {
			controlChannel.interrupt();
			controlChannel = null;
		}
	}

	// component crashed
	public void OnDecoderCrash(Exception x) {
		x.printStackTrace();
		onComponentCrash();
	}

	// component crashed
	public void OnDataConnectionCrash() {
		onComponentCrash();
	}

	/**
	 * The activity is finished only if it is still alive, so a crash report that arrives during
	 * teardown does not finish it twice.
	 */
	private void onComponentCrash() {
		if (currentlyStreamingActivity != null
				&& !currentlyStreamingActivity.isDestroyed()
				&& !currentlyStreamingActivity.isFinishing())
			currentlyStreamingActivity.finish();
		CloseControlChannel();
		ChangeState(ConnectionState.Searching);
		ConnectionManager.reset();
	}

	private void PingDropped() {
		// PC is not responding or network dropped.
	}

	boolean wasShitFuckedUp = false;
	public void ReportConnectionIssues(boolean isShitFuckedUp) {
		if(isShitFuckedUp || wasShitFuckedUp)
		{
			if(isShitFuckedUp && wasShitFuckedUp)
			{
			}
			if(!isShitFuckedUp && wasShitFuckedUp)
			{
			}
			wasShitFuckedUp = isShitFuckedUp;
		}
	}
	
	public void ReportConnectionDrop() {
		wasShitFuckedUp = true;
		showToast("Awaiting VR game stream");
	}

	// This is called by awaiter and control channel
	private int connectionCrashedCount = 0;

	/**
	 * The counter is never reset, so the post-increment check throws on the 52nd call over the
	 * object's lifetime (51 > 50).
	 */
	private void ConnectionCrashed() {
		CloseControlChannel();
		StopDiscovery();
		if (connectionCrashedCount++ > 50)
			throw new RuntimeException("Connection crashed many times. Quitting.");

		Logger.d(TAG, "Connection closed. Starting new search.");
		StartDiscovery();
	}

	private class EstablishControlChannel extends CancellableRunnable {

		DatagramSocket udpSocket = null;
		
		@Override
		public void run() {
			ChangeState(ConnectionState.Searching);

			try {
				// Waits For the connection

				udpSocket = new DatagramSocket(null);

				udpSocket.setBroadcast(true);
				udpSocket.bind(new InetSocketAddress(PORT_CHANNEL_DISCOVERY));

				Logger.d(TAG, "Starting host discovery.");
				while (!hostFound && state == ConnectionState.Searching && !this.isInterrupted) {
					// The buffer holds exactly MSG_DISCOVERY's length, so a longer datagram is cut
					// to its first bytes and still matches if those bytes are the discovery text.
					byte[] buffer = new byte[MSG_DISCOVERY.length()];
					DatagramPacket incoming = new DatagramPacket(buffer,
							buffer.length);
							
					WifiManager.MulticastLock multicastLock = null;
					try {
						android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) Vridge.Context
								.getSystemService(android.content.Context.WIFI_SERVICE);
			            multicastLock = wifi.createMulticastLock("multicastLock");
			            multicastLock.setReferenceCounted(true);
			            // The multicast lock is held only around each blocking receive and is
			            // released in finally.
			            multicastLock.acquire();			

						Logger.d(TAG, "Awaiting discovery packet..");
						udpSocket.receive(incoming);
						Logger.d(TAG, "Discovery packet received.");
					} catch (IOException e) {
						e.printStackTrace();
					} finally
					{
						if(multicastLock != null)
			            	multicastLock.release();
					}

					// When receive throws, for example after interrupt closes the socket, incoming
					// has length 0, so message stays empty and takes the "Listener dropped" branch
					// instead of matching.
					String message = "";
					try {
						message = new String(incoming.getData(), 0, incoming.getLength(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					if (message.equals(MSG_DISCOVERY)) {
						foundServerIp = incoming.getAddress();
						Logger.d("UDP Discovery", foundServerIp.getHostAddress());
						hostFound = true;
					} else if (message != null && message.length() > 0) {
						Logger.e(TAG, "Unknown discovery message." );
					}
					else
					{
						Logger.w(TAG, "Listener dropped.");
					}
				}
				if (udpSocket != null && !udpSocket.isClosed())
					udpSocket.close();
				
			} catch (Exception e) {
				e.printStackTrace();
				if(!isClosingGracefully)
				{
					ConnectionCrashed();
				}
			} finally {
				// The control channel is started from this thread's finally block, so it starts
				// only after a host is found and only from the discovery path.
				if (hostFound) {
					controlChannel = new ProcessControlMessages();
					controlChannel.runInBackground();
				}
			}
			Logger.d(TAG, "Await channel thread closing.");
		}

		private boolean hostFound = false;
		
		// closing the socket unblocks the pending receive call
		private boolean isClosingGracefully = false;
		@Override
		public void interrupt()
		{
			super.interrupt();
			isClosingGracefully = true;
			Logger.d(TAG, "Canceling discovery.");
			if (udpSocket != null && !udpSocket.isClosed())
				udpSocket.close();
		}
	}

	private class ProcessControlMessages extends CancellableRunnable {
		Socket socket;
		DataInputStream inputStream;
	    OutputStream outputStream;
		
		boolean isClosingGracefully = false;
		
		@Override
		public void run() {
			Logger.d(TAG, "Setting up control channel");

			try
			{
				// Connect to server
				socket = new Socket(foundServerIp, PORT_CHANNEL_MSG);
				inputStream = new DataInputStream(socket.getInputStream());
				outputStream = socket.getOutputStream();
			
				{	
					byte[] deviceName = android.os.Build.MODEL.getBytes("UTF-8");

					VideoSettings videoSettings = VideoDecoderThread.GetSupportedSettings(app.getApplicationContext());
					String version = "?";
					try {
						version = Vridge.Context.getPackageManager().getPackageInfo(Vridge.Context.getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) { }

					// Registers with the protocol version, device model plus app version (or "?"
					// when the package lookup fails), and the video settings the decoder supports,
					// then blocks in ReadFromSocket until the loop ends or the socket fails.
					Packet answer = new PhoneRegInfo( SupportedProtocolVersion, Build.MODEL +  " v" + version, videoSettings).ToPacket();
					SendToSocket(answer);
					ChangeState(ConnectionState.PendingConfirmation);
					ReadFromSocket();
				}
			}
			catch(IOException e)
			{
				if(!isClosingGracefully)
				{
					ConnectionCrashed();
				}
			}
			Logger.d(TAG, "Control channel thread closing.");
		}

		@Override
		public void interrupt()
		{
			super.interrupt();
			try {
				isClosingGracefully = true;
				// socket is null if interrupt comes before the connect finishes; the resulting
				// exception is caught and logged.
				socket.close();
				Logger.v(TAG, "Control channel closing.");
			} catch (Exception x) {
				Logger.e(TAG,"Could not close control socket.");
				Logger.e(TAG, x.toString());
			}
		}

		private void SendToSocket(Packet p) throws IOException {
			outputStream.write(p.GetBytes());
		}

		/**
		 * Reads and handles one packet at a time on this thread, so a slow handler, such as the 3
		 * second wait in ChangeState, delays answers to later pings.
		 */
		private void ReadFromSocket() throws IOException {
		    
			while (isControlChannelActive() || state == ConnectionState.PendingConfirmation) {
				Packet packet = Packet.ReadFromStreamBlocking(inputStream);
				HandlePacket(packet);
			}
		}

		private void HandlePacket(Packet packet) {
			Logger.d(TAG, "Control packet: " + packet.Type.toString());
			// Both Ping and CCStreamInProgress get a Pong reply; a failed send goes to PingDropped
			// and does not end the read loop.
			if (packet.Type == PacketType.Ping || packet.Type == PacketType.CCStreamInProgress) {
				Packet pong = new Packet(PacketType.Pong);
				try {
					SendToSocket(pong);
				} catch (IOException e) {
					PingDropped();
				}
			}

			if (packet.Type == PacketType.Ping) {
				
				
				
				// A Ping during Streaming also checks the data connection, and a missing or
				// disconnected one is handled like a data-connection crash.
				if (state == ConnectionState.Streaming ) {
					// Streaming without a live data connection means the
					// data socket is dead
					if (ConnectionManager.getInstance().connection == null || !ConnectionManager.getInstance().connection.IsConnected) {
						OnDataConnectionCrash();
					}
				}
			}

			// Actions in response to incoming packets
			if (packet.Type == PacketType.CCPhoneRegistrationDiscarded) {
				// registration failed
				try {
					// Marking the close as graceful first means the read that throws on the closed
					// socket ends this thread quietly, and discovery restarts only through the
					// delayed post.
					isClosingGracefully = true;
					if(socket != null && !socket.isClosed())
						socket.close();
					
					OnConnectionStateChanged(app.getString(R.string.connection_refused));

					// Restart discovery after 3 seconds.
					new Handler(app.getMainLooper()).postDelayed (  new Runnable() {
						@Override
						public void run() {
							StartDiscovery();
						}
					}, 3000);


				} catch (IOException e) {
					e.printStackTrace();
					ConnectionCrashed();
				}
			}

			if (packet.Type == PacketType.CCPhoneRegistrationAccepted) {
				// registration success
				ChangeState(ConnectionState.ExpectingStream);
			}

			// Prepare for streaming packet is needed even before full-on
			// streaming, to give time for decoder to init
			if (packet.Type == PacketType.CCPrepareForStreaming) {
				ChangeState(ConnectionState.Streaming);
			}

			// ChangeState moves ReconnectingToStream on to Streaming by itself after waiting.
			if (packet.Type == PacketType.CCPrepareForStreamingReconnect) {
				ChangeState(ConnectionState.ReconnectingToStream);
			}

			if (packet.Type == PacketType.CCSetMTU) {
				int size = Utils.GetIntFromBytes(packet.Content);
				// 65507 is the largest UDP payload over IPv4 (65535 minus 20 IP and 8 UDP header
				// bytes), so any value outside 1..65507 is logged and ignored.
				if (size > 0 && size <= MAX_UDP_PAYLOAD) {
					UdpConnection.TotalSize = size;
				} else {
					Logger.e(TAG, "Invalid MTU size: " + size);
				}
			}
			if (packet.Type == PacketType.CCResetTracking) {
				MotionTracker.GetInstance().ResetTracking();
			}
		}

	}

	/**
	 * Listeners are called on whichever thread changes the state, most often the discovery or
	 * control thread rather than the main thread.
	 */
	private void ChangeState(ConnectionState s) {
		Logger.d(TAG, "Changed state to: " + s.toString());

		this.state = s;
		
		if (state == ConnectionState.ExpectingStream)
			OnConnectionStateChanged(app.getString(R.string.connection_ready));

		if (state == ConnectionState.PendingConfirmation)
			OnConnectionStateChanged(app.getString(R.string.connection_confirmplease));

		if (state == ConnectionState.Searching)
			OnConnectionStateChanged(app.getString(R.string.connection_trying));

		// The 3 second sleep runs on the calling thread, normally the control reader, so the
		// restoring message stays up before the recursive call switches to Streaming and announces
		// it.
		if (state == ConnectionState.ReconnectingToStream) {

			OnConnectionStateChanged(app.getString(R.string.connection_restoring_session));

			try {
				// sleep for 3 seconds before reconnection
				// while waiting, show information about restoring
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ChangeState(ConnectionState.Streaming);
		}
		else if (state == ConnectionState.Streaming) {
			OnConnectionStateChanged(app.getString(R.string.connection_streaming));
		}
	}

	
	/**
	 * Null or empty input is rejected at once; the name is resolved on the caller's thread before
	 * the background probe starts.
	 */
	public void ManualConnect(final String address) throws UnknownHostException {
		
		if(address == null || address.length() == 0)
			throw new UnknownHostException();
		final InetAddress ip = InetAddress.getByName(address);
		try {
			Thread t = new Thread(new Runnable() {
			    @Override
			    public void run() {
					try {
						
						// test if connection at all works.
						Socket test = new Socket();
						// A 1000 ms test connection checks that the control port is reachable, and
						// only then are discovery and any existing channel replaced.
						test.connect(new InetSocketAddress(ip, PORT_CHANNEL_MSG),
								1000); // 1 seconds
						test.close();
						Thread.sleep(200);		

						StopDiscovery();
						// A channel from discovery, e.g. one pending confirmation, is closed first.
						CloseControlChannel();
						foundServerIp = ip;
						controlChannel = new ProcessControlMessages();
						controlChannel.runInBackground();

			    	}
			    	catch(SocketTimeoutException e)
			    	{
			    		Logger.e(TAG, "Connection error" + e);
			    		showToast("Can't reach PC with given IP. Make sure dekstop app is running and Obravio.exe and VRidge.exe are whitelisted by firewall.");
					} catch (Exception e) {
						Logger.e(TAG, "Connection error" + e);
						showToast("Connection error." + e);
					}
			    }
			});
			t.start();
		} catch (Exception e) {
			Logger.e(TAG, "Can't connect directly to IP");
			e.printStackTrace();
			throw e;
		}
	}

	private void OnConnectionStateChanged(String newState) {
		for(IVridgeConnectionListener listener : vridgeConnectionListeners)
			listener.NewConnectionState(newState);
	}

	
	/**
	 * Only the streaming activity receives duration; the fallback posts a Toast on the main looper
	 * with LENGTH_LONG.
	 */
	private void showToast(final String msg, int duration) {
		if (currentlyStreamingActivity != null) {
			currentlyStreamingActivity.showToast(msg, duration);
		} else {
			Handler h = new Handler(Vridge.Context.getMainLooper());

			// The runnable
			h.post(new Runnable() {
			public void run() {
				Toast.makeText(Vridge.Context, msg,
							Toast.LENGTH_LONG)
							.show();
				}
			});
		}
	}
	
	private void showToast(final String msg) {
		showToast(msg, 5000);
	}
	
	
	
	/**
	 * Order of a normal session: Searching, PendingConfirmation, ExpectingStream, then Streaming,
	 * with ReconnectingToStream passing back into Streaming.
	 */
	private enum ConnectionState {
		Searching, PendingConfirmation, ExpectingStream, Streaming, ReconnectingToStream,
	}

}

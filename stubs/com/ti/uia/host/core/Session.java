// Replacement for TI's UIA host library: a UIA session with its configuration (the .usmxml file),
// its runtime endpoints, event and message transports, agents and custom properties.
package com.ti.uia.host.core;

import com.ti.uia.host.service.RtaService;
import com.ti.uia.host.transferagent.EventAgent;
import com.ti.uia.host.transferagent.MsgAgent;
import com.ti.uia.host.util.SimpleMetaDataParser;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * config turns each configured endpoint and its parsed metadata into an endpoint; connect,
 * configuring first when Closed, opens the event file, UDP socket or UART/USB device and any TCP
 * message socket, closing them all if one fails, else reaching Connected. startAgents reads a
 * capture file to its end before returning and other sources on a daemon thread, which checks a
 * volatile flag that stopAgents clears before joining it for up to a second. Each packet goes to
 * the capture file if it fits the size limit, then to every endpoint whose destID equals the word
 * at byte 4 shifted right by 16.
 */
public class Session
{
	public static final String TRANSPORT_NONE = "NONE";
	public static final String TRANSPORT_UDP = "UDP";
	public static final String TRANSPORT_TCPIP = "TCPIP";
	public static final String TRANSPORT_UART = "UART";
	public static final String TRANSPORT_USB = "USB";
	public static final String TRANSPORT_JTAG = "JTAG";
	public static final String TRANSPORT_STM = "STM";
	public static final String TRANSPORT_FILE = "FILE";

	/** Custom property: the most bytes recorded in the user's capture file. */
	public static final String CAPTURE_FILE_SIZE = "CaptureFileSize";

	public enum State
	{
		Closed,
		Configured,
		Connected
	}

	public interface IChangeListener
	{
		public void onConfigChanged();

		public void onStateChanged(State oldState, State newState);

		public void onCustomPropertyChanged(String key);
	}

	public interface IRecordListener
	{
		public void onRecord(Endpoint endpoint, EventRecord record);
	}

	/** The session configuration, a bean stored as the .usmxml file. */
	public static class Config
	{
		public static class Transport
		{
			private String type = TRANSPORT_NONE;
			private String address = null;
			private int port = 0;
			private String file = null;

			public String getType()
			{
				return type;
			}

			/** Kept as the constant itself: the types are compared with ==. */
			public void setType(String type)
			{
				this.type = type == null ? null : type.intern();
			}

			public String getAddress()
			{
				return address;
			}

			public void setAddress(String address)
			{
				this.address = address;
			}

			public int getPort()
			{
				return port;
			}

			public void setPort(int port)
			{
				this.port = port;
			}

			public String getFile()
			{
				return file;
			}

			public void setFile(String file)
			{
				this.file = file;
			}
		}

		public static class Endpoint
		{
			private String name;
			private int destID;
			private String outFile;
			private String rtaFile;
			private String uiaFile;
			private long clockFreq;
			private long cyclePerTick = 1;
			private boolean jtagMonitor = false;
			private Transport eventTransport = new Transport();

			public String getName()
			{
				return name;
			}

			public void setName(String name)
			{
				this.name = name;
			}

			public int getDestID()
			{
				return destID;
			}

			public void setDestID(int destID)
			{
				this.destID = destID;
			}

			public String getOutFile()
			{
				return outFile;
			}

			public void setOutFile(String outFile)
			{
				this.outFile = outFile;
			}

			public String getRtaFile()
			{
				return rtaFile;
			}

			public void setRtaFile(String rtaFile)
			{
				this.rtaFile = rtaFile;
			}

			public String getUiaFile()
			{
				return uiaFile;
			}

			public void setUiaFile(String uiaFile)
			{
				this.uiaFile = uiaFile;
			}

			public long getClockFreq()
			{
				return clockFreq;
			}

			public void setClockFreq(long clockFreq)
			{
				this.clockFreq = clockFreq;
			}

			public long getCyclePerTick()
			{
				return cyclePerTick;
			}

			public void setCyclePerTick(long cyclePerTick)
			{
				this.cyclePerTick = cyclePerTick;
			}

			public boolean isJtagMonitor()
			{
				return jtagMonitor;
			}

			public void setJtagMonitor(boolean jtagMonitor)
			{
				this.jtagMonitor = jtagMonitor;
			}

			public Transport getEventTransport()
			{
				return eventTransport;
			}

			public void setEventTransport(Transport eventTransport)
			{
				this.eventTransport = eventTransport;
			}
		}

		private ArrayList<Endpoint> endpoints = new ArrayList<Endpoint>();
		private Transport eventTransport = null;
		private Transport msgTransport = null;
		public Properties customProperties = new Properties();

		public ArrayList<Endpoint> getEndpoints()
		{
			return endpoints;
		}

		public void setEndpoints(ArrayList<Endpoint> endpoints)
		{
			this.endpoints = endpoints;
		}

		public void addEndpoint(Endpoint endpoint)
		{
			endpoints.add(endpoint);
		}

		public Transport getEventTransport()
		{
			return eventTransport;
		}

		public void setEventTransport(Transport eventTransport)
		{
			this.eventTransport = eventTransport;
		}

		public Transport getMsgTransport()
		{
			return msgTransport;
		}

		public void setMsgTransport(Transport msgTransport)
		{
			this.msgTransport = msgTransport;
		}

		public Properties getCustomProperties()
		{
			return customProperties;
		}

		public void setCustomProperties(Properties customProperties)
		{
			this.customProperties = customProperties;
		}

		/** Reads a .usmxml file; null when it holds no configuration. */
		public static Config load(String fileName, Object options) throws FileNotFoundException
		{
			try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(fileName)), null, e -> { })) {
				Object config = decoder.readObject();
				return config instanceof Config ? (Config) config : null;
			} catch (ArrayIndexOutOfBoundsException e) {
				return null;
			}
		}

		public void store(String fileName, Object options) throws FileNotFoundException
		{
			try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(fileName)))) {
				encoder.writeObject(this);
			}
		}
	}

	private String name;
	private Config config = null;
	private State state = State.Closed;
	private TreeMap<String, Endpoint> endpoints = new TreeMap<String, Endpoint>();
	private Properties customProperties = new Properties();
	private CopyOnWriteArrayList<IChangeListener> listeners = new CopyOnWriteArrayList<IChangeListener>();
	private CopyOnWriteArrayList<IRecordListener> recordListeners = new CopyOnWriteArrayList<IRecordListener>();
	private String userEventCapFile = null;

	private MsgAgent msgAgent = new MsgAgent();
	private InputStream eventStream = null;
	private DatagramSocket eventSocket = null;
	private Thread eventReader = null;
	private volatile boolean agentsRunning = false;
	private OutputStream capture = null;
	private long captureLimit = 0;
	private long captured = 0;

	public Session(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Config getConfig()
	{
		return config;
	}

	public void setConfig(Config config)
	{
		this.config = config;
		for (IChangeListener listener : listeners) {
			listener.onConfigChanged();
		}
	}

	public boolean isInitialized()
	{
		return state != State.Closed;
	}

	public boolean isConnected()
	{
		return state == State.Connected;
	}

	private void setState(State newState)
	{
		State oldState = state;
		state = newState;
		for (IChangeListener listener : listeners) {
			listener.onStateChanged(oldState, newState);
		}
	}

	/** Builds the runtime endpoints and reads their metadata. */
	public void config() throws Exception
	{
		if (config == null)
			throw new Exception("No session configuration.");
		if (config.getEndpoints() == null || config.getEndpoints().isEmpty())
			throw new Exception("No endpoint in the session configuration.");
		endpoints.clear();
		for (Config.Endpoint cfgEndpoint : config.getEndpoints()) {
			EndpointMetaModel model = new EndpointMetaModel();
			SimpleMetaDataParser parser = new SimpleMetaDataParser();
			parser.setFileName(cfgEndpoint.getRtaFile(), cfgEndpoint.getUiaFile());
			if (!parser.parse(model))
				throw new Exception("Cannot read the metadata of " + cfgEndpoint.getName() + ": " + cfgEndpoint.getRtaFile());
			endpoints.put(cfgEndpoint.getName(), new Endpoint(this, cfgEndpoint.getName(), cfgEndpoint.getDestID(),
					cfgEndpoint.getOutFile(), model, msgAgent));
		}
		setState(State.Configured);
	}

	/** Opens the event and message transports of the configuration. */
	public void connect() throws Exception
	{
		if (!isInitialized())
			config();
		Config.Transport event = config.getEventTransport();
		Config.Transport message = config.getMsgTransport();
		String eventType = event == null ? TRANSPORT_NONE : event.getType();
		try {
			if (eventType == TRANSPORT_FILE) {
				eventStream = new FileInputStream(event.getFile());
			} else if (eventType == TRANSPORT_UDP) {
				eventSocket = new DatagramSocket(event.getPort());
				eventSocket.setSoTimeout(200);
			} else if (eventType == TRANSPORT_UART || eventType == TRANSPORT_USB) {
				eventStream = new FileInputStream(event.getAddress().split(":")[0]);
			}
			if (message != null && message.getType() == TRANSPORT_TCPIP) {
				Socket socket = new Socket();
				socket.connect(new InetSocketAddress(message.getAddress(), message.getPort()), 5000);
				msgAgent.open(socket);
			}
			captured = 0;
			captureLimit = Long.parseLong(customProperties.getProperty(CAPTURE_FILE_SIZE, "0"));
			if (userEventCapFile != null && eventType != TRANSPORT_FILE && eventType != TRANSPORT_NONE)
				capture = new BufferedOutputStream(new FileOutputStream(userEventCapFile));
		} catch (IOException e) {
			closeTransports();
			throw new Exception(e.getMessage(), e);
		}
		setState(State.Connected);
	}

	public void disconnect()
	{
		stopAgents(null);
		closeTransports();
		if (state == State.Connected)
			setState(State.Configured);
	}

	/** The next connect configures the session anew. */
	public void close()
	{
		setState(State.Closed);
	}

	private void closeTransports()
	{
		msgAgent.close();
		try {
			if (eventStream != null)
				eventStream.close();
			if (eventSocket != null)
				eventSocket.close();
			if (capture != null)
				capture.close();
		} catch (IOException e) {
			// closed already
		}
		eventStream = null;
		eventSocket = null;
		capture = null;
	}

	/** A capture file is read to its end now; a socket or port is read by a thread until the agents stop. */
	public void startAgents(String endpoint)
	{
		if (agentsRunning || !isConnected())
			return;
		agentsRunning = true;
		if (config.getEventTransport().getType() == TRANSPORT_FILE) {
			readPackets(eventStream);
			return;
		}
		if (eventSocket == null && eventStream == null)
			return;
		eventReader = new Thread(() -> {
			if (eventSocket != null) {
				receivePackets(eventSocket);
			} else {
				readPackets(eventStream);
			}
		}, "UIA event agent");
		eventReader.setDaemon(true);
		eventReader.start();
	}

	public void stopAgents(String endpoint)
	{
		agentsRunning = false;
		Thread reader = eventReader;
		eventReader = null;
		if (reader != null && reader != Thread.currentThread()) {
			try {
				reader.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void receivePackets(DatagramSocket socket)
	{
		byte[] buf = new byte[65536];
		while (agentsRunning) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
				dispatch(packet.getData(), packet.getLength());
			} catch (SocketTimeoutException e) {
				// check whether the agents still run
			} catch (IOException e) {
				return;
			}
		}
	}

	private void readPackets(InputStream stream)
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		byte[] header = new byte[12];
		try {
			while (agentsRunning) {
				in.readFully(header);
				int length = EventAgent.word(header, 0);
				if (length < 12)
					return;
				byte[] packet = new byte[length];
				System.arraycopy(header, 0, packet, 0, 12);
				in.readFully(packet, 12, length - 12);
				dispatch(packet, length);
			}
		} catch (EOFException e) {
			// the end of the capture
		} catch (IOException e) {
			// the transport is closed
		}
	}

	/** A packet is recorded in the capture file, then handed to the endpoint its destID names. */
	private void dispatch(byte[] packet, int length)
	{
		synchronized (this) {
			if (capture != null && (captureLimit <= 0 || captured + length <= captureLimit)) {
				try {
					capture.write(packet, 0, length);
					capture.flush();
					captured += length;
				} catch (IOException e) {
					capture = null;
				}
			}
		}
		int destID = EventAgent.word(packet, 4) >>> 16;
		for (Endpoint endpoint : endpoints.values()) {
			if (endpoint.getDestID() == destID)
				endpoint.getEventTransferAgent().onPacket(packet, 0, length);
		}
	}

	public void deliver(Endpoint endpoint, EventRecord record)
	{
		for (IRecordListener listener : recordListeners) {
			listener.onRecord(endpoint, record);
		}
	}

	/** One command to the named endpoint, or to every endpoint; service 3 is the RTA service. */
	public void sendCommand(String endpoint, int service, String command, String[] params)
	{
		for (Endpoint target : endpoints.values()) {
			if (endpoint == null || endpoint.equals(target.getName())) {
				Object rta = target.getServiceMgr().getService(service);
				if (rta instanceof RtaService)
					((RtaService) rta).sendCommand(command, params);
			}
		}
	}

	public void setUserEventCapFile(String fileName)
	{
		userEventCapFile = fileName;
	}

	public TreeMap<String, Endpoint> getEndpoints()
	{
		return endpoints;
	}

	public String getCustomProperty(String key)
	{
		return customProperties.getProperty(key);
	}

	public void setCustomProperty(String key, String value)
	{
		customProperties.setProperty(key, value);
		for (IChangeListener listener : listeners) {
			listener.onCustomPropertyChanged(key);
		}
	}

	public void removeCustomProperty(String key)
	{
		if (customProperties.remove(key) == null)
			return;
		for (IChangeListener listener : listeners) {
			listener.onCustomPropertyChanged(key);
		}
	}

	public void registerChangeListener(IChangeListener listener)
	{
		listeners.addIfAbsent(listener);
	}

	public void unregisterChangeListener(IChangeListener listener)
	{
		listeners.remove(listener);
	}

	public void addRecordListener(IRecordListener listener)
	{
		recordListeners.addIfAbsent(listener);
	}

	public void removeRecordListener(IRecordListener listener)
	{
		recordListeners.remove(listener);
	}
}

// Stand-in for the embedded target (device): acknowledges the host's UIA commands on its message port
// and, between "Start" and "Stop", sends the records of its events file as UDP packets to the host's event port.
//
// Events file, one record a line ('#' starts a comment): logger seq timestamp module event [args...]
// (logger: the raw logger id, (destID << 16) | logger id; numbers decimal or 0x hex).
// Usage: java -cp target/classes target.TargetStandIn <message port> <event port> <events file>
package target;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

public class TargetStandIn
{
	private ServerSocket server;
	private int eventPort;
	private ArrayList<long[]> records = new ArrayList<long[]>();
	private int next = 0;
	private volatile boolean sending = false;
	private HashMap<Integer, Integer> packetSeq = new HashMap<Integer, Integer>();

	public TargetStandIn(int messagePort, int eventPort, String eventsFile) throws IOException
	{
		this.eventPort = eventPort;
		for (String line : Files.readAllLines(Paths.get(eventsFile))) {
			line = line.replaceFirst("#.*", "").trim();
			if (line.isEmpty())
				continue;
			String[] words = line.split("\\s+");
			long[] record = new long[words.length];
			for (int i = 0; i < words.length; i++)
				record[i] = Long.decode(words[i]);
			records.add(record);
		}
		server = new ServerSocket(messagePort, 1, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException
	{
		TargetStandIn target = new TargetStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
		System.out.println("Target: " + target.records.size() + " records, message port " + args[0] + ", events to port " + args[1]);
		target.serve();
	}

	/** Starts serving in the background. */
	public void start()
	{
		Thread thread = new Thread(this::serve, "target");
		thread.setDaemon(true);
		thread.start();
	}

	public void close() throws IOException
	{
		sending = false;
		server.close();
	}

	/** One host at a time: every command line is acknowledged. */
	void serve()
	{
		while (!server.isClosed()) {
			try (Socket host = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(host.getInputStream(), StandardCharsets.US_ASCII));
				OutputStream out = host.getOutputStream();
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					System.out.println("Target: " + line);
					if (line.equals("Start"))
						startSending(host.getInetAddress());
					else if (line.equals("Stop"))
						sending = false;
					out.write(("ACK " + line + "\n").getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
			} catch (IOException e) {
				// the host is gone, or the target is closed
			}
			sending = false;
		}
	}

	private synchronized void startSending(InetAddress host)
	{
		if (sending)
			return;
		sending = true;
		Thread sender = new Thread(() -> {
			try (DatagramSocket socket = new DatagramSocket()) {
				while (sending && next < records.size()) {
					byte[] packet = packet(records.get(next++));
					socket.send(new DatagramPacket(packet, packet.length, host, eventPort));
					Thread.sleep(20);
				}
			} catch (IOException | InterruptedException e) {
				// stop sending
			}
		}, "target events");
		sender.setDaemon(true);
		sender.start();
	}

	/** A packet with one record: logger seq timestamp module event [args...] */
	private byte[] packet(long[] record)
	{
		int logger = (int) record[0];
		int recordLength = 16 + 4 * (record.length - 5);
		ByteBuffer buf = ByteBuffer.allocate(12 + recordLength).order(ByteOrder.LITTLE_ENDIAN);
		int seq = packetSeq.getOrDefault(logger, 0);
		packetSeq.put(logger, seq + 1);
		buf.putInt(buf.capacity()).putInt(logger).putInt(seq);
		buf.putInt(1 << 27 | recordLength << 16 | (int) (record[1] & 0xffff)).putLong(record[2]);
		buf.putInt((int) record[4] << 16 | (int) (record[3] & 0xffff));
		for (int i = 5; i < record.length; i++)
			buf.putInt((int) record[i]);
		return buf.array();
	}
}

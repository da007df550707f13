/*
 * Stand-in for the house's alarm controller, a device that is not rebuilt here. It answers the
 * app's UDP "ping" on port 44446, and on TCP port 44445 keeps the 14-byte status bitmap that
 * SecurityController.bitMap describes, applies the commands the app sends and reports the status
 * back in the controller's packets. It listens on loopback only.
 * Run alone: java stubs/AlarmController.java
 * Tests start it in-process and change its status as a tripped sensor would.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AlarmController implements AutoCloseable {

	public static final int UDP_PORT = 44446;
	public static final int TCP_PORT = 44445;

	private final String name; // 9 characters
	private final byte[] bitMap = new byte[14];
	private final DatagramSocket udp;
	private final ServerSocket tcp;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	private volatile int commands = 0;

	public AlarmController(String name) throws IOException {
		this.name = name;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(loopback, UDP_PORT));
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(loopback, TCP_PORT));
		start(this::answerPings);
		start(this::acceptClients);
	}

	public static void main(String[] args) throws Exception {
		new AlarmController(args.length > 0 ? args[0] : "StandIn01");
		System.out.println("Alarm controller stand-in on " + InetAddress.getLoopbackAddress().getHostAddress()
			+ ", UDP " + UDP_PORT + ", TCP " + TCP_PORT);
		Thread.currentThread().join();
	}

	public String name() {
		return name;
	}

	public synchronized byte status(int index) {
		return bitMap[index];
	}

	/** Sets one byte of the status, as the house would (a sensor trips), and reports it. */
	public synchronized void setStatus(int index, int value) throws IOException {
		bitMap[index] = (byte) value;
		sendToAll('D', bitMap);
	}

	/** Sends an 'I' text packet to the app. */
	public synchronized void info(String text) throws IOException {
		sendToAll('I', text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends bytes as they are, such as a packet or a part of one, to the app. */
	public synchronized void raw(byte[] bytes) throws IOException {
		for (Socket client : clients)
			write(client, bytes);
	}

	public int clients() {
		return clients.size();
	}

	/** How many commands the app has sent. */
	public int commands() {
		return commands;
	}

	@Override
	public void close() throws IOException {
		udp.close();
		tcp.close();
		for (Socket client : clients)
			client.close();
	}

	private static void start(Runnable loop) {
		Thread thread = new Thread(loop);
		thread.setDaemon(true);
		thread.start();
	}

	private void answerPings() {
		byte[] buffer = new byte[64];
		while (!udp.isClosed()) {
			try {
				DatagramPacket ping = new DatagramPacket(buffer, buffer.length);
				udp.receive(ping);
				if (new String(ping.getData(), 0, ping.getLength(), StandardCharsets.US_ASCII).equals("ping")) {
					byte[] pong = "pong".getBytes(StandardCharsets.US_ASCII);
					udp.send(new DatagramPacket(pong, pong.length, ping.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void acceptClients() {
		while (!tcp.isClosed()) {
			try {
				Socket client = tcp.accept();
				clients.add(client);
				start(() -> serve(client));
			} catch (IOException e) {
				// closed
			}
		}
	}

	// Each command: SC_VER ('A'), a kind byte, a length byte, then that many bytes.
	private void serve(Socket client) {
		try (client) {
			synchronized (this) {
				send(client, 'D', bitMap);
			}
			DataInputStream in = new DataInputStream(client.getInputStream());
			while (true) {
				byte[] header = new byte[3];
				in.readFully(header);
				byte[] body = new byte[header[2]];
				in.readFully(body);
				commands++;
				apply(header[1], body);
			}
		} catch (IOException e) {
			// the app closed the connection
		} finally {
			clients.remove(client);
		}
	}

	private synchronized void apply(byte kind, byte[] body) throws IOException {
		String text = new String(body, StandardCharsets.US_ASCII);
		if (kind == '6') {
			// remote control codes: 1 secret, 2-5 zone 1-4 on, 6-9 zone 1-4 off
			int code = body[0];
			if (code == 1) {
				if ((bitMap[12] & 0x0F) == 0) {
					sendToAll('I', "Ready to Arm Zones".getBytes(StandardCharsets.US_ASCII));
					bitMap[12] |= 0x0F;
				} else {
					bitMap[12] &= ~0x0F;
				}
			} else if (code >= 2 && code <= 5) {
				bitMap[12] |= 1 << (code - 2);
			} else if (code >= 6 && code <= 9) {
				bitMap[12] &= ~(1 << (code - 6));
			}
		} else if (kind == '0' && text.matches("R0[1-4]=[01]")) {
			// relays 1-3 and the siren (R04)
			int bit = 1 << (text.charAt(2) - '1');
			if (text.charAt(4) == '1')
				bitMap[10] |= bit;
			else
				bitMap[10] &= ~bit;
		} else if (kind == '5' && text.equals("m=r")) {
			Arrays.fill(bitMap, (byte) 0);
		}
		sendToAll('D', bitMap);
	}

	private void sendToAll(char type, byte[] data) throws IOException {
		raw(packet(type, data));
	}

	private void send(Socket client, char type, byte[] data) throws IOException {
		write(client, packet(type, data));
	}

	// 'A', the 9-character name, one byte, the length (1 + data), the type, the data
	public byte[] packet(char type, byte[] data) {
		byte[] packet = new byte[13 + data.length];
		packet[0] = 'A';
		System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, packet, 1, 9);
		packet[10] = '0';
		packet[11] = (byte) (1 + data.length);
		packet[12] = (byte) type;
		System.arraycopy(data, 0, packet, 13, data.length);
		return packet;
	}

	private static void write(Socket client, byte[] bytes) throws IOException {
		OutputStream out = client.getOutputStream();
		out.write(bytes);
		out.flush();
	}
}

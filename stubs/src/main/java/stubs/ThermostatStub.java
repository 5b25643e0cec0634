/*
 * Stand-in for a thermostat device. It answers the hub's discovery datagram (joined to the SSDP
 * group on port 1900, with reuse, so several can run at once) with "LOCATION: http://<ip>/sys/",
 * and serves GET /sys as {"uuid":"<uuid>"} on <ip> port 80.
 * Run: ThermostatStub <ip> <uuid>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

public class ThermostatStub implements AutoCloseable {

	private final MulticastSocket socket = new MulticastSocket(1900);
	private final HttpServer httpServer;

	public ThermostatStub(String ip, String uuid) throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress(ip, 80), 0);
		httpServer.createContext("/sys", exchange -> {
			byte[] body = ("{\"uuid\":\"" + uuid + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		httpServer.start();
		socket.joinGroup(InetAddress.getByName("239.255.255.250"));
		byte[] reply = ("HTTP/1.1 200 OK\r\nLOCATION: http://" + ip + "/sys/\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		new Thread(() -> {
			byte[] buf = new byte[1024];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(packet);
					if (new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII).contains("TYPE: WM-DISCOVER"))
						socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				} catch (IOException e) {
					return; // closed
				}
			}
		}).start();
	}

	public void close() {
		socket.close();
		httpServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new ThermostatStub(args[0], args[1]);
		System.out.println("Thermostat stand-in at " + args[0] + " with uuid " + args[1]);
	}
}

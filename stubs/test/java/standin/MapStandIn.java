/*
 * Serves one request per connection on a loopback port the system picks, until stop closes the
 * socket. Unlike a real map server, it ignores the center value, always draws the same plain image
 * for a given size, and labels even its empty 400 reply image/png.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stands in for the static-map server GetMap asks (GetMap.mapUrl): on 127.0.0.1, it answers a GET
 * whose query names center=... and then size=WxH with a plain PNG of that size, a red mark at its
 * centre, and anything else with 400. A plain socket, because the map URL carries '|', which a
 * stricter HTTP server turns away.
 */
public class MapStandIn {
	private static final Pattern SIZE = Pattern.compile("[?&]center=[^&]+&.*[?&]size=(\\d+)x(\\d+)");
	private final ServerSocket server;

	public MapStandIn() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					answer(s);
				} catch (IOException e) {
					// closed, or the client went away
				}
			}
		}, "map stand-in");
		t.setDaemon(true);
		t.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	public void stop() throws IOException {
		server.close();
	}

	private static void answer(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		String request = in.readLine();
		for (String line = request; line != null && !line.isEmpty(); line = in.readLine())
			;
		Matcher m = SIZE.matcher(request == null ? "" : request);
		byte[] body = m.find() ? png(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), 0xE8E4D8, 0xD03030) : new byte[0];
		OutputStream out = s.getOutputStream();
		out.write(((body.length > 0 ? "HTTP/1.0 200 OK" : "HTTP/1.0 400 Bad Request") + "\r\nContent-Type: image/png\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}

	/** An RGB PNG of w x h in colour rgb, with a square in colour mark at its centre. */
	public static byte[] png(int w, int h, int rgb, int mark) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int r = Math.max(2, Math.min(w, h) / 10);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, Math.abs(x - w / 2) < r && Math.abs(y - h / 2) < r ? mark : rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}

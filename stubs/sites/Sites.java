// Stand-in for the video sites that can't be had here (api.vimeo.com, player.vimeo.com, gdata.youtube.com,
// api.5min.com): HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80, answering each request from the catalog
// (id, seconds, bytes, title): searches with paging, the player config, video files and thumbnails.
// Usage: java Sites.java CATALOG KEYSTORE.p12
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class Sites
{
	record Video(String id, int seconds, long size, String title) {}

	static final List<Video> catalog = new ArrayList<>();

	public static void main(String[] args) throws Exception
	{
		for (String line : Files.readAllLines(Path.of(args[0])))
		{
			String[] f = line.split("\t");
			catalog.add(new Video(f[0], Integer.parseInt(f[1]), Long.parseLong(f[2]), f[3]));
		}
		char[] password = "changeit".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(KeyStore.getInstance(new File(args[1]), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : List.of(https, HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0)))
		{
			server.createContext("/", Sites::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	static void handle(HttpExchange x) throws IOException
	{
		String path = x.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		for (String pair : Objects.toString(x.getRequestURI().getRawQuery(), "").split("&"))
		{
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String[] p = path.split("/");
		String body = null;
		Video asked = p.length == 3 ? byId(p[2].split("\\.")[0]) : null;
		if (path.equals("/me/videos"))
		{
			// Answers without checking any token, unlike api.vimeo.com, where /me/videos needs an
			// authenticated user.
			int n = Integer.parseInt(q.get("per_page"));
			body = "{\"data\":" + json(find(q.get("query"), (Integer.parseInt(q.get("page")) - 1) * n, n), v -> "\"name\":\"" + v.title
					+ "\",\"duration\":" + v.seconds + ",\"link\":\"https://vimeo.com/" + v.id
					+ "\",\"pictures\":{\"sizes\":[{\"link\":\"https://player.vimeo.com/thumb/" + v.id + ".png\"}]}") + "}";
		}
		else if (path.startsWith("/video/") && path.endsWith("/config") && byId(p[2]) != null)
		{
			body = "{\"request\":{\"files\":{\"progressive\":[{\"url\":\"https://player.vimeo.com/file/" + p[2] + ".mp4\"}]}}}";
		}
		else if (path.equals("/feeds/api/videos"))
		{
			body = "{\"data\":{\"items\":" + json(find(q.get("q"), Integer.parseInt(q.get("start-index")) - 1, Integer.parseInt(q.get("max-results"))),
					v -> "\"id\":\"" + v.id + "\",\"title\":\"" + v.title + "\",\"duration\":" + v.seconds
					+ ",\"thumbnail\":{\"sqDefault\":\"https://gdata.youtube.com/thumb/" + v.id + ".png\"}") + "}}";
		}
		else if (path.startsWith("/search/") && path.endsWith("/videos.Json"))
		{
			int n = Integer.parseInt(q.get("num_of_videos"));
			String file = "\"url\":\"http://api.5min.com/file/";
			body = "{\"items\":" + json(find(p[2], (Integer.parseInt(q.get("page")) - 1) * n, n), v -> "\"title\":\"" + v.title
					+ "\",\"image\":\"http://api.5min.com/thumb/" + v.id + ".png\",\"duration\":" + v.seconds
					+ ",\"renditionDetails\":[{\"typeName\":\"HIGH\"," + file + v.id + ".mp4?scale=4\",\"fileSize\":" + v.size * 4
					+ "},{\"typeName\":\"LDBASELINE\"," + file + v.id + ".mp4\",\"fileSize\":" + v.size + "}]") + "}";
		}
		else if (asked != null)
		{
			if (p[1].equals("thumb"))
			{
				BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
				// Every thumbnail is a solid 8x8 square colored from the id's hash, not a real
				// picture.
				image.setRGB(0, 0, 8, 8, Collections.nCopies(64, asked.id.hashCode()).stream().mapToInt(i -> i).toArray(), 0, 8);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				send(x, png.toByteArray());
			}
			else if (p[1].equals("file"))
			{
				long size = asked.size * Integer.parseInt(q.getOrDefault("scale", "1"));
				x.sendResponseHeaders(200, size);
				try (OutputStream out = x.getResponseBody())
				{
					// Files are zero bytes of the catalog length times scale, so they are not
					// playable video like the sites' real files.
					for (byte[] chunk = new byte[8192]; size > 0; size -= chunk.length)
					{
						out.write(chunk, 0, (int) Math.min(size, chunk.length));
					}
				}
				return;
			}
		}
		if (body == null)
		{
			x.sendResponseHeaders(404, -1);
			x.close();
			return;
		}
		x.getResponseHeaders().set("Content-Type", "application/json");
		send(x, body.getBytes(StandardCharsets.UTF_8));
	}

	static List<Video> find(String query, int from, int count)
	{
		List<Video> found = catalog.stream().filter(v -> v.title.toLowerCase().contains(query.toLowerCase())).collect(Collectors.toList());
		return found.subList(Math.min(from, found.size()), Math.min(from + count, found.size()));
	}

	static Video byId(String id)
	{
		return catalog.stream().filter(v -> v.id.equals(id)).findFirst().orElse(null);
	}

	static String json(List<Video> videos, Function<Video, String> fields)
	{
		return videos.stream().map(v -> "{" + fields.apply(v) + "}").collect(Collectors.joining(",", "[", "]"));
	}

	static void send(HttpExchange x, byte[] bytes) throws IOException
	{
		x.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = x.getResponseBody())
		{
			out.write(bytes);
		}
	}
}

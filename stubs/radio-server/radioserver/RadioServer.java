// Stand-in for the radio's server, for the tests and the start only: an HTTP server on 127.0.0.1
// that serves the genres, channels and now-playing tracks it holds, in the two scripts' formats,
// and a short WAV of silence as each channel's stream.
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class RadioServer {
    private static final String SCRIPTS = "/typo3conf/ext/ep_channel/Scripts/";

    /** channel_id -> name, segmentname and the track it plays now (title, artist, cover path). */
    private final Map<Integer, JSONObject> channels = new LinkedHashMap<>();
    private final JSONArray genres = new JSONArray();
    private HttpServer http;
    private String url;

    /** Reads {"genres": [{"name", "channels": [ids]}], "channels": [{"channel_id", ...}]}. */
    public static RadioServer fromFile(String path) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        RadioServer server = new RadioServer();
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            server.addChannel(c.getInt("channel_id"), c.getString("name"), c.getString("segmentname"),
                    c.getString("title"), c.getString("artist"), c.getString("cover"));
        }
        JSONArray genres = data.getJSONArray("genres");
        for (int i = 0; i < genres.length(); i++) {
            JSONArray ids = genres.getJSONObject(i).getJSONArray("channels");
            int[] channelIds = new int[ids.length()];
            for (int j = 0; j < channelIds.length; j++) {
                channelIds[j] = ids.getInt(j);
            }
            server.addGenre(genres.getJSONObject(i).getString("name"), channelIds);
        }
        return server;
    }

    public synchronized void addChannel(int id, String name, String segmentName, String title, String artist,
                                        String cover) throws JSONException {
        channels.put(id, new JSONObject().put("name", name).put("segmentname", segmentName));
        setTrack(id, title, artist, cover);
    }

    /** A genre may name channels that the server does not hold. */
    public synchronized void addGenre(String name, int... channelIds) throws JSONException {
        JSONArray ids = new JSONArray();
        for (int id : channelIds) {
            ids.put(id);
        }
        genres.put(new JSONObject().put("name", name).put("channels", ids));
    }

    /** Changes the track that a channel plays now. */
    public synchronized void setTrack(int id, String title, String artist, String cover) throws JSONException {
        channels.get(id).put("title", title).put("artist", artist).put("cover", cover);
    }

    /** Takes a channel off the air: it leaves the streams and the playlist, its genres still name it. */
    public synchronized void removeChannel(int id) {
        channels.remove(id);
    }

    /** Starts on a free port and gives the server's address, scheme and host, for serverUrl. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext(SCRIPTS + "getCarPlayDataProxy.php", exchange -> send(exchange, "application/json",
                carPlayData().getBytes(StandardCharsets.UTF_8)));
        http.createContext(SCRIPTS + "playlist.php", exchange -> send(exchange, "application/json",
                playlist().getBytes(StandardCharsets.UTF_8)));
        http.createContext("/stream/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/stream/".length());
            if (hasChannel(id)) {
                send(exchange, "audio/wav", silence());
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        http.start();
        return url;
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized boolean hasChannel(String id) {
        return id.matches("\\d{1,9}") && channels.containsKey(Integer.parseInt(id));
    }

    private synchronized String carPlayData() {
        try {
            JSONArray streams = new JSONArray();
            for (Map.Entry<Integer, JSONObject> channel : channels.entrySet()) {
                JSONObject c = channel.getValue();
                streams.put(new JSONObject()
                        .put("channel_id", channel.getKey())
                        .put("name", c.getString("name"))
                        .put("url", url + "/stream/" + channel.getKey())
                        .put("data", new JSONObject()
                                .put("segmentname", c.getString("segmentname"))
                                .put("title", c.getString("title"))
                                .put("artist", c.getString("artist"))
                                .put("cover", url + c.getString("cover"))));
            }
            return new JSONObject().put("genre", genres).put("streams", streams).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized String playlist() {
        try {
            JSONObject playlist = new JSONObject();
            for (Map.Entry<Integer, JSONObject> channel : channels.entrySet()) {
                JSONObject c = channel.getValue();
                playlist.put("channel-" + channel.getKey(), new JSONObject()
                        .put("title", c.getString("title"))
                        .put("artist", c.getString("artist"))
                        .put("cover", c.getString("cover")));
            }
            return playlist.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Two seconds of 16-bit mono PCM silence at 8 kHz, as a WAV file. */
    private static byte[] silence() {
        int dataSize = 2 * 8000 * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000 * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return wav.array();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

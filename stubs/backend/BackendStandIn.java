// Stand-in for the app's backend server, which can't be had here: a small JDK-only HTTPS server doing the real work of each endpoint the app calls.
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Run from the repository root: {@code java stubs/backend/BackendStandIn.java [port=8443] [freePredictions=3]}.
 * Listens on 127.0.0.1 with mutual TLS (server.p12 / server-trust.p12 from stubs/backend/, else from
 * the current directory; -Dbackend.dir=... overrides) and prints one line per request.
 */
public class BackendStandIn {

    static final char[] PASSWORD = "changeit".toCharArray();
    /** Server token -> predictions left for its user (shared by all tokens of one user). */
    static final Map<String, AtomicInteger> TOKENS = new ConcurrentHashMap<>();
    static final Map<String, AtomicInteger> USERS = new ConcurrentHashMap<>();
    static int freePredictions;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        freePredictions = args.length > 1 ? Integer.parseInt(args[1]) : 3;
        Path dir = Path.of(System.getProperty("backend.dir", "stubs/backend"));
        if (!Files.exists(dir.resolve("server.p12"))) dir = Path.of(".");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(dir.resolve("server.p12").toFile(), PASSWORD), PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(KeyStore.getInstance(dir.resolve("server-trust.p12").toFile(), PASSWORD));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setNeedClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        server.createContext("/", BackendStandIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Backend stand-in on https://127.0.0.1:" + port + "/api/, " + freePredictions + " free predictions per user");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            switch (ex.getRequestMethod() + " " + path) {
                case "POST /api/auth" -> auth(ex);
                case "POST /api/image" -> image(ex);
                case "GET /api/hourlyuvdatafortoday" -> uv(ex);
                default -> error(ex, 404, "not_found", "No endpoint " + ex.getRequestMethod() + " " + path);
            }
        } catch (Exception e) {
            System.out.println(ex.getRequestMethod() + " " + path + " failed: " + e);
            if (ex.getResponseCode() == -1) error(ex, 500, "internal_error", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, String body, String note) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getRequestBody().readAllBytes(); // drained, so that the connection can be kept
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status + (note.isEmpty() ? "" : " " + note));
    }

    /** Answers an ExceptionData JSON body. */
    static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        send(ex, status, "application/json", "{\"message\":\"" + message.replace("\\", "/").replace("\"", "'")
                + "\",\"errorCode\":\"" + code + "\",\"httpCode\":" + status + ",\"details\":[]}", code);
    }

    static void auth(HttpExchange ex) throws IOException {
        String idToken = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
        if (idToken.isEmpty()) {
            error(ex, 401, "unauthorized", "Missing ID token");
            return;
        }
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, USERS.computeIfAbsent(userOf(idToken), u -> new AtomicInteger(freePredictions)));
        send(ex, 200, "text/plain", token, "");
    }

    /** The user: the ID token's "sub" claim if it is a JWT (unverified: Google can't be reached here), else the whole token. */
    static String userOf(String idToken) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), UTF_8);
            Matcher m = Pattern.compile("\"sub\"\\s*:\\s*\"([^\"]+)\"").matcher(payload);
            return m.find() ? "sub:" + m.group(1) : idToken;
        } catch (RuntimeException notJwt) {
            return idToken;
        }
    }

    /** Each analysed image uses one prediction; unreadable images give theirs back. */
    static void image(HttpExchange ex) throws IOException {
        AtomicInteger left = TOKENS.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Auth-Token")));
        if (left == null) {
            error(ex, 401, "unauthorized", "Unknown or missing X-Auth-Token");
            return;
        }
        boolean micro = "micro".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-Image-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        int remaining = left.getAndUpdate(n -> Math.max(0, n - 1)) - 1;
        if (remaining < 0) {
            ex.getResponseHeaders().set("X-Available-Predictions", "0");
            error(ex, 400, "payment_required", "No free predictions left");
            return;
        }
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(body));
        } catch (Exception unreadable) {
            img = null;
        }
        if (img == null) {
            ex.getResponseHeaders().set("X-Available-Predictions", String.valueOf(left.incrementAndGet()));
            error(ex, 400, "invalid_image", "The body is not a readable image");
            return;
        }
        String json = analyse(img, micro);
        ex.getResponseHeaders().set("X-Available-Predictions", String.valueOf(remaining));
        send(ex, 200, "application/json", json, (micro ? "micro " : "") + json + " left=" + remaining);
    }

    /**
     * Pixel rules standing in for the classifier, on a box-averaged copy at most 256 px wide/high.
     * Sharpness: mean of the top 1% |Laplacian| of luminance; under 8 (micro 6) → BLURRY.
     * Skin: YCbCr rule Cb 77..127 and Cr 133..173 (Chai and Ngan); under 30% (micro 20%) of pixels → NOT_SKIN.
     * Lesion: pixels of the centre box (middle half each way) darker than 0.8 × the skin outside it;
     * score = darkness (1 - lesion/skin luminance) + 2 × unevenness (lesion luminance sd / skin luminance),
     * ≥ 0.8 → HIGH (C43), ≥ 0.4 → MODERATE (L82), else LOW (D22).
     */
    static String analyse(BufferedImage img, boolean micro) {
        int sw = img.getWidth(), sh = img.getHeight(), f = Math.max(1, (Math.max(sw, sh) + 255) / 256);
        int w = Math.max(1, sw / f), h = Math.max(1, sh / f), n = w * h;
        double[] r = new double[n], g = new double[n], b = new double[n], y = new double[n];
        int[] count = new int[n], row = new int[sw];
        for (int sy = 0; sy < sh; sy++) {
            img.getRGB(0, sy, sw, 1, row, 0, sw);
            for (int sx = 0; sx < sw; sx++) {
                int t = Math.min(sy / f, h - 1) * w + Math.min(sx / f, w - 1), c = row[sx];
                r[t] += c >> 16 & 255; g[t] += c >> 8 & 255; b[t] += c & 255; count[t]++;
            }
        }
        int skinCount = 0, skinOut = 0;
        double skinOutY = 0;
        boolean[] centre = new boolean[n];
        for (int i = 0; i < n; i++) {
            r[i] /= count[i]; g[i] /= count[i]; b[i] /= count[i];
            y[i] = 0.299 * r[i] + 0.587 * g[i] + 0.114 * b[i];
            double cb = 128 - 0.168736 * r[i] - 0.331264 * g[i] + 0.5 * b[i], cr = 128 + 0.5 * r[i] - 0.418688 * g[i] - 0.081312 * b[i];
            boolean skin = cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
            int x = i % w, yy = i / w;
            centre[i] = x >= w / 4 && x < w - w / 4 && yy >= h / 4 && yy < h - h / 4;
            if (skin) skinCount++;
            if (skin && !centre[i]) { skinOut++; skinOutY += y[i]; }
        }
        double[] lap = new double[Math.max(1, (w - 2) * (h - 2))];
        for (int yy = 1, k = 0; yy < h - 1; yy++) {
            for (int x = 1; x < w - 1; x++, k++) {
                int i = yy * w + x;
                lap[k] = Math.abs(4 * y[i] - y[i - 1] - y[i + 1] - y[i - w] - y[i + w]);
            }
        }
        Arrays.sort(lap);
        int top = Math.max(1, lap.length / 100);
        double sharp = Arrays.stream(lap, lap.length - top, lap.length).sum() / top;
        double skinFrac = (double) skinCount / n, sharpMin = micro ? 6 : 8, skinMin = micro ? 0.2 : 0.3;
        if (sharp < sharpMin) return prediction(null, null, 0.5 + 0.45 * (1 - sharp / sharpMin), "BLURRY");
        if (skinFrac < skinMin) return prediction(null, null, 0.5 + 0.45 * (1 - skinFrac / skinMin), "NOT_SKIN");
        double skinY = skinOut > 0 ? skinOutY / skinOut : Arrays.stream(y).average().orElse(0);
        double sum = 0, sum2 = 0;
        int lesion = 0, centreCount = 0;
        for (int i = 0; i < n; i++) {
            if (!centre[i]) continue;
            centreCount++;
            if (y[i] < 0.8 * skinY) { lesion++; sum += y[i]; sum2 += y[i] * y[i]; }
        }
        double score = 0;
        if (lesion > 0 && lesion >= 0.03 * centreCount) {
            double mean = sum / lesion, sd = Math.sqrt(Math.max(0, sum2 / lesion - mean * mean));
            score = (1 - mean / skinY) + 2 * sd / skinY;
        }
        double margin = Math.min(Math.abs(score - 0.4), Math.abs(score - 0.8));
        double confidence = 0.5 + 0.45 * Math.min(1, margin / 0.3) * Math.min(1, sharp / (2 * sharpMin));
        if (score >= 0.8) return prediction("HIGH", "C43", confidence, "SKIN");
        if (score >= 0.4) return prediction("MODERATE", "L82", confidence, "SKIN");
        return prediction("LOW", "D22", confidence, "SKIN");
    }

    /** ImagePredictionDto JSON; the confidence is clamped to 0..1. */
    static String prediction(String level, String code, double confidence, String type) {
        return String.format(Locale.ROOT, "{\"riskLevel\":%s,\"riskPrediction\":%s,\"riskConfidence\":%.2f,\"resultType\":\"%s\"}",
                level == null ? null : '"' + level + '"', code == null ? null : '"' + code + '"', Math.max(0, Math.min(1, confidence)), type);
    }

    /** 24 values for today's UTC hours 0..23: the highest clear-sky UV index within each hour. */
    static void uv(HttpExchange ex) throws IOException {
        String query = Objects.toString(ex.getRequestURI().getQuery(), "");
        double lat = param(query, "lat"), lon = param(query, "lon");
        if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
            error(ex, 400, "invalid_location", "lat (-90..90) and lon (-180..180) are required");
            return;
        }
        int day = LocalDate.now(ZoneOffset.UTC).getDayOfYear();
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (int hour = 0; hour < 24; hour++) {
            double max = 0;
            for (int minute = 0; minute <= 60; minute += 5) max = Math.max(max, uvIndex(day, hour + minute / 60.0, lat, lon));
            json.add(String.valueOf(Math.round(max * 10) / 10.0));
        }
        send(ex, 200, "application/json", json.toString(), "");
    }

    static double param(String query, String name) {
        Matcher m = Pattern.compile("(?:^|&)" + name + "=([-+]?\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?)(?:&|$)").matcher(query);
        return m.find() ? Double.parseDouble(m.group(1)) : Double.NaN;
    }

    /** Clear-sky UV index 12.5 × cos(zenith)^2.42 (Madronich 2007), zenith from NOAA's fractional-year formulas. */
    static double uvIndex(int dayOfYear, double utcHours, double lat, double lon) {
        double g = 2 * Math.PI / 365 * (dayOfYear - 1 + (utcHours - 12) / 24);
        double eqTimeMinutes = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double hourAngle = Math.toRadians((utcHours * 60 + eqTimeMinutes + 4 * lon) / 4 - 180);
        double phi = Math.toRadians(lat);
        double mu0 = Math.sin(phi) * Math.sin(decl) + Math.cos(phi) * Math.cos(decl) * Math.cos(hourAngle);
        return mu0 <= 0 ? 0 : 12.5 * Math.pow(mu0, 2.42);
    }
}

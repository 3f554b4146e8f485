/*
 * Stands in for the Amazon Web Services the app uses and no machine here reaches: S3 (objects
 * put, read, checked and deleted, path-style, kept on disk), SNS (platform endpoints, publish,
 * endpoint attributes: what is published is kept) and Cognito Identity (throwaway credentials).
 * One HTTP server on loopback answers the AWS Android SDK's clients; it ignores signatures.
 * The app's clients find it through the setting melrario.aws.endpoint (see AWSManager).
 */
package com.melrario.standin.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AwsStandIn {

    private static final String SNS_NAMESPACE = "http://sns.amazonaws.com/doc/2010-03-31/";

    private final HttpServer server;
    private final File folder;
    // SNS endpoint ARN -> its attributes (Token, Enabled)
    private final Map<String, Map<String, String>> endpoints = new ConcurrentHashMap<>();
    // each entry is {target ARN, message}
    private final List<String[]> published = Collections.synchronizedList(new ArrayList<String[]>());

    private AwsStandIn(int port_, File folder_) throws IOException {
        folder = folder_;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port_), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (IOException e) {
                // the client went away, e.g. an upload canceled halfway
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, "text/plain", "");
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AwsStandIn");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /**
     * Starts a server on loopback (port 0 picks a free one). Objects go to the folder named by
     * the setting melrario.aws.folder, or to a new temp folder.
     */
    public static AwsStandIn start(int port_) throws IOException {
        String folder = System.getProperty("melrario.aws.folder");
        File f = (folder != null) ? new File(folder) : Files.createTempDirectory("melrario-aws").toFile();
        f.mkdirs();
        return new AwsStandIn(port_, f);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * What was published so far, each as {target ARN, message}.
     */
    public List<String[]> getPublished() {
        return new ArrayList<>(published);
    }

    /**
     * Command line: java com.melrario.standin.aws.AwsStandIn [port], 9500 by default.
     */
    public static void main(String[] args_) throws Exception {
        AwsStandIn s = start(args_.length > 0 ? Integer.parseInt(args_[0]) : 9500);
        System.out.println("AWS stand-in on port " + s.getPort() + ", objects in " + s.folder);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex_) throws Exception {
        String target = ex_.getRequestHeaders().getFirst("X-Amz-Target");
        if (target != null) {
            cognito(ex_, target.substring(target.indexOf('.') + 1), new String(readAll(ex_.getRequestBody()), StandardCharsets.UTF_8));
        } else if ("POST".equals(ex_.getRequestMethod()) && "/".equals(ex_.getRequestURI().getPath())) {
            sns(ex_, parseForm(new String(readAll(ex_.getRequestBody()), StandardCharsets.UTF_8)));
        } else {
            s3(ex_);
        }
    }

    // ---------------------------------------------------------------- Cognito Identity (JSON)
    private void cognito(HttpExchange ex_, String action_, String body_) throws IOException {
        String json;
        if ("GetId".equals(action_)) {
            // The request body, with its IdentityPoolId, is ignored and each call makes a new id,
            // whereas Cognito refuses a pool it does not know.
            json = "{\"IdentityId\":\"local:" + UUID.randomUUID() + "\"}";
        } else if ("GetCredentialsForIdentity".equals(action_)) {
            Matcher m = Pattern.compile("\"IdentityId\"\\s*:\\s*\"([^\"]*)\"").matcher(body_);
            String id = m.find() ? m.group(1) : "";
            long expires = System.currentTimeMillis() / 1000 + 3600;
            json = "{\"IdentityId\":\"" + id + "\",\"Credentials\":{\"AccessKeyId\":\"LOCAL" + random()
                    + "\",\"SecretKey\":\"" + random() + "\",\"SessionToken\":\"" + random()
                    + "\",\"Expiration\":" + expires + "}}";
        } else {
            // Actions other than these two, such as GetOpenIdToken, get a 400 error here, though
            // Cognito serves them.
            reply(ex_, 400, "application/x-amz-json-1.1",
                    "{\"__type\":\"InvalidParameterException\",\"message\":\"" + action_ + " is not served here\"}");
            return;
        }
        reply(ex_, 200, "application/x-amz-json-1.1", json);
    }

    // ---------------------------------------------------------------- SNS (Query API, XML)
    private void sns(HttpExchange ex_, Map<String, String> form_) throws IOException {
        String action = form_.get("Action");
        String result = "";
        if ("CreatePlatformEndpoint".equals(action)) {
            // the same token gives back the same endpoint, as SNS does
            String token = form_.get("Token");
            String arn = form_.get("PlatformApplicationArn").replace(":app/", ":endpoint/") + "/"
                    + UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8));
            Map<String, String> attributes = new ConcurrentHashMap<>();
            attributes.put("Token", token);
            attributes.put("Enabled", "true");
            endpoints.putIfAbsent(arn, attributes);
            result = "<CreatePlatformEndpointResult><EndpointArn>" + arn + "</EndpointArn></CreatePlatformEndpointResult>";
        } else if ("Publish".equals(action)) {
            String arn = form_.containsKey("TargetArn") ? form_.get("TargetArn") : form_.get("TopicArn");
            // An ARN this server never created, such as any topic ARN, is still accepted and its
            // message kept, whereas SNS answers NotFound for an endpoint that does not exist;
            // nothing is delivered anywhere.
            Map<String, String> attributes = endpoints.get(arn);
            if (attributes != null && "false".equals(attributes.get("Enabled"))) {
                snsError(ex_, "EndpointDisabled", "Endpoint is disabled");
                return;
            }
            published.add(new String[]{arn, form_.get("Message")});
            result = "<PublishResult><MessageId>" + UUID.randomUUID() + "</MessageId></PublishResult>";
        } else if ("SetEndpointAttributes".equals(action)) {
            Map<String, String> attributes = endpoints.get(form_.get("EndpointArn"));
            if (attributes == null) {
                snsError(ex_, "NotFound", "Endpoint does not exist");
                return;
            }
            for (int i = 1; form_.containsKey("Attributes.entry." + i + ".key"); i++) {
                attributes.put(form_.get("Attributes.entry." + i + ".key"), form_.get("Attributes.entry." + i + ".value"));
            }
        } else {
            snsError(ex_, "InvalidAction", action + " is not served here");
            return;
        }
        reply(ex_, 200, "text/xml", "<" + action + "Response xmlns=\"" + SNS_NAMESPACE + "\">" + result
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></"
                + action + "Response>");
    }

    private void snsError(HttpExchange ex_, String code_, String message_) throws IOException {
        reply(ex_, 400, "text/xml", "<ErrorResponse xmlns=\"" + SNS_NAMESPACE + "\"><Error><Type>Sender</Type><Code>"
                + code_ + "</Code><Message>" + message_ + "</Message></Error><RequestId>" + UUID.randomUUID()
                + "</RequestId></ErrorResponse>");
    }

    private static Map<String, String> parseForm(String body_) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body_.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    // ---------------------------------------------------------------- S3 (path-style: /bucket/key)
    private void s3(HttpExchange ex_) throws Exception {
        String method = ex_.getRequestMethod();
        // No bucket has to exist: any /bucket/key path is written under the folder, whereas S3
        // answers NoSuchBucket for a bucket that was never created.
        File file = new File(folder, ex_.getRequestURI().getPath());
        // A key whose path resolves outside the folder, for example one holding "..", is refused
        // here, whereas S3 keeps such a key under its literal name.
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            s3Error(ex_, 400, "InvalidURI", "Bad object name");
            return;
        }
        if ("PUT".equals(method)) {
            byte[] body = readAll(ex_.getRequestBody());
            if (isAwsChunked(ex_)) {
                body = decodeAwsChunked(body);
            }
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(body);
            }
            ex_.getResponseHeaders().set("ETag", "\"" + md5(file) + "\"");
            ex_.sendResponseHeaders(200, -1);
        } else if ("DELETE".equals(method)) {
            file.delete();
            ex_.sendResponseHeaders(204, -1);
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            if (!file.isFile()) {
                s3Error(ex_, 404, "NoSuchKey", "The specified key does not exist.");
                return;
            }
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Content-Type is always application/octet-stream, unlike S3, which returns the type
            // given when the object was put.
            ex_.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex_.getResponseHeaders().set("ETag", "\"" + md5(file) + "\"");
            ex_.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
            if ("HEAD".equals(method)) {
                ex_.getResponseHeaders().set("Content-Length", "" + file.length());
                ex_.sendResponseHeaders(200, -1);
            } else {
                // The Range header is ignored and the whole object is sent with 200, whereas S3
                // answers a range request with 206 and only the bytes asked for.
                ex_.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, ex_.getResponseBody());
                }
            }
        } else {
            // S3 multipart uploads, which start and finish with POST requests, are refused here
            // with 405.
            s3Error(ex_, 405, "MethodNotAllowed", method + " is not served here");
        }
    }

    private void s3Error(HttpExchange ex_, int status_, String code_, String message_) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code_ + "</Code><Message>" + message_
                + "</Message><RequestId>" + random() + "</RequestId></Error>";
        if ("HEAD".equals(ex_.getRequestMethod())) {
            ex_.sendResponseHeaders(status_, -1);
        } else {
            reply(ex_, status_, "application/xml", xml);
        }
    }

    private static boolean isAwsChunked(HttpExchange ex_) {
        String sha = ex_.getRequestHeaders().getFirst("x-amz-content-sha256");
        String encoding = ex_.getRequestHeaders().getFirst("Content-Encoding");
        return (sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"));
    }

    /**
     * aws-chunked bodies are chunks of "hex-size;chunk-signature=...\r\n" + data + "\r\n", ending
     * with a chunk of size 0.
     */
    private static byte[] decodeAwsChunked(byte[] body_) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body_.length) {
            int lineEnd = pos;
            while (body_[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body_, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int semicolon = header.indexOf(';');
            int size = Integer.parseInt(semicolon < 0 ? header : header.substring(0, semicolon), 16);
            if (size == 0) {
                break;
            }
            out.write(body_, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers
    private static void reply(HttpExchange ex_, int status_, String type_, String body_) throws IOException {
        byte[] bytes = body_.getBytes(StandardCharsets.UTF_8);
        ex_.getResponseHeaders().set("Content-Type", type_);
        ex_.getResponseHeaders().set("x-amzn-RequestId", random());
        ex_.sendResponseHeaders(status_, bytes.length == 0 ? -1 : bytes.length);
        ex_.getResponseBody().write(bytes);
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }

    private static byte[] readAll(InputStream in_) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in_, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in_, OutputStream out_) throws IOException {
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in_.read(buffer)) > 0) {
            out_.write(buffer, 0, n);
        }
    }

    private static String md5(File file_) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file_)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

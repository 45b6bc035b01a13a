/*
 * Stand-in for a FastDFS server (tracker, storage and its HTTP module), for this project's tests
 * and example only: no FastDFS server can be had here. JDK only, listening on 127.0.0.1.
 *
 *   java stubs/FastDfsStub.java <tracker port> <storage port> <http port> <folder>
 *
 * A port of 0 takes a free one; the first line printed names the ports in use. It serves only the
 * commands that fssdk makes the FastDFS Java client send: the tracker's query for a storage server
 * to store on, and the storage's upload of an appender file, append, file info, download of a
 * range and quit, several requests to a connection. Files are stored under <folder>/<group>/.
 * HTTP: GET /<group>/<remote file name> serves a stored file, 404 for an unknown one.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

public class FastDfsStub {

    static final String GROUP = "group1";
    static final byte CMD_RESP = 100;
    static final byte CMD_QUERY_STORE = 101;
    static final byte CMD_QUIT = 82;
    static final byte CMD_DOWNLOAD = 14;
    static final byte CMD_QUERY_FILE_INFO = 22;
    static final byte CMD_UPLOAD_APPENDER = 23;
    static final byte CMD_APPEND = 24;
    static final byte ENOENT = 2;
    static final byte EINVAL = 22;
    /** The size field of an appender file's name carries this flag, so that clients ask for its size. */
    static final long APPENDER_FLAG = 0x0400000000000000L;

    static Path root;
    static int storagePort;
    static final AtomicInteger sequence = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        root = new File(args[3]).getAbsoluteFile().toPath().normalize();
        Files.createDirectories(root.resolve(GROUP));
        ServerSocket tracker = new ServerSocket(Integer.parseInt(args[0]), 50, local);
        ServerSocket storage = new ServerSocket(Integer.parseInt(args[1]), 50, local);
        storagePort = storage.getLocalPort();
        HttpServer http = HttpServer.create(new InetSocketAddress(local, Integer.parseInt(args[2])), 50);
        http.createContext("/", exchange -> {
            Path file = stored(exchange.getRequestURI().getPath().substring(1));
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            exchange.close();
        });
        http.start();
        accept(tracker, true);
        accept(storage, false);
        System.out.println("tracker=" + tracker.getLocalPort() + " storage=" + storagePort
                + " http=" + http.getAddress().getPort() + " folder=" + root);
    }

    static void accept(ServerSocket server, boolean isTracker) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket, isTracker)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    static void serve(Socket socket, boolean isTracker) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[10];
                in.readFully(header);
                long length = ByteBuffer.wrap(header).getLong();
                byte cmd = header[8];
                if (cmd == CMD_QUIT) {
                    return;
                }
                if (isTracker != (cmd == CMD_QUERY_STORE)) {
                    in.skipNBytes(length);
                    respond(out, EINVAL, new byte[0]);
                    continue;
                }
                switch (cmd) {
                    case CMD_QUERY_STORE:
                        ByteBuffer body = ByteBuffer.allocate(40);
                        body.put(fixed(GROUP, 16)).put(fixed("127.0.0.1", 15)).putLong(storagePort).put((byte) 0);
                        respond(out, (byte) 0, body.array());
                        break;
                    case CMD_UPLOAD_APPENDER:
                        upload(in, out);
                        break;
                    case CMD_APPEND:
                        append(in, out);
                        break;
                    case CMD_QUERY_FILE_INFO:
                        fileInfo(in, out, length);
                        break;
                    case CMD_DOWNLOAD:
                        download(in, out, length);
                        break;
                    default:
                        in.skipNBytes(length);
                        respond(out, EINVAL, new byte[0]);
                }
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            System.err.println("connection ended: " + e);
        }
    }

    /** Body: store path index (1), file size (8), extension (6), then the file's bytes. */
    static void upload(DataInputStream in, OutputStream out) throws IOException {
        in.readByte();
        long size = in.readLong();
        String ext = text(in, 6);
        ByteBuffer fields = ByteBuffer.allocate(20);
        fields.put(new byte[]{127, 0, 0, 1}).putInt((int) (System.currentTimeMillis() / 1000))
                .putLong(APPENDER_FLAG).putInt(0);
        String name = "M00/00/00/" + Base64.getUrlEncoder().withoutPadding().encodeToString(fields.array())
                + String.format("%07d", sequence.incrementAndGet()) + (ext.isEmpty() ? "" : "." + ext);
        Path file = root.resolve(GROUP).resolve(name);
        Files.createDirectories(file.getParent());
        try (OutputStream fileOut = Files.newOutputStream(file)) {
            copy(in, fileOut, size);
        }
        ByteBuffer body = ByteBuffer.allocate(16 + name.length());
        body.put(fixed(GROUP, 16)).put(name.getBytes(StandardCharsets.UTF_8));
        respond(out, (byte) 0, body.array());
    }

    /** Body: name length (8), appended size (8), the name, then the appended bytes. */
    static void append(DataInputStream in, OutputStream out) throws IOException {
        int nameLength = (int) in.readLong();
        long size = in.readLong();
        Path file = stored(GROUP + "/" + text(in, nameLength));
        if (file == null) {
            in.skipNBytes(size);
            respond(out, ENOENT, new byte[0]);
            return;
        }
        try (OutputStream fileOut = Files.newOutputStream(file, java.nio.file.StandardOpenOption.APPEND)) {
            copy(in, fileOut, size);
        }
        respond(out, (byte) 0, new byte[0]);
    }

    /** Body: group (16), name. Answer: size (8), creation time (8), crc32 (8), source address (16). */
    static void fileInfo(DataInputStream in, OutputStream out, long length) throws IOException {
        Path file = stored(text(in, 16) + "/" + text(in, (int) length - 16));
        if (file == null) {
            respond(out, ENOENT, new byte[0]);
            return;
        }
        ByteBuffer body = ByteBuffer.allocate(40);
        body.putLong(Files.size(file)).putLong(Files.getLastModifiedTime(file).toMillis() / 1000).putLong(0)
                .put(fixed("127.0.0.1", 16));
        respond(out, (byte) 0, body.array());
    }

    /** Body: offset (8), byte count (8, 0 = to the end), group (16), name. Answer: those bytes. */
    static void download(DataInputStream in, OutputStream out, long length) throws IOException {
        long offset = in.readLong();
        long count = in.readLong();
        Path file = stored(text(in, 16) + "/" + text(in, (int) length - 32));
        if (file == null) {
            respond(out, ENOENT, new byte[0]);
            return;
        }
        long size = Files.size(file);
        if (offset < 0 || count < 0 || offset + count > size) {
            respond(out, EINVAL, new byte[0]);
            return;
        }
        long bytes = count == 0 ? size - offset : count;
        out.write(header(CMD_RESP, bytes, (byte) 0));
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            raf.seek(offset);
            byte[] buffer = new byte[65536];
            for (long left = bytes; left > 0; ) {
                int read = raf.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, read);
                left -= read;
            }
        }
        out.flush();
    }

    /** The stored file of "group/name", or null where there is none. */
    static Path stored(String groupAndName) {
        Path file = root.resolve(groupAndName).normalize();
        return file.startsWith(root) && Files.isRegularFile(file) ? file : null;
    }

    static void copy(DataInputStream in, OutputStream out, long size) throws IOException {
        byte[] buffer = new byte[65536];
        for (long left = size; left > 0; ) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (read < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, read);
            left -= read;
        }
    }

    static void respond(OutputStream out, byte status, byte[] body) throws IOException {
        out.write(header(CMD_RESP, body.length, status));
        out.write(body);
        out.flush();
    }

    static byte[] header(byte cmd, long length, byte status) {
        return ByteBuffer.allocate(10).putLong(length).put(cmd).put(status).array();
    }

    static byte[] fixed(String value, int size) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), size);
    }

    static String text(DataInputStream in, int size) throws IOException {
        byte[] bytes = new byte[size];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }
}

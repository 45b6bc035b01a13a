package cn.com.mineza.fssdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerGroup;
import org.csource.fastdfs.TrackerServer;

/**
 * Starts the FastDFS stand-in of stubs/ once a test JVM, as a child process on free ports, and
 * reaches its files.
 */
final class StandIn {
    static int trackerPort;
    static int httpPort;
    static File folder;
    private static Process process;

    static synchronized void start() throws IOException {
        if (process != null) {
            return;
        }
        folder = Files.createTempDirectory("fastdfs").toFile();
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FastDfsStub.java",
                "0", "0", "0", folder.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String ready = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        trackerPort = Integer.parseInt(ready.replaceAll(".*tracker=(\\d+).*", "$1"));
        httpPort = Integer.parseInt(ready.replaceAll(".*http=(\\d+).*", "$1"));
    }

    /** A client of the stand-in, as the project's uploader and downloader make one. */
    static StorageClient1 client() throws IOException {
        TrackerClient tracker = new TrackerClient(new TrackerGroup(new InetSocketAddress[]{
                new InetSocketAddress("127.0.0.1", trackerPort)}));
        TrackerServer trackerServer = tracker.getConnection();
        return new StorageClient1(trackerServer, tracker.getStoreStorage(trackerServer));
    }

    /** Stores the bytes in the stand-in and gives their file id. */
    static String store(byte[] bytes) throws Exception {
        return client().upload_appender_file1(bytes, "bin", null);
    }

    static byte[] stored(String fileId) throws IOException {
        return Files.readAllBytes(new File(folder, fileId).toPath());
    }

    static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Connections of this machine that are open to the port, once unreachable ones are finalized. */
    static long connectionsTo(int port) throws IOException {
        System.gc();
        System.runFinalization();
        long open = 0;
        for (File table : new File[]{new File("/proc/net/tcp"), new File("/proc/net/tcp6")}) {
            for (String line : table.exists() ? Files.readAllLines(table.toPath()) : new ArrayList<String>()) {
                String[] fields = line.trim().split("\\s+");
                if (fields[2].endsWith(String.format(":%04X", port)) && fields[3].equals("01")) {
                    open++;
                }
            }
        }
        return open;
    }

    /** Requests that the last silent tracker has read. */
    static final AtomicInteger asked = new AtomicInteger();

    /** A tracker that reads requests and never answers, so that a task stays running. */
    static ServerSocket silentTracker() throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        asked.set(0);
        new Thread(() -> {
            List<Socket> open = new ArrayList<Socket>();
            try {
                while (true) {
                    Socket socket = server.accept();
                    open.add(socket);
                    socket.getInputStream().readNBytes(10);
                    asked.incrementAndGet();
                }
            } catch (IOException e) {
                // closed by the test
            }
        }).start();
        return server;
    }
}

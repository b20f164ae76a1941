/*
 * Drives the file-store command line through FileStorageUtils.main with standard output captured
 * as lines, and calls the client API and FileUploader directly against a stub store. The tests
 * cover sliced upload with progress output, the separate temp store, existence checks, remove and
 * recover with a password, usage messages, publishing, ids with URL-reserved characters, a failing
 * slice on a local HTTP server, multipart upload and hex parsing. Each file gets random content,
 * so ids that include its SHA-1, such as channel/sha1.bin, differ from test to test.
 */
package com.xiaomi.marketing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.springframework.web.multipart.MultipartFile;

/** The file-store command line and client, against the stub store. */
public class FileStorageTest {
    /**
     * Channel for every upload; remove and recover calls below also pass it as the password and
     * succeed.
     */
    private static final String CHANNEL = "GurzrZnexrg";

    /**
     * Random bytes of the given size in a temp file deleted when the JVM exits.
     */
    private static File file(int size) throws Exception {
        byte[] data = new byte[size];
        new Random().nextBytes(data);
        File file = File.createTempFile("store", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Swaps System.out for a buffer and restores it in finally even if main throws; output is
     * trimmed and split on newlines, so a run that prints nothing yields a single empty string.
     */
    private static List<String> run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            FileStorageUtils.main(args);
        } finally {
            System.setOut(out);
        }
        return Arrays.asList(printed.toString().trim().split("\n"));
    }

    private static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    @Test
    public void uploadSendsSlicesWithProgressAndStoresTheWholeFile() throws Exception {
        // 5 MiB + 7 bytes sent in 2 MiB slices gives three slices, each printing its last byte
        // offset over the total, e.g. (2097152 - 1) / 5242887; the full output is header, three
        // progress values, the id twice, the size and the SHA-1, so the id is at index 4.
        File file = file(5 * 1024 * 1024 + 7);
        List<String> lines = run("upload", file.getPath());
        String exloc = lines.get(4);
        double total = file.length();
        assertEquals(Arrays.asList("Uploading file: " + file.getPath(), String.valueOf((2 * 1024 * 1024 - 1) / total),
                String.valueOf((4 * 1024 * 1024 - 1) / total), String.valueOf((total - 1) / total), exloc, exloc, String.valueOf(file.length()),
                FileStorageUtils.getFileSha1sumString(file)), lines);
        // Downloads the stored copy through a download base and compares digests with the local
        // file.
        try (InputStream in = new URL(FileStorageUtils.getRandomDownloadUrlBase() + exloc).openStream()) {
            assertArrayEquals(sha1(Files.readAllBytes(file.toPath())), sha1(in.readAllBytes()));
        }
    }

    @Test
    public void tempUploadGoesToTheTempStoreOnly() throws Exception {
        File file = file(1000);
        assertEquals("Check file succeed and file not exist", run("tmp_file_check", file.getPath()).get(0));
        List<String> lines = run("tmp_upload", file.getPath());
        // The temp id is the channel, the file's SHA-1 and its original extension.
        assertEquals(CHANNEL + "/" + FileStorageUtils.getFileSha1sumString(file) + ".bin", lines.get(1));
        assertEquals("Check file succeed and file exist", run("tmp_file_check", file.getPath()).get(1));
        // The regular store still lacks the file, so the temp upload did not reach it.
        assertEquals("Check file succeed and file not exist", run("file_check", file.getPath()).get(0));
    }

    @Test
    public void fileCheckFindsUploadedFileAndFailsForEmptyFile() throws Exception {
        File file = file(1000);
        assertEquals("Check file succeed and file not exist", run("file_check", file.getPath()).get(0));
        String exloc = FileStorageUtils.upload(file.getPath(), CHANNEL);
        List<String> lines = run("file_check", file.getPath());
        assertTrue(lines.get(0).contains("\"exloc\": \"" + exloc + "\""));
        assertEquals("Check file succeed and file exist", lines.get(1));
        // A zero-byte file makes the check fail outright with a single line.
        assertEquals(Arrays.asList("Check file failed"), run("file_check", file(0).getPath()));
    }

    @Test
    public void removeHidesAFileAndRecoverBringsItBack() throws Exception {
        String exloc = FileStorageUtils.upload(file(1000).getPath(), CHANNEL);
        assertEquals(Arrays.asList(exloc, "File exist"), run("file_exist", exloc));
        assertEquals(Arrays.asList("Remove file succeed"), run("remove", exloc));
        assertEquals(Arrays.asList(exloc, "File not exist"), run("file_exist", exloc));
        assertEquals(Arrays.asList("recover file succeed."), run("recover", exloc));
        assertEquals(Arrays.asList(exloc, "File exist"), run("file_exist", exloc));
        // An unknown id is reported with a separate, lowercase failure message.
        assertEquals(Arrays.asList("remove file failed"), run("remove", CHANNEL + "/unknown"));
    }

    @Test
    public void removeAndRecoverRefuseEmptyPasswordOrId() throws Exception {
        String exloc = FileStorageUtils.upload(file(1000).getPath(), CHANNEL);
        // Refused: an empty password, an id whose part after the channel is empty, and a wrong
        // password; the file still exists afterwards.
        assertFalse(FileStorageUtils.removeFile(exloc, ""));
        assertFalse(FileStorageUtils.recoverFile(exloc, ""));
        assertFalse(FileStorageUtils.removeFile(CHANNEL + "/", CHANNEL));
        assertFalse(FileStorageUtils.recoverFile(CHANNEL + "/", CHANNEL));
        assertFalse(FileStorageUtils.removeFile(exloc, "wrong"));
        assertTrue(FileStorageUtils.fileExist(exloc));
    }

    @Test
    public void missingActionOrArgumentPrintsUsage() {
        // Printed when no action or an unknown action is given; a known action missing its
        // argument prints its own message instead.
        String usage = "Please specified the action, e.g upload, file_exist, file_check, tmp_upload, tmp_file_check, remove, recover";
        assertEquals(Arrays.asList(usage), run());
        assertEquals(Arrays.asList(usage), run("download"));
        assertEquals(Arrays.asList("Please specified the uploaded target"), run("tmp_upload"));
        assertEquals(Arrays.asList("Please specified the internal fileid, e.g channel/fileid"), run("file_exist"));
        assertEquals(Arrays.asList("Please specified the target and channel"), run("recover"));
    }

    @Test
    public void publishGivesTheExternalLocation() throws Throwable {
        String exloc = FileStorageUtils.upload(file(1000).getPath(), CHANNEL);
        FileUploader.PublishingContext context = new FileUploader().publishToPublicStorage(exloc);
        // Publishing an uploaded file answers at once, with no recheck interval and the same id as
        // external location.
        assertEquals(0, context.nextCheckingInterval);
        assertEquals(exloc, context.externalFileId);
    }

    @Test
    public void publishFailsForUnknownOrRemovedFile() throws Exception {
        String exloc = FileStorageUtils.upload(file(1000).getPath(), CHANNEL);
        assertTrue(FileStorageUtils.removeFile(exloc, CHANNEL));
        // An unknown id and a removed id both throw FileUploadException whose message names the
        // id.
        for (String id : new String[]{CHANNEL + "/unknown", exloc}) {
            try {
                new FileUploader().publishToPublicStorage(id);
                throw new AssertionError("published " + id);
            } catch (FileUploader.FileUploadException expected) {
                assertEquals("Failed to publish " + id, expected.what);
            }
        }
    }

    @Test
    public void idsWithReservedCharactersReachTheStoreWhole() throws Throwable {
        // The name holds a dot, '&', a space and '#', which would otherwise act as query and
        // fragment delimiters in a URL.
        File file = new File(Files.createTempDirectory("store").toFile(), "report.v1&v2 #3");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        String exloc = FileStorageUtils.upload(file.getPath(), CHANNEL);
        // The id keeps everything from the dot on, ".v1&v2 #3", after the SHA-1, and the same id
        // works for publish, exist, remove and recover.
        assertEquals(CHANNEL + "/" + FileStorageUtils.getFileSha1sumString(file) + ".v1&v2 #3", exloc);
        assertEquals(exloc, new FileUploader().publishToPublicStorage(exloc).externalFileId);
        assertTrue(FileStorageUtils.fileExist(exloc));
        assertTrue(FileStorageUtils.removeFile(exloc, CHANNEL));
        assertTrue(FileStorageUtils.recoverFile(exloc, CHANNEL));
    }

    @Test
    public void failedMiddleSliceFailsTheUpload() throws Exception {
        AtomicInteger slices = new AtomicInteger();
        // Local server on a free port that counts requests and answers 500 to the second slice and
        // 200 to every other one.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "[{\"exloc\": \"c/id\"}]".getBytes();
            exchange.sendResponseHeaders(slices.incrementAndGet() == 2 ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // 5 MiB would need three 2 MiB slices; a count of 2 shows the upload stops right after
            // the failed second slice.
            File file = file(5 * 1024 * 1024);
            // internalUpload is private, so it is reached by reflection and called with a null
            // progress callback.
            Method upload = FileStorageUtils.class.getDeclaredMethod("internalUpload", File.class, String.class,
                    String.class, FileStorageUtils.ProgressCallback.class);
            upload.setAccessible(true);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload?channel=" + CHANNEL;
            // A failed slice makes internalUpload return null instead of an id.
            assertNull(upload.invoke(null, file, url, FileStorageUtils.getFileSha1sumString(file), null));
            assertEquals(2, slices.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void multipartUploadReturnsItsLocation() throws Exception {
        byte[] data = Files.readAllBytes(file(3000).toPath());
        String exloc = FileStorageUtils.upload(multipart("photo.png", data), CHANNEL);
        assertTrue(exloc.startsWith(CHANNEL + "/"));
        try (InputStream in = new URL(FileStorageUtils.getRandomDownloadUrlBase() + exloc).openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // An empty multipart file gives null and no id.
        assertNull(FileStorageUtils.upload(multipart("empty.png", new byte[0]), CHANNEL));
    }

    @Test
    public void hexToBytesIgnoresCaseAndRefusesOddLength() throws Exception {
        // "aF01" and "AF01" both parse to 0xaf, 0x01; an odd-length or empty string gives null.
        Method hexToBytes = FileUploader.class.getDeclaredMethod("hexToBytes", String.class);
        hexToBytes.setAccessible(true);
        assertArrayEquals(new byte[]{(byte) 0xaf, 0x01}, (byte[]) hexToBytes.invoke(null, "aF01"));
        assertArrayEquals(new byte[]{(byte) 0xaf, 0x01}, (byte[]) hexToBytes.invoke(null, "AF01"));
        assertNull(hexToBytes.invoke(null, "abc"));
        assertNull(hexToBytes.invoke(null, ""));
    }

    /**
     * Minimal MultipartFile over an in-memory array; transferTo throws, so only the byte and
     * stream accessors supply content.
     */
    private static MultipartFile multipart(String name, byte[] data) {
        return new MultipartFile() {
            public String getName() { return "file"; }
            public String getOriginalFilename() { return name; }
            public String getContentType() { return "application/octet-stream"; }
            public boolean isEmpty() { return data.length == 0; }
            public long getSize() { return data.length; }
            public byte[] getBytes() { return data; }
            public InputStream getInputStream() { return new ByteArrayInputStream(data); }
            public void transferTo(File dest) { throw new UnsupportedOperationException(); }
        };
    }
}

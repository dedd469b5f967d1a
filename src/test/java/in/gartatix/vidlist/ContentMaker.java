/*
 * Builds the test inputs byte by byte: random videos, blank PNG pages, container files with a
 * slate header, a partly XORed video and a page table, and license files with XORed fields.
 */
package in.gartatix.vidlist;

import in.gartatix.cryptography.CHasher;
import in.gartatix.httpserv.CGartatixServer;
import in.gartatix.play.MainActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

/** Makes the containers and license files that the tests use, by the format that the app reads. */
public class ContentMaker {

    public static final int ENCRYPTED = 100 * CGartatixServer.SLATESIZE;

    public static byte[] video(int size) {
        byte[] video = new byte[size];
        // Seeded with the size, so video(2000) gives the same bytes on every call.
        new Random(size).nextBytes(video);
        return video;
    }

    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A valid container of the package: the video (may be empty) and the pages (may be none). */
    public static File container(File file, String pack, byte[] video, byte[]... pages) throws IOException {
        // Uses the marker garta, the app's own client id and 600 seconds.
        return container(file, "garta", MainActivity.HOVENCLIENTID, 600, pack, video, pages);
    }

    public static File container(File file, String marker, String clientId, int seconds, String pack, byte[] video,
            byte[]... pages) throws IOException {
        // Room for the slate, the video, the page count, one 8-byte length per page and the page
        // bytes; for example, two pages of 100 and 60 bytes add 8 + 16 + 160.
        ByteBuffer out = ByteBuffer.allocate(CGartatixServer.SLATESIZE + video.length + 8 + 8 * pages.length
                + java.util.Arrays.stream(pages).mapToInt(p -> p.length).sum());
        byte[] slate = new byte[CGartatixServer.SLATESIZE];
        // Slate layout: marker at 0, YUAN plus the seconds at 6, pack at 50, file name at 100, a
        // GUID padded to 32 characters at 600, client id at 700, page flag at 1009, and the video
        // length as a big-endian long at 1012.
        put(slate, 0, marker);
        put(slate, 6, "YUAN" + seconds);
        put(slate, 50, pack);
        put(slate, 100, file.getName());
        put(slate, 600, String.format("%-32s", "GUID-" + file.getName()));
        put(slate, 700, clientId);
        slate[1009] = (byte) (pages.length > 0 ? 'Y' : 'N');
        ByteBuffer.wrap(slate, 1012, 8).putLong(video.length);
        out.put(slate);
        // Only the first ENCRYPTED video bytes are XORed, cycling through the first 32 characters
        // of the pack's hash, so video byte 33 uses key[1].
        byte[] key = CHasher.GetMD5Hash(pack).getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < video.length; i++)
            out.put(i < ENCRYPTED ? (byte) (video[i] ^ key[i % 32]) : video[i]);
        if (pages.length > 0) {
            // Each page length written here counts the 8 zeroed signature bytes too.
            out.putLong(pages.length);
            for (byte[] page : pages)
                out.putLong(page.length);
            for (byte[] page : pages) {
                out.put(new byte[8]); // the reader puts the PNG signature back
                out.put(page, 8, page.length - 8);
            }
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), out.array());
        return file;
    }

    /** A license file in CLicenseFile's layout: key, XORed fields, e-mail, misc data, end marker. */
    public static File license(File file, String pack, String pcCode, String xKey, String expiry) throws IOException {
        String fields = String.format("01|%010d|%010d|%s|%s|01012024|%s|%s|%s=",
                3, 100, pack, expiry, pcCode, xKey, MainActivity.HOVENCLIENTID);
        // The key goes first in the file, and field byte i is XORed with key[i % 8].
        byte[] key = {109, 37, 73, 115, 23, 100, 46, 91};
        byte[] data = fields.getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(8 + data.length + 50 + 100 + 10);
        out.put(key);
        for (int i = 0; i < data.length; i++)
            out.put((byte) (data[i] ^ key[i % 8]));
        // The e-mail and the misc data are padded with spaces to 50 and 100 bytes, matching the
        // allocation above.
        out.put(String.format("%-50s", "viewer@example.com").getBytes(StandardCharsets.UTF_8));
        out.put(String.format("%-100s", "01#3366FF10111").getBytes(StandardCharsets.UTF_8));
        out.put(new byte[]{43, 27, 25, 0, 83, 67, 74, 23, 89, 7});
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), out.array());
        return file;
    }

    private static void put(byte[] slate, int at, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, slate, at, bytes.length);
    }
}

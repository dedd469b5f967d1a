/*
 * Reads raw bytes and a page-offset table from the one file whose path is fixed at construction.
 * fillByteArray copies a byte range at a given offset into a caller's buffer. getPDFPages skips a
 * leading block of CGartatixServer.SLATESIZE bytes plus the video bytes, then reads a big-endian
 * 8-byte page count followed by that many 8-byte big-endian offsets. Each call opens and closes
 * its own stream, so calls share no state beyond the path.
 */
package in.gartatix.vidlist;

import in.gartatix.httpserv.CGartatixServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CVidFileReader
{
    private String _fileName;

    public CVidFileReader(String fileName)
    {
        _fileName = fileName;
    }

    /**
     * The caller owns buffer, which should hold at least numberOfBytesToReadFromFile bytes; any
     * exception, including one from a too-small buffer, is swallowed and leaves the buffer
     * untouched or partly filled.
     */
    public void fillByteArray(byte[] buffer, long skipFromStartOfFile, int numberOfBytesToReadFromFile)
    {
		File file = new File(_fileName);
        FileInputStream fis= null;
        try {
             fis = new FileInputStream(file);
             fis.skip(skipFromStartOfFile);
             fis.read(buffer, 0, numberOfBytesToReadFromFile);
        } catch (Exception e) {
        } finally {
             closeQuietly(fis);
        }
    }

    /**
     * Returns nmPages + 1 entries with entry 0 set to 0 and entries 1..n read from the file; any
     * read error or an implausible count gives null.
     */
    int[] getPDFPages(int videoSize)
    {
        int[] pageOffsets;
        File file = new File(_fileName);
        FileInputStream fis= null;
        try {
            fis = new FileInputStream(file);

            fis.skip(CGartatixServer.SLATESIZE + videoSize);

            byte bFileLengthBuffer[] = new byte[8];

            fis.read(bFileLengthBuffer, 0, 8);
            ByteBuffer wrapped = ByteBuffer.wrap(bFileLengthBuffer);
            wrapped.order(ByteOrder.BIG_ENDIAN);

            long pageCount = wrapped.getLong();
            // Bytes left for the offset table once the slate, the video and the 8-byte count are
            // removed; for example 88 bytes after the video leaves 80, room for at most 10
            // offsets.
            long bytesAfterCount = file.length() - CGartatixServer.SLATESIZE - videoSize - 8;
            // Rejects negative counts, counts whose nmPages + 1 array would overflow int, and
            // counts needing more bytes than remain; with the 80-byte example a count of 11
            // returns null.
            if (pageCount < 0 || pageCount >= Integer.MAX_VALUE || pageCount > bytesAfterCount / 8)
                return null;

            int nmPages = (int)pageCount;

            pageOffsets = new int[nmPages + 1];

            pageOffsets[0] = 0;

            for (int x = 0; x < nmPages; ++x) {
                fis.read(bFileLengthBuffer, 0, 8);
                wrapped = ByteBuffer.wrap(bFileLengthBuffer);
                wrapped.order(ByteOrder.BIG_ENDIAN);
                // Each stored 8-byte value is narrowed to int, so only its low 32 bits are kept.
                pageOffsets[x + 1] = (int)wrapped.getLong();
           }
        } catch (Exception e) {
            return null;
        } finally {
             closeQuietly(fis);
        }

        return pageOffsets;
    }

    /**
     * Close errors are ignored so the finally blocks cannot replace the value or the exception
     * already in flight.
     */
    private static void closeQuietly(InputStream s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignore) {
            }
        }
    }

}

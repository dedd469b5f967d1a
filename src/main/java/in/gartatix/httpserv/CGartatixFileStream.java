/*
 * Streams a file from just past its first SLATESIZE bytes, and replaces the start of what it reads
 * with the shared decrypted buffer that CGartatixServer fills. setFileToPlay therefore has to run
 * before a stream is constructed.
 */
package in.gartatix.httpserv;

import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class CGartatixFileStream extends FileInputStream {

    private ByteArrayInputStream mEncryptedStream;

    @Override
    public int available() throws IOException {
        return super.available();
    }

    @Override
    public int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int bytesRead = super.read(buffer, byteOffset, byteCount);

        if (bytesRead > 0 && mEncryptedStream.available() > 0)
        {
            // Overwrites the positions just read with the next buffered bytes; once fewer than
            // bytesRead remain, the rest of the read keeps the file's own bytes.
            mEncryptedStream.read(buffer, byteOffset, bytesRead);
        }

        return bytesRead;
    }

    @Override
    public long skip(long byteCount) throws IOException {

        // Both streams advance together so the buffer stays aligned with the file position.
        mEncryptedStream.skip(byteCount);

        return super.skip(byteCount);
    }

    CGartatixFileStream(File filePtr) throws IOException {
        super(filePtr);

        super.skip(CGartatixServer.SLATESIZE);

        mEncryptedStream = new ByteArrayInputStream(CGartatixServer.bDecrypted);

    }

}

/*
 * Runs an HTTP server that serves one chosen file only to requests that carry a matching code.
 * setFileToPlay records the file, size and code, fills the static bDecrypted buffer from the file,
 * XOR-decodes it with a key built from the MD5 hex of keyString, and unpauses serving.
 * CGartatixFileStream later reads that buffer, and stopServer pauses and shuts the server down.
 */
package in.gartatix.httpserv;

import in.gartatix.cryptography.CHasher;
import in.gartatix.vidlist.CVidFileReader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class CGartatixServer extends NanoHTTPD {

    public static int SLATESIZE = 1024;
    private static int ENCRYPTIONDEPTH = 100;
    static byte[] bDecrypted = new byte[SLATESIZE * ENCRYPTIONDEPTH];

    private String secretCode;
    private boolean serverPaused = true;
    private int _videoSize = 0;
    private String _fileToPlay = "";

    public CGartatixServer(int port) throws IOException {
        super(port);
    }

    public void startServingFiles() {
        serverPaused = false;
    }
    public void stopServingFiles() {
        serverPaused = true;
    }

    public void setFileToPlay(String filePath, int code, String keyString, int fileSize) {

        // Set some parameters
        _videoSize = fileSize;
        _fileToPlay = filePath;
        secretCode = String.valueOf(code);

        // Read Encrypted Files
        CVidFileReader cvfr = new CVidFileReader(filePath);
        cvfr.fillByteArray(bDecrypted, SLATESIZE, bDecrypted.length);

        String strKeyHash = CHasher.GetMD5Hash(keyString);
        Byte[] xKeys = new Byte[32];

        // Read Xkeys
        for(int x=0; x<32; x++)
        {
            // Each key byte is the character code of one hex digit of the 32-character MD5 string.
            xKeys[x] = (byte)strKeyHash.charAt(x);
        }

        // Start decrypting
        for (int zz=0; zz < ENCRYPTIONDEPTH; zz++)
        {
            for (int i=0, x=0; x<SLATESIZE; x++, i++)
            {
                // The key index wraps every 32 bytes; because SLATESIZE is a multiple of 32 it
                // equals x % 32, so byte 2*1024+40 is XORed with xKeys[8].
                if (32 == i)
                    i = 0;
                bDecrypted[(SLATESIZE*zz)+x] ^= xKeys[i];
            }
        }

        serverPaused = false; // go ahead and serve file
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {

        if (!serverPaused) {

            Enumeration e = parms.propertyNames();
            while (e.hasMoreElements()) {
                String value = (String) e.nextElement();
                // Parameter names are ignored and only values are compared; before setFileToPlay
                // runs, secretCode is null, so no value matches.
                if (parms.getProperty(value).equals(secretCode)) {
                    return serveFile(_fileToPlay, header, _videoSize);
                }
            }
        }

        // Paused or unmatched requests get serveFile with an empty path and a size of zero.
        return serveFile("", header, 0);
    }

    public void stopServer() {

        serverPaused = true;
        _fileToPlay = "";

        stop();
    }

}

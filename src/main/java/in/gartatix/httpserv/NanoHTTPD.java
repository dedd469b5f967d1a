/*
 * Adapts nanohttpd's session-based serving to a serve method that takes Properties, and adds a
 * helper that streams video with HTTP byte ranges. The constructor starts the server itself, so
 * the server can take requests before a subclass constructor body has run. Each request's headers
 * and parameters are copied into Properties and passed to the abstract serve. serveFile works out
 * the byte range, opens a CGartatixFileStream, moves it to the first byte and returns a
 * fixed-length response of that span.
 */
package in.gartatix.httpserv;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The Properties-form server base of CGartatixServer. The HTTP work is handed to nanohttpd, which
 * serves on the loopback interface from the constructor on.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(int port) throws IOException {
        super("localhost", port);
        // start() runs inside the super constructor chain, so requests can arrive before any
        // subclass field set in its own constructor body is ready.
        start();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Properties header = new Properties();
        header.putAll(session.getHeaders());
        Properties parms = new Properties();
        parms.putAll(session.getParms());
        // The files argument is always a new empty Properties, so uploaded files never reach the
        // subclass.
        return serve(session.getUri(), session.getMethod().name(), header, parms, new Properties());
    }

    public abstract Response serve(String uri, String method, Properties header, Properties parms, Properties files);

    /**
     * Streams the first size bytes of the container's video, decrypted by CGartatixFileStream. A
     * "range: bytes=a-b" header is served from a with 206; a path that is no file gets 404.
     */
    public Response serveFile(String path, Properties header, int size) {
        File file = new File(path);
        if (!file.isFile())
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");

        String range = header.getProperty("range");
        boolean partial = range != null && range.startsWith("bytes=");
        long start = 0;
        // The range is bounded by size, not by the file's length: with size 1000, a request
        // without a range serves bytes 0 to 999.
        long end = size - 1;
        try {
            if (partial) {
                // The split limit of 2 keeps an open end: "bytes=100-" gives ["100", ""] and
                // "bytes=100-199" gives ["100", "199"]. A suffix form such as "bytes=-500" has an
                // empty first bound, which fails to parse and ends in 416.
                String[] bounds = range.substring("bytes=".length()).split("-", 2);
                start = Long.parseLong(bounds[0].trim());
                // A blank end keeps size - 1, and a larger end is clamped to it: "bytes=0-5000"
                // with size 1000 serves 0 to 999.
                if (bounds.length > 1 && !bounds[1].trim().isEmpty())
                    end = Math.min(end, Long.parseLong(bounds[1].trim()));
            }
        } catch (NumberFormatException e) {
            // Setting start past end sends any unparsable bound to the 416 branch below.
            start = end + 1;
        }
        if (start > end) {
            Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            response.addHeader("Content-Range", "bytes */" + size);
            return response;
        }

        CGartatixFileStream stream;
        try {
            stream = new CGartatixFileStream(file);
            // Moves the stream to the first byte of the range before it is handed to the response.
            stream.skip(start);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
        Response response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                "video/mp4", stream, end - start + 1);
        response.addHeader("Accept-Ranges", "bytes");
        if (partial)
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + size);
        return response;
    }
}

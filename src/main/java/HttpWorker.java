/*
 * Performs one HTTP exchange per send() on a new background thread and leaves the body text for
 * the caller to poll. send stores mode, url and body, clears response and sets running before
 * starting the thread. run calls request once, and for mode 2 follows the POST with a GET, so
 * response ends as the GET's body. reset sets mode to 0 and running to false, which ends the loop;
 * callers wait for isRunning() to turn false before reading getResponse().
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpWorker implements Runnable {

    /**
     * Volatile because the polling thread reads it while the worker clears it.
     */
    private volatile boolean running = false;

    private int mode = 0;

    private String url = "";

    private String body = "";

    private String response = null;

    /**
     * Requests url on a thread of its own: mode 1 GETs it, mode 2 POSTs body to it and then GETs it.
     */
    public final void send(int mode, String url, String body) {
        this.mode = mode;
        this.url = url;
        this.body = body;
        response = null;
        // Set before the thread starts, so isRunning() is already true when send returns.
        running = true;
        new Thread(this).start();
    }

    public final boolean isRunning() {
        return running;
    }

    /**
     * The answer to the last GET once isRunning() is false; null when the request failed.
     */
    public final String getResponse() {
        return response;
    }

    public final void run() {
        running = true;
        while (running) {
            try {
                if (mode != 0) {
                    response = request(mode);
                    if (mode == 2) {
                        mode = 1;
                        response = request(mode);
                    }
                    reset();
                }
            } catch (Exception e) {
                // Any failure, including a non-200 status raised by request, leaves response null
                // and ends the loop.
                System.out.println("error at run() in HTTP\n" + e.toString());
                response = null;
                reset();
            }
        }
    }

    private void reset() {
        mode = 0;
        running = false;
    }

    private String request(int method) throws IOException {
        String result;
        HttpConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        
        try {
            // READ_WRITE lets a POST open an output stream on the same connection.
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            if (method == 1) {
                connection.setRequestMethod(HttpConnection.GET);
            } else {
                connection.setRequestMethod(HttpConnection.POST);
            }
            
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (method == 2) {
                byte[] data = body.getBytes();
                connection.setRequestProperty("Content-Length", String.valueOf(data.length));
                connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
                
                outputStream = connection.openOutputStream();
                outputStream.write(data, 0, data.length);
                outputStream.flush();
            }
            
            int responseCode;
            if ((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + responseCode);
            }
            
            inputStream = connection.openInputStream();
            int contentLength;
            // With a known Content-Length the body goes into one array, looping because read may
            // return fewer bytes than asked; otherwise it is read one byte at a time until -1.
            if ((contentLength = (int) connection.getLength()) > 0) {
                byte[] raw = new byte[contentLength];
                int length = 0; int offset = 0;
                
                while ((offset != contentLength) && (length != -1)) {
                    length = inputStream.read(raw, offset, contentLength - offset);
                    offset += length;  
                }
                
                // Decoded with the platform's default character encoding.
                result = new String(raw);
            } else {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int character;
                while ((character = inputStream.read()) != -1) {
                    buffer.write(character);
                }
                
                result = new String(buffer.toByteArray());
                buffer.close();
            }
            
        } catch (ClassCastException e) {
            // For other URL schemes Connector.open returns a non-HTTP connection, which fails the
            // cast.
            throw new IllegalArgumentException("Not an HTTP URL");
        } finally {
            if (inputStream != null)
                inputStream.close();
            if (outputStream != null)
                outputStream.close();
            if (connection != null)
                connection.close();
        }
        return result;
    }
}

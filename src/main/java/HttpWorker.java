import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpWorker implements Runnable {

    private boolean running = false;

    private int mode = 0;

    private String url = "";

    private String body = "";

    public final void run() {
        running = true;
        while (running) {
            try {
                if (mode != 0) {
                    request(mode);
                    if (mode == 2) {
                        mode = 1;
                        request(mode);
                    }
                    reset();
                }
            } catch (Exception e) {
                System.out.println("error at run() in HTTP\n" + e.toString());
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
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            if (method == 1) {
                connection.setRequestMethod(HttpConnection.GET);
            } else {
                connection.setRequestMethod(HttpConnection.POST);
            }
            
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (method == 2) {
                connection.setRequestProperty("Content-Length", String.valueOf(body.length()));
                connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
                
                outputStream = connection.openOutputStream();
                outputStream.write(body.getBytes(), 0, body.length());
                outputStream.flush();
            }
            
            int responseCode;
            if ((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + responseCode);
            }
            
            inputStream = connection.openInputStream();
            int varsSize;
            if ((varsSize = (int) connection.getLength()) > 0) {
                byte[] raw = new byte[varsSize];
                int length = 0; int offset = 0;
                
                while ((offset != varsSize) && (length != -1)) {
                    length = inputStream.read(raw, offset, varsSize - offset);
                    offset += length;  
                }
                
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

/*
 * Tests what the first start leaves behind: the loaded sounds and fonts, and the default save.
 * Also tests the price taken from the store data, the purchase records read from the product's
 * record store, and the HTTP worker's post followed by its get.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends GameHost {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void firstStartLoadsEverythingOpensTheMenuAndWritesTheDefaultSave() throws Exception {
        byte[][] sounds = (byte[][]) get(MainCanvas.class, "soundData");
        for (int i = 0; i < 23; i++) {
            assertNotNull("sound " + i, sounds[i]);
        }
        assertNotNull(get(MainCanvas.class, "font"));
        assertNotNull(get(MainCanvas.class, "smallFont"));
        assertEquals(3, scene());

        // The save store "2048" holds one record, and reloading it gives the defaults: three
        // retries, sound on, unlicensed and a best of 0.
        assertEquals(1, records("2048"));
        reload();
        assertEquals(3, MainCanvas.retries);
        assertTrue(MainCanvas.soundEnabled);
        assertFalse(MainCanvas.licensed);
        assertEquals(0, BoardController.highScore);
    }

    @Test
    public void storeDataFillsThePriceAndThePurchaseRecordsAreReadFromTheProductsStore() throws Exception {
        assertEquals("1.000 INR", TwoZeroFourEightSaga.prices[0]);

        ProductSku sku = (ProductSku) get(game, "productSku");
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains(ProductSku.storeName(sku)));
        RecordStore store = RecordStore.openRecordStore(ProductSku.storeName(sku), true);
        // Three records to read: "IAP_2048;2" must give 2, "bonus" without a count must give 1,
        // and "skipped;" with an empty count must be left out.
        byte[][] lines = { "IAP_2048;2".getBytes(), "bonus".getBytes(), "skipped;".getBytes() };
        for (int i = 0; i < lines.length; i++) {
            store.addRecord(lines[i], 0, lines[i].length);
        }
        store.closeRecordStore();

        // RecordLoader runs as its own thread; joining it lets its results be read here.
        Thread loader = new RecordLoader(sku, new EmptyTask(game));
        loader.start();
        loader.join();
        Hashtable records = ProductSku.records(sku);
        assertEquals(Integer.valueOf(2), records.get("IAP_2048"));
        assertEquals(Integer.valueOf(1), records.get("bonus"));
        assertFalse(records.containsKey("skipped"));
    }

    @Test
    public void theHttpWorkerPostsItsBodyAndHandsOnTheAnswerToTheGetAfterIt() throws Exception {
        StringBuffer posted = new StringBuffer();
        // Port 0 lets the system pick a free loopback port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Records the first line of a POST body and answers each request with its method name, so
        // the worker's response shows which request it came from.
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                posted.append(new BufferedReader(new InputStreamReader(exchange.getRequestBody())).readLine());
            }
            byte[] answer = exchange.getRequestMethod().getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            HttpWorker worker = new HttpWorker();
            worker.send(2, "http://localhost:" + server.getAddress().getPort() + "/", "best=2048");
            waitUntil("the answer", () -> !worker.isRunning());
            assertEquals("best=2048", posted.toString());
            // The response is the answer to the GET that the worker sends after the post.
            assertEquals("GET", worker.getResponse());
        } finally {
            // Stopping with no delay frees the port at once, even when an assertion failed.
            server.stop(0);
        }
    }
}

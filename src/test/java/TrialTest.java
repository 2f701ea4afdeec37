import com.nokia.payment.NPayManager;
import com.nokia.payment.PurchaseData;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TrialTest extends GameHost {

    private static NPayManager store;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        // Keeps the manager the game built, so that a test which installs its own store does not
        // affect the next test.
        store = TwoZeroFourEightSaga.payManager;
    }

    @Before
    public void unlicensed() {
        MainCanvas.licensed = false;
        // Persists the unlicensed state, so any reload() starts from it.
        new SaveManager().save();
        TwoZeroFourEightSaga.payManager = store;
    }

    @Test
    public void reachingA128TileWhileUnlicensedUsesOneRetry() {
        MainCanvas.retries = 3;
        newGame();
        setBoard(new int[][] {{64, 64, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}});
        key(LEFT);
        waitIdle();
        assertEquals(128, value(0, 0));
        // Merging 64 and 64 makes 128, which takes the retries from 3 to 2; the reload then shows
        // the count was saved.
        assertEquals(2, MainCanvas.retries);
        reload();
        assertEquals(2, MainCanvas.retries);
    }

    @Test
    public void withNoRetriesLeftTheBuyPanelShowsThePriceAndItsBuyLeavesTheGameUnlicensed() {
        openBuyPanel();
        // the price, "1.000 INR", in the font's colour on the panel
        assertEquals("1.000 INR", TwoZeroFourEightSaga.prices[0]);
        waitUntil("the price", () -> pixels(0x776E65, 180, 204) > 0);

        tap(widget("leftButton"));
        pause(300);
        assertFalse(MainCanvas.licensed);
        reload();
        assertFalse(MainCanvas.licensed);

        tap(widget("bottomLeftButton"));
        waitUntil("the restart panel", () -> selection() == 0);
        tap(widget("leftButton"));
        waitUntil("a new game", () -> tileCount() == 2);
    }

    @Test
    public void theBuyPanelsRightButtonOpensTheMenu() {
        openBuyPanel();
        tap(widget("rightButton"));
        waitUntil("the menu", () -> scene() == 3);
    }

    @Test
    public void aPurchaseTheStoreCompletesLicensesTheGameAndSavesIt() {
        TwoZeroFourEightSaga.payManager = new NPayManager(game) {
            public void purchaseProduct(String productId) {
                listener.purchaseCompleted(new PurchaseData(productId, 0));
            }
        };
        // The override answers through listener, so the game has to be registered first.
        TwoZeroFourEightSaga.payManager.setNPayListener(game);
        openBuyPanel();
        tap(widget("leftButton"));
        // the panel closes after checkLicense has saved the licence
        waitUntil("the licence", () -> MainCanvas.licensed && selection() == -1);
        reload();
        assertTrue(MainCanvas.licensed);
    }

    private static void openBuyPanel() {
        MainCanvas.retries = 0;
        newGame();
        setBoard(LOCKING);
        key(RIGHT);
        waitUntil("the buy panel", () -> selection() == 2);
    }
}

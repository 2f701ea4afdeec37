/*
 * Checks that tapping the menu's exit button ends the MIDlet, so the emulator's current MIDlet is
 * no longer the game.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHost {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void theMenusExitButtonEndsTheMidlet() {
        tap(widget("exitButton"));
        waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}

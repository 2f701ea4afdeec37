/**
 * Drives a two-view menu screen held as one lazily created instance. show picks the view,
 * registers its buttons with MainCanvas for focus and restarts the idle timer; update then polls
 * clicks and render draws the matching view. In the ad view one button opens the link at urlIndex.
 * In the menu view, buttons 1 and 2 open that link, 3 and 4 change scene, and 5 and 6 step
 * urlIndex backward or forward with wraparound. When no step happens for more than 15000, update
 * advances urlIndex by itself.
 */
final class MenuController
{

	// ### CLASS IMPLEMENTATION ###

	private static MenuController            instance       = null;
	/**
	 * Seven slots: index 0 serves the ad view and indexes 1 to 6 serve the menu view.
	 */
	private static Widget[]                  buttons        = null;
	private static int                       menuState;
	private Bitmap[]                         images         = null;
	private Bitmap                           background     = null;
	private int                              mode           = 0;
	private static String[]                  urls           = new String[]{ "http://store.ovi.mobi/content/442774/download", "http://store.ovi.mobi/content/487929/download", "http://store.ovi.mobi/content/490543/download", "http://store.ovi.mobi/content/325882/download", "http://store.ovi.mobi/content/463060/download", "http://store.ovi.mobi/content/510805/download" };
	private static int                       urlCount       = urls.length;
	private static int[]                     imageCoords    = new int[]{ 169, 0, 23, 95, 6, 220, 78, 220, 151, 220, 5, 135, 211, 135 };
	private static int                       TITLE_LEFT     = 75;
	private static int                       TITLE_TOP      = TITLE_LEFT - 18;
	private static int                       TITLE_RIGHT    = TITLE_LEFT + 30;
	/**
	 * Index into urls, kept between 0 and urlCount - 1 by every change below.
	 */
	private static int                       urlIndex       = 0;
	/**
	 * -1 means the idle timer restarts at the next update.
	 */
	private static long                      lastActionTime = 0L;

	public static MenuController getInstance()
	{
		if (instance == null)
		{
			instance = new MenuController();
		}
		return instance;
	}

	public static final int VIEW_AD = 0;
	public static final int VIEW_MENU = 1;

	MenuController()
	{
		buttons = new Widget[7];
	}

	public void show(int state, int value)
	{
		menuState = state;
		mode = value;
		lastActionTime = -1L;
		switch (menuState)
		{
			case VIEW_AD:
				MainCanvas.getInstance().addFocusable(buttons[0]);
				break;
			case VIEW_MENU:
			{
				for (int i = 1; i <= 6; i++)
				{
					MainCanvas.getInstance().addFocusable(buttons[i]);
					// Buttons 2 to 4 have their image reset each time the menu view is shown.
					if ((i >= 2) && (i <= 4))
					{
						buttons[i].setImage(null, 2, true);
					}
				}
				// The 240 by 400 backdrop is built once and reused on later shows.
				if (background == null)
				{
					background = GameUtil.createFilledBitmap(240, 400, 0x0e90d4, (byte) 50);
				}
				break;
			}
		}
	}

	public void update()
	{
		switch (menuState)
		{
			case VIEW_AD:
				if (buttons[0].consumeClick())
				{
					// A failed platform request is ignored so the menu keeps running.
					try
					{
						MainCanvas.game.platformRequest(urls[urlIndex]);
					}
					catch (Exception e)
					{
					}
				}
				break;
			case VIEW_MENU:
			{
				// The || short-circuits: when button 1 reports a click, button 2 is not polled in
				// this update.
				if ((buttons[1].consumeClick()) || (buttons[2].consumeClick()))
				{
					try
					{
						MainCanvas.game.platformRequest(urls[urlIndex]);
					}
					catch (Exception e)
					{
					}
				}
				if (buttons[3].consumeClick())
				{
					MainCanvas.getInstance().setScene(16);
				}
				if (buttons[4].consumeClick())
				{
					MainCanvas.getInstance().setScene(MainCanvas.previousScene);
				}
				if (buttons[5].consumeClick())
				{
					urlIndex--;
					lastActionTime = -1L;
					// Stepping back from 0 wraps to the last link, so with six links 0 becomes 5.
					if (urlIndex < 0)
					{
						urlIndex = urlCount - 1;
					}
					refreshButtons();
				}
				if (buttons[6].consumeClick())
				{
					urlIndex++;
					lastActionTime = -1L;
					if (urlIndex >= urlCount)
					{
						urlIndex = 0;
					}
					refreshButtons();
				}
				break;
			}
		}
		// The first update after a reset stamps the current time, and the 15000 span is measured
		// from that stamp.
		if (lastActionTime == -1L)
		{
			lastActionTime = GameUtil.now();
		}
		// Advancing here wraps 5 to 0 and stamps the time again, so the next automatic step needs
		// another full span.
		if (GameUtil.now() - lastActionTime > 15000L)
		{
			urlIndex++;
			if (urlIndex >= urlCount)
			{
				urlIndex = 0;
			}
			refreshButtons();
			lastActionTime = GameUtil.now();
		}
	}

	public void render(Painter graphics)
	{
		switch (menuState)
		{
			case VIEW_AD:
				buttons[0].paint(graphics);
				break;
			case VIEW_MENU:
				if (background != null)
				{
					graphics.drawImage(background, 0, 0, 0);
				}
				// The three title pieces are drawn at x 4, 66 and 18, with y values 75, 57 and 105
				// taken from the TITLE fields.
				graphics.drawImage(null, 4, TITLE_LEFT, 0);
				graphics.drawImage(null, 66, TITLE_TOP, 0);
				graphics.drawImage(null, 18, TITLE_RIGHT, 0);
				for (int i = 1; i <= 6; i++)
				{
					buttons[i].paint(graphics);
				}
				break;
		}
	}

	/**
	 * Only buttons 0 and 1 are reset, and any slot that is still null is skipped.
	 */
	private void refreshButtons()
	{
		if (buttons[0] != null)
		{
			buttons[0].setImage(null, 1, false);
		}
		if (buttons[1] != null)
		{
			buttons[1].setImage(null, 1, false);
		}
	}

}

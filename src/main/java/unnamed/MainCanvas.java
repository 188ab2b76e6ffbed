/*
 * Full-screen canvas that holds up to ten scenes in slots, makes one current, forwards key events
 * and per-tick updates to it, and paints the scene, a black pause prompt, or the menu's loading
 * screen. startLoops starts a 41 ms timer task and a repaint thread, both built with this canvas.
 * The static methods at the bottom take the canvas as an argument so other package classes can
 * read and set its private state. Scene switches go through switchTo, which is stored in
 * pendingSlot while busy is set and ignored while transitioning is set. Phase 3 is the pause
 * prompt: hideNotify enters it and the next key press leaves it as phase 4.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas
{
	public MusicPlayer audio;
	/**
	 * Key code of the key being held, or 0. A new press is ignored until keyReleased clears it, so
	 * only one key is handled at a time.
	 */
	private int lastKey;
	private byte secondCount;
	/**
	 * Slot id requested while busy, or -1 when there is none; paint and key handling treat any
	 * other value as a switch in progress.
	 */
	private byte pendingSlot;
	private long lastTickTime;
	private long tickCount;
	private long lastSecondTime;
	private Scene[] slots;
	private Scene currentScene;
	private boolean running;
	private boolean busy;
	public boolean transitioning;
	/**
	 * Guard so overlapping paint calls return at once.
	 */
	private boolean painting;
	/**
	 * Set by setHidden; when true, hiding the canvas neither enters the pause prompt nor releases
	 * audio.
	 */
	private boolean pausedByUser;
	private Timer timer;
	private byte phase;
	private boolean paused;
	private boolean alive;
	private boolean loading;
	public GameEngine engine;
	public BattleScene battle;
	public MenuScene menuScene;
	/**
	 * Percentages for the loading bar; paint raises progress by 3 per frame, up to maxProgress.
	 */
	public static byte maxProgress;
	public static byte progress;
	private Thread loopThread;
	private TimerTask frameTask;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public MainCanvas()
	{
		audio = null;
		pendingSlot = -1;
		lastTickTime = 0L;
		tickCount = 0L;
		lastSecondTime = 0L;
		slots = new Scene[10];
		currentScene = null;
		running = true;
		busy = false;
		transitioning = false;
		painting = false;
		pausedByUser = false;
		phase = 0;
		paused = false;
		alive = true;
		loading = false;
		// Both are created here but only started by startLoops.
		loopThread = new RepaintThread(this);
		frameTask = new GameTickTask(this);
		lastKey = 0;
		secondCount = 0;
		for (byte b = 0; b < 10; b++)
			slots[b] = null;

		phase = 0;
		painting = false;
		audio = new MusicPlayer();
	}
	
	public final void addSlot(Scene scene)
	{
		// Takes the first empty slot and stores its index as the scene's slotId; when all ten
		// slots are full the scene is not registered.
		for (byte b = 0; b < 10; b++)
		{
			if (slots[b] != null)
				continue;

			slots[b] = scene;
			slots[b].slotId = b;
			slots[b].owner = this;
			break;
		}

	}

	public final void removeSlot(Scene scene)
	{
		byte id = scene.slotId;
		try
		{
			if (id > slots.length)
				return;

			int i;
			// Finds the slot whose scene carries the id; that scene is unloaded and disposed, and
			// the slot is freed.
			for (i = 0; i < 10 && (slots[i] == null || slots[i].slotId != id); i++);
			if (slots[i] != null)
			{
				slots[i].unload();
				slots[i].dispose();
				slots[i] = null;
				System.gc();
			}
		} catch (Exception exception)
		{
			return;
		}
	}

	public final void onSlotDone(Scene scene)
	{
		// Resets the loading bar to 0 before switching.
		maxProgress = 0;
		progress = 0;
		switchTo(scene.slotId);
	}


	private void switchTo(byte id)
	{
		try
		{
			if (transitioning)
				return;
		
			if (busy)
			{
				// A switch requested while busy is only remembered here; this method does not
				// start it.
				pendingSlot = id;
				return;
			}
			transitioning = true;
			// If no slot matches, i stays 0 and slot 0 becomes current; loading is set only on a
			// match.
			int i = 0;
			for (int j = 0; j < 10; j++)
			{
				if (slots[j] == null || slots[j].slotId != id)
					continue;
				i = j;
				loading = true;
				Thread.sleep(30L);
				break;
			}

			if (currentScene != null)
			{
				// The old scene is unloaded before the new one becomes current, and transitioning
				// is still set when this method returns.
				currentScene.unload();
				currentScene = null;
				System.gc();
			}

			if (slots[i] != null)
			{
				currentScene = slots[i];
			}
			(new InitThread(this)).start();
			lastKey = 0;
		} catch (Exception exception)
		{
		}
		System.gc();
	}
	
	public static void ignore(Exception exc)
	{
	}
	
	public final void startLoops()
	{
		timer = new Timer();
		// First run after 1 ms, then every 41 ms, about 24 ticks per second.
		timer.schedule(frameTask, 1L, 41L);
		loopThread.start();
	}
	
	public final void stop()
	{
		running = false;
		timer.cancel();
		timer = null;
		frameTask.cancel();
		frameTask = null;
		// isAlive reports this flag to other classes.
		alive = false;
		loopThread = null;
		audio.reset();
		audio = null;
	}
	
	public final void paint(Graphics g)
	{
		if (painting)
			return;

		painting = true;
		g.setFont(font);
		// The scene is drawn only when no switch is pending or under way.
		if (pendingSlot == -1 && !transitioning && currentScene != null)
		{
			if (phase == 3)
			{
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(255, 255, 255);
				// Anchor 17 is HCENTER | TOP, which centres the text on x 120 of the 240 by 320
				// screen.
				g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 151, 17);
			} else
			{
				currentScene.render(g);
			}
		} else
		if (menuScene != null)
		{
			boolean barShown = false;
			// A state of 0 means no loading screen, and the else branch below clears the screen to
			// black.
			if (menuScene.state != 0)
			{
				barShown = true;
				if (progress <= maxProgress)
				{
					int i = 320;
					int j = 0;
					// After the first frame only the band from y 200 to 320 is cleared and
					// redrawn, which keeps the text above it. Progress 0 or a redraw request
					// forces a full clear.
					if (progress != 0 && !menuScene.redrawRequested)
					{
						i = 120;
						j = 200;
					}
					g.setColor(0);
					g.setClip(0, j, 240, i);
					g.fillRect(0, j, 240, i);
					if (progress == 0 || menuScene.redrawRequested)
					{
						menuScene.redrawRequested = false;
						Vector vector = new Vector();
						GameEngine.saveHeader = "";
						// Scanning from the end and overwriting keeps the lowest index whose scene
						// id matches.
						for (int k = GameData.sceneKeys.length - 1; k >= 0; k--)
							if (GameData.sceneIds[k] == GameEngine.currentSceneId)
								GameEngine.saveHeader = GameData.sceneKeys[k];

						String message = GameData.messages[menuScene.tipIndex];
						int lineY = 0;
						String title = null;
						String level = null;
						String header = null;
						UiHelper.wrapText(message, vector, 192);
						g.setColor(0xffffff);
						// Shift binds looser than minus, so the text block is centred vertically.
						// Three lines give (320 - 54) >> 1 = 133, and the header box starts 52 px
						// higher, at 81.
						lineY = 320 - vector.size() * 18 >> 1;
						j = lineY - 52;
						for (int i1 = 0; i1 < vector.size(); i1++)
						{
							UiHelper.drawRichText(g, (String)vector.elementAt(i1), 24, lineY, -1, true);
							lineY += 18;
						}

						header = GameEngine.saveHeader;
						if (header.length() != 0)
						{
							g.setColor(0xffffff);
							g.drawRect(24, j, 192, 44);
							// The header is a level, a backquote, then a title. Level "0" shows
							// only the title, centred in the 44 px box at j + 13.
							level = header.substring(0, header.indexOf("`"));
							title = header.substring(header.indexOf("`") + 1, header.length());
							if (!level.equals("0"))
							{
								j += 4;
								g.drawString(title, 120, j, 17);
								j += 18;
								g.drawString((new StringBuffer()).append("\u6311\u6218\u7b49\u7ea7  ").append(level).append("\u7ea7").toString(), 120, j, 17);
							} else
							{
								lineY = j + 22 - 9;
								g.drawString(title, 120, lineY, 17);
							}
						}
					}
					// The runner sprite moves right one pixel per percent.
					j = menuScene.loadingRunner.getPosX() + progress;
					menuScene.loadingRunner.drawFrame(g, j - 25, menuScene.loadingRunner.getPosY() - 20);
					menuScene.loadingRunner.advance(true);
					UiHelper.drawNumberString(g, UiHelper.smallFont, (new StringBuffer()).append(progress).append("%").toString(), j, menuScene.loadingRunner.getPosY() + 15);
					// The fill loses one pixel per missing percent: a 120 px bar at 40% shows 60
					// px. The end cap is drawn at the right edge of the fill.
					int fillWidth = menuScene.loadingBar.getWidth() - (100 - progress);
					g.setClip(menuScene.loadingRunner.getPosX(),  menuScene.loadingRunner.getPosY() + 6, fillWidth, menuScene.loadingBar.getHeight());
					g.drawImage(menuScene.loadingBar, menuScene.loadingRunner.getPosX(), menuScene.loadingRunner.getPosY() + 6, 20);
					int endX = menuScene.loadingRunner.getPosX() + fillWidth - menuScene.loadingBarEnd.getWidth();
					g.setClip(endX, menuScene.loadingRunner.getPosY(), menuScene.loadingBarEnd.getWidth(), menuScene.loadingBarEnd.getHeight());
					g.drawImage(menuScene.loadingBarEnd, endX, menuScene.loadingRunner.getPosY(), 20);
				}
			}
			
			if (barShown)
			{
				// Advances 3 per frame, capped at maxProgress.
				if ((progress += 3) > maxProgress)
					progress = maxProgress;
			}
			else
			{
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
			}
			
		} else
		{
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
		}
		painting = false;
	}
	public final int getGameAction(int key)
	{
		int action = key;
		// -6 and -7 are the Nokia soft keys; they are returned raw instead of being mapped to a
		// game action.
		if (key != -6 && key != -7)
			action = super.getGameAction(key);
		return action;
	}
	public final void keyPressed(int key)
	{
		try
		{
		if (lastKey != 0)
			return;
		
		if (!running)
			return;
		
		if (currentScene == null || transitioning || pendingSlot != -1)
			return;
		
		lastKey = key;
		{
			if (phase == 3)
			{
				// On the pause prompt, any key resumes music if sound is on and leaves the prompt;
				// the key does not reach the scene.
				if (MenuScene.getInstance().soundEnabled)
					audio.restart();
				phase = 4;
				return;
			}
			currentScene.keyPressed(key);
		}
		} catch (Exception exception)
		{
			return;
		}
	}

	public final void keyReleased(int key)
	{
		try
		{
		// Cleared before the checks so the next press is accepted even when this release is not
		// forwarded.
		lastKey = 0;
		if (!running || currentScene == null || pendingSlot != -1)
			return;
		
		if (phase != 3)
			currentScene.keyReleased(key);
		} catch (Exception exception)
		{
			return;
		}
	}
	public final void hideNotify()
	{
		if (!running)
			return;
		
		// With running false, the synthetic release below only clears lastKey and does not reach
		// the scene.
		running = false;
		if (!pausedByUser)
		{
			phase = 3;
			if (audio != null)
				audio.release();
		}
		if (lastKey != 0)
			keyReleased(lastKey);
	}
	
	public final void showNotify()
	{
		if (running)
			return;
		
		// phase is not changed here, so the pause prompt stays until a key is pressed.
		MenuScene.getInstance().redrawRequested = true;
		running = true;
		if (currentScene != null)
			currentScene.requestRedraw();
		lastKey = 0;
	}
	
	public final void setHidden(boolean hidden)
	{
		if (pausedByUser == hidden)
			return;
		pausedByUser = hidden;
	}

	static Scene getCurrentScene(MainCanvas canvas)
	{
		return canvas.currentScene;
	}

	/**
	 * The setters below return the value they store.
	 */
	static byte clearPendingSlot(MainCanvas canvas)
	{
		canvas.pendingSlot = -1;
		return -1;
	}

	static boolean clearLoading(MainCanvas canvas)
	{
		canvas.loading = false;
		return false;
	}

	static boolean isAlive(MainCanvas canvas)
	{
		return canvas.alive;
	}

	static boolean isLoading(MainCanvas canvas)
	{
		return canvas.loading;
	}

	static byte getPhase(MainCanvas canvas)
	{
		return canvas.phase;
	}

	static byte setPhase(MainCanvas canvas, byte phase)
	{
		canvas.phase = phase;
		return phase;
	}

	static void initStage(MainCanvas canvas)
	{
		// Registers the menu scene singleton in a slot and switches to it.
		canvas.menuScene = MenuScene.getInstance();
		canvas.addSlot(canvas.menuScene);
		canvas.onSlotDone(canvas.menuScene);
	}

	static boolean isRunning(MainCanvas canvas)
	{
		return canvas.running;
	}

	static boolean isPainting(MainCanvas canvas)
	{
		return canvas.painting;
	}

	static byte getPendingSlot(MainCanvas canvas)
	{
		return canvas.pendingSlot;
	}

	static void requestSwitch(MainCanvas canvas, byte id)
	{
		canvas.switchTo(id);
	}

	static boolean setBusy(MainCanvas canvas, boolean busy)
	{
		canvas.busy = busy;
		return busy;
	}

	static long setLastTickTime(MainCanvas canvas, long time)
	{
		canvas.lastTickTime = time;
		return time;
	}

	static void tickScene(MainCanvas canvas)
	{
		try
		{
			if (canvas.currentScene == null)
				return;
			// No updates while the pause prompt shows.
			if (canvas.phase == 3)
				return;
			canvas.currentScene.update();
		} catch (Exception exception)
		{
			return;
		}
	}

	static long nextTickCount(MainCanvas canvas)
	{
		// Returns the count before incrementing.
		return canvas.tickCount++;
	}

	static long getLastTickTime(MainCanvas canvas)
	{
		return canvas.lastTickTime;
	}

	static long getLastSecondTime(MainCanvas canvas)
	{
		return canvas.lastSecondTime;
	}

	static long resetTickCount(MainCanvas canvas)
	{
		canvas.tickCount = 0L;
		return 0L;
	}

	static long setLastSecondTime(MainCanvas canvas, long time)
	{
		canvas.lastSecondTime = time;
		return time;
	}

	static byte nextSecondCount(MainCanvas canvas)
	{
		return canvas.secondCount++;
	}

}

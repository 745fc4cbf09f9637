/*
 * Runs the game as a MIDlet. startApp builds the canvas once and starts a thread whose run loop
 * calls tick about every 70 ms while the canvas is shown. stopGame saves the sound setting and
 * clears gameThread, which ends the loop and destroys the app. pauseApp only sets the shared
 * paused flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet implements Runnable {
    private MermaidCanvas gameCanvas;
    private Thread gameThread;
    static boolean paused = false;
    static Main instance;
    private long frameStart = 0L;

    public Main() {
        instance = this;
    }

    protected final void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        stopGame();
    }

    protected final void pauseApp() {
        paused = true;
    }

    final void stopGame() {
        if (gameCanvas != null) {
            gameCanvas.saveSoundSetting();
        }
        gameThread = null;
    }

    /**
     * The loop runs only while gameThread is this thread, so nulling it stops the loop after the
     * current frame. Each frame is padded to 70 ms: a tick of 20 ms waits 50 ms, and a tick of 70
     * ms or more yields instead.
     */
    public final void run() {
        try {
            frameStart = System.currentTimeMillis();
            while (gameThread == Thread.currentThread()) {
                frameStart = System.currentTimeMillis();
                if (gameCanvas != null && gameCanvas.isShown()) {
                    gameCanvas.tick();
                } else {
                    System.out.println("empty run");
                }
                long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed < 70L) {
                    synchronized (this) {
                        wait(70L - elapsed);
                        continue;
                    }
                }
                Thread.yield();
            }
            notifyDestroyed();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected final void startApp()
            throws MIDletStateChangeException {
        if (gameCanvas == null) {
            gameCanvas = new MermaidCanvas();
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameThread = new Thread(this);
            gameThread.start();
        }
    }
}

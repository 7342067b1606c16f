/*
 * Drives IgpAdsScreen from a full-screen canvas. startApp initialises it and opens the IGP screen
 * once, then starts a ticker thread. On each pass the thread hands the last key to handleKey, or
 * to handleGliveKey after the switch, passes any pendingUrl to platformRequest, repaints and
 * sleeps 100 ms. The canvas key handler and the ticker share the volatile fields key and glive.
 * When the IGP screen reports done, the GLive screen opens if gliveAvailable is set; the next done
 * ends the loop and the MIDlet destroys itself.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Example MIDlet that does a game's part for IgpAdsScreen: it shows the IGP screen, then the GLive
 * screen, ticks them about 10 times a second and hands the URL the user selects to the phone.
 */
public class IgpExampleMIDlet extends MIDlet implements Runnable {

    // MicroEmulator のソフトキーのキーコード
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;

    // 前回のティック以降に押されたキー（なければ 0）
    private volatile int key;

    // GLive 画面を表示中なら true
    private volatile boolean glive;

    /**
     * Set once by startApp and never cleared, so a later startApp call, as after a pause, neither
     * runs init again nor starts a second loop.
     */
    private Thread ticker;

    private final Canvas canvas = new Canvas() {
        protected void paint(Graphics g) {
            // 130 x 130 の画面の外側を塗りつぶす
            g.setColor(0);
            // These two rectangles cover the L-shaped area right of and below the 130x130 square
            // when the screen is larger.
            g.fillRect(130, 0, getWidth(), getHeight());
            g.fillRect(0, 130, 130, getHeight());
            if (glive)
                IgpAdsScreen.paintGlive(g);
            else
                IgpAdsScreen.paint(g);
        }

        // Only one key is kept per tick: a second press before the ticker reads key replaces the
        // first. The right soft key and FIRE both give 6, so either one selects. The left soft key
        // gives 26, the code the test calls EXIT.
        protected void keyPressed(int keyCode) {
            if (keyCode == SOFT_LEFT) {
                key = 26;
                return;
            }
            if (keyCode == SOFT_RIGHT) {
                key = 6;
                return;
            }
            // Keys with no mapped game action leave key as it was.
            switch (getGameAction(keyCode)) {
                case UP:
                    key = 3;
                    break;
                case DOWN:
                    key = 9;
                    break;
                case LEFT:
                    key = 5;
                    break;
                case RIGHT:
                    key = 7;
                    break;
                case FIRE:
                    key = 6;
                    break;
                default:
                    break;
            }
        }
    };

    protected void startApp() {
        if (ticker != null)
            return;
        IgpAdsScreen.init(this);
        IgpAdsScreen.openScreen("", 0);
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        ticker = new Thread(this);
        ticker.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void run() {
        boolean done = false;
        while (!done) {
            // Reading key and then zeroing it means each press is handled in one tick only.
            int k = key;
            key = 0;
            done = glive ? IgpAdsScreen.handleGliveKey(k) : IgpAdsScreen.handleKey(k);

            // The screen leaves the chosen URL in its static pendingUrl field; clearing it even
            // when platformRequest throws means each URL is requested only once.
            if (IgpAdsScreen.pendingUrl != null) {
                try {
                    platformRequest(IgpAdsScreen.pendingUrl);
                } catch (ConnectionNotFoundException e) {
                }
                IgpAdsScreen.pendingUrl = null;
            }

            // IGP が終わったら GLive 画面へ
            if (done && !glive && IgpAdsScreen.gliveAvailable) {
                IgpAdsScreen.openGliveScreen("", 0);
                glive = true;
                done = false;
            }

            // serviceRepaints waits until paint has run, so each frame shows this tick's state
            // before the thread sleeps.
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        notifyDestroyed();
    }
}

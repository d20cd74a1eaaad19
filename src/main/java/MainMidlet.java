import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application. The first startApp builds the one GameScreen and starts its loop; a later
 * startApp (after pauseApp) only shows the canvas again.
 */
public class MainMidlet extends MIDlet {
    public static MainMidlet app;
    // GameScreen.run calls destroyApp when its loop ends, also after the platform's own call
    // ended the loop, so the second entry must do nothing.
    private boolean exiting;

    protected void startApp() {
        if (app == null) {
            app = this;
            GameScreen screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(GameScreen.renderer);
            new Thread(screen).start();
        } else {
            Display.getDisplay(this).setCurrent(GameScreen.renderer);
        }
    }

    protected void pauseApp() {
        GameScreen.suspended = true;
    }

    public void destroyApp(boolean unconditional) {
        if (exiting) {
            return;
        }
        exiting = true;
        GameData.stopMusic();
        GameScreen.archiveValid = false;
        notifyDestroyed();
    }
}

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the canvas once and runs its frame loop on a thread of its own.
 */
public class Main extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause, so this guard keeps one canvas and one frame loop
        // thread.
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this, Display.getDisplay(this));
            new Thread(this.canvas).start();
        }

        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // The platform is told the MIDlet has ended whichever way this method is reached.
        this.notifyDestroyed();
    }

    public void openUrl(String url) {
        try {
            // A request the platform cannot handle is only logged.
            this.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Application entry point: startApp builds one GameView on the first start and shows it on every
 * start, while destroyApp drops that view and stops whatever sound is playing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {
    public GameView canvas = null;

    public void pauseApp() {
    }

    public void startApp() throws MIDletStateChangeException {
        if (canvas == null) {
            canvas = new GameView(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas = null;
        SoundPlayer.stopCurrent();
    }
}

/*
 * Starts the game as a MIDlet: startApp captures the Display and resumes the GameState singleton,
 * pauseApp asks it to quit, and destroyApp ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Samurai
        extends MIDlet
{

    public static Samurai instance = null;

    static Display display = null;

    public Samurai()
    {
        instance = this;
    }

    final protected void startApp()
    {
        display = Display.getDisplay(this);
        GameState.getInstance().resume();
    }

    final protected void pauseApp()
    {
        GameState.getInstance().requestQuit();
    }

    final protected void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}

/*
 * MIDlet entry point: starting initialises the AppController made with the MIDlet, while pausing
 * and destroying both release it.
 */
import javax.microedition.midlet.MIDlet;

public class main extends MIDlet {
    private AppController controller= new AppController(this);
    
    protected void destroyApp(boolean unconditional) {
         controller.release();
    }

    protected void pauseApp() {
         controller.release();
    }

    protected void startApp() {
        controller.initialize(true);
    }

}

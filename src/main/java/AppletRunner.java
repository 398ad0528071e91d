import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Example host: stands in for the browser's applet host, which Java 17 no longer has. It creates
 * the applet, hands it its parameters and document base, calls init() and start(), and shows it.
 *
 *   java -cp target/classes AppletRunner MazeApplet|ArmApplet [name=value ...]
 */
public class AppletRunner extends Frame implements AppletStub, AppletContext {

  Applet applet;
  Map<String, String> params = new HashMap<String, String>();

  public static void main(String[] args) throws Exception {
    AppletRunner host = new AppletRunner((Applet)Class.forName(args[0]).getDeclaredConstructor().newInstance(), args);
    // Displayable but hidden while init() runs: init needs createImage, and paint() fails before
    // init has ended.
    host.pack();
    host.applet.setVisible(false);
    host.applet.init();
    host.applet.setVisible(true);
    host.setVisible(true);
    host.applet.start();
  }

  AppletRunner(Applet applet, String[] args) {
    super(args[0]);
    this.applet = applet;
    for(int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    applet.setStub(this);
    // The applet's layout reaches x 600 and y 415.
    applet.setPreferredSize(new Dimension(620, 420));
    add(applet);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        dispose();
      }
    });
  }

  // AppletStub
  public boolean isActive() { return true; }
  /**
   * The class path folder that holds image/.
   */
  public URL getDocumentBase() { return AppletRunner.class.getProtectionDomain().getCodeSource().getLocation(); }
  public URL getCodeBase() { return getDocumentBase(); }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  // AppletContext
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public AudioClip getAudioClip(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
  public void showDocument(URL url) {}
  public void showDocument(URL url, String target) {}
  public void showStatus(String status) {}
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}

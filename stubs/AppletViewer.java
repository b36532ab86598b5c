/*
 * Stand-in for the web browser that hosts the applet: no package served here runs applets on this
 * Java. It does the host's part and no more. "java -jar iview.jar PAGE.html" reads the page, takes
 * the first <applet> tag's code, width and height and its <param> tags, creates the class named by
 * code in a Frame of that size, and calls init() and start(). Members that IView never calls do
 * nothing.
 */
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
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {

  private static final Pattern ATTRIBUTE =
      Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

  private final URL page;
  private final URL codeBase;
  private final Map<String, String> params;
  private Applet applet;

  AppletViewer(URL page, URL codeBase, Map<String, String> params) {
    this.page = page;
    this.codeBase = codeBase;
    this.params = params;
  }

  public static void main(String[] args) throws Exception {
    open(new File(args[0]).toURI().toURL());
  }

  /** Opens the page's first applet in a window and returns it started. */
  public static Applet open(URL page) throws Exception {
    String html;
    try (InputStream in = page.openStream()) {
      html = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }
    Matcher tag = Pattern.compile("<applet\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(html);
    if (!tag.find()) {
      throw new IllegalArgumentException("no <applet> tag in " + page);
    }
    Map<String, String> attributes = attributes(tag.group(1));
    int end = html.toLowerCase().indexOf("</applet>", tag.end());
    String body = html.substring(tag.end(), end < 0 ? html.length() : end);
    Map<String, String> params = new HashMap<>();
    Matcher param = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(body);
    while (param.find()) {
      Map<String, String> p = attributes(param.group(1));
      if (p.containsKey("name")) {
        params.put(p.get("name").toLowerCase(), p.getOrDefault("value", ""));
      }
    }
    String codeBase = attributes.get("codebase");
    AppletViewer host =
        new AppletViewer(page, new URL(page, codeBase == null ? "." : codeBase + "/"), params);
    String code = attributes.get("code").replaceAll("\\.class$", "");
    Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
    host.applet = applet;
    applet.setStub(host);

    Frame frame = new Frame(code);
    Dimension size = new Dimension(
        Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height")));
    applet.setPreferredSize(size);
    frame.add(applet);
    frame.pack();
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        frame.dispose();
        System.exit(0);
      }
    });
    applet.init();
    applet.start();
    frame.validate();
    frame.setVisible(true);
    return applet;
  }

  private static Map<String, String> attributes(String text) {
    Map<String, String> map = new HashMap<>();
    Matcher m = ATTRIBUTE.matcher(text);
    while (m.find()) {
      String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
      map.put(m.group(1).toLowerCase(), value);
    }
    return map;
  }

  // AppletStub

  public boolean isActive() {
    return applet != null && applet.isShowing();
  }

  public URL getDocumentBase() {
    return page;
  }

  public URL getCodeBase() {
    return codeBase;
  }

  public String getParameter(String name) {
    return params.get(name.toLowerCase());
  }

  public AppletContext getAppletContext() {
    return this;
  }

  public void appletResize(int width, int height) {
  }

  // AppletContext

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().createImage(url);
  }

  public AudioClip getAudioClip(URL url) {
    return null;
  }

  /**
   * Gives null for every name, where AppletContext.getApplet returns the page's applet with that
   * name.
   */
  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration<Applet> getApplets() {
    return Collections.enumeration(Collections.singletonList(applet));
  }

  public void showDocument(URL url) {
  }

  public void showDocument(URL url, String target) {
  }

  /**
   * Shows nothing, where AppletContext.showStatus asks for the text to appear in a status window.
   */
  public void showStatus(String status) {
  }

  /**
   * Drops the stream, and getStream gives null for every key, where AppletContext keeps each
   * stream under its key for getStream to return.
   */
  public void setStream(String key, InputStream stream) {
  }

  public InputStream getStream(String key) {
    return null;
  }

  public Iterator<String> getStreamKeys() {
    return Collections.emptyIterator();
  }
}

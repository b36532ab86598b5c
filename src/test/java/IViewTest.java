/*
 * Each test writes a small HTML page with an applet tag and its params into a temporary folder,
 * opens it through AppletViewer.open, then checks IView's static fields or paints IView.bzoom into
 * an off-screen image and reads pixel colours. All work on the applet goes through invokeAndWait
 * on the AWT event thread, so each assertion runs only after that work has finished. Menu and
 * mouse helpers call BitmapZoom's item listener and dispatchEvent directly instead of sending real
 * input. open disposes the previous window before loading a new page, and close does the same
 * after every test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.CheckboxMenuItem;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens small pages through the stand-in host as the README does. The applet is 806x606, so the
 * view is 800x600 and a 400x300 image fits at zfac 600: stored coordinates are halved on screen.
 */
class IViewTest {
  /**
   * Plain 24-bit RGB values with no alpha byte, to match what rgb() returns.
   */
  static final int GREY = 0xc8c8c8, RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff,
      YELLOW = 0xffff00, CYAN = 0x00ffff, BLACK = 0, WHITE = 0xffffff;
  /**
   * Ends with a space so that tests can append more params directly.
   */
  static final String BASE = "img=report.png format=400@300 ";

  static {
    // MouseEvent's class set-up takes the AWT lock: done before any window opens, it cannot wait
    // on the toolkit thread that waits for the same class.
    MouseEvent.getMouseModifiersText(0);
  }

  /**
   * Pages and PNGs share this folder, and the stub's code base is the page's own folder, so
   * img=report.png names a file here.
   */
  @TempDir Path dir;
  IView applet;

  @BeforeEach
  void images() throws Exception {
    // Solid single-colour images, so the colour of a pixel shows which layer drew it.
    image("report.png", 400, 300, GREY);
    image("harmony.png", 600, 200, BLUE);
    image("growth.png", 600, 200, GREEN);
  }

  IView open(String params) throws Exception {
    // Params are split on runs of spaces, so no value can hold a space (the marker test writes
    // A%20B); only the first '=' splits, and a token without '=' makes substring throw.
    StringBuilder page = new StringBuilder("<applet code=\"IView.class\" width=806 height=606>\n");
    for (String p : params.trim().split(" +")) {
      int i = p.indexOf('=');
      page.append("<param name=\"" + p.substring(0, i) + "\" value=\"" + p.substring(i + 1) + "\">\n");
    }
    // nanoTime gives each page its own file when one test opens several pages.
    Path html = dir.resolve("page" + System.nanoTime() + ".html");
    Files.writeString(html, page.append("</applet>\n"));
    close();
    applet = (IView) AppletViewer.open(html.toUri().toURL());
    // An empty task on the event thread runs only after the events already queued by init, start
    // and showing the frame, so the state is settled before tests read it.
    edt(() -> {});
    return applet;
  }

  void image(String name, int w, int h, int rgb) throws Exception {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, rgb);
    ImageIO.write(img, "png", new File(dir.toFile(), name));
  }

  @AfterEach
  void close() throws Exception {
    // The parent is the Frame the stub put the applet in.
    if (applet != null) edt(() -> ((Window) applet.getParent()).dispose());
  }

  static void edt(Runnable r) throws Exception {
    // invokeAndWait blocks until r has run and rethrows any exception from it, wrapped, so a
    // failure on the event thread fails the test.
    EventQueue.invokeAndWait(r);
  }

  /** Paints the canvas as AWT would and returns what it drew. */
  static BufferedImage paint() throws Exception {
    // A new TYPE_INT_RGB image starts all black, so any pixel the canvas leaves unpainted reads as
    // BLACK.
    BufferedImage img = new BufferedImage(1300, 1300, BufferedImage.TYPE_INT_RGB);
    edt(() -> {
      Graphics g = img.getGraphics();
      IView.bzoom.paint(g);
      g.dispose();
    });
    return img;
  }

  static int rgb(BufferedImage img, int x, int y) {
    // getRGB returns ARGB, so the alpha byte is masked off.
    return img.getRGB(x, y) & 0xffffff;
  }

  /** True when the colour stands within one pixel of x,y. */
  static boolean near(BufferedImage img, int x, int y, int rgb) {
    // Checks a 3x3 square, which allows for the rounding of thin lines.
    for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++)
      if (rgb(img, x + dx, y + dy) == rgb) return true;
    return false;
  }

  static boolean ink(BufferedImage img, int x0, int y0, int x1, int y1) {
    // Scans the half-open box [x0,x1) by [y0,y1); any non-white pixel counts, since the exact
    // pixels of text depend on the font.
    for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++)
      if (rgb(img, x, y) != WHITE) return true;
    return false;
  }

  /** Switches a menu item as a click on it does: the state changes, then BitmapZoom's listener. */
  static void menu(CheckboxMenuItem item, boolean on) throws Exception {
    edt(() -> {
      // setState fires no ItemEvent itself, so the listener is called by hand.
      item.setState(on);
      IView.bzoom.il.itemStateChanged(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED,
          item.getLabel(), on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
    });
  }

  static void mouse(int id, int x, int y, int button) throws Exception {
    // Pressed and dragged events carry the button's down mask; released and clicked events carry
    // none, as after the button has come up.
    boolean down = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED;
    edt(() -> IView.bzoom.dispatchEvent(new MouseEvent(IView.bzoom, id, System.currentTimeMillis(),
        down ? InputEvent.getMaskForButton(button) : 0, x, y, 1, false, button)));
  }

  static void drag(int x0, int y0, int x1, int y1, int button) throws Exception {
    // A drag is a single step: press, one drag event to the end point, then release.
    mouse(MouseEvent.MOUSE_PRESSED, x0, y0, button);
    mouse(MouseEvent.MOUSE_DRAGGED, x1, y1, button);
    mouse(MouseEvent.MOUSE_RELEASED, x1, y1, button);
  }

  static void click(int x, int y, int button) throws Exception {
    mouse(MouseEvent.MOUSE_PRESSED, x, y, button);
    mouse(MouseEvent.MOUSE_RELEASED, x, y, button);
    mouse(MouseEvent.MOUSE_CLICKED, x, y, button);
  }

  @Test
  void startFitsAndDrawsTheImage() throws Exception {
    open(BASE);
    assertEquals(800, IView.spx);
    assertEquals(600, IView.spy);
    assertEquals(IView.checkFormat(), IView.zfac);
    assertEquals(600, IView.zfac);
    BufferedImage img = paint();
    assertEquals(GREY, rgb(img, 400, 300));
    assertEquals(GREY, rgb(img, 795, 595));

    // With panel=1 the view loses 220 px of width and 80 of height: 800x600 becomes 580x520.
    open(BASE + "panel=1");
    assertEquals(580, IView.spx);
    assertEquals(520, IView.spy);

    // Without the image file, the size comes from format and the image item is disabled.
    open("img=missing.png format=400@300");
    assertEquals(400, IView.owidth);
    assertEquals(300, IView.oheight);
    assertFalse(IView.bzoom.it_image.isEnabled());
    img = paint();
    assertEquals(BLACK, rgb(img, 801, 300), "outline keeps the format's 4:3");
  }

  @Test
  void tracingDrawsLinesInTheirColoursAndArcs() throws Exception {
    // The asserts show the colour number read with red in the low byte: 255 paints RED at stored y
    // 200 (screen 100), 16711680 paints BLUE at stored y 400, and 65280 paints GREEN.
    open(BASE + "lcoor=200@200@1000@200@1@255@0|200@400@1000@400@1@16711680@0"
        + " circ=400@400@1200@1200@1200@800@400@800@1@65280@0");
    BufferedImage img = paint();
    assertEquals(RED, rgb(img, 300, 100));
    assertEquals(BLUE, rgb(img, 300, 200));
    // The stored box 400..1200 becomes 200..600 on screen, giving centre 400,400 and radius 200,
    // so the top is 400,200 and the bottom 400,600.
    assertTrue(near(img, 400, 200, GREEN), "top of the arc");
    assertFalse(near(img, 400, 600, GREEN), "the arc runs from 0 to 180 degrees only");
  }

  @Test
  void arrowheadsRunBackAlongTheirLines() throws Exception {
    // Per the asserts, the last field puts heads at the first point for 1, the second point for 2
    // and both points for 3: for example, stored 200,600 is screen 100,300.
    open(BASE + "lcoor=200@600@1000@600@1@255@1|1200@200@1200@1000@1@65280@2"
        + "|200@800@1000@1000@1@16711680@3");
    BufferedImage img = paint();
    assertHead(img, 100, 300, 500, 300, RED);
    assertHead(img, 600, 500, 600, 100, GREEN);
    assertHead(img, 100, 400, 500, 500, BLUE);
    assertHead(img, 500, 500, 100, 400, BLUE);
  }

  /** Both strokes of the head at x,y lie 30 degrees to each side of the line towards tx,ty. */
  static void assertHead(BufferedImage img, int x, int y, int tx, int ty, int rgb) {
    // Each stroke tip lies 7 px from x,y, at 30 degrees to either side of the direction towards
    // tx,ty.
    double a = Math.atan2(ty - y, tx - x);
    for (double side : new double[] {-Math.PI / 6, Math.PI / 6}) {
      int sx = (int) Math.round(x + 7 * Math.cos(a + side));
      int sy = (int) Math.round(y + 7 * Math.sin(a + side));
      assertTrue(near(img, sx, sy, rgb), "stroke of the head at " + x + "," + y);
    }
  }

  @Test
  void landmarksAreCrossesOnceSwitchedOn() throws Exception {
    // Stored 400,400 is screen 200,200: the centre of the cross is YELLOW and one pixel at 196,199
    // is BLUE.
    open(BASE + "pointc=400@400");
    assertFalse(IView.bzoom.it_landmarks.getState());
    assertEquals(GREY, rgb(paint(), 200, 200));
    menu(IView.bzoom.it_landmarks, true);
    BufferedImage img = paint();
    assertEquals(YELLOW, rgb(img, 200, 200));
    assertEquals(BLUE, rgb(img, 196, 199));
  }

  @Test
  void templatesDrawBezierCurves() throws Exception {
    // On screen the control points are 100,400, 100,300, 500,300 and 500,400; at t=0.5,
    // x=(100+300+1500+500)/8=300 and y=(400+900+900+400)/8=325.
    open(BASE + "bezc=200@800@200@600@1000@600@1000@800@1@16711680");
    BufferedImage img = paint();
    assertTrue(near(img, 101, 399, BLUE));
    assertTrue(near(img, 300, 325, BLUE), "the curve's middle");
    assertEquals(GREY, rgb(img, 300, 400));
  }

  @Test
  void markersShowDecodedLabelsOnceSwitchedOn() throws Exception {
    // Stored 600,600 puts the marker at 300,300 on screen.
    open(BASE + "markc=600@600@A%20B@0");
    assertEquals("A B", IView.marks[0]);
    assertEquals(GREY, rgb(paint(), 312, 296));
    menu(IView.bzoom.it_markers, true);
    BufferedImage img = paint();
    assertEquals(YELLOW, rgb(img, 312, 296), "label box");
    assertTrue(ink(img, 313, 294, 330, 304), "label text");
  }

  @Test
  void resultsTableHasCaptionsHeadingsAndTildeRows() throws Exception {
    open(BASE);
    assertEquals("Merkmal", IView.names[0]);
    assertFalse(IView.bzoom.it_results.isEnabled());
    // language=2 changes the column names; the first cell of row 1 keeps its leading '~'.
    open(BASE + "language=2 tabs=-@Head@-@-@-|~Tilde@-@1@2@c|Row@-@3@4@d");
    assertEquals("Name", IView.names[0]);
    assertEquals("Tilde", IView.hdata[1][0].substring(1));
    menu(IView.bzoom.it_results, true);
    BufferedImage img = paint();
    // The boxes follow rows 15 px high: the first row spans y 28..42, the '~' row 43..57 and the
    // plain row 58..72.
    assertTrue(ink(img, 10, 28, 60, 42), "heading text in column 0");
    assertFalse(ink(img, 150, 28, 400, 42), "heading rows have no other columns");
    assertTrue(ink(img, 150, 43, 160, 57), "a ~ row shows its lone -");
    assertFalse(ink(img, 150, 58, 160, 72), "other rows hide a lone -");
    assertTrue(ink(img, 290, 58, 311, 72), "value column");
  }

  @Test
  void harmonyAndGrowthShowTheirChartsInProportion() throws Exception {
    open(BASE);
    assertFalse(IView.bzoom.it_harmony.isEnabled());
    assertFalse(IView.bzoom.it_growth.isEnabled());
    open(BASE + "harmony=harmony.png graphic=growth.png");
    assertTrue(IView.bzoom.it_harmony.isEnabled());
    menu(IView.bzoom.it_harmony, true);
    BufferedImage img = paint();
    // 600x200 fitted into 800x600 is 800x267, drawn 5 px smaller
    assertEquals(BLUE, rgb(img, 700, 255));
    assertEquals(WHITE, rgb(img, 700, 275));
    menu(IView.bzoom.it_growth, true);
    assertEquals(GREEN, rgb(paint(), 700, 255));
  }

  @Test
  void menuSwitchesLayersZoomAndViews() throws Exception {
    open(BASE + "lcoor=200@200@1000@200@1@255@0");
    BitmapZoom bz = IView.bzoom;
    // With the image layer off, the background reads WHITE.
    menu(bz.it_tracing, false);
    assertEquals(GREY, rgb(paint(), 300, 100));
    menu(bz.it_tracing, true);
    assertEquals(RED, rgb(paint(), 300, 100));
    menu(bz.it_image, false);
    assertEquals(WHITE, rgb(paint(), 400, 300));

    // The 100% and 400% items set zfac to 300 and 1200, and choosing one clears the other.
    menu(bz.it_100, true);
    assertEquals(300, IView.zfac);
    menu(bz.it_400, true);
    assertEquals(1200, IView.zfac);
    assertFalse(bz.it_100.getState());
    menu(bz.it_fit, true);
    assertEquals(600, IView.zfac);

    // Views exclude one another: is[7] follows results and is[9] follows growth, and choosing one
    // clears the one before.
    open(BASE + "tabs=A@1@2@3@4 harmony=harmony.png graphic=growth.png");
    bz = IView.bzoom;
    menu(bz.it_results, true);
    assertTrue(IView.is[7]);
    assertFalse(bz.it_finding.getState());
    menu(bz.it_growth, true);
    assertFalse(IView.is[7]);
    assertTrue(IView.is[9]);
    assertFalse(bz.it_results.getState());
    menu(bz.it_finding, true);
    assertFalse(IView.is[9]);
    assertTrue(bz.it_finding.getState());
  }

  @Test
  void mouseZoomsIntoARectanglePansAndReturnsToFit() throws Exception {
    open(BASE);
    mouse(MouseEvent.MOUSE_PRESSED, 100, 100, 1);
    mouse(MouseEvent.MOUSE_DRAGGED, 400, 300, 1);
    // the rectangle keeps the view's 4:3: 300 x 225, so 600*600/225
    assertEquals(CYAN, rgb(paint(), 250, 325), "bottom edge of the rectangle");
    mouse(MouseEvent.MOUSE_RELEASED, 400, 300, 1);
    // 600*600/225 = 360000/225 = 1600.
    assertEquals(1600, IView.zfac);
    paint();
    // Both scroll coordinates come from the rectangle's corner at 100: 100*1600/600 = 266.67,
    // truncated to 266.
    assertEquals(new Point(266, 266), IView.sp.getScrollPosition());

    // The mouse moves by -50,-20 and the scroll position moves the opposite way: from 266,266 to
    // 316,286.
    drag(400, 400, 350, 380, 1);
    assertEquals(new Point(316, 286), IView.sp.getScrollPosition());

    // A plain click returns to Fit and scrolls back to 0,0.
    click(500, 500, 1);
    assertEquals(600, IView.zfac);
    assertEquals(new Point(0, 0), IView.sp.getScrollPosition());

    menu(IView.bzoom.it_400, true);
    Point corner = IView.sp.getScrollPosition();
    click(corner.x + 5, corner.y + 5, 1);
    assertEquals(1200, IView.zfac, "the corner button opens the menu");
  }

  @Test
  void rightButtonOpensTheMenuAndKeepsTheZoom() throws Exception {
    open(BASE);
    // A drag with the right button starts no zoom rectangle.
    drag(100, 100, 400, 300, 3);
    assertFalse(IView.zoom_mode);
    assertEquals(600, IView.zfac);
    menu(IView.bzoom.it_400, true);
    click(300, 300, 3);
    assertEquals(1200, IView.zfac);
  }

  @Test
  void startZoomSetsTheZoomAndScrolls() throws Exception {
    // zoom=100@50@1200 sets the scroll position to 100,50 and zfac to 1200.
    open(BASE + "zoom=100@50@1200");
    assertEquals(1200, IView.zfac);
    paint();
    assertEquals(new Point(100, 50), IView.sp.getScrollPosition());
    open(BASE);
    assertEquals(600, IView.zfac, "the next page starts at Fit");
  }

  @Test
  void parameterInfoListsWhatInitReads() throws Exception {
    // The names are sorted, so the order of getParameterInfo does not matter.
    String[] names = Arrays.stream(new IView().getParameterInfo()).map(r -> r[0]).sorted()
        .toArray(String[]::new);
    assertArrayEquals(new String[] {"bezc", "circ", "format", "graphic", "harmony", "img",
        "language", "lcoor", "markc", "number", "panel", "pointc", "tabs", "zoom"}, names);
  }
}

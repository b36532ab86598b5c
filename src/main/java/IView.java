/*
 * Applet that reads its HTML parameters into public static arrays, counters and flags, loads the
 * report images, and shows a BitmapZoom inside a ScrollPane. Each list parameter holds records
 * split by "|", with fields split by "@". init fills the drawing arrays, the table and the flag
 * arrays first. It then builds the view, and checkSize and checkFormat derive the starting zoom
 * from the image size. The static zoom and scroll helpers then work on the shared sp, bzoom, zfac
 * and size fields, so init must have run before they are called.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.ScrollPane;
import java.io.File;
import java.util.Random;
import java.util.StringTokenizer;

public class IView extends Applet {

  /**
   * Report image from the "img" parameter. It is replaced by a blank owidth by oheight image when
   * it is missing or its width is not yet known.
   */
  Image baseImage = null;

  // DECLARATIONS
  public static ScrollPane sp;
  public static BitmapZoom bzoom;

  public static String p_text = "";
  public static int sp_x = 1;
  public static int sp_y = 1;
  /**
   * Viewport size: 580 by 520 when a "panel" parameter is given, otherwise the applet size less 6
   * on each axis.
   */
  public static int spx = 0;
  public static int spy = 0;

  /**
   * Original image size, taken from "format" and overwritten by checkSize once the real image is
   * loaded; getPWidth and checkFormat read it.
   */
  public static int oheight;
  public static int owidth;

  /**
   * True when the zoom height differs from the viewport height; zoom_changed clears it.
   */
  public static boolean z_cha = false;
  public static boolean o_cha = false;

  /**
   * Current zoom, given as the displayed image height in pixels. It starts equal to spy.
   */
  public static int zfac = 0;

  /**
   * Row capacity of each drawing array. A 151st record in one parameter indexes past the array and
   * throws ArrayIndexOutOfBoundsException from init.
   */
  private int data_amount = 150;

  // Zeichnungen
  public static int[][] points;
  /**
   * Number of rows filled in points; rows at or past this index are unused.
   */
  public static int pini = 0;

  /**
   * Each row holds x1, y1, x2, y2. Width, colour and arrow sit at the same index in the three
   * parallel arrays below.
   */
  public static int[][] lines;
  public static int lini = 0;

  public static int[] linwidth;
  public static int[] lincol;
  public static int[] linarrow;

  /**
   * Each row holds eight coordinates, read in the order listed for "circ" in getParameterInfo.
   */
  public static int[][] circle;
  public static int circi = 0;
  public static int[] circwidth;
  public static int[] circcol;
  public static int[] circarrow;

  /**
   * Each row holds four x/y control points; width and colour sit in the parallel arrays.
   */
  public static int[][] bezier;
  public static int[] bezwidth;
  public static int bini = 0;
  public static int[] bezcol;

  /**
   * Marker position per row; the decoded text and the fourth integer field share the same index in
   * marks and markc.
   */
  public static int[][] markp;
  public static String[] marks;
  public static int[] markc;
  public static int mini = 0;

  // Plugins
  public static boolean[] is = {false,false,false,false,false,false,false,false,false,false};
  /**
   * Content flags set in init: 1 image, 2 lines or arcs, 3 points, 4 Bezier, 5 markers, 7 table, 8
   * and 9 the two chart images; "is" copies only entries 1, 2 and 4.
   */
  public static boolean[] vs = {false,false,false,false,false,false,false,false,false,false};

  // Zoom Variablen
  public static int z0x = 0;
  /**
   * Scroll target that zoom_changed applies once when zoom_mode is set, after scaling it with
   * getFRel. The target is then reset to 0.
   */
  public static int z0y = 0;
  /**
   * Divisor in getFRel; zfac is expressed relative to it.
   */
  public static int fit_zfac = 0;
  public static boolean zoom_mode = false;
  public static boolean start_mode = true;
  public static File fileIm;
  public static long r_rate = 0;
  public static boolean br_version = false;
  private boolean img_avail = true;
  /**
   * Random id from 1 to 9999. It is stored as the BitmapZoom name and compared by checkRegister.
   */
  public static int regNum;

  public static int rowheight = 15;
  public static int[] breite = {10, 150, 260, 340, 400};

  /**
   * Number of rows filled in hdata.
   */
  public static int tini = 0;
  public static String[] names;
  public static String[][] hdata;

  public static Image imgH = null;
  public static Image imgW = null;

  /**
   * Stays true unless a "panel" parameter exists, in which case the fixed 580 by 520 viewport is
   * kept.
   */
  private boolean lost_panel = true;
  public static int zoom_p = 0;
  /**
   * Scroll offset from the "zoom" parameter; it is only set when that parameter exists.
   */
  public static Point ZParam = null;

  /**
   * The static state outlives one applet instance, so every flag and array is reset before
   * parsing. The view is built only after all data is read, and the optional start zoom is applied
   * last.
   */
  public void init() {
    Random r = new Random();
    regNum = 1 + (Math.abs(r.nextInt()) % 9999);
    is[0] = false;
    is[1] = false;
    is[2] = false;
    is[3] = false;
    is[4] = false;
    is[5] = false;
    is[6] = false;
    is[7] = false;
    is[8] = false;
    is[9] = false;
    // Only entries 0 to 7 are cleared here; entries 8 and 9 are assigned unconditionally further
    // down.
    for (int vi=0; vi<8; vi++) {vs[vi] = false;}
    points = null;
    lines = null;
    circle = null;
    markp = null;
    marks = null;
    markc = null;
    bezier = null;
    hdata = null;
    imgH = null;
    imgW = null;
    zoom_p = 0;
    ZParam = null;
    img_avail = true;
    fileIm = null;
    r_rate = 0;
    // defaultwerte
    spx = 580;
    spy = 520;
    zfac = spy;
    String sli = getParameter("panel");
    if (sli!=null) {
      lost_panel = false;
    }
    if (lost_panel) {
      spx = this.getSize().width - 6;
      spy = this.getSize().height - 6;
      zfac = this.getSize().height - 6;
    }
    sli = getParameter("zoom");
    if (sli!=null) {
      // "10@20@800" gives a scroll offset of (10,20) and a zoom height of 800. Fewer than three
      // fields throws NoSuchElementException.
      StringTokenizer zprm = new StringTokenizer(sli,"@");
      ZParam = new Point(Integer.parseInt(zprm.nextToken()),Integer.parseInt(zprm.nextToken()));
      zoom_p = Integer.parseInt(zprm.nextToken());
    }
    this.setLayout(borderLayout1);
    this.setBackground(Color.white);

    // BR version pruefen
    int br_numb = 0;
    String number = getParameter("number");
    if (number!=null) {
      br_numb = Integer.parseInt(number);
    }
    // Only the value 5 enables this mode; a missing parameter leaves it at 0.
    br_version = (br_numb==5);

    // Sprachen
    String language = getParameter("language");
    // Only 2 selects the English captions; any other value, or none, gives German.
    int lang = 1;
    if (language!=null) {
      lang = Integer.parseInt(language);
    }
    names = new String[5];
    names[0] = (lang == 2)?"Name":"Merkmal";
    names[1] = (lang == 2)?"Measured value":"Ist-Wert";
    names[2] = (lang == 2)?"Norm":"Richtwert";
    names[3] = (lang == 2)?"Dev.":"Abw.";
    names[4] = (lang == 2)?"Comment":"Kommentar";
    String stp;
    tini = 0;
    stp = getParameter("tabs");
    if (stp!=null) {
      // Up to 200 rows of five fields. Name and comment are %XX-decoded, while the three numeric
      // columns are stored as given.
      hdata = new String[200][5];
      StringTokenizer ts = new StringTokenizer(stp,"|");
      while(ts.hasMoreTokens()) {
        String strt = ts.nextToken();
        StringTokenizer tsc = new StringTokenizer(strt,"@");
        for (int it=0; it<5; it++) {
          if ((it==0)||(it==4)) {
            hdata[tini][it] = convertString(tsc.nextToken());
          } else {
            hdata[tini][it] = tsc.nextToken();
          }
        }
        tini++;
      }
      vs[7] = true;
    }
    String slf = getParameter("format");
    if (slf!=null) {
      StringTokenizer spif = new StringTokenizer(slf,"@");
      owidth = Integer.parseInt(spif.nextToken());
      oheight = Integer.parseInt(spif.nextToken());
    }
    // Harmony color
    sli = getParameter("harmony");
    if (sli!=null) {
      imgH = getImage(getDocumentBase(),getParameter("harmony"));
    }
    vs[8] = (imgH!=null);
    // Harmony color graphic
    sli = getParameter("graphic");
    if (sli!=null) {
      imgW = getImage(getDocumentBase(),getParameter("graphic"));
    }
    vs[9] = (imgW!=null);
    // waitForAll blocks until the tracked chart images finish loading, and an interruption is
    // ignored. A missing image is skipped, so its slot is never added.
    MediaTracker vmt = new MediaTracker(this);
    if (imgH!=null) {vmt.addImage(imgH,0);}
    try {vmt.waitForAll();} catch (InterruptedException e) {}
    if (imgW!=null) {vmt.addImage(imgW,0);}
    try {vmt.waitForAll();} catch (InterruptedException e) {}

    // Img per URL laden
    sli = getParameter("img");
    if (sli!=null) {
      // This image is not tracked, so it may still be loading; the getWidth check below catches
      // that case.
      baseImage = getImage(getDocumentBase(),getParameter("img"));
    }
    String slp = getParameter("pointc");
    if (slp!=null) {
      points = new int[data_amount][2];
      pini = 0;
      StringTokenizer spp = new StringTokenizer(slp,"|");
      while(spp.hasMoreTokens()) {
        String strp = spp.nextToken();
        StringTokenizer spi = new StringTokenizer(strp,"@");
        points[pini][0] = Integer.parseInt(spi.nextToken());
        points[pini][1] = Integer.parseInt(spi.nextToken());
        pini++;
      }
      vs[3] = true;
    }
    String tl = getParameter("lcoor");
    if (tl!=null) {
      lines = new int[data_amount][4];
      linwidth = new int[data_amount];
      lincol = new int[data_amount];
      linarrow = new int[data_amount];
      lini = 0;
      StringTokenizer tlr = new StringTokenizer(tl,"|");
      while(tlr.hasMoreTokens()) {
        String strl = tlr.nextToken();
        StringTokenizer tlc = new StringTokenizer(strl,"@");
        for (int il=0; il<4; il++) {
          // The record "10@20@30@40@2@1@0" gives a line from (10,20) to (30,40) with width 2,
          // colour 1 and arrow 0.
          lines[lini][il] = Integer.parseInt(tlc.nextToken());
        }
        linwidth[lini] = Integer.parseInt(tlc.nextToken());
        lincol[lini] = Integer.parseInt(tlc.nextToken());
        linarrow[lini] = Integer.parseInt(tlc.nextToken());
        lini++;
      }
      vs[2] = true;
    }
    String circl = getParameter("circ");

  if (circl!=null) {
      circle = new int[data_amount][8];
      circwidth = new int[data_amount];
      circcol = new int[data_amount];
      circarrow = new int[data_amount];
      circi = 0;
      StringTokenizer _circ = new StringTokenizer(circl,"|");
      while(_circ.hasMoreTokens()) {
        String _circl = _circ.nextToken();
        StringTokenizer _c = new StringTokenizer(_circl,"@");
        for (int il=0; il<8; il++) {
          circle[circi][il] = Integer.parseInt(_c.nextToken());
        }
        circwidth[circi] = Integer.parseInt(_c.nextToken());
        circcol[circi] = Integer.parseInt(_c.nextToken());
        circarrow[circi] = Integer.parseInt(_c.nextToken());
        circi++;
      }
      // Arcs share flag 2 with lines, so either parameter turns it on.
      vs[2] = true;
    }
    is[2] = vs[2];
  String slm = getParameter("markc");
  if (slm!=null) {
      markp = new int[data_amount][2];
      marks = new String[data_amount];
      markc = new int[data_amount];
      mini = 0;
      StringTokenizer spm = new StringTokenizer(slm,"|");
      while(spm.hasMoreTokens()) {
        String strm = spm.nextToken();
        StringTokenizer spim = new StringTokenizer(strm,"@");
        markp[mini][0] = Integer.parseInt(spim.nextToken());
        markp[mini][1] = Integer.parseInt(spim.nextToken());
        // Marker text is %XX-decoded like the table text.
        marks[mini] = convertString(spim.nextToken());
        markc[mini] = Integer.parseInt(spim.nextToken());
        mini++;
      }
      vs[5] = true;
    }
  String btl = getParameter("bezc");
  if (btl!=null) {
      bezier = new int[data_amount][8];
      bezwidth = new int[data_amount];
      bezcol = new int[data_amount];
      bini = 0;
      StringTokenizer blb = new StringTokenizer(btl,"|");
      while(blb.hasMoreTokens()) {
        String strb = blb.nextToken();
        StringTokenizer blc = new StringTokenizer(strb,"@");
        for (int il=0; il<8; il++) {
          bezier[bini][il] = Integer.parseInt(blc.nextToken());
        }
        bezwidth[bini] = Integer.parseInt(blc.nextToken());
        bezcol[bini] = Integer.parseInt(blc.nextToken());
        bini++;
      }
      vs[4] = true;
    }
    is[4] = vs[4];
    // The view is created with the viewport height before checkSize runs, and baseImage may still
    // be null at this point.
    bzoom = new BitmapZoom(baseImage,spy);
    sp = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
    sp.add(bzoom);
    sp.setSize(spx,spy);
    // Scroll one pixel per arrow step on both axes.
    sp.getVAdjustable().setUnitIncrement(1);
    sp.getHAdjustable().setUnitIncrement(1);
    bzoom.setName(String.valueOf(regNum));
    img_avail = true;
    // getWidth returns -1 while the size is unknown, so an image that is still loading also counts
    // as unavailable.
    if ((baseImage==null)||(baseImage.getWidth(this)<=0)) {
      baseImage=createImage(owidth,oheight);
      img_avail = false;
    }
    vs[1] = img_avail;
    is[1] = vs[1];
    // Enables the image menu item of the view only when a real image is loaded.
    bzoom.it_image.setEnabled(vs[1]);
    this.add(sp, BorderLayout.CENTER);
    checkSize();
    start_mode = true;
    // A zoom height from the "zoom" parameter overrides the fitted zoom. The stored offset is then
    // added to the current scroll position.
    if (zoom_p>0) {
      zfac = zoom_p;
      z_cha = (zfac!=spy);
      bzoom.repaint();
      scroll_changed(ZParam.x,ZParam.y);
      bzoom.repaint();
    }
  }

  /**
   * Integer.decode reads the hex prefix: "0x41" gives 65, which becomes "A".
   */
  public static String HexString2ToChar(String S) {
    int hh = Integer.decode(S).intValue();
    return String.valueOf((char)(hh));
  }

  // Decodes %XX hex escapes into characters
  public static String convertString(String CS) {
    int L = CS.length();
    String R = "";
    String A = "";
    char txt;
    for (int i=0; i<L; i++) {
      txt = CS.charAt(i);
      A = CS.substring(i,i+1);
      if (txt=='%') {
        R += HexString2ToChar("0x" + CS.substring(i+1,i+3));
        i+=2;
      } else {
        R += A;
      }
    }
    return R;
  }

  /**
   * Width at height zH, keeping the original aspect ratio: with owidth 800, oheight 600 and zH
   * 300, f is 2 and the result is 400.
   */
  public static int getPWidth(int zH) {
    float f = (float)oheight/zH;
    return (int)(owidth/f);
  }

  /**
   * Scales b0 by zfac/fit_zfac, and 0 returns early. With zfac 1000, fit_zfac 500 and b0 30 the
   * result is 60.
   */
  public static int getFRel(int b0) {
    if (b0==0) {return 0;}
    float hf = ((float)zfac*b0)/fit_zfac;
    return (int)hf;
  }


  /**
   * Moves relative to the current position. The move is dropped if either new coordinate is
   * negative, but the view is repainted in every case.
   */
  public static void scroll_changed(int dx, int dy) {
    Point SP = sp.getScrollPosition();
    SP.x = SP.x + dx;
    SP.y = SP.y + dy;
    if ((SP.x>=0)&&(SP.y>=0)) {
      sp.setScrollPosition(SP.x,SP.y);
    }
    bzoom.repaint();
  }

  /**
   * Lays out the pane for the new view size first, so the scaled scroll target can be reached.
   */
  public static void zoom_changed() {
    z_cha = false;
    sp.doLayout();
    if (zoom_mode) {
      zoom_mode = false;
      sp.setScrollPosition(getFRel(z0x),getFRel(z0y));
      z0x = 0;
      z0y = 0;
    }
  }

  /**
   * If the value get3Rel derives from the size and the viewport height fits within spx, the zoom
   * stays at spy. Otherwise it is recomputed from the viewport width plus 15.
   */
  public static int checkFormat() {
    int fW = BitmapZoom.get3Rel(owidth,oheight,spy);
    if (fW<=spx) {
      return spy;
    } else {
      return BitmapZoom.get3Rel(oheight,owidth,spx+15);
    }
  }

  /**
   * parseInt throws NumberFormatException for a non-numeric name.
   */
  public static boolean checkRegister(String bName) {
    return (regNum==Integer.parseInt(bName));
  }

  /**
   * Real image dimensions replace the "format" values only when the image loaded. With no positive
   * size, zfac keeps its previous value.
   */
  void checkSize() {
    if (img_avail) {
      owidth = baseImage.getWidth(this);
      oheight = baseImage.getHeight(this);
    }
    if ((owidth>0)&&(oheight>0)) {
      zfac = checkFormat();
      z_cha = (zfac!=spy);
    }
  }

  /** Get an info string of this applet. */
  public String getAppletInfo() {
    return "Report applet 'image': Sample Vendor Ltd, 06/2004";
  }

  /**
   * Get the parameters that are understood by this applet.
   * @return A list of parameters.
   */
  public String[][] getParameterInfo() {
    // Lists every parameter init reads, with its field layout.
    String[][] info = {
      {"panel", "any", "view of 580x520 instead of the applet size less 6"},
      {"zoom", "x@y@zoom", "start zoom (image height in pixels) and scroll offset"},
      {"number", "int", "version number"},
      {"language", "int", "2 for English captions, else German"},
      {"tabs", "name@value@norm@dev@comment|...", "results table rows"},
      {"format", "width@height", "original image size"},
      {"harmony", "url", "Harmony chart image"},
      {"graphic", "url", "Growth chart image"},
      {"img", "url", "report image"},
      {"pointc", "x@y|...", "landmarks"},
      {"lcoor", "x1@y1@x2@y2@width@color@arrow|...", "tracing lines"},
      {"circ", "x1@y1@x2@y2@xs@ys@xe@ye@width@color@arrow|...", "tracing arcs"},
      {"markc", "x@y@text@direction|...", "labelled markers"},
      {"bezc", "x1@y1@x2@y2@x3@y3@x4@y4@width@color|...", "Bezier templates"},
    };
    return info;
  }

  /**
   * Field initialisers run before the constructor body, so init can set this layout.
   */
  BorderLayout borderLayout1=new BorderLayout();

  /** Constructs an image applet. */
  public IView() {
    // Exceptions from jbInit are printed and not rethrown, so construction always completes.
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
  }
}

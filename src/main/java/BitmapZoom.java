/*
 * Draws an image scaled to a chosen height on an AWT canvas, with optional overlays (lines with
 * arrowheads, arcs, landmark crosses, Bezier templates, labelled markers), or one of three
 * alternate views: a harmony image, a growth image or a results table. The displayed height
 * IView.zfac, the layer and view flags IView.is[], the drag state (z0x, z0y, zoom_mode) and the
 * change flag z_cha are static fields of IView that the popup listener, the mouse handlers and
 * paint all read and write. A press starts a zoom rectangle, a drag resizes it, and a release
 * turns it into a new zfac and sets z_cha so the next paint calls IView.zoom_changed. Overlay
 * coordinates are mapped to the screen as value*zfac/oheight/ZF.
 */
import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * BitmapZoom.java
 *
 * Display: shows the image with its overlays, zoom and analysis views.
 *
*/
class BitmapZoom extends Canvas {
	/**
	 * Static, so each new BitmapZoom replaces the image for every instance; the two-argument
	 * constructor reads it after the three-argument one has set it.
	 */
	public static Image bild;
	/**
	 * zx and zy are the moving corner of the zoom rectangle, b and h the preferred size, b_b and
	 * b_h the source image size, ZF the divisor for stored overlay coordinates, and px the arm
	 * length of landmark crosses and a label offset.
	 */
	private int
	zx=1,
	zy=1,
	oldzy,
	px=4,
	py=1,
	x1=0,
	y1=0,
	x2=0,
	y2=0,
	b_b,
	b_h,
	b,
	h,
	ZF=4,
	slen,
	x,
	y,
	oldx,
	oldy;
	private FontMetrics fm;
	/**
	 * Bezier parameter and its step per segment.
	 */
	private float i,
		t;
	/**
	 * Four scratch points reused for each arc and each Bezier curve during paint.
	 */
	private Point[] p = new Point[4];
	/**
	 * Filled by getMarkerPos: the marker's anchor and the start of its leader line.
	 */
	private int
	mx1,
	my1,
	LX,
	LY;
	/**
	 * Angle in radians added to and subtracted from the line direction for the two arrowhead
	 * strokes; AL is the stroke length in pixels.
	 */
	private double PA = 0.52359879017;
	private int AL = 9;
	/**
	 * Stroke end points written by getArrowPos and read right after it by paint.
	 */
	private int
	ax1,
	ay1,
	ax2,
	ay2;
	/**
	 * Set for a results row whose first cell starts with "~"; it makes column 1 print even when it
	 * is a lone "-".
	 */
	private boolean sst = false;
	private int rp;
	private String ss;
	private int
	nzx,
	nzy,
	cux,
	cuy;
	/**
	 * cuP is scratch reused for the scroll position, fitted image sizes and arc angles; cuH holds
	 * an arc's width and height.
	 */
	private Point cuP,
	cuH;
	
	private boolean _mm;
	/**
	 * Last press position; drags pan by the offset from it.
	 */
	private Point _mmove;
	
	Image offImg = null;
	Graphics offGraph = null;
	
	PopupMenu popup;
	CheckboxMenuItem	it_image,
	it_tracing,
	it_templates,
	it_landmarks,
	it_markers,
	it_finding,
	it_results,
	it_harmony,
	it_growth;
	Menu it_zo;
	CheckboxMenuItem	it_fit,
	it_100,
	it_200,
	it_300,
	it_400;
	/**
	 * Set while the listener runs so that any item event arriving meanwhile returns at once.
	 */
	boolean cItem = false;
	String txtStr = null;
	
	ItemListener il;
	
	/**
	 * Width follows the image's aspect ratio at height h: an 800x600 image at h 300 gives f 2 and
	 * b 400. IView's original size is used when there is no image or it did not load.
	 */
	public BitmapZoom( Image In, int h ) {
		this( In, h, h );
		b_b = IView.owidth;
		b_h = IView.oheight;
		
		// Image.getWidth returns -1 while the size is unknown, so the fallback size is kept in
		// that case.
		if( bild != null && bild.getWidth( this ) > 0 ) {
			b_b = bild.getWidth(this);
			b_h = bild.getHeight(this);
		}
		
		float f = (float)b_h/h;
		b = (int)(b_b/f);
	}
	
	public BitmapZoom( Image In, int b, int h ) {
		this.b = b;
		this.h = h;
		_mmove = new Point( 1, 1 );
		bild = In;
		popup = new PopupMenu();
		it_image = new CheckboxMenuItem( "Image" );
		it_tracing = new CheckboxMenuItem( "Tracing" );
		it_templates = new CheckboxMenuItem( "Templates" );
		it_landmarks = new CheckboxMenuItem( "Landmarks" );
		it_markers = new CheckboxMenuItem( "Markers" );
		it_finding = new CheckboxMenuItem( "Finding" );
		it_results = new CheckboxMenuItem( "Results" );
		it_harmony = new CheckboxMenuItem( "Harmony" );
		it_growth = new CheckboxMenuItem( "Growth" );
		it_zo = new Menu( "Zoom" );
		it_zo.add( it_fit = new CheckboxMenuItem( "Fit" ) );
		it_zo.add( it_100 = new CheckboxMenuItem( "100%" ) );
		it_zo.add( it_200 = new CheckboxMenuItem( "200%" ) );
		it_zo.add( it_300 = new CheckboxMenuItem( "300%" ) );
		it_zo.add( it_400 = new CheckboxMenuItem( "400%" ) );
		popup.add( it_zo );
		popup.addSeparator();
		popup.add( it_finding );
		popup.add( it_results );
		popup.add( it_harmony );
		popup.add( it_growth );
		popup.addSeparator();
		popup.add( it_image );
		popup.add( it_tracing );
		popup.add( it_templates );
		popup.add( it_landmarks );
		popup.add( it_markers );
		this.add( popup );
		// Defaults: Finding, Image, Tracing and Templates checked, zoom on Fit. Each item is
		// enabled by the IView.vs entry at the same index it later writes in IView.is.
		it_finding.setState( true );
		it_image.setState( true );
		it_tracing.setState( true );
		it_templates.setState( true );
		it_fit.setState( true );
		it_tracing.setEnabled( IView.vs[2] );
		it_templates.setEnabled( IView.vs[4] );
		it_landmarks.setEnabled( IView.vs[3] );
		it_markers.setEnabled( IView.vs[5] );
		it_results.setEnabled( IView.vs[7] );
		it_harmony.setEnabled( IView.vs[8] );
		it_growth.setEnabled( IView.vs[9] );
		
		il = new ItemListener() {
			public void itemStateChanged( ItemEvent event ) {
				if( cItem ) return;
				cItem = true;
				txtStr = (String)event.getItem();
				// Items are told apart by their label; each layer item copies its new state into
				// the matching is[] slot.
				if( txtStr == "Image" ) IView.is[1] = it_image.getState();
				else if( txtStr == "Tracing" ) IView.is[2] = it_tracing.getState();
				else if( txtStr == "Templates" ) IView.is[4] = it_templates.getState();
				else if( txtStr == "Landmarks" ) IView.is[3] = it_landmarks.getState();
				else if( txtStr == "Markers" ) IView.is[5] = it_markers.getState();
				
				// Clearing all five zoom checks and re-checking only the chosen one makes them
				// behave as a radio group.
				if( txtStr == "Fit" || txtStr == "100%" || txtStr == "200%" || txtStr == "300%" || txtStr == "400%" ) {
					it_fit.setState( false );
					it_100.setState( false );
					it_200.setState( false );
					it_300.setState( false );
					it_400.setState( false );
					IView.z_cha = true;
				}
				if( txtStr == "Fit" ) {
					resetZoomMode();
					it_fit.setState( true );
				}
				if( txtStr == "100%" ) {
					// 100% means zfac equals the original height; 200% with oheight 600 gives zfac
					// 1200.
					IView.zfac = IView.oheight;
					it_100.setState( true );
				}
				if( txtStr == "200%" ) {
					IView.zfac = IView.oheight*2;
					it_200.setState( true );
				}
				if( txtStr == "300%" ) {
					IView.zfac = IView.oheight*3;
					it_300.setState( true );
				}
				if( txtStr == "400%" ) {
					IView.zfac = IView.oheight*4;
					it_400.setState( true );
				}
				// Only the view item just clicked keeps its state, so at most one view is on;
				// clicking any other item, such as Image, turns all three views off.
				IView.is[7] = txtStr == "Results" ? it_results.getState() : false;
				IView.is[8] = txtStr == "Harmony" ? it_harmony.getState() : false;
				IView.is[9] = txtStr == "Growth" ? it_growth.getState() : false;
				it_finding.setState( true );
				it_results.setState( IView.is[7] );
				it_harmony.setState( IView.is[8] );
				it_growth.setState( IView.is[9] );
				// Any view forces fit zoom and scrolls to the origin, and Finding is unchecked
				// while a view shows.
				if( IView.is[7] || IView.is[8] || IView.is[9] ) {
					it_finding.setState( false );
					resetZoomMode();
					IView.sp.setScrollPosition( 0, 0 );
				}
				// scroll_changed is called with opposite offsets one after the other; cItem is
				// cleared only after both calls, so the guard also covers them.
				IView.z_cha = true;
				IView.scroll_changed( 1, 1 );
				IView.scroll_changed( -1, -1 );
				cItem = false;
			}
		};
		
		it_image.addItemListener( il );
		it_tracing.addItemListener( il );
		it_templates.addItemListener( il );
		it_landmarks.addItemListener( il );
		it_markers.addItemListener( il );
		it_100.addItemListener( il );
		it_200.addItemListener( il );
		it_300.addItemListener( il );
		it_400.addItemListener( il );
		it_fit.addItemListener( il );
		it_finding.addItemListener( il );
		it_results.addItemListener( il );
		it_harmony.addItemListener( il );
		it_growth.addItemListener( il );

		addMouseListener( new MouseAdapter() {
			public void mousePressed( MouseEvent e ) {
				this_mousePressed(e);
			}
			public void mouseClicked( MouseEvent e ) {
				this_mouseClicked(e);
			}
			public void mouseReleased( MouseEvent e ) {
				this_mouseReleased(e);
			}
		} );
		
		addMouseMotionListener( new MouseMotionAdapter() {
			public void mouseDragged( MouseEvent e ) {
				this_mouseDragged(e);
			}
		
		} );
		
		// Blocks until the image loads; an interruption is swallowed, and then the two-argument
		// constructor may fall back to IView's original size.
		MediaTracker mt = new MediaTracker(this);
		if( bild != null ) mt.addImage( bild, 0 );
		try{ mt.waitForAll(); } catch( InterruptedException e ) {}
	}
	
	void this_mouseClicked( MouseEvent e ) {
		if( !IView.checkRegister( getName() ) ) return;
		// AWT sets META_MASK on right-button clicks, so these open the popup.
		if( ( e.getModifiers() & InputEvent.META_MASK ) != 0 ) {
			popup.show( e.getComponent(), e.getX(), e.getY() );
		}
		if( ( e.getModifiers() & InputEvent.META_MASK ) == 0 ) {
			// check pp menu
			if( CheckPPMenu( e.getX(), e.getY() ) ) {
				popup.show( e.getComponent(), e.getX(), e.getY() );
				return;
			}
			it_finding.setState( true );
			it_results.setState( false );
			it_harmony.setState( false );
			it_growth.setState( false );
			IView.is[7] = false;
			IView.is[8] = false;
			IView.is[9] = false;
			it_100.setState( false );
			it_200.setState( false );
			it_300.setState( false );
			it_400.setState( false );
			it_fit.setState( true );
			IView.z_cha = true;
			resetZoomMode();
		}
	}
	void this_mousePressed( MouseEvent e ) { 
		if( ( e.getModifiers() & InputEvent.META_MASK ) != 0 ) return;
		if( !IView.checkRegister( getName() ) ) return;
		// Stored before the view and zoom checks, so the pan start is recorded even when no zoom
		// rectangle starts.
		_mmove = new Point( e.getX(), e.getY() );
		if( IView.is[7] || IView.is[8] || IView.is[9] ) return;
		// A rectangle can start only at fit zoom; once zoomed in, zfac differs and drags pan
		// instead.
		if( IView.zfac != IView.checkFormat() ) return;
			
		// z0y is cleared before the bounds tests, so a press right of or below the image leaves it
		// 0 and zoom_mode unchanged.
		IView.z0y = 0;
		// The image's displayed width at height zfac; with owidth 800, oheight 600 and zfac 300 it
		// is 400.
		if( e.getX() > get3Rel( IView.owidth, IView.oheight, IView.zfac ) ) return;
		
		if( e.getY() > IView.zfac ) return;
		IView.z0x = _mmove.x;
		IView.z0y = _mmove.y;
		IView.zoom_mode = true;
	}
	void this_mouseReleased( MouseEvent e ) { 
		if( ( e.getModifiers() & InputEvent.META_MASK ) != 0 ) return;
		if( !IView.checkRegister( getName() ) ) return;
		if( !IView.zoom_mode ) 
		{
			IView.bzoom.repaint();
			return;
		}
		if( IView.is[7] || IView.is[8] || IView.is[9] ) return;
		
		zx = e.getX();
		// Rectangles narrower or shorter than 10 px are ignored, and zoom_mode stays as it was.
		if( Math.abs( IView.z0x-zx ) < 10 ) return;
		
		// The rectangle height is its width*spy/spx, so the zoomed area keeps the
		// view's proportions: spx 600, spy 400 and a 150 px drag give 100 px.
		zy = get3Rel( IView.spy, IView.spx, Math.abs( zx-IView.z0x ) )+IView.z0y;
		if( Math.abs( IView.z0y-zy ) < 10 ) return;
		
		// getZFac needs zy-z0y to be positive; the 10 px check above guarantees at least 10.
		IView.fit_zfac = IView.zfac;
		IView.zfac = getZFac();
		if( IView.zfac  > 3000 ) IView.zfac = 3000;
		
		// The start point is shifted by the scroll offset before z_cha is set.
		Point p0 = IView.sp.getScrollPosition();
		
		IView.z0x += p0.x;
		IView.z0y += p0.y;
		IView.z_cha = true;
		it_fit.setState( false );
		
		repaint();
		// Reset after repaint is requested, so paint, which runs later, sees 1 and 1 as the moving
		// corner.
		zx = 1;
		zy = 1;
	}
	void this_mouseDragged( MouseEvent e ) {
		if( ( e.getModifiers() & InputEvent.META_MASK ) != 0 ) return;
		if( !IView.checkRegister( getName() ) ) return;
		cux = e.getX();
		cuy = e.getY();
		// In the results view, or when zoomed in, a drag scrolls by the distance from the press
		// point.
		if( IView.is[7] ) {
			IView.scroll_changed( _mmove.x-cux, _mmove.y-cuy );
			return;
		}
		if( IView.zfac != IView.checkFormat() ) {
			IView.scroll_changed( _mmove.x-cux, _mmove.y-cuy );
			return;
		}
		if( !IView.zoom_mode ) return;
		if( IView.is[7] || IView.is[8] || IView.is[9] ) return;
		// The rectangle only grows down and to the right of its start, and only within the image's
		// width.
		if( IView.z0x <= cux && IView.z0y <= cuy ) {
			if( cux > get3Rel( IView.owidth, IView.oheight, IView.zfac ) ) return;
		} else return;
		zx = cux;
		oldzy = zy;
		zy = get3Rel( IView.spy, IView.spx, Math.abs( zx-IView.z0x ) )+IView.z0y;
		// A rectangle that would pass the image's bottom keeps its previous height and is not
		// repainted.
		if( zy > IView.zfac ) {
			zy = oldzy;
			return;
		}
		repaint();
	}
	
	/**
	 * Returns zfac to checkFormat's value and scrolls to the origin; z_cha and a repaint of
	 * IView.bzoom happen only if zfac actually changed.
	 */
	public static void resetZoomMode() {
		int oldzfac = IView.zfac;
		IView.zfac = IView.checkFormat();
		IView.sp.setScrollPosition( 0, 0 );
		if( oldzfac != IView.zfac ) {
			IView.z_cha = true;
			IView.bzoom.repaint();
		}
	}
	/**
	 * Fits a _w by _h image into the spx by spy area, keeping its shape. With spx 600, spy 400 and
	 * a 1200x600 image the height branch runs: height 400 gives width 800, which exceeds 600, so
	 * both shrink by 800/600 to 600x300.
	 */
	public static Point getImgHW( int _w, int _h ) {
		float 
		W_F = IView.spx,
		H_F = IView.spy,
		WFP = _w,
		HFP = _h;
		
		boolean 
		mode = Math.abs( W_F-WFP ) < Math.abs( H_F-HFP ); //false = width (spy), true = high (spx)
		if( mode ) { //spx
			float rel = WFP/W_F;
			WFP = W_F;
			// A zero height is made taller than the area, so the height branch below takes over.
			if( HFP == 0 ) HFP = H_F+10;
			else HFP = HFP/rel;
			if( HFP > H_F ) mode = false;
		}
		
		if( !mode ) { //spy
			float rel = HFP/H_F;
			HFP = H_F;
			WFP = WFP/rel;
			if( WFP > W_F ) {
				rel = WFP/W_F;
				WFP = W_F;
				HFP = HFP/rel;
			}
			
		}
		return new Point( Math.round( WFP ), Math.round( HFP ) );
	}
	
	/**
	 * Rule of three truncated to int: get3Rel(800, 600, 300) gives 400.
	 */
	public static int get3Rel( float b1, float b2, float r1 ) {
		float hf = b1/b2*r1;
		return (int)hf;
	}
	
	/**
	 * Scales zfac by how much of it the rectangle's height covers: zfac 600 and a 100 px rectangle
	 * give 600/100*600 = 3600, which the release handler caps at 3000.
	 */
	public int getZFac() {
		double hf = (double)IView.zfac/(zy-IView.z0y);
		double hh = hf*IView.zfac;
		return (int)hh;
	}
	
 	/**
 	 * Maps BP to 321+(BP-100)/2, limited to 311..491: BP 200 gives 371, BP 70 gives 311.
 	 */
 	public int getBPos( int BP ) {
		int hh = 321+(BP-100)/2;
		if( BP < 80 ) return 311;
		if( BP > 491 ) return 491;
		if( hh < 131 ) return 311;
		if( hh > 491 ) return 491;
		return hh;	
	}
	
	/**
	 * Current zoom as a percentage: zfac 1200 and oheight 600 give 200.
	 */
	public int getFitFactor() {
		double ff = (double)(100*IView.zfac)/IView.oheight;
		return (int)ff;
	}
	
	// true if the point lies on the 18x18 menu button at the top left of the visible area
	public boolean CheckPPMenu( int xp, int yp ) {
		
		int hx, hy;
		cuP = IView.sp.getScrollPosition();
		
		// The button is drawn at the scroll position, so the point is made relative to the visible
		// top-left; the edges 0 and 18 do not count.
		hx = xp-cuP.x;
		hy = yp-cuP.y;
		
		return hx > 0 && hx < 18 && hy > 0 && hy < 18;
	}
	
	/**
	 * Percentage the pending rectangle would produce: zfac 600, oheight 600 and a 100 px rectangle
	 * give 600; negative results become 50 and those over 800 become 450.
	 */
	public int getZoomFactor() {
		double hf = (double)IView.zfac/(zy-IView.z0y);
		double hh = hf*100/IView.oheight*IView.zfac;
		
		if( hh < 0 ) hh = 50;
		if( hh > 800 ) hh = 450;
		
		return (int)hh;
	}
	
	// stored colours keep red in the low byte; these move each channel to its RGB position
	private int getRVal( int _c ) {
		// Example: stored 0x336699 gives red 0x990000, green 0x6600 and blue 0x33, summed to
		// 0x996633.
		int hc = _c&0xff;
		return (hc&0xff)<<16;
	}
	
	private int getGVal( int _c ) {
		int hc = (_c&0xff00)>>8;
		return (hc&0xff)<<8;
	}
	
	private int getBVal( int _c ) {
		return (_c&0xff0000)>>16;
	}
	
	private double getAngle( int _x1, int _y1, int _x2, int _y2 ) {
		// atan2 takes dx before dy here; for a line from (0,0) to (10,0) it gives π/2, plus π/2 is
		// π, which getArrowPos turns into strokes leaning toward the second point, so the head
		// points at the first.
		return Math.atan2( _x2-_x1, _y2-_y1 )+Math.PI/2;
	}
	
	/**
	 * Midpoint of the arc's bounding corners p[0] and p[1], with integer division.
	 */
	private Point getCentre() {
		int CX = (p[1].x-p[0].x)/2+p[0].x,
		CY = (p[1].y-p[0].y)/2+p[0].y;
		
		return new Point( CX, CY );
	}
	
	/**
	 * Measures SA and EA against the positive x axis through the centre using acos of the dot
	 * product, which gives 0..180; points below the centre get 360 minus that, so angles run
	 * counter-clockwise as drawArc expects. Returns x as the start angle and y as the
	 * counter-clockwise sweep to EA: SA to the right and EA above give (0, 90); EA below gives (0,
	 * 270).
	 */
	private Point getNewAngle( Point SA, Point EA ) { //SA Startangle, EA = endangle
		Point MP = getCentre(),
		XP = new Point( MP.x+300, MP.y ),
		R1 = new Point( XP.x-MP.x, XP.y-MP.y ),
		R2 = new Point( SA.x-MP.x, SA.y-MP.y ),
		R3 = new Point( EA.x-MP.x, EA.y-MP.y );
		double 
		_z = R1.x*R2.x+R1.y*R2.y,
		_n = Math.sqrt( Math.pow( R1.x,2 )+Math.pow( R1.y,2 ) )
        *Math.sqrt( Math.pow( R2.x,2 )+Math.pow( R2.y,2 ) ),
		_f = _z/_n;
		boolean add = SA.y > MP.y;
		
		_f = Math.acos( _f )*180/Math.PI;
		R2.x = (int)Math.round( _f );
		if( add ) R2.x = 360-R2.x;
		
		_z = R1.x*R3.x+R1.y*R3.y;
		_n = Math.sqrt( Math.pow( R1.x,2 )+Math.pow( R1.y,2 ) )
        *Math.sqrt( Math.pow( R3.x,2 )+Math.pow( R3.y,2 ) );
		_f = _z/_n;
		add = EA.y > MP.y;
		_f = Math.acos( _f )*180/Math.PI;
		R2.y = (int)Math.round( _f );
		if( add ) R2.y = 360-R2.y;
		
		int lVal = R2.y-R2.x;
		// Sweeps are kept in 0..359; equal angles give 0, and paint then draws nothing.
		R2.y = lVal < 0 ? 360+lVal : lVal;
		
		
		return R2;
	}
	
	private int getIntVal( int BV, int FV, int SV, int TV ) {
		// Screen position of a stored coordinate: 400*300/600/4 rounds to 50.
		double _r = (double)BV*FV/SV/TV;
		return (int)Math.round( _r );
	}
	
	/**
	 * Absolute x and y distances between the two points, counted one step at a time: (10,20) and
	 * (40,5) give (30,15).
	 */
	private Point getHalfValues( Point SP, Point MP ) {
		int EX = 0;
		int EY = 0;
		if( SP.x < MP.x ) {
			while( SP.x+EX < MP.x ) EX++;
		} else {
			while( MP.x+EX < SP.x ) EX++;
		}
		if( SP.y < MP.y ) {
			while( SP.y+EY < MP.y ) EY++;
		} else {
			while( MP.y+EY < SP.y ) EY++;
		}
		return new Point( EX, EY );
	}
	
	private void getArrowPos( int _x1, int _y1, double _arc ) {
		ax1 = (int)(_x1-Math.cos( _arc+PA )*AL);
		// Sine is added because screen y grows downward.
		ay1 = (int)(_y1+Math.sin( _arc+PA )*AL);
		
		ax2 = (int)(_x1-Math.cos( _arc-PA )*AL);
		ay2 = (int)(_y1+Math.sin( _arc-PA )*AL);
	}
	private void getMarkerPos( int _c, int _s ) {
		// Anchor scaled like getIntVal but truncated rather than rounded; stored (400,800) with
		// zfac 600 and oheight 600 gives (100,200).
		mx1 = IView.markp[_c][0]*IView.zfac/IView.oheight/ZF;
		my1 = IView.markp[_c][1]*IView.zfac/IView.oheight/ZF;
		final int Dist = 6,
		W = _s+px+1,
		H = 10;
		
		x1 = mx1;
		y1 = my1;
		// markc picks the label's side: 0 right, 1 upper right, 2 above, 3 upper left, 4 left, 5
		// lower left, 6 below, 7 lower right. x1,y1 becomes the text's left baseline; any other
		// value leaves the label on the anchor and LX,LY as the last call left them. Case 0 on
		// (100,200) gives x1 111, y1 204.
		switch( IView.markc[_c] ) {
			case 0:
				x1 += Dist+px+1; // x
				y1 += H-px-2;  // y
				LX = x1;
				LY = my1;
				break;
			case 1:
				x1 += Dist/2+px+1;
				y1 -= H/2+px+2;
				LX = x1;
				LY = y1;
				break;
			case 2:
				x1 -= W/2-px;
				y1 -= H+px+2;
				LX = mx1;
				LY = y1;
				break;
			case 3:
				x1 -= W+Dist/2+px+1;
				y1 -= H/2+px+2;
				LX = x1+W-2;
				LY = y1;
				break;
			case 4:
				x1 -= W+Dist+px+1;
				y1 += H-px-2;
				LX = x1;
				LY = my1;
				break;
			case 5:
				x1 -= W+Dist/2+px+1;
				y1 += Dist*2+px;
				LX = x1+W;
				LY = y1-10;
				break;
			case 6:
				x1 -= W/2-px;
				y1 += Dist*3+px;
				LX = mx1;
				LY = y1-10;
				break;
			case 7:
				x1 += Dist/2+px+1;
				y1 += Dist*2+px;
				LX = x1;
				LY = y1-10;
				break;
			default: ;
		}
	}
	
	public void paint( Graphics g ) {
		if( !IView.checkRegister( getName() ) ) return;
		
		// start_mode stays false while painting and is set true on every path that gets past the
		// register check.
		IView.start_mode = false;
		g.setColor( getBackground() );
		g.fillRect( 0, 0, IView.spx+6, IView.spy+6 );
		
		// The harmony and growth views fit their image into the viewport, set the preferred size
		// to the viewport and return before any overlay is drawn.
		if( IView.is[8] ) {
			if( IView.imgH != null ) {
				cuP = getImgHW( IView.imgH.getWidth( this ), IView.imgH.getHeight( this ) );
				h = IView.spy;
				b = IView.spx;
			
				g.setColor( Color.white );
				g.drawRect( 1, 1, b, h );	
				
				if( IView.z_cha ) IView.zoom_changed();
				g.drawImage( IView.imgH, 1, 1, cuP.x-5, cuP.y-5, this );
				
			}
			IView.start_mode = true;
			return;
		}
		
		if( IView.is[9] ) {
			if( IView.imgW != null ) {
				cuP = getImgHW( IView.imgW.getWidth( this ), IView.imgW.getHeight( this ) );
				h = IView.spy;
				b = IView.spx;
			
				g.setColor( Color.white );
				g.drawRect( 1, 1, b, h );	
				
				if( IView.z_cha ) IView.zoom_changed();
				g.drawImage( IView.imgW, 1, 1, cuP.x-5, cuP.y-5, this );
				
			}
			IView.start_mode = true;
			return;
		}
		
		if( IView.is[7] ) {
			
			g.setColor( Color.black );
			
			int m_y = 0,
			ti;
			
			g.setFont( new Font( "Arial", Font.BOLD, 14 ) );
			for( ti=0;ti<5;ti++ ) g.drawString( IView.names[ti], IView.breite[ti], 15 );
			
			g.setFont( new Font( "Arial", Font.PLAIN, 12 ) );
			fm = g.getFontMetrics();
			// A row whose first cell is exactly "-" is a heading: only column 1 prints, in bold,
			// and only if longer than two characters. Elsewhere a lone "-" prints as empty, and
			// columns 2 and 3 are right-aligned 30 and 20 px before breite[3] and breite[4].
			for( int rowi=0;rowi<IView.tini;rowi++ ) {
				sst = false;
				rp = 40+(rowi)*IView.rowheight;
				if( IView.hdata[rowi][0].indexOf( "-" ) == 0 &&IView.hdata[rowi][0].length() < 2 ) {
					if( IView.hdata[rowi][1].length() > 2 ) {
						g.setFont( new Font( "Arial", Font.BOLD, 12 ) );
						g.drawString( IView.hdata[rowi][1], IView.breite[0], rp );
					}
				} else {
					g.setFont( new Font( "Arial", Font.PLAIN, 12 ) );
					if( IView.hdata[rowi][0].indexOf( "-" ) == 0 &&IView.hdata[rowi][0].length() < 2 ) {
						g.drawString( "", IView.breite[0], rp );
					} else {
						ss = IView.hdata[rowi][0].substring( 0, 1 );
						if( ss.indexOf( "~" ) == 0 ) {
							sst = true;
							g.drawString( IView.hdata[rowi][0].substring( 1 ), IView.breite[0], rp );
						} else g.drawString( IView.hdata[rowi][0], IView.breite[0], rp );
					}
					if( !sst && IView.hdata[rowi][1].indexOf( "-" ) == 0 &&IView.hdata[rowi][1].length() < 2 ) {
						g.drawString( "", IView.breite[1], rp );
					} else {
						g.drawString( IView.hdata[rowi][1], IView.breite[1], rp );
					}
					/* data */
					slen = fm.stringWidth( IView.hdata[rowi][2] );
					g.drawString( IView.hdata[rowi][2], IView.breite[3]-30-slen, rp );
					slen = fm.stringWidth( IView.hdata[rowi][3] );
					g.drawString( IView.hdata[rowi][3], IView.breite[4]-20-slen, rp );
					if( IView.hdata[rowi][4].indexOf( "-" ) == 0 &&IView.hdata[rowi][4].length() < 2 ) {
						g.drawString( "", IView.breite[4], rp );
					} else {
						g.drawString( IView.hdata[rowi][4], IView.breite[4], rp );
					}
					slen = fm.stringWidth( IView.hdata[rowi][4] );
					if( m_y < slen ) m_y = slen;
				}
			}
			// One row height past the last baseline becomes the height; the width reaches past the
			// widest column-4 text by 20 px.
			rp += IView.rowheight;
			h = rp;
			b = IView.breite[4]+m_y+20;
			g.drawString( " ", b, rp );
			
			g.setColor( Color.white );
			g.drawRect( 1, 1, b, h );	
			
			if( IView.z_cha ) IView.zoom_changed();
			IView.start_mode = true;
			return;
		}
		
		if( IView.is[1] ) {
			if( bild != null ) {
				// Width follows the source ratio: b_b 800, b_h 600 and zfac 300 give f 2 and b
				// 400. With the Image layer off, an outline of the same size keeps the layout.
				h = IView.zfac;
				float f = (float)b_h/h;
				b = (int)(b_b/f);
				
				if( IView.z_cha ) IView.zoom_changed();
				g.drawImage( bild, 1, 1, b, h, this );
			}
		} else {
			g.setColor( Color.black );
			h = IView.zfac;
			float f = (float)b_h/h;
			b = (int)(b_b/f);
			g.drawRect( 1, 1, b, h );
			if( IView.z_cha ) IView.zoom_changed();
		}
		
		if( IView.is[2] ) {
			if( IView.lines != null ) {
				for( int gl=0;gl<IView.lini;gl++ ) {
					int rc = getRVal( IView.lincol[gl] ), 
					gc = getGVal( IView.lincol[gl] ), 
					bc = getBVal( IView.lincol[gl] );
					
					g.setColor( new Color( rc+gc+bc ) );
					
					x1 = getIntVal( IView.lines[gl][0], IView.zfac, IView.oheight, ZF );
					y1 = getIntVal( IView.lines[gl][1], IView.zfac, IView.oheight, ZF );
					x2 = getIntVal( IView.lines[gl][2], IView.zfac, IView.oheight, ZF );
					y2 = getIntVal( IView.lines[gl][3], IView.zfac, IView.oheight, ZF );
					g.drawLine( x1, y1, x2, y2 );
					
					/* draw arrows */
					double arc;
					// linarrow 1 puts a head at the start point, 2 at the end point, 3 at both;
					// other values draw a plain line.
					switch( IView.linarrow[gl] ) {
						case 1: 
							arc = getAngle( x1, y1, x2, y2 );
							getArrowPos( x1, y1, arc );
							g.drawLine( x1, y1, ax1, ay1 );
							g.drawLine( x1, y1, ax2, ay2 );
							break;
						case 2: 
							arc = getAngle( x2, y2, x1, y1 );
							getArrowPos( x2, y2, arc );
							g.drawLine( x2, y2, ax1, ay1 );
							g.drawLine( x2, y2, ax2, ay2 );
							break;
						case 3: 
							arc = getAngle( x1, y1, x2, y2 );
							getArrowPos( x1, y1, arc );
							g.drawLine( x1, y1, ax1, ay1 );
							g.drawLine( x1, y1, ax2, ay2 );
							
							arc = getAngle( x2, y2, x1, y1 );
							getArrowPos( x2, y2, arc );
							g.drawLine( x2, y2, ax1, ay1 );
							g.drawLine( x2, y2, ax2, ay2 );
							break;
						default : ;
					}
				}
			}
			
			/*****************/
			/* draw CIRCLE   */
			/*****************/
			if( IView.circle != null ) {
				
				for( int gl=0;gl<IView.circi;gl++ ) {
					int rc = getRVal( IView.circcol[gl] ), 
					gc = getGVal( IView.circcol[gl] ), 
					bc = getBVal( IView.circcol[gl] );
					g.setColor( new Color( rc+gc+bc ) );
					
					// Each circle holds eight values: p[0] and p[1] are its bounding corners, p[2]
					// and p[3] the points that set the arc's start and end angles.
					for( int bi=0;bi<4;bi++ ) {
						p[bi] = new Point();
						p[bi].x = getIntVal( IView.circle[gl][2*bi], IView.zfac, IView.oheight, ZF );
						p[bi].y = getIntVal( IView.circle[gl][2*bi+1], IView.zfac, IView.oheight, ZF );
					}
					cuH = getHalfValues( p[0], p[1] );
					cuP = getNewAngle( p[2], p[3] );
					
					if( cuP.y > 0 ) g.drawArc( p[0].x, p[0].y, cuH.x, cuH.y, cuP.x, cuP.y );
				}
			}
		}
		
		if( IView.is[3] ) {
			for( int gp=0;gp<IView.pini;gp++ ) {
				g.setColor( Color.blue );
				x1 = getIntVal( IView.points[gp][0], IView.zfac, IView.oheight, ZF );
				y1 = getIntVal( IView.points[gp][1], IView.zfac, IView.oheight, ZF );
				// A blue double-line cross with a yellow cross on top, each arm px long.
				g.drawLine( x1-px, y1-1, x1+px, y1-1 );
				g.drawLine( x1-px, y1+1, x1+px, y1+1 );
				g.drawLine( x1-1, y1-px, x1-1, y1+px );
				g.drawLine( x1+1, y1+px, x1+1, y1-px );
				g.setColor( Color.yellow );
				g.drawLine( x1-px, y1, x1+px, y1 );
				g.drawLine( x1, y1-px, x1, y1+px );
			}
		}
		if( IView.is[4] ) {
			for( int gb=0;gb<IView.bini;gb++ ) {
				int rc = getRVal( IView.bezcol[gb] ), gc = getGVal( IView.bezcol[gb] ), bc = getBVal( IView.bezcol[gb] );
				g.setColor( new Color( rc+gc+bc ) );
				
				for( int bi=0;bi<4;bi++ ) {
					p[bi] = new Point();
					p[bi].x = getIntVal( IView.bezier[gb][2*bi], IView.zfac, IView.oheight, ZF );
					p[bi].y = getIntVal( IView.bezier[gb][2*bi+1], IView.zfac, IView.oheight, ZF );
				}
				// i runs 0, 0.032 … about 0.992, giving 32 points; the first segment has zero
				// length because oldx starts at p[0].
				t = 0.032f; 
				i = 0;
				
				oldx = p[0].x;
				oldy = p[0].y;
				
				// cubic Bezier curve drawn as line segments
				do {
					x = (int)((1-i)*(1-i)*(1-i) * p[0].x + 3 * i*((1-i)*(1-i)) * p[1].x + 3 * (i*i)*(1-i) * p[2].x + i*i*i * p[3].x);
					y = (int)((1-i)*(1-i)*(1-i) * p[0].y + 3 * i*((1-i)*(1-i)) * p[1].y + 3 * (i*i)*(1-i) * p[2].y + i*i*i * p[3].y);
					
					g.drawLine( oldx, oldy, x, y );
					oldx = x;
					oldy = y;
					i += t;
				} while( i <= 1 );
				
			}
		}
		if( IView.is[5] ) {
			g.setFont( new Font( "Arial", Font.BOLD, 10 ) );
			fm = g.getFontMetrics();
			int xZ, yZ;
			for( int gm=0;gm<IView.mini;gm++ ) {
				g.setColor( Color.yellow );
				xZ = getIntVal( IView.markp[gm][0], IView.zfac, IView.oheight, ZF );
				yZ = getIntVal( IView.markp[gm][1], IView.zfac, IView.oheight, ZF );
				slen = fm.stringWidth( IView.marks[gm] );
				getMarkerPos( gm, slen );
				
				// Yellow box 12 px tall ending 2 px below the baseline, with the leader line from
				// LX,LY to the rounded anchor.
				g.fillRect( x1, y1-10, slen+3, 12 );
				
				/* Linie */
				g.drawLine( LX, LY, xZ, yZ );
				
				/* Text */
				g.setColor( Color.black );
				g.drawString( IView.marks[gm], x1+2, y1 );
				
			}
		}
		
		// The menu button is drawn at the scroll position so it stays at the visible top-left, the
		// same square CheckPPMenu tests.
		cuP = IView.sp.getScrollPosition();
		
		g.setColor( Color.lightGray );
		
		g.fillRect( cuP.x, cuP.y, 18, 18 );
		
		g.setColor( Color.black );
		g.drawLine( cuP.x+3, cuP.y+3, cuP.x+8, cuP.y+8 );
		g.drawLine( cuP.x+3, cuP.y+8, cuP.x+8, cuP.y+13 );
		
		g.drawLine( cuP.x+8, cuP.y+8, cuP.x+13, cuP.y+3 );
		g.drawLine( cuP.x+8, cuP.y+13, cuP.x+13, cuP.y+8 );
		
		if( IView.zoom_mode ) {
			g.setColor( Color.cyan );
			g.drawRect( IView.z0x, IView.z0y, zx-IView.z0x, zy-IView.z0y );
		}
		
		// A pending scroll request is zeroed before scroll_changed so it runs once; its values
		// also become the preferred size until the next paint sets b and h.
		if( IView.ZParam != null && IView.ZParam.x > 0 ) {
			b = IView.ZParam.x;
			h = IView.ZParam.y;
			IView.ZParam.x = 0;
			IView.ZParam.y = 0;
			IView.scroll_changed( b, h );
		}
		IView.start_mode = true;
	}
	
	public Dimension getPreferredSize() {
		// Drawing starts at (1,1) and an outline of width b covers up to pixel b+1, so two extra
		// pixels hold it.
		return( new Dimension( b+2, h+2 ) );
	}
	
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	
}

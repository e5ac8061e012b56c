package melvotra.scene3d.navtools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import melvotra.animate.IAnimSession;
import melvotra.animate.IAnimator;
import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiUtil;
import melvotra.gui.tool.IDeviceManager;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolAdapter;
import melvotra.io.TeciLogging;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.INativelyMirrored;
import melvotra.io.nativexfer.NativelyMirroredHelper;
import melvotra.scene3d.SceneColors;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.picking.CompositeIsectFilter;
import melvotra.scene3d.picking.ConstraintUtil;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

/**
 * Base class for Java tools.
 */
public class CursorTool extends ToolAdapter implements Tool, IRenderable, INativelyMirrored, IAnimator {
	private static final Logger LOGGER = Logger.getLogger(CursorTool.class.getSimpleName());
	public static final TypedProp<Boolean> PREF_ENABLE_ASYNC_SNAP = new TypedProp<Boolean>("tool.asyncSnap", true );
	public static final TypedProp<Double> PREF_ASYNC_SNAP_WAIT_TIME = new TypedProp<Double>("tool.asyncSnapWaitTime", 0.05); //TODO adjust default
	/**
	 * This is in seconds; SnapTask converts it to milliseconds for its timer.
	 */
	private static final double ASYNC_WAIT_CURSOR_DELAY = theUtil.getSystemDouble("tool.waitCursorDelay", 0.2);
	public static final int TOLMODE_X_OR_Y = 0;    //a drag is performed if the mouse has moved at least PIXEL_TOL pixels in X or Y
	public static final int TOLMODE_X_AND_Y = 1;   //a drag is performed if the mouse has moved at least PIXEL_TOL pixels in X and Y
	public static final double PIXEL_TOL = 2.0;   //pixel tolerance for differentiating click from drag
	public static final double SNAP_PIXEL_TOL = 10.0; //pixel tolerance for finding snap objects (screen space)
	public static final int CANCEL_KEY = KeyEvent.VK_ESCAPE;
	public static final int FINISH_KEY = KeyEvent.VK_ENTER;
	public static final int DISABLE_SNAP_KEY = KeyEvent.VK_ALT;
	public static final int MODIFIER_KEY = KeyEvent.VK_CONTROL;
	public static final int CONSTRAIN_KEY = KeyEvent.VK_SHIFT;
	private static final Cursor INVIS_CURSOR = guiUtil.createTeciCursor("Blank","blank16.gif",0,0);
	private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

	private final IToolFunction d_toolFunc;
	private Pair<SnapMode,IIsectFilter> d_snapInfo; //TODO could make as a null-valued property?
	private ISnapConstraint d_setConstraint;
	protected boolean showDragGuides() {
		return d_toolFunc != null && d_toolFunc.showDragGuides(this);
	}
	protected boolean enableZoomAboutPoint() {
		return d_toolFunc == null || d_toolFunc.enableZoomAboutPoint(this);
	}

	/**
	 * A single thread runs snaps one at a time in submission order. A completion job submitted
	 * after a snap therefore starts only once that snap has returned.
	 */
	private static final ExecutorService s_executor = Executors.newSingleThreadExecutor(); //TODO shut down
	private SnapTask d_snapTask;
	private SnapInfo d_p0; //snapped point at the last mouse press - the start of the current drag
	private SnapInfo d_p1; //last snapped point that is user facing - it is the cursor visual position
	private ISnapConstraint d_lockedConstraint; //if not null, this represents a temporarily locked/frozen constraint

	private boolean d_mouseIn;
	private boolean d_active = false;
	private boolean d_cancelOnRightClick = true;
	private final Set<Integer> d_pressedKeys = new HashSet<Integer>(4);
	private final Set<Integer> d_pressedBtns = new HashSet<Integer>(3); //pressed MouseEvent.BUTTONn numbers
	private final IToolController d_controller;
	private View d_view;
	private Cursor d_toolCursor;
	private boolean d_pointerVisible = true;
	private boolean d_guidesVisible = true;
	private static final NumberFormat d_numFormat = NumberFormat.getNumberInstance();
	private final AltDisabler d_altDisabler = new AltDisabler();
	private boolean d_consumeEvents; //TODO do we need to consume?

	//display info
	private final GenericActor d_snapDisplay3d;
	private final List<GenericActor> d_constraintDisplays;

    private final NativelyMirroredHelper d_nativeHelper = new NativelyMirroredHelper(this);

	private final char d_separator; //coordinate separator that differs from the locale's decimal separator

	public CursorTool( IToolController mv ) 
	{
		this( mv, null );
	}
	public CursorTool( IToolController mv, IToolFunction toolFunc ) 
	{
		this( mv, toolFunc, false );
	}

	public CursorTool( IToolController mv, IToolFunction toolFunc, boolean delayInit ) 
	{
		d_nativeHelper.createPeer();
		d_controller  = mv;
		d_toolFunc = toolFunc;
        d_snapDisplay3d = new GenericActor();
        d_constraintDisplays = new ArrayList<GenericActor>();
		
		d_snapInfo = null;
		// p0 and p1 start as the same instance, so no drag distance exists until a press takes a
		// new p0.
		d_p0 = d_p1 = new SnapInfo();
		d_consumeEvents = false;

		d_toolCursor = null;
		DecimalFormat format = (DecimalFormat)DecimalFormat.getInstance();
		DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
		char localeSep = symbols.getDecimalSeparator();
		// Coordinates are joined with a character that cannot be mistaken for the decimal
		// separator. With a '.' locale, "(1.5, 2, 0)" uses ',', and with a ',' locale it becomes
		// "(1,5; 2; 0)".
		d_separator = ( localeSep != ',' ) ? ',' : ';';

		updateMouseProps();		
        updateStatusMessage(" "); //clears toolbar status message
        // init is the last thing in ctor - don't want to write a partially constructed object to the native context
		if (!delayInit)
			init();
	}
	
	protected void init() {
		nativeConstructed(CursorTool.class);
	}

    @Override
    public boolean update(IAnimSession session) {
        if (getFunction() != null)
            return getFunction().animate(this,session);
        return true;
    }
    
    public void beginAnimation() {
    	IAnimSession session = d_controller.getAnimSession();
    	if (session != null) {
    		session.addAnimator(this);
    		session.wakeUp();
    	}
    }
    
    public void endAnimation() {
    	IAnimSession session = d_controller.getAnimSession();
    	if (session != null)
    		session.removeAnimator(this);
    }
	
	@Override
	public void dispose() {}

	/**
	 * @return the attached tool function, if any
	 */
	public IToolFunction getFunction() {
		return d_toolFunc;
	}

	public <FuncT> Optional<FuncT> findFunc(Class<FuncT> type) {
		if (d_toolFunc != null)
			return d_toolFunc.findFunc(this,type);
		else
			return Optional.empty();
	}

	public <FuncT> Optional<FuncT> findFunc(Class<FuncT> type, Predicate<? super FuncT> test) {
		if (d_toolFunc != null)
			return d_toolFunc.findFunc(this,type,test);
		else
			return Optional.empty();
	}

	public void setConsumeEvents( boolean consume ) { d_consumeEvents = consume; } 
	
	//called after constructor and after cursor properties change
	public void updateMouseProps() {
		// An invisible cursor coming back from the function counts as "no cursor requested", so
		// only d_pointerVisible decides whether the pointer is hidden.
		Cursor desiredCursor = getCursor(); // may be null
		if (desiredCursor == INVIS_CURSOR)
			desiredCursor = null;
		// The blank cursor is used only when nothing else is requested and the pointer is hidden.
		// A requested cursor always wins over hiding.
		if (desiredCursor == null && !d_pointerVisible)
			setToolCursor(INVIS_CURSOR);
		else	
			setToolCursor( desiredCursor );		
		//if no other set, current view's cursor will apply
	}

	/**
	 * @return the tool function's cursor if a function is attached, otherwise the tool cursor
	 * @see IToolFunction#getCursor(CursorTool)
	 */
	protected Cursor getCursor() {
		return (d_toolFunc != null) ? d_toolFunc.getCursor( this ) : d_toolCursor;
	}

	/**
	 * @return true iff the tool is drawable
	 */
	protected boolean repaintDuringMove(MouseEvent evt) {
		return isDrawable();
	}

	/**
	 * @return true iff the tool is drawable
	 */
	protected boolean repaintDuringDrag(MouseEvent evt) {
		return isDrawable();
	}

	public void setPointerVisible(boolean visible) {
		d_pointerVisible = visible;
		updateMouseProps();
	}

	public boolean isPointerVisible() {
		return d_pointerVisible;
	}

	public void setGuidesVisible(boolean visible) {
		d_guidesVisible = visible;
		markNativeDirty();
	}

	public boolean areGuidesVisible() {
		return d_guidesVisible;
	}

	public void setView( View view ) {
		d_view = view;
	}
	public View getView(){ 
		return d_view;
	}

	public Component getAttachedComponent() {
		return d_controller.getRenderComp();
	}
	public ColorMgr getColors() {
		return d_controller.getColors();
	}

	protected void setToolCursor(Cursor toolCursor) {
		d_toolCursor = toolCursor;
	}
	
	/**
	 * @return the base (not overridden) cursor to show for your tool
	 */
	protected Cursor getToolCursor() {
		return d_toolCursor;
	}

	public void setCancelOnRightClick( boolean cancel ) {
		d_cancelOnRightClick = cancel;
	}
	public boolean getCancelOnRightClick() {
		return d_cancelOnRightClick;
	}
	
	public static class Ray {
		public final Point3d begin;
		public final Vector3d dir;
		public Ray() {
			begin = new Point3d();
			dir = new Vector3d();
		}
		public Ray(Point3d begin, Vector3d dir) {
			this.begin = begin;
			this.dir = dir;
		}
	}

	/**
	 * @param p
	 * @return true if the given point is visible in the present view - view is assumed to be one of the content tool views
	 */
	protected boolean isPointVisible(Point3d p) {
		if (getAttachedComponent() instanceof RenderComponent) {
			RenderComponent rc = (RenderComponent)getAttachedComponent();
			Point3d screenLoc = getView().worldToScreen(p);
			float zExisting = rc.getZValue((int)screenLoc.x,(int)screenLoc.y);
			// Screen z is a depth value where smaller means nearer. The point counts as visible
			// when it is in front of the stored depth or within 1e-4 of it, so points lying on
			// drawn surfaces still pass.
			return Math.abs(screenLoc.z-zExisting) < 1e-4 || screenLoc.z < zExisting;
		} else
			return true;
	}

	/**
	 * @param view
	 * @param worldPickPoint
	 * @return a pick ray for the given view through the given world point
	 */
	protected static Ray getPickRay(View view,Point3d worldPickPoint) {
		// The world point is projected to its pixel, moved to screen depth 0 and unprojected
		// again. The ray therefore starts at depth 0 on the same pixel and runs through the world
		// point along the camera's view vector there.
		Camera cam = view.getCamera();
		Point3d p = new Point3d(view.worldToScreen(worldPickPoint));
		p.z = 0;
		p.set(view.screenToWorld(p));
		Vector3d dir = new Vector3d(cam.getViewVector(worldPickPoint)); //TODO direct share? presently does a copy
		dir.normalize();
		return new Ray(p,dir);
	}

	/**
	 * @return a pick ray for the base view through the given world point
	 */
	public Ray getPickRay(Point3d worldPickPoint) {
		return getPickRay(getView(),worldPickPoint);
	}

	/*
	 * @return a pick ray for the base view at the last snapped point
	 */
	public Ray getPickRay() {
		return getPickRay(getP1().referenceSnap);
	}

	public String toString( double val ) {
		Unit[] lengthUnits = d_controller.getLengthUnits();
		// lengthUnits[0] is the unit of the stored values and lengthUnits[1] is the display unit,
		// which is also the label appended to the text.
		double valu = UnitDouble.convert( val, lengthUnits[0], lengthUnits[1]);
		return d_numFormat.format( valu ) + " " + lengthUnits[1];
	}
	public String toString( Point3d p ) {
		return pointToString( p, "(", d_separator + " ",")");
	}
	public String pointToString( Point3d p, String openBracket, String seperator, String closeBracket ){
		// The asserts only fire with assertions enabled. Otherwise a null controller or point
		// gives "" instead of an exception.
		assert (d_controller != null);
		assert (p != null);
		if (d_controller != null && p != null) {
			Unit[] lengthUnits = d_controller.getLengthUnits();
			Unit lengthUnit = lengthUnits[1];

			double x = UnitDouble.convert( p.x, lengthUnits[0], lengthUnit );
			double y = UnitDouble.convert( p.y, lengthUnits[0], lengthUnit );
			double z = UnitDouble.convert( p.z, lengthUnits[0], lengthUnit );
			return openBracket + format(x) + seperator + format(y) + seperator + format(z) + closeBracket + " " + lengthUnit;
		}
		else {
			return "";
		}
	}
	public String format( double val ) {
		return d_numFormat.format( val );
	}
	public Set<Integer> getPressedButtons() {
		return d_pressedBtns;
	}
	
	protected static boolean testBit(int mask, int bit) {
		return (mask & bit) == bit;
	}
	
	/**
	 * The button and modifier-key sets are rebuilt from the event's extended modifier mask, so a
	 * press or release delivered while another component had focus is corrected on the next event.
	 * Only these three buttons and four keys are resynced; other keys are tracked by keyPressed
	 * and keyReleased.
	 */
	protected void updatePressedModifiers(InputEvent e){
        int mask = e.getModifiersEx();
        int[][] mouseButtons = {
        		{InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1},
        		{InputEvent.BUTTON2_DOWN_MASK, MouseEvent.BUTTON2},
        		{InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3},
        };
        for(int[] button : mouseButtons) {
            if (testBit(mask, button[0])){
                d_pressedBtns.add(button[1]);
            } else{
                d_pressedBtns.remove(button[1]);
            }
        }
        int[][] keys = {
        		{InputEvent.ALT_DOWN_MASK, KeyEvent.VK_ALT},
        		{InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT},
        		{InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_CONTROL},
        		{InputEvent.META_DOWN_MASK, KeyEvent.VK_META}
        };
        for(int[] key : keys) {
            if (testBit(mask, key[0])){
                d_pressedKeys.add(key[1]);
            } else{
                d_pressedKeys.remove(key[1]);
            }
        }
	}
	
	@Override
	public final void mousePressed(MouseEvent e) {
		// A pending background snap is dropped first, so its late result cannot overwrite the
		// press. The drag then starts at the last shown cursor position (d_p1) rather than at a
		// new snap of the press location.
		cancelSnapTask();

		pauseRepaint();

		updatePressedModifiers(e);
		
		//a new drag is beginning at the cursor's position
        setSnap(d_p1, true);
		if (d_toolFunc != null) {
			d_toolFunc.mousePressed(this,e);
		}

		resumeRepaint();
	}

	public boolean isActive() { return d_active; }

	protected Point getComponentMousePos(MouseEvent e) {
		// getLocationOnScreen throws while the component is not showing, so that case returns null
		// before the call.
		if (!getAttachedComponent().isShowing())
			return null;
		Point compCoords = getAttachedComponent().getLocationOnScreen();
		Dimension compSize = getAttachedComponent().getSize();
		Point mloc;
		if (e != null)
			mloc = e.getPoint();
		else {
			mloc = MouseInfo.getPointerInfo().getLocation();
			mloc = new Point(mloc.x - compCoords.x, mloc.y - compCoords.y);
		}
		// The bounds are half-open: a position exactly at width or height is outside the
		// component.
		if (mloc.x >= 0 && mloc.y >= 0 && mloc.x < compSize.width && mloc.y < compSize.height)
			return mloc;
		else
			return null;
	}
	
	public IDeviceManager getDevices() {
		return d_controller.getDevices();
	}

	@Override
	public void activate() {
		pauseRepaint();
		showToolCursor();
		d_active = true;
		if (d_toolFunc != null)
			d_toolFunc.activate(this);
		checkMouseIn();
		d_altDisabler.activate(); //TODO must track if alt could be interpreted as a compatible key combination for user's function - or - implement flag to allow user to not use ALT (a shortcut key)
		resumeRepaint();
		// Focus is requested after the current event finishes so the activation sequence is not
		// interrupted.
		EventQueue.invokeLater(new Runnable() {public void run() {
			getAttachedComponent().requestFocusInWindow();
		}});
	}

	protected boolean checkMouseIn() {
		Point mousePos = getComponentMousePos(null);
		if (mousePos != null) {
			MouseEvent evt = new MouseEvent(getAttachedComponent(),0,0,0,mousePos.x,mousePos.y,0,false);
			mouseEntered(evt);
			//simulate a first move event as well
			mouseMoved(evt);
			return true;
		} else
			return false;
	}

	@Override
	public void deactivate() {
		pauseRepaint();
		cancelSnapTask();
		d_altDisabler.deactivate();
		restoreSystemCursor();
		Point mousePos = guiUtil.getMousePosition(getAttachedComponent());
		if (mousePos != null) {
			//wipe state on tool deactivation (show tool is not active)
			MouseEvent evt = new MouseEvent(getAttachedComponent(),0,0,0,mousePos.x,mousePos.y,0,false);
			// The synthetic exit runs while the tool is still active and before the function is
			// deactivated, so the function sees a normal exit and the cursor display is cleared.
			mouseExited( evt );
		}
		d_active = false;
		if (d_toolFunc != null)
			d_toolFunc.deactivate(this);
		// reset runs after the function's deactivate, so the function can still read p0 and p1
		// there.
		reset();
		resumeRepaint();
	}

	@Override
	public boolean cancel() {
		boolean modified = false;
		if (d_toolFunc != null)
			modified |= d_toolFunc.cancel(this);
		modified |= d_controller.endTool(this,true);
		return modified;
	}

	public void finish() {
		d_controller.endTool(this,false);
	}

	public void pauseRepaint() {
		d_view.getSurface().pauseRender();
	}
	
	public void resumeRepaint() {
		d_view.getSurface().resumeRender();
	}
	
	public void resumeRepaint(boolean repaint) {
		d_view.getSurface().resumeRender(repaint);
	}
	
	@Override
	public void repaintSurface() {
		if( d_view != null ) {
			getView().getSurface().render();
		}
	}
	
	public void reset() {
		cancelSnapTask();
		// reset keeps the cursor's screen and world location and its timestamp but drops all snap
		// and constraint results. p0 and p1 become the same object again.
		d_p0 = d_p1 = new SnapInfo(d_p1.timestamp,d_p1.referenceSnapSc,d_p1.referenceSnap,Collections.emptyList(),Collections.emptyList());
		updateDisplay3d(d_p1);
		d_lockedConstraint = null;
	}

	@Override
	public final void mouseReleased( MouseEvent e ) {
		cancelSnapTask();
		pauseRepaint();
		updateStatusMessage();
		updatePressedModifiers(e);
		if (isDrawable())
			repaintSurface();
		if (d_toolFunc != null)
			d_toolFunc.mouseReleased(this,e);
		// The modifier update above has already dropped the released button. Right-click cancel
		// therefore happens only when no other button is still down, so releasing the right button
		// during a drag with another button does not cancel.
		if (e.getButton() == MouseEvent.BUTTON3 && getCancelOnRightClick() && !isDragging())
			cancel();
		markNativeDirty();
		resumeRepaint();
	}

	@Override
	public final void mouseClicked( MouseEvent e ) {
	}

	@Override
	public final void mouseDragged( final MouseEvent e ) {
		d_mouseIn = true;
		updateMovement(e, new Runnable() { @Override public void run() {
			if (d_toolFunc != null)
				d_toolFunc.mouseDragged(CursorTool.this,e);
		}});
	}
	
	/** locks the first constraint of the current snap while the constrain key is held */
	protected void updateLockedConstraint() {
		// The constraint is captured once, when the constrain key is first seen held, from the
		// snap shown on the previous move. It stays frozen until the key is released.
		if (d_pressedKeys.contains(CONSTRAIN_KEY)) {
			if (d_lockedConstraint == null) {
				d_lockedConstraint = getFirstConstraint(d_p1);
			}
		} else
			d_lockedConstraint = null;
	}

	protected boolean wasDragged( int mode ) {
		return aboveTolerance( mode );
	}

	/**
	 * Captures a mouse moved event and composites the 3d pick location.
	 */
	@Override
	public final void mouseMoved(final MouseEvent e) {
    	d_mouseIn = true;
    	updateMovement(e, new Runnable() { @Override public void run() {
    		if (d_toolFunc != null)
    			d_toolFunc.mouseMoved(CursorTool.this,e);
    	}});
	}

	@Override
	public final void mouseWheelMoved( MouseWheelEvent e ) {
		updatePressedModifiers(e);
		if (d_toolFunc != null)
			d_toolFunc.mouseWheelMoved(this,e);
	}
	
	protected void cancelSnapTask() {
		if (d_snapTask == null)
			return;
		d_snapTask.cancel(); //cancel but leave cursor visible
	}
	
	/**
	 * @param e original input event
	 * @param moveFunc what to do upon move completion
	 */
	private void updateMovement(final MouseEvent e, final Runnable moveFunc) {
		pauseRepaint();

		updateLockedConstraint();
		cancelSnapTask();
		final Point2d viewPoint = getView().windowScreenToViewScreen(e.getPoint());
		// Every path that produces a result goes through this, so the snap is applied before the
		// function's move handler runs.
		Consumer<SnapInfo> setResult = result -> { //sets the result and updates move state as appropriate
			setSnap( result, false );
			moveFunc.run();
		};
		final PointSnapper snapper = new PointSnapper(this,viewPoint,false);
		// The background thread is used only when there is something to snap to. With
		// SnapMode.NONE the snap runs inline.
		boolean enableAsync = snapper.d_snapInfo.v1 != SnapMode.NONE && d_controller.getPreference(PREF_ENABLE_ASYNC_SNAP);
		if (enableAsync) {
			final Future<SnapInfo> futureResult = s_executor.submit(snapper);
			try {
				// The preference is in seconds and negatives are treated as 0. For example, 0.05 s
				// waits 50,000,000 ns before treating the snap as slow.
				double waitTime = Math.max(0,d_controller.getPreference(PREF_ASYNC_SNAP_WAIT_TIME));
				SnapInfo result = futureResult.get((long)(waitTime*1e9),TimeUnit.NANOSECONDS);
				setResult.accept(result);
			} catch (TimeoutException e1) { // slow snap
				//waittime exceeded, show hourglass and get some quick feedback
				SnapTask snapTask = new SnapTask(futureResult,snapper,moveFunc);
				// The slow snap becomes the current task. Its completion job is queued behind it
				// on the same thread, so its blocking get returns as soon as the snap ends.
				d_snapTask = snapTask;
				s_executor.submit(snapTask.getCompleteSnapTask());
				showToolCursor();
				// While the full snap continues, a quick snap runs here on the event thread, so
				// the cursor still follows the mouse. The full result replaces it later if this
				// task is still current.
				PointSnapper quickTask = new PointSnapper(this,viewPoint,true);
				setResult.accept(quickTask.call());
				markNativeDirty();
				repaintSurface();
			} catch (InterruptedException e1) { // snap task interrupted... should never be - log just in case
				TeciLogging.log(LOGGER, e1);
			} catch (ExecutionException e1) { //should never be...
				// The root cause is unwrapped. Runtime failures are rethrown on the event thread,
				// and the CancellationException from a canceled snap is ignored.
				Throwable cause = e1;
				while (cause.getCause() != null)
					cause = cause.getCause();
				if (cause instanceof RuntimeException && !(cause instanceof CancellationException))
					throw (RuntimeException)cause;
			}
		}
		else {
			setResult.accept(snapper.call());
		}
		resumeRepaint();
	}

    private void setSnap( SnapInfo snap, boolean updateP0 ) {
    	if (updateP0)
    		d_p0 = snap;
    	d_p1 = snap;
        updateDisplay3d(d_p1);
        markNativeDirty();
        if (isDrawable())
        	repaintSurface();
        updateStatusMessage();
    }

	/**
	 * Updates the status message in the toolbar for this tool.
	 */
	public void updateStatusMessage() {
		if( d_controller.getStatusMessage() != null ){
			d_controller.getStatusMessage().setMessage(getStatusMessage());
		}
	}

	/**
	 * Sets the toolbar status message to the given text.
	 */
	protected void updateStatusMessage(String message ){
		if (d_controller.getStatusMessage() != null)
			d_controller.getStatusMessage().setMessage(message);
	}

	/**
	 * Gets the status message for the toolbar
	 * Default is to use the attached tool function's implementation, if non-null; otherwise, returns "".
	 * @see IToolFunction#getStatusMessage(CursorTool)
	 */
	protected String getStatusMessage() {
		String msg = d_toolFunc != null ? d_toolFunc.getStatusMessage(this) : null;
		return msg == null ? "" : msg;
	}

	@Override
	public final void mouseEntered( final MouseEvent e ) {
		d_mouseIn = true;
		updateMovement(e, new Runnable() { @Override public void run() {
			if (d_toolFunc != null)
				d_toolFunc.mouseEntered(CursorTool.this,e);
		}});
		showToolCursor();
	}

	@Override
	public final void mouseExited( MouseEvent e ) {
		cancelSnapTask();
		boolean wasDrawable = isDrawable();
		pauseRepaint();
		d_mouseIn = false;
		updatePressedModifiers(e);
		if (d_toolFunc != null)
			d_toolFunc.mouseExited(this,e);
		updateStatusMessage( " ");
		showToolCursor();
		markNativeDirty();
		if (wasDrawable)
			repaintSurface();
		resumeRepaint();
	}

	public boolean dragAboveTolerance( int mode ) {
		// Timestamps are in milliseconds, taken from System.currentTimeMillis when a snap is
		// built. A drag must last over 200 ms and pass the pixel tolerance: moving 10 px within
		// 150 ms of the press gives false.
		return d_p1.timestamp - d_p0.timestamp > 200 && aboveTolerance( mode );
	}
	
	/**
	 * Returns true if the mouse start and end point are above drag tolerance.
	 */
	public boolean aboveTolerance( int mode ) {
		return aboveTolerance( mode, getP0().referenceSnapSc, getP1().referenceSnapSc );
	}

	/**
	 * @param mode tolerance mode
	 * @param p1s screen space point 1
	 * @param p2s screen space point 2
	 * @return true if the given points are visibly separated in screen space
	 */
	public static boolean aboveTolerance( int mode, Point2d p1s, Point2d p2s ){
		// Example: with a delta of (3, 1) px, TOLMODE_X_OR_Y gives true and TOLMODE_X_AND_Y gives
		// false, since PIXEL_TOL is 2. Any other mode value always gives true.
		double delX = Math.abs( p1s.x - p2s.x );
		double delY = Math.abs( p1s.y - p2s.y );
		if( mode == TOLMODE_X_AND_Y ){
			return delX >= PIXEL_TOL && delY >= PIXEL_TOL;
		} else if( mode == TOLMODE_X_OR_Y ) {
			return delX >= PIXEL_TOL || delY >= PIXEL_TOL;
		} else {
			return true;
		}
	}

	public IToolController getModelView() {
		return d_controller;
	}

	public double getTolWorld() {
		// This is the world length that spans SNAP_PIXEL_TOL (10) pixels at the current view
		// scale.
		return d_view.screenToWorld( SNAP_PIXEL_TOL );
	}

	public boolean isDragging( int button ) {
		return d_pressedBtns.contains( button );
	}

	/** @return true iff one or more drag buttons currently pressed */
	public boolean isDragging() {
		return !d_pressedBtns.isEmpty();
	}

	public boolean isKeyPressed( int key ) {
		return d_pressedKeys.contains( key );
	}

	public Set<Integer> getPressedKeys() { return d_pressedKeys; } 
	
	protected boolean consumeKeyEvent( KeyEvent e ) {
		return d_consumeEvents;
	}

	@Override
	public void keyPressed( KeyEvent e ) {
		pauseRepaint();
		if( consumeKeyEvent( e ) ) {
			e.consume();
		}
		switch( e.getKeyCode() ){
		case CANCEL_KEY:
			// Escape is consumed only when cancel reports that something was modified, so an
			// unhandled Escape still reaches other listeners.
			if (cancel())
				e.consume();
			break;
		default:
			break;
		}
		// The mask sync comes first, then the raw key code is added, so non-modifier keys are
		// tracked too.
		updatePressedModifiers( e );
		d_pressedKeys.add( e.getKeyCode() );

		updateStatusMessage();
		if (d_toolFunc != null)
			d_toolFunc.keyPressed(this,e);
		resumeRepaint();
	}

	@Override
	public void keyTyped( KeyEvent e ) {
		if( consumeKeyEvent( e ) ) {
			e.consume();
		}
	}

	@Override
	public void keyReleased( KeyEvent e ) {
		pauseRepaint();
		if( consumeKeyEvent( e ) ) {
			e.consume();
		}
		updatePressedModifiers( e );
		d_pressedKeys.remove( e.getKeyCode() );
		updateStatusMessage();
		if (d_toolFunc != null)
			d_toolFunc.keyReleased(this,e);
		resumeRepaint();
	}
	
	public void showToolCursor() {
		Cursor cursor = d_toolCursor;
		// The wait cursor shows only after the current slow snap's timer has fired, not for every
		// background snap.
		if (d_snapTask != null && d_snapTask.isWaitCursorVisible())
			cursor = WAIT_CURSOR;
		getAttachedComponent().setCursor(cursor);
	}

	/** set tool cursor to null so default cursor is used */
	protected void restoreSystemCursor() {
		//TODO find a better way?
		getAttachedComponent().setCursor(null);
	}

	/**
	 * @return true iff this tool's 3D display objects are up and need to be redrawn with all other drawables
	 * - a tool implementation need not support native rendering, in this case this method can be overridden to return false
	 */
	protected boolean isDrawable() {
		return (isDragging() || d_mouseIn)
				&& (d_toolFunc == null || d_toolFunc.isDrawable(this));
	}
	
	private void write( INativeStream writer, Point2d p ) {
		writer.writeDoubles( p.x, p.y ); //TODO use priv hook methods?
	}
	
	// ===== Native support

	@Override
	public void writeNativeData( INativeStream writer ) {
		// consolidate properties here - 3D display is not needed
		writer.writeBoolean( isDrawable() );
		
		// The native reader expects this exact order: drawable flag, p0 x/y, p1 x/y, snapped flag,
		// three 4-float RGBA colors, then three flags. Reordering any write breaks the native
		// side.
		SnapInfo p0 = getP0();
		write( writer, p0.referenceSnapSc ); //notice - p0 before p1
		SnapInfo p1 = getP1();
		write( writer, p1.referenceSnapSc ); //notice - p0 before p1
		// While a background snap is pending, p1 holds only the quick result, so it is not
		// reported as snapped.
		writer.writeBoolean( d_snapTask == null && p1.isSnapped() ); //whether p1 is showing a snapped point
		
		//colors
		float[] guidesColor = getColors().getColor( SceneColors.TOOL_GUIDES_COLOR ).getComponents( new float[4] );
		writer.writeFloats(	guidesColor );
		float[] toolColor = getColors().getColor( SceneColors.TOOL_COLOR ).getComponents( new float[4] );
		writer.writeFloats(	toolColor );
		float[] snapColor = getColors().getColor( SceneColors.SNAP_POINT_COLOR ).getComponents( new float[4] );
		writer.writeFloats(	snapColor );
		
		//boolean props
		writer.writeBooleans(
				areGuidesVisible(),
				showDragGuides(),
				isDragging()
		);
	}
	
	@Override
	public Class resolveNativeClass() {
		return CursorTool.class;
	}

	@Override
	public void markNativeClean() {
		d_nativeHelper.markNativeClean();
	}

	@Override
	public void markNativeDirty() {
		d_nativeHelper.markNativeDirty();
	}

	// ===== end native support

	@Override
	public void nativeConstructed(Class clazz) {
	    d_nativeHelper.nativeConstructed(clazz);
	}

	/**
	 * @return native key
	 */
	@Override
	public Integer getKey() {
		return d_nativeHelper.getKey();
	}	
	
	public Point2d toScreen( Point3d p ) {
		return toScreen( getView(), p );
	}
	 
	private static Point2d toScreen( View view, Point3d p ){
		Point3d sc = view != null ? view.worldToScreen( p ) : new Point3d();
		return new Point2d( sc.x, sc.y );
	}

	/** @return snapped point at the last mouse press */
	public SnapInfo getP0() {
		return d_p0;
	}

	/** @return most recent snapped point */
	public SnapInfo getP1() {
		return d_p1;
	}

	@Deprecated
	protected final void snapP0(MouseEvent e) {}
	@Deprecated
	protected final void snapP1(MouseEvent e) {}
	
	///////////////////////////////////////////////////////
	// Constraint support
	///////////////////////////////////////////////////////
	
	protected void isect( Point3d origin, Vector3d dir, Plane3d plane, List<Double> isects ) {
		// A NaN parameter means there is no usable intersection, and it is not recorded.
		double t = Inter3D.linePlaneIntersectionT( origin, dir, plane, 1e-9 );
		if (Double.isNaN(t))
			return;
		isects.add(t);
	}
	
	protected Point3d[] clipInfLine( Box3d frustum, Point3d origin, Vector3d dir ) {
		//intersect with side planes
		int nearFace = 0;
		// Plane indices follow the box's plane order: 0 is near, 1 is far, and 2 to 5 are the
		// sides.
		int farFace = 1;
		int[] sideFaces = {2,3,4,5};
		List<Double> isects = new ArrayList<Double>();
		for (int face : sideFaces) {
			Plane3d plane = frustum.getPlanes()[face];
			isect(origin, dir, plane, isects);
		}
		
		//if odd num of intersections, try to intersect with near and far planes
		if (isects.size()%2 == 1) {
			// A line crossing a convex volume meets its boundary an even number of times. An odd
			// count means it also passes through the near or far plane. If the count stays odd
			// after both are added, no clip is returned.
			isect(origin, dir, frustum.getPlanes()[nearFace], isects);
			if (isects.size()%2 == 1) {
				isect(origin, dir, frustum.getPlanes()[farFace], isects);
				if (isects.size()%2 == 1)
					return null;
			}
		}
		
		//do manual recons of interval and test with convex hull
		ConvexHull ch = new ConvexHull(frustum.getPlanes()[sideFaces[0]], frustum.getPlanes()[sideFaces[1]], frustum.getPlanes()[sideFaces[2]], frustum.getPlanes()[sideFaces[3]]);
		
		// The parameters are sorted so that adjacent pairs bound candidate segments. The first
		// pair whose midpoint lies inside the side-plane hull is the visible piece.
		Collections.sort(isects);
		for (int m=0; m<isects.size()-1; m++) {
			double t1 = isects.get(m);
			double t2 = isects.get(m+1);
			// Equal parameters come from passing through an edge or corner where planes meet, and
			// they give no segment.
			if (theUtil.eq(t1, t2, 1e-9))
				continue;
			Point3d p1 = Util3D.linePoint(origin, dir, t1);
			Point3d p2 = Util3D.linePoint(origin, dir, t2);
			Point3d mid = Util3D.getMidPoint(p1, p2);
			if (ch.contains(mid, 1e-9))
				return new Point3d[] {p1,p2};
		}
		
		return null;
	}

	protected ISnapConstraint getFirstConstraint(SnapInfo snap) {
		return snap.getFirstConstraint(getView());
	}

	protected void updateDisplay3d( SnapInfo snap ){
		Color color = getColors().getColor( SceneColors.TOOL_GUIDES_COLOR );
		List<GenericActor> oldConstraintDisps = new ArrayList<GenericActor>(d_constraintDisplays);
        d_constraintDisplays.clear();
        Box3d frustum = null;
		// The locked constraint is drawn first and at width 2, and the current snap's constraint
		// at width 1. Only line constraints are drawn; null entries fail the instanceof check. The
		// frustum is built at most once per call.
		for (ISnapConstraint constraint : new ISnapConstraint[] {d_lockedConstraint,getFirstConstraint(snap)}) {
			if (constraint instanceof LineConstraint) {
				if (frustum == null) {
					//lay out the end points of each constraint - starting with the outer box of the view and clipping the line to it
					int width = getView().getSurface().getWidth();
					int height = getView().getSurface().getHeight();
					frustum = getView().toFrustum(new Point2d(0,0),new Point2d(width,height));
				}
				LineConstraint lc = (LineConstraint)constraint;
				Point3d[] ls = clipInfLine(frustum,lc.p,lc.dir);
				if (ls != null) {
		            GenericActor constraintDisplay = new GenericActor();
					constraintDisplay.setLineStipplePattern( 1, (short)0xF0F0 );
					double lwidth = constraint == d_lockedConstraint ? 2.0 : 1.0;
		            constraintDisplay.setLineWidth(lwidth);
		            constraintDisplay.setEdgeColor(color);
		            constraintDisplay.resetData();
		            constraintDisplay.addLine(ls[0], ls[1]);
		            constraintDisplay.finalizeData();
		            d_constraintDisplays.add(constraintDisplay);
				}
			}
			
		}
        
		// The old emptiness is recorded before resetData, so a change in the snap marker's
		// visibility can trigger a repaint.
		boolean oldEmpty = d_snapDisplay3d.isEmpty();
		d_snapDisplay3d.setLineStipplePattern( 1, (short)0xFF00 );
		d_snapDisplay3d.setLineWidth( 2.0d );
		d_snapDisplay3d.setEdgeColor( color );
		d_snapDisplay3d.setPointSize( 5.0f );
		d_snapDisplay3d.setVertexColor( color );
		d_snapDisplay3d.resetData();
		if (snap.isSnapped()) {
			Point3d prevPt = snap.referenceSnap;
			// A polyline is drawn from the reference point through the first point of each
			// constraint stage. Stages that did not move the point add nothing.
			for (Collection<IsectInfo> entry : snap.constrained) {
				Point3d p = entry.iterator().next().isectPoint;
				if (!p.epsilonEquals(prevPt, 1e-9)) {
					d_snapDisplay3d.addLine(prevPt,p);
					d_snapDisplay3d.addPoint(p);
					prevPt = p;
				}
			}
		}
		d_snapDisplay3d.finalizeData();
		
		// Only the first tool scene gets the displays. Without it the actors are rebuilt but never
		// shown.
		ModelScene scene3d = d_controller.getToolScenes()[0];
		if (scene3d != null) {
	        scene3d.removeObjects(oldConstraintDisps);
	        scene3d.addObjects(d_constraintDisplays);
			if (!d_snapDisplay3d.isEmpty())
				scene3d.addObjects( d_snapDisplay3d );
			else
				scene3d.removeObjects( d_snapDisplay3d );
			// Repaints only when constraint lines were or are shown, or the snap marker appeared
			// or disappeared.
			if (!oldConstraintDisps.isEmpty() || !d_constraintDisplays.isEmpty() || oldEmpty != d_snapDisplay3d.isEmpty())
				repaintSurface();
		}
	}

	/**
	 * @param validateProgress throws if the snap was canceled
	 * @param viewPoint view screen location of the cursor
	 * @return function applying the locked, tool and default constraints to a raw snap result
	 */
	private Function<SnapResult,SnapInfo> getConstraintSnapper( Runnable validateProgress, Point2d viewPoint ) {
		//capture tool state here - the returned function may run on the snap thread
		final View view = getView();
		final ISnapConstraint lockedConstraint = d_lockedConstraint;
		final ISnapConstraint toolConstraint = getSnapConstraint();
		final ISnapConstraint defConstraint = getDefaultConstraint();
		final Object snapSource = this;
		return sr -> {
			// The holder lets the result switch off cancellation checks once it is complete.
			final Runnable[] baseValidate = {validateProgress};
			Runnable validate = () -> {
				if (baseValidate[0] != null)
					baseValidate[0].run();
			};
			Collection<IsectInfo> snapIsects = sr.snappedInfos;
			Collection<IsectInfo> searchIsects = sr.searchedInfos;
			// Filtered search results take priority over the raw snap results.
			Collection<IsectInfo> constrainPt = !searchIsects.isEmpty() ? searchIsects : snapIsects;
			// If nothing was hit, the cursor pixel is unprojected at screen depth 0 and used as a
			// plain vertex owned by this tool.
			IsectInfo snapPt = constrainPt.isEmpty()
					? new IsectInfo(GeomType.VERTEX,snapSource,view.screenToWorld(new Point3d(viewPoint.x,viewPoint.y,0)))
					: constrainPt.iterator().next();
			validate.run();
			List<Collection<IsectInfo>> constrained = new ArrayList<Collection<IsectInfo>>();
			try {
				// The locked constraint applies before the tool's constraint, and each stage's
				// output is the next stage's input. Null entries are skipped.
				List<ISnapConstraint> constraints = Arrays.asList(lockedConstraint,toolConstraint);
				for (ISnapConstraint constraint : constraints) {
					if (constraint == null)
						continue;
					validate.run();
					// With no hit there is no point to project, so the pick ray through the cursor
					// is constrained. Its result becomes the new reference point.
					if (constrainPt.isEmpty()) {
						//nothing snapped - constrain the pick ray
						Ray ray = getPickRay(view,snapPt.isectPoint);
						Pair<Point3d,Collection<IsectInfo>> rayResult = constrain(snapSource,constraint,validate,ray);
						snapPt = new IsectInfo(GeomType.EDGE,snapSource,rayResult.v1);
						searchIsects = Collections.emptyList();
						constrainPt = rayResult.v2;
					} else {
						// Orthographic views project along the fixed view direction. Perspective
						// passes null and leaves projection to the constraint.
						Vector3d projectionDir = view.getCamera() instanceof OrthoCamera
								? Util3D.normalize(view.getCamera().getViewVector()) : null;
						constrainPt = constrain(constraint,constrainPt,validate,projectionDir);
					}
					constrained.add(constrainPt);
				}
			} catch (ConstraintException exc) {
				// If any constraint cannot be met, the unconstrained point is returned with no
				// constraint stages.
				return new SnapInfo(System.currentTimeMillis(),toScreen(view,snapPt.isectPoint),snapPt.isectPoint,searchIsects);
			}
			validate.run();
			// The default constraint is used only when no hit or constraint produced a point. If
			// it also fails, the cursor point stands alone.
			if (constrainPt.isEmpty()) {
				//fall back to the default constraint
				try {
					Pair<Point3d,Collection<IsectInfo>> defResult = constrain(snapSource,defConstraint,validate,getPickRay(view,snapPt.isectPoint));
					snapPt = new IsectInfo(GeomType.VERTEX,snapSource,defResult.v1);
					searchIsects = Collections.emptyList();
					constrainPt = defResult.v2;
				} catch (ConstraintException exc) {
					constrainPt = Collections.singleton(snapPt);
				}
			}
			// When no constraint ran, the final point set is recorded as the single stage, so
			// display and queries still find one.
			if (constrained.isEmpty())
				constrained.add(constrainPt);
			SnapInfo snap = new SnapInfo(System.currentTimeMillis(),toScreen(view,snapPt.isectPoint),snapPt.isectPoint,searchIsects,constrained);
			baseValidate[0] = null; //result is complete - no further cancellation checks
			return snap;
		};
	}

	protected static class ConstraintException extends Exception {
		private static final long serialVersionUID = 555490555661027650L;
	}

	protected static Pair<Point3d,Collection<IsectInfo>> constrain( Object snapSource, ISnapConstraint constraint, Runnable validateProgress, Ray pickRay ) throws ConstraintException {
		// A null constraint accepts the ray origin as the point.
		if (constraint == null)
			return new Pair<Point3d,Collection<IsectInfo>>(pickRay.begin,Collections.singleton(new IsectInfo(GeomType.EDGE,snapSource,pickRay.begin))); //to-be-snapped points act as constraint source marker
		Pair<Point3d,Collection<IsectInfo>> result = constraint.snapRay( validateProgress, pickRay.begin, pickRay.dir );
		if (result == null)
			throw new ConstraintException(); //constraint could not satisfy!
		return result;
	}

	protected static Collection<IsectInfo> constrain( Object snapSource, ISnapConstraint constraint, Runnable validateProgress, Point3d snapLoc ) throws ConstraintException {
		// A null constraint accepts the given location as the point.
		if (constraint == null)
			return Collections.singleton(new IsectInfo(GeomType.VERTEX,snapSource,snapLoc)); //to-be-snapped points act as constraint source marker
		return validateConstraint( constraint.snapPoint( validateProgress, snapLoc ) );
	}

	protected static Collection<IsectInfo> constrain( ISnapConstraint constraint, Collection<IsectInfo> snapLoc, Runnable validateProgress, Vector3d projectionDir ) throws ConstraintException {
		// A null constraint passes the input through unchanged.
		if (constraint == null)
			return snapLoc;
		return validateConstraint( constraint.snapPoint( validateProgress, snapLoc, projectionDir ) );
	}

	/**
	 * An empty result means the constraint cannot be met and is reported as ConstraintException,
	 * which callers use to fall back.
	 */
	protected static Collection<IsectInfo> validateConstraint( Collection<IsectInfo> value ) throws ConstraintException {
		if (value.isEmpty())
			throw new ConstraintException(); //constraint could not satisfy!
		return value;
	}
	
	///////////////////////////////////////////////////////
	// End constraint support code
	///////////////////////////////////////////////////////
	
	public GeomPicker getSnapper() {
		return getModelView().getSnapper();
	}

	protected static class SnapResult {
		public Collection<IsectInfo> snappedInfos = Collections.emptyList(); //results of the unfiltered snap pass
		public Collection<IsectInfo> searchedInfos = Collections.emptyList(); //results of the filtered search pass
	}

	private IIsectFilter getConstraintSnapFilter() {
		final ISnapConstraint setConstraint = getSnapConstraint();
		List<ISnapConstraint> constraints = new ArrayList<ISnapConstraint>(2);
		if (setConstraint != null) {
			constraints.add(setConstraint);
		}
		if (d_lockedConstraint != null) {
			constraints.add(d_lockedConstraint);
		}
		// Picking rejects constraint objects that conflict with the set or locked constraint. With
		// no active constraint there is no filter at all.
		return constraints.isEmpty() ? null : new DefaultFilter() {
			@Override
			public boolean acceptPickObject(Object obj) {
				if (obj instanceof ISnapConstraint) {
					for (ISnapConstraint c : constraints) {
						if (ConstraintUtil.conflict(c,(ISnapConstraint)obj))
							return false;
					}
				}
				return true;
			}
		};
	}

	/**
	 * snaps a point in its own thread
	 */
	private static class PointSnapper implements Callable<SnapInfo> {
		private final GeomPicker d_snapper;
		private final View d_view;
		private final Point2d d_viewScr;
		private final IIsectFilter d_constraintFilter;
		private final Pair<SnapMode,IIsectFilter> d_snapInfo;
		private final AtomicBoolean d_progress;
		private final boolean d_quick;
		private final Function<SnapResult,SnapInfo> d_constraintSnapper;
		public PointSnapper(CursorTool tool,Point2d viewScr,boolean quick) {
			d_viewScr = viewScr;
			d_snapper = tool.getSnapper();
			d_view = tool.getView();
			d_constraintFilter = tool.getConstraintSnapFilter(); 
			d_snapInfo = tool.getSnapInfo();
			d_progress = new AtomicBoolean(true);
			d_quick = quick; //whether to attempt a fast snap and not do cache rebuild - this is only appropriate for one off pick calls
			d_constraintSnapper = tool.getConstraintSnapper(this::validateProgress,viewScr);
		}
		public void cancel() { d_progress.set(false); } //abort snap process as soon as possible
		public void validateProgress() {
			 if( !d_progress.get() ) { throw new CancellationException(); } //exception needs to be caught
		}

		@Override	public SnapInfo call() {
			SnapResult result = getResult();
			return d_constraintSnapper.apply(result);
		}
		private SnapResult getResult() {
			try {
				SnapResult sr = new SnapResult();
				// Without a constraint filter the first pass accepts everything. The mode filter
				// is combined with the constraint filter only when both exist.
				IIsectFilter anyFilter = d_constraintFilter != null ? d_constraintFilter : GeomPicker.ACCEPT_ALL;
				IIsectFilter snapFilter = d_constraintFilter != null && d_snapInfo.v2 != null ? new CompositeIsectFilter(d_constraintFilter,d_snapInfo.v2) : d_snapInfo.v2;
				Runnable validateProgress = (Runnable)this::validateProgress;
				switch (d_snapInfo.v1) {
				// ANY uses one unfiltered pass as both the snapped and the searched result.
				case ANY:
					sr.snappedInfos = sr.searchedInfos = d_snapper.pick(validateProgress,GeomPicker.Mode.SNAP,d_viewScr,SNAP_PIXEL_TOL,anyFilter,false,d_quick);
					break;
				case FILTERED_ONE_PASS:
					assert (d_snapInfo.v2 != null);
					// One pass with the mode filter fills only the searched results.
					sr.searchedInfos = d_snapper.pick(validateProgress,GeomPicker.Mode.SNAP,d_viewScr,SNAP_PIXEL_TOL,snapFilter,false,d_quick);
					break;
				case FILTERED_TWO_PASS:
					// The first pass finds any hit. The second re-picks at that hit's screen
					// position with a 0.5 px tolerance using the mode filter, so it finds only
					// filtered objects at the same spot.
					sr.snappedInfos = d_snapper.pick(validateProgress,GeomPicker.Mode.SNAP,d_viewScr,SNAP_PIXEL_TOL,anyFilter,false,d_quick);
					if (!sr.snappedInfos.isEmpty()) {
						assert (d_snapInfo.v2 != null);
						IsectInfo s1 = sr.snappedInfos.iterator().next();
						Point3d viewScr3d = d_view.worldToScreen(s1.isectPoint);
						Point2d newViewScr = new Point2d(viewScr3d.x,viewScr3d.y);
						sr.searchedInfos = d_snapper.pick(validateProgress,GeomPicker.Mode.SNAP,newViewScr,0.5,snapFilter,true,d_quick);
					}
					break;
				default:
					break;
				}
				return sr;
			} catch (OutOfMemoryError ex) {
				// Running out of memory during picking gives an empty result, and the cursor falls
				// back to an unsnapped point.
				TeciLogging.log(LOGGER, ex);
				return new SnapResult();
			}
		}
	}
	
	//===== snap info methods (query)
	// all tools can override these to customize snap proeprties that the app provides by default

	protected boolean isSnapEnabled() {
		return !d_pressedKeys.contains(DISABLE_SNAP_KEY);
	}

	/**
	 * An explicitly set mode wins over the function's mode, and NONE is the fallback. Holding Alt
	 * or having no picker always gives NONE.
	 */
	protected Pair<SnapMode,IIsectFilter> getSnapInfo() {
		if (isSnapEnabled() && getSnapper() != null) {
			if (d_snapInfo != null)
				return d_snapInfo;
			else if (d_toolFunc != null)
				return d_toolFunc.getSnapInfo(this);
			else
				return new Pair<SnapMode,IIsectFilter>(SnapMode.NONE,null);
		} else
			return new Pair<SnapMode,IIsectFilter>(SnapMode.NONE,null);
	}
	
	public void setSnapInfo(SnapMode mode, IIsectFilter filter) {
		d_snapInfo = new Pair<SnapMode,IIsectFilter>(mode,filter);
	}
	
	public void clearSnapInfo() {
		d_snapInfo = null;
	}
	
	/** @param constraint new constraint to use for all point generations, null for none */
	public void setSnapConstraint(ISnapConstraint constraint) {
		d_setConstraint = constraint;
	}
	
	public ISnapConstraint getSnapConstraint() {
		if (d_setConstraint != null)
			return d_setConstraint;
		else if (d_toolFunc != null)
			return d_toolFunc.getSnapConstraint(this);
		else
			return null;
	}

	public ISnapConstraint getDefaultConstraint() {
		if (d_toolFunc != null) {
			ISnapConstraint constraint = d_toolFunc.getDefaultConstraint(this);
			if (constraint != null)
				return constraint;
		}
		// The fallback is a plane through the origin. It faces the camera in orthographic views
		// and is z = 0 otherwise.
		Vector3d pnorm = null;
		if (getView().getCamera() instanceof OrthoCamera) {
			pnorm = new Vector3d(getView().getCamera().getViewVector());
			pnorm.normalize();
			pnorm.negate();
		} else
			pnorm = new Vector3d(0,0,1);
		return new PlanarConstraint(new Plane3d(pnorm, new Point3d(0,0,0)));
	}
	
	public PlanarConstraint suggestPlanarContraint(Point3d p) {
		Vector3d dir;
		if (getView().getCamera() instanceof OrthoCamera) {
			dir = Util3D.normalize(getView().getCamera().getViewVector());
			dir.negate();
		} else {
			// In perspective the view direction changes with p, so it is rounded to the closest
			// axis to give an axis-aligned plane.
			dir = Util3D.normalize(getView().getCamera().getViewVector(p));
			dir.negate();
			dir = GeomUtil.getClosestAxis(dir);
		}
		return new PlanarConstraint(new Plane3d(dir,p));
	}
	
	/**
	 * can be overridden by tools using alt for interactive input
	 * @return true iff ALT/menu access is to be enabled for this tool
	 */
	protected boolean isAltMenuAccessEnabled() {
		if (d_toolFunc != null)
			return d_toolFunc.isAltMenuAccessEnabled();
		else
			return true;
	}
	
	private class SnapTask implements Runnable { // tracks a slow background snap and its UI progress bindings
		public final Future<SnapInfo> result;
		public final PointSnapper snapper;
		public final Runnable moveTask;
		public final Timer waitTimer;
		private boolean d_waitCursorVisible = false;
		public SnapTask(Future<SnapInfo> result, PointSnapper snapper, Runnable moveTask) {
			this.result = result;
			this.snapper = snapper;
			this.moveTask = moveTask;
			// The delay converts from seconds to milliseconds: 0.2 becomes 200 ms. The one-shot
			// timer only changes the cursor if this is still the current task.
			this.waitTimer = new Timer(Math.max(0,(int)Math.round((double)ASYNC_WAIT_CURSOR_DELAY*1000)),(ActionEvent evt)->{
				if (this == d_snapTask) {
					d_waitCursorVisible = true;
					showToolCursor();
				}
			});
			this.waitTimer.setRepeats(false);
			this.waitTimer.start();
			// Every start is matched by backgroundTaskEnded in finish's finally block.
			d_controller.backgroundTaskStarted(this);
			LOGGER.log(Level.FINE,()->"Snap started: " + snapper.d_viewScr);
		}
		public boolean isWaitCursorVisible() {
			return d_waitCursorVisible;
		}
		public void cancel() {
			finish(true); //note: do not set null here - a new task will replace this one
		}
		/**
		 * Running this task cancels it.
		 */
		@Override public void run() {
			cancel();
		}
		
		public Runnable getCompleteSnapTask() {
			return ()->{ finish(false); };
		}
		
		/**
		 * This runs on the snap thread when completing and on the caller's thread when canceling.
		 * UI changes are always handed to the event thread.
		 */
		private void finish(boolean cancel) {
			Consumer<Runnable> invokeUI = task->{ //TODO make utility
				if (EventQueue.isDispatchThread())
					task.run(); //make sure finalization occurs on the EDT
				else
					EventQueue.invokeLater(task);
			};
			// The flag is set before get, so the blocking get below waits only until the snap
			// notices the cancellation at its next progress check.
			if (cancel)
				snapper.cancel(); // cancel if appropriate
			try {
				// If the task was replaced in the meantime, the result is dropped; only the
				// current task may apply it.
				SnapInfo sresult = result.get(); // next part depends on the result
				if (!cancel) {
					invokeUI.accept(()->{ // success notification
						if (d_snapTask == this) {
							LOGGER.log(Level.FINE,()->"Snap finished: " + snapper.d_viewScr);
							d_snapTask = null; //signal no snap in progress
							pauseRepaint();
							setSnap( sresult, false );
							moveTask.run();
							resumeRepaint();
						}
					});
				} else
					LOGGER.log(Level.FINE,()->"Snap finished before cancel: " + snapper.d_viewScr);
			} catch (InterruptedException e) { // snap task interrupted... should never be - log just in case
				TeciLogging.log(LOGGER, e);
				return;
			} catch (ExecutionException e) { //actually evaluate our finding and notify user accordingly
				Throwable cause = e;
				while (cause.getCause() != null)
					cause = cause.getCause();
				if (cause instanceof RuntimeException && !(cause instanceof CancellationException))
					throw (RuntimeException)cause;
				if (cause instanceof CancellationException)
					LOGGER.log(Level.FINE,()->"Snap canceled: " + snapper.d_viewScr);
				return;
			} finally { // clean up
				// This runs on every exit, including cancel and failure, so the controller's task
				// count and the wait cursor never stay active.
				d_controller.backgroundTaskEnded(this);
				invokeUI.accept(()->{ //stop the wait cursor timer and restore the cursor on the EDT
					waitTimer.stop();
					if (d_snapTask == this)
						d_snapTask = null;
					showToolCursor();
				});
			}
		}
		
	}

	private class AltDisabler implements FocusListener {
		/**
		 * The dispatcher is installed only while the component has focus.
		 */
		private final KeyEventDispatcher altDisabler = new KeyEventDispatcher() {
			@Override public boolean dispatchKeyEvent(KeyEvent e) {
				// Alt is re-sent straight to the component and marked handled, so the focus
				// manager does not pass it on to menu access.
				if (e.getKeyCode() == KeyEvent.VK_ALT && !isAltMenuAccessEnabled()) {
					//route ALT directly to the component so it doesn't trigger menu access
					KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(getAttachedComponent(), e);
					return true;
				}
				return false;
			}
		};
		public void activate() {
			getAttachedComponent().addFocusListener(this);
			// If the component already has focus, no focusGained will arrive, so the dispatcher is
			// attached right away.
			if (getAttachedComponent().isFocusOwner())
				attach();
		}
		@Override public void focusGained(FocusEvent e) {
			attach();
		}
		protected void attach() {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(altDisabler);
		}
		public void deactivate() {
			getAttachedComponent().removeFocusListener(this);
			detach();
		}
		@Override public void focusLost(FocusEvent e) {
			detach();
		}
		public void detach() {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(altDisabler);
		}
	}
}

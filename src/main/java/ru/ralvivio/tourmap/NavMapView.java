/*
 * Shows a navigation map: the engine renders into a direct pixel buffer, and onDraw copies it to a
 * bitmap and paints route bars, buttons, status texts and an info panel over it. Location fixes
 * enter through onLocationUpdate, where updateGps pulls route, turn, speed and camera state from
 * the engine into AppState before redraw renders again. Touch, keys and posted messages pan, zoom,
 * rotate and tilt the map; animateStep advances flings, zoom, rotation and panel fades frame by
 * frame. Routes are computed on a worker thread while the routing flag blocks input and map
 * rendering, and deferred work runs in processPending.
 */
package ru.ralvivio.tourmap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Message;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class NavMapView extends View implements DialogInterface.OnCancelListener, MessageListener {
    /**
     * Shared by every instance because it is static: each init replaces it and release sets it to
     * null, so every post below first checks for null.
     */
    private static WeakHandler<NavMapView> handler;
    /**
     * Geo point that was under the finger when the current drag started; each move shifts the map
     * by the difference so this point stays under the finger.
     */
    private double anchorX;
    private double anchorY;
    /**
     * Milliseconds the last engine DrawMap took. Together with frameDrawDuration it gives the
     * frame time that sets animation step sizes, fling length and extrapolation delays; a sum of
     * 250 ms or more turns off zoom animation and cuts flings short.
     */
    private long mapDrawDuration;
    /**
     * Milliseconds spent copying the map and drawing the overlays in the last onDraw; while a
     * frame is being drawn it briefly holds that frame's start time instead.
     */
    private long frameDrawDuration;
    /**
     * Uptime at the end of the last drawn frame, used only for the debug timing text.
     */
    private long lastFrameTime;
    /**
     * Geo position of the next turn, refreshed by updateGps whenever the engine returns a
     * non-negative turn angle, and used to jump there when the left route panel is tapped.
     */
    private double nextTurnX;
    private double nextTurnY;
    private MapButton topLeftButton;
    private MapButton midLeftButton;
    private MapButton turnSign;
    private MapButton topBar;
    private MapButton topDelim;
    private MapButton midBar;
    private MapButton speedLimitSign;
    private MapButton speedCamSign;
    private MapButton jamSign;
    private MapButton crashSign;
    private MapButton repairSign;
    private MapButton roadworkSign;
    private MapButton dangerSign;
    private MapButton zoomInButton;
    private MapButton zoomOutButton;
    private MapButton compassButton;
    private MapButton searchButton;
    private MapButton bottomLeftButton;
    private MapButton bottomButton;
    private MapButton bottomRightButton;
    private MapButton walkingModeButton;
    private TourMap tourMap;
    /**
     * Screen positions of the first and second finger at the start of a two-finger gesture; after
     * one finger lifts, downX and downY move to the remaining one.
     */
    private int downX;
    private int downY;
    private int downX2;
    private int downY2;
    /**
     * Finger heights when a vertical two-finger pitch drag began; the pitch follows the average
     * rise from these.
     */
    private int pinchY1;
    private int pinchY2;
    /**
     * Zoom and map angle at the start of a pinch; pinch zoom and rotation are computed from these
     * baselines, not added up per move event.
     */
    private double zoomAtPress;
    private double angleAtPress;
    /**
     * Pitch at the start of a vertical two-finger drag; Double.MAX_VALUE means no pitch drag has
     * begun in this gesture, so moves are treated as pinch zoom and rotation.
     */
    private double pinchBase;
    /**
     * Display density times AppState.scaleFactor; used for outline offsets, paddings and pixel
     * thresholds.
     */
    private float density = 1.0f;
    /**
     * Width of the edge band, three quarters of the top bar height, where a press starts an edge
     * swipe instead of a pan; the left and right sides use half of it.
     */
    private int touchMargin = 0;
    /**
     * Set around a single redraw to add the 0x8000 draw flag and keep that draw out of the
     * mapDrawDuration timing.
     */
    private boolean redrawRequested = false;
    private final int actionPointerUp = 6;
    private final int actionPointerDown = 5;
    /**
     * Number of onDraw frames a touch may last without a new redraw before the map is marked dirty
     * for a full-quality draw.
     */
    private final int fastDrawFrames = 16;
    private final int actionPointer1Down = 5;
    private final int actionPointer1Up = 6;
    private final int actionPointer2Down = 261;
    private final int actionPointer2Up = 262;
    /**
     * Scale from vertical two-finger drag to pitch, and the pitch range that redraw enforces;
     * minPitch also marks the flat view while a pitch drag runs.
     */
    private final double pitchDragScale = 4.0d;
    private final double minPitch = 0.1d;
    private final double maxPitch = 1.0d;
    /**
     * Squared pixel distance a finger must move before a press becomes a drag or a fling; set in
     * init to dpi squared over 128, e.g. 320 dpi gives 800, about 28 pixels.
     */
    private int swipeThreshold = 0;
    private boolean touching = false;
    /**
     * 0 for a normal press, 1 for a press that began in an edge band, 2 once such an edge press
     * has moved beyond the swipe threshold.
     */
    private int touchMode = 0;
    /**
     * Counts onDraw frames while a finger is down; every redraw resets it to zero.
     */
    private long touchFrames = 0L;
    private long pressTime = 0L;
    /**
     * While true, redraw asks the engine for its quick mode (flag 1) so panning and pinching stay
     * responsive.
     */
    private boolean fastDraw = false;
    private final int touchHistorySize = 4;
    /**
     * Ring buffer of the last four move positions; their spread decides whether a move is large
     * enough to redraw.
     */
    private int[] touchHistoryX = new int[touchHistorySize];
    private int[] touchHistoryY = new int[touchHistorySize];
    int touchIndex = 0;
    /**
     * Chooses the pixel format: ARGB_8888 with 4 bytes per pixel on newer platforms, otherwise
     * RGB_565 with 2 bytes, which also adds the 0x1000 draw flag.
     */
    private boolean useArgb = false;
    private int mapWidth = 0;
    private int mapHeight = 0;
    private ByteBuffer pixelBuffer = null;
    private Bitmap mapBitmap = null;
    /**
     * Mode returned by the last DrawMap; the value 2 switches geoToDevice, deviceToGeo and
     * getSkyHeight to their 3D variants.
     */
    private int renderMode = 65535;
    /**
     * Pixel array the engine fills with the next-turn picture, sized to the turn sign resource,
     * and the bitmap it is copied into for drawing.
     */
    private int[] turnPixels = null;
    private Bitmap turnBitmap = null;
    /**
     * Upper four bits of the engine's route status word; values 16 to 144 draw the engine-made
     * turn picture, while 176 and 192 are labelled as waypoint and finish by updateGps.
     */
    private int turnCode = 0;
    /**
     * Angle of the next turn from the engine; a negative value means there is no turn position to
     * jump to.
     */
    private double nextTurnAngle = -1.0d;
    /**
     * Button under the finger since the press, or null; long-press messages and the release
     * handler check it.
     */
    private MapButton pressedButton = null;
    /**
     * Set when window insets change on API 28 and later, so the next onDraw remeasures display
     * cutouts.
     */
    private boolean layoutPending = false;
    /**
     * Space taken by display cutouts at each edge and corner, measured by refreshLayout; all stay
     * zero outside full-screen mode.
     */
    private int topInset = 0;
    private int bottomInset = 0;
    private int leftInset = 0;
    private int topRightWidth = 0;
    private int topRightBottom = 0;
    private int leftMidWidth = 0;
    private int rightMidWidth = 0;
    private int bottomLeftWidth = 0;
    private int bottomRightWidth = 0;
    private boolean touchCancelled = false;
    private boolean zoomInEnabled = true;
    private boolean zoomOutEnabled = true;
    /**
     * True when the top bar cannot fit four columns, so the street name moves to a second row
     * drawn on midBar.
     */
    private boolean narrowLayout = false;
    private final int cutoutMarginDivisor = 60;
    private final int minPanelAlpha = 20;
    private final int maxPanelAlpha = 192;
    private int panelColor = Color.BLACK;
    private int barColor = Color.BLACK;
    private int textColor = Color.WHITE;
    private int shadowColor = Color.BLACK;
    private int delimColor = Color.LTGRAY;
    /**
     * X where the arrival column starts in the top bar; taps right of it toggle the arrival
     * display instead of opening the route overview.
     */
    private int sideBarEdge = 0;
    private Paint paint = null;
    private Rect textBounds = null;
    private RectF rectF = null;
    private Path path = null;
    /**
     * Cached rotated compass bitmap and the angle bucket, gray state and dimming it was made for.
     */
    private Bitmap compassBitmap = null;
    private int compassAngle = 0;
    private boolean compassGray = false;
    private boolean compassDimmed = false;
    /**
     * Uptime when the current map draw started; also gates jitter filtering and idle redraws in
     * onLocationUpdate.
     */
    private long mapDrawStart = 0L;
    /**
     * Uptime of the last manual zoom while following, which pauses auto-zoom for autoZoomPause;
     * zero means none, and while following the compass accepts presses only when it is nonzero.
     */
    private long followTime = 0L;
    private final float panelFadeHeight = 16.0f;
    private final int maxInfoLines = 5;
    /**
     * On-screen rectangle of the info panel including its pointer, recomputed by every
     * drawRoutePanel and used for hit tests.
     */
    private Rect infoPanelRect = null;
    /**
     * Y of the divider inside the panel; taps at or below it act on the panel's button line.
     */
    private int infoButtonTop = 0;
    /**
     * The previous info panel, kept while it fades out over the new one and cleared when the fade
     * ends.
     */
    private String[] savedInfoLines = null;
    private int savedInfoType = 0;
    private int savedInfoTitleLines = 0;
    private double savedInfoX = 0.0d;
    private double savedInfoY = 0.0d;
    private final int rotateDuration = 750;
    /**
     * Degrees added to the map angle per frame while a rotation reset animates; zero when idle.
     */
    private double rotateSpeed = 0.0d;
    /**
     * Current panel opacity during a fade; Integer.MAX_VALUE means no fade has started yet.
     */
    private int panelAlpha = Integer.MAX_VALUE;
    private long panelTime = 0L;
    private final int flingDuration = 500;
    private final int maxFlingSteps = 20;
    private final int minFlingSteps = 5;
    /**
     * -1 while pressed, 0 while dragging (flingDx and flingDy then hold the last geo point under
     * the finger), and above 0 the number of fling frames left, during which they hold the
     * per-frame move.
     */
    private int flingSteps = 0;
    private double flingDx = 0.0d;
    private double flingDy = 0.0d;
    private final double zoomAnimationRate = 250.0d;
    private final double followZoomAnimationRate = 500.0d;
    /**
     * Whole zoom index the zoom animation heads for; 0 means no animation.
     */
    private int zoomTarget = 0;
    private final double zoomHoldRate = 400.0d;
    private final double maxZoomHoldStep = 1.5d;
    /**
     * -1 while the zoom-in button is held, 1 for zoom-out, 0 otherwise; zoomTime is the uptime of
     * the last hold step.
     */
    private int zoomDirection = 0;
    private long zoomTime = 0L;
    /**
     * Bit flags for transitions to start on coming frames: take a snapshot for a crossfade, slide
     * the route bar in, or slide it out.
     */
    private final int pendingSnapshot = 1;
    private final int pendingSlideIn = 2;
    private final int pendingSlideOut = 4;
    private int pendingActions = 0;
    private final int transitionDuration = 300;
    /**
     * Copy of the previous frame faded out over the new map for transitionDuration ms, starting at
     * snapshotTime.
     */
    private Bitmap snapshotBitmap = null;
    private long snapshotTime = 0L;
    /**
     * Route bar slide state: slideTime is when the slide began, 0 when none, and slideOut picks
     * the direction.
     */
    private boolean slideOut = false;
    private long slideTime = 0L;
    private final int maxFrameDuration = 250;
    private AlertDialog routeDialog = null;
    /**
     * Volatile because the route worker thread clears it while the UI thread polls it.
     */
    private volatile boolean routing = false;
    /**
     * Mask bits for drawButton, combined per call.
     */
    private final int alignLeft = 1;
    private final int alignRight = 2;
    private final int alignAdvance = 4;
    private final int alignBottom = 8;
    private final int alignSkipDraw = 16;
    /**
     * Range and step of horizontal text squeezing that fitText tries before truncating: 0.9 down
     * to 0.45 in steps of 0.05.
     */
    private final float textScaleMax = 0.9f;
    private final float textScaleMin = 0.45f;
    private final float textScaleStep = 0.05f;
    /**
     * Maps status messages show during the first 4 s of each 8 s cycle.
     */
    private final long blinkPeriod = 8000L;
    private final long blinkOnTime = 4000L;
    private final long idleRedrawInterval = 2500L;
    /**
     * A fix arriving within 4.5 s of the last map draw start may be treated as unchanged if it
     * barely moved on screen.
     */
    private final long fixMergeWindow = 4500L;
    private final long autoZoomPause = 30000L;
    private final long longPressDelay = 750L;
    private final long noDataDelay = 1500L;
    private final long autoReturnDelay = 150000L;
    private final long autoReturnRouteDelay = 30000L;
    private final long tickInterval = 1000L;
    private final long maxExtrapolationFrame = 250L;
    private final long minExtrapolationDelay = 40L;
    private final double minSpeedForLimit = 20.0d;
    private final double minMovingSpeed = 5.0d;
    private final int overSpeedRestart = 2;
    private final int overSpeedResetLimit = -6;
    /**
     * Message codes handled in onMessage; any other code is taken as the string resource id of a
     * dialog to show.
     */
    private final int msgDemo = 0;
    private final int msgRefresh = 1;
    private final int msgResetRotation = 2;
    private final int msgVoiceSearch = 3;
    private final int msgZoomHold = 4;
    private final int msgExtrapolate = 5;
    private final int msgTick = 6;
    private final int msgPending = 7;
    private final int viewId = 8357;
    /**
     * Demo mode moves the position in a straight line between these two points.
     */
    private final double demoStartLat = 59.81491d;
    private final double demoStartLon = 30.32376d;
    private final double demoEndLat = 59.90768d;
    private final double demoEndLon = 30.31855d;
    private int demoStep = 0;
    private int demoSteps = 500;

    /**
     * Needs a TourMap as its context, since init casts it.
     */
    public NavMapView(Context context) {
        super(context);
        init((TourMap) context);
    }

    /**
     * Returns the direction from the first point to the second in radians, clockwise from
     * screen-up: right gives π/2, down π, left 3π/2, and directions between left and up come out
     * negative, down to -π/2.
     */
    private double angleBetween(int x1, int y1, int x2, int y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        // Vertical vectors are handled apart to avoid dividing by zero; straight up gives 0.
        if (dx == 0.0d) {
            return dy >= 0.0d ? Math.PI : 0.0d;
        }
        return dx > 0.0d ? Math.atan(dy / dx) + 1.5707963267948966d : dy >= 0.0d ? Math.atan(dy / dx) + 4.71238898038469d : Math.atan(dy / dx) - 1.5707963267948966d;
    }

    /**
     * Text size for a bar of the given height, 72.5 percent of it; e.g. 40 px gives 29.
     */
    private int scaleDp(int size) {
        return (int) (size * 0.725d);
    }

    // mask: 2 = align right, 4 = return the bottom edge, 8 = align bottom, 16 = only update bounds
    private int drawButton(Canvas canvas, MapButton mapButton, int x, int y, int mask, boolean isPressed, boolean isDisabled) {
        // An unloaded button is neither drawn nor given bounds, and the y passed in comes back
        // unchanged.
        if (!mapButton.loaded) {
            return y;
        }
        int drawX = x;
        int drawY = y;
        // With alignBottom y is the button's bottom edge, with alignRight x is its right edge.
        if ((mask & alignBottom) == alignBottom) {
            drawY -= mapButton.height;
        }
        if ((mask & alignRight) == alignRight) {
            drawX -= mapButton.width;
        }
        // Pressed buttons draw at 153/255 opacity, disabled ones at 85, and pressed-and-disabled
        // ones at 38.
        if (isPressed || isDisabled) {
            int alpha = 255;
            if (isPressed) {
                alpha = 153;
            }
            if (isDisabled) {
                alpha /= isPressed ? 4 : 3;
            }
            this.paint.setAlpha(alpha);
        } else {
            this.paint.setAlpha(255);
        }
        // With alignSkipDraw the bounds are still set; the compass uses this and is drawn rotated
        // by drawCompass.
        if ((mask & alignSkipDraw) != alignSkipDraw) {
            canvas.drawBitmap(mapButton.currentBitmap(), drawX, drawY, isPressed || isDisabled ? this.paint : null);
        }
        if (isPressed || isDisabled) {
            this.paint.setAlpha(255);
        }
        // Bounds are inclusive on all sides, matching containsPoint.
        mapButton.bounds.set(drawX, drawY, drawX + mapButton.width - 1, drawY + mapButton.height - 1);
        // Masks in use: 5 and 6 return the bottom edge for stacking downwards, 9, 10 and 25 the
        // top edge for stacking upwards; e.g. mask 9 at y 1000 for a 120 px button draws at 880
        // and returns 880.
        return (mask & alignAdvance) == alignAdvance ? drawY + mapButton.height : drawY;
    }

    /**
     * Widens a bitmap by stretching its outer column: with extendRight the last column fills the
     * new right part, otherwise the first column fills the new left part and the image shifts
     * right. Any failure returns the original bitmap.
     */
    private Bitmap extendBitmap(Bitmap bitmap, int addWidth, boolean extendRight) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newWidth = width + addWidth;
            Bitmap result = Bitmap.createBitmap(newWidth, height, bitmap.getConfig());
            Paint paint = new Paint();
            Canvas canvas = new Canvas(result);
            if (extendRight) {
                // The stretched column is drawn first; the original image then covers the rest.
                canvas.drawBitmap(bitmap, new Rect(width - 1, 0, width, height), new Rect(width, 0, newWidth, height), paint);
                canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
            } else {
                canvas.drawBitmap(bitmap, new Rect(0, 0, 1, height), new Rect(0, 0, addWidth, height), paint);
                canvas.drawBitmap(bitmap, addWidth, 0.0f, paint);
            }
            return result;
        } catch (Exception e) {
            return bitmap;
        }
    }

    /**
     * Shrinks text to fit maxWidth: first squeezes it horizontally in steps, then cuts characters
     * and appends an ellipsis. The paint keeps the last text scale and textBounds holds the
     * measured bounds of the result, which callers read afterwards.
     */
    private String fitText(String text, int maxWidth) {
        float scale = textScaleMax;
        while (true) {
            if (scale >= textScaleMin) {
                this.paint.setTextScaleX(scale);
                this.paint.getTextBounds(text, 0, text.length(), this.textBounds);
                if (this.textBounds.width() <= maxWidth) {
                    break;
                }
                scale -= textScaleStep;
            } else {
                break;
            }
        }
        // Still too wide at the smallest scale: shorten one character at a time, e.g. "Main
        // Street" tries "Main Stree…", then "Main Stre…" and so on. If nothing fits, only the
        // ellipsis is returned.
        if (this.textBounds.width() > maxWidth) {
            String result = text;
            for (int end = text.length() - 1; end >= 0; end--) {
                result = text.substring(0, end) + "\u2026";
                this.paint.getTextBounds(result, 0, result.length(), this.textBounds);
                if (this.textBounds.width() <= maxWidth) {
                    return result;
                }
            }
            return result;
        }
        return text;
    }

    /**
     * Geo to screen conversion; the 3D variant is used only when the view is not flat and the last
     * draw was in mode 2.
     */
    private void geoToDevice(double x, double y, int[] out) {
        if (!AppState.flatView && this.renderMode == 2) {
            TMEngine.Geo2Dev3D(x, y, out);
        } else {
            TMEngine.Geo2Dev(x, y, out);
        }
    }

    /**
     * Reallocates the pixel buffer and map bitmap for a new view size; e.g. 1080x1920 needs
     * 8,294,400 bytes in ARGB or 4,147,200 in RGB_565.
     */
    private void resizeBuffers(int width, int height) {
        try {
            // The old bitmap is recycled and both references dropped before allocating, so old and
            // new buffers are not held at once.
            if (this.mapBitmap != null) {
                this.mapBitmap.recycle();
            }
            this.pixelBuffer = null;
            this.mapBitmap = null;
            System.gc();
            this.pixelBuffer = ByteBuffer.allocateDirect(width * height * (this.useArgb ? 4 : 2));
            this.mapBitmap = Bitmap.createBitmap(width, height, this.useArgb ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            this.mapWidth = width;
            this.mapHeight = height;
            AppState.screenWidth = width;
            AppState.screenHeight = height;
        } catch (Exception e) {
            this.pixelBuffer = null;
            this.mapBitmap = null;
        }
    }

    /**
     * Screen to geo conversion, the inverse of geoToDevice, with the same 3D condition.
     */
    private void deviceToGeo(int x, int y, double[] out) {
        if (!AppState.flatView && this.renderMode == 2) {
            TMEngine.Dev3D2Geo(x, y, out);
        } else {
            TMEngine.Dev2Geo(x, y, out);
        }
    }

    /**
     * Draws the route bar with turn picture while a route is active or sliding out, warning signs
     * at the top right, and the bottom bar with compass, search, zoom and walking-mode buttons.
     * The button bounds set here are what findButton tests.
     */
    private void drawTopBars(Canvas canvas) {
        int topY;
        // Without a route bar the signs start below any top-right cutout.
        if (!AppState.routeActive && !this.slideOut) {
            topY = this.topRightBottom;
        } else {
            this.narrowLayout = false;
            this.paint.setTextSize(scaleDp(this.topBar.height));
            this.paint.setTextScaleX(textScaleMax);
            // If eight widths of a sample number exceed the space right of the left panel, the
            // layout is narrow; e.g. 100 px text and 700 px of space gives 800 > 700.
            this.paint.getTextBounds("123.456", 0, 7, this.textBounds);
            if (this.textBounds.width() * 8 > this.mapWidth - this.topLeftButton.width) {
                this.narrowLayout = true;
            }
            int slide;
            // The bar slides by the left panel height over 300 ms; e.g. 120 px height and 150 ms
            // elapsed gives offset 60, so both sliding in and sliding out draw at -60.
            if (this.slideTime > 0L) {
                int offset = (int) (this.topLeftButton.height * (SystemClock.uptimeMillis() - this.slideTime) / transitionDuration);
                if (offset > this.topLeftButton.height) {
                    offset = this.topLeftButton.height;
                }
                slide = this.slideOut ? -offset : offset - this.topLeftButton.height;
            } else {
                slide = 0;
            }
            int y = slide + this.topInset;
            drawButton(canvas, this.narrowLayout ? this.midLeftButton : this.topLeftButton, 0, y, 5, false, false);
            // In night mode each bar piece is drawn twice at the same place, so its translucent
            // pixels are layered twice.
            if (AppState.nightMode) {
                drawButton(canvas, this.narrowLayout ? this.midLeftButton : this.topLeftButton, 0, y, 5, false, false);
            }
            int barWidth = this.mapWidth - this.topLeftButton.width;
            // The bar is scaled once to the width beside the left panel; the scaled copy replaces
            // the bitmap variant for the current day, night and gray state.
            if (this.topBar.width != barWidth && this.topBar.loaded) {
                this.topBar.width = barWidth;
                this.topBar.bounds.right = this.mapWidth - 1;
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(this.topBar.currentBitmap(), this.topBar.width, this.topBar.height, false);
                this.topBar.setBitmap(scaledBitmap);
            }
            topY = drawButton(canvas, this.topBar, this.mapWidth, y, 6, false, false);
            if (AppState.nightMode) {
                drawButton(canvas, this.topBar, this.mapWidth, y, 6, false, false);
            }
            // topY is where the signs start; it stays at least 0 when the bar slides above the
            // screen.
            if (topY < 0) {
                topY = 0;
            }
            if (this.narrowLayout) {
                if (this.midBar.width != barWidth && this.midBar.loaded) {
                    this.midBar.width = barWidth;
                    this.midBar.bounds.right = this.mapWidth - 1;
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(this.midBar.currentBitmap(), this.midBar.width, this.midBar.height, false);
                    this.midBar.setBitmap(scaledBitmap);
                }
                topY = drawButton(canvas, this.midBar, this.mapWidth, y, 6, false, false);
                if (AppState.nightMode) {
                    drawButton(canvas, this.midBar, this.mapWidth, y, 6, false, false);
                }
                if (topY < 0) {
                    topY = 0;
                }
            }
            // The turn picture sits 1/32 of its width right of the left cutout and a tenth of the
            // panel height below the bar top.
            int signX = this.leftInset + this.turnSign.width / 32;
            // Codes 16 to 144 show the picture the engine drew; 176 and 192 show the turnSign
            // resource, drawn at reduced opacity in night mode.
            if (this.turnCode >= 16 && this.turnCode <= 144 && this.turnBitmap != null) {
                canvas.drawBitmap(this.turnBitmap, signX, this.topLeftButton.height / 10 + y, null);
            }
            if (this.turnCode == 176 || this.turnCode == 192) {
                drawButton(canvas, this.turnSign, signX, this.topLeftButton.height / 10 + y, 5, AppState.nightMode, false);
            }
        }
        // The engine gets the lane sign place, right of the left panel and below the bars, only
        // when a route is shown and no slide runs; otherwise it gets -1, -1.
        if (AppState.routeActive && this.slideTime == 0L) {
            TMEngine.SetTurnLanesSignPosition((this.narrowLayout ? this.midLeftButton : this.topLeftButton).width, topY);
        } else {
            TMEngine.SetTurnLanesSignPosition(-1, -1);
        }
        // Signs are placed right to left from the right edge; with cutouts at both top right and
        // middle right they move left by the average of the two widths.
        int leftX = this.mapWidth;
        if (this.topRightWidth > 0 && this.rightMidWidth > 0) {
            leftX -= (this.topRightWidth + this.rightMidWidth) / 2;
        }
        // The limit sign shows only above the limit; within the tolerance it draws gray by setting
        // AppState.monochrome for this call, and nightMode is cleared so the day image is used,
        // dimmed instead at night. Both flags are restored after. E.g. limit 60 and tolerance 10:
        // 65 km/h draws gray, 75 in colour.
        if (AppState.carMode && speedLimitKmh() > 0.0d && speedLimitKmh() < AppState.speed) {
            boolean wasMonochrome = AppState.monochrome;
            boolean wasNight = AppState.nightMode;
            if (speedLimitKmh() + SettingsActivity.getSpeedTolerance() >= AppState.speed) {
                AppState.monochrome = true;
            }
            AppState.nightMode = false;
            drawButton(canvas, this.speedLimitSign, leftX, topY, 6, wasNight, false);
            leftX -= this.speedLimitSign.width;
            AppState.monochrome = wasMonochrome;
            AppState.nightMode = wasNight;
        }
        if (AppState.carMode && AppState.speedCamera) {
            drawButton(canvas, this.speedCamSign, leftX, topY, 6, AppState.nightMode, false);
            leftX -= this.speedCamSign.width;
        }
        // Only the five known event codes have a sign; any other non-empty code draws nothing and
        // takes no space.
        if (AppState.carMode && AppState.dynamicEvent.length() != 0) {
            boolean wasNight = AppState.nightMode;
            AppState.nightMode = false;
            MapButton eventSign = null;
            if (AppState.dynamicEvent.equals("EVTJAM")) {
                eventSign = this.jamSign;
            }
            if (AppState.dynamicEvent.equals("EVTCRH")) {
                eventSign = this.crashSign;
            }
            if (AppState.dynamicEvent.equals("EVTREP")) {
                eventSign = this.repairSign;
            }
            if (AppState.dynamicEvent.equals("EVTRPL")) {
                eventSign = this.roadworkSign;
            }
            if (AppState.dynamicEvent.equals("EVTDAN")) {
                eventSign = this.dangerSign;
            }
            if (eventSign != null) {
                drawButton(canvas, eventSign, leftX, topY, 6, wasNight, false);
                leftX -= eventSign.width;
            }
            AppState.nightMode = wasNight;
        }
        // Bottom pieces are bottom-aligned above the bottom inset, and buttons stack upwards:
        // compass on the left piece beside any left cutout, search above the compass, zoom-out and
        // zoom-in above the right piece.
        int bottomY = this.mapHeight - this.bottomInset;
        int leftTop = drawButton(canvas, this.bottomLeftButton, 0, bottomY, 9, false, false);
        if (AppState.nightMode) {
            drawButton(canvas, this.bottomLeftButton, 0, bottomY, 9, false, false);
        }
        // Mask 25 only sets the compass bounds; drawCompass paints the rotated image into them.
        int compassTop = drawButton(canvas, this.compassButton, this.leftMidWidth, leftTop, 25, AppState.nightMode, false);
        drawCompass(canvas, (int) AppState.mapAngle, AppState.monochrome, AppState.nightMode);
        // A pressed compass is drawn a second time over itself.
        if (this.pressedButton == this.compassButton && this.compassButton.sticky) {
            drawCompass(canvas, (int) AppState.mapAngle, AppState.monochrome, AppState.nightMode);
        }
        drawButton(canvas, this.searchButton, this.leftMidWidth, compassTop, 9, AppState.nightMode, false);
        int rightTop = drawButton(canvas, this.bottomRightButton, this.mapWidth, bottomY, 10, false, false);
        if (AppState.nightMode) {
            drawButton(canvas, this.bottomRightButton, this.mapWidth, bottomY, 10, false, false);
        }
        int zoomOutTop = drawButton(canvas, this.zoomOutButton, this.mapWidth - this.rightMidWidth, rightTop, 10, AppState.nightMode, !this.zoomOutEnabled);
        drawButton(canvas, this.zoomInButton, this.mapWidth - this.rightMidWidth, zoomOutTop, 10, AppState.nightMode, !this.zoomInEnabled);
        // The middle piece is scaled to fill the space between the two corner pieces.
        int targetWidth = this.mapWidth - this.bottomLeftButton.width - this.bottomRightButton.width;
        if (this.bottomButton.width != targetWidth && this.bottomButton.loaded) {
            this.bottomButton.width = targetWidth;
            this.bottomButton.bounds.right = this.bottomButton.bounds.left + targetWidth - 1;
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(this.bottomButton.currentBitmap(), this.bottomButton.width, this.bottomButton.height, false);
            this.bottomButton.setBitmap(scaledBitmap);
        }
        drawButton(canvas, this.bottomButton, this.bottomLeftButton.width, bottomY, 9, false, false);
        if (AppState.nightMode) {
            drawButton(canvas, this.bottomButton, this.bottomLeftButton.width, bottomY, 9, false, false);
        }
        // Outside car mode and under 100 displayed speed units the walking-mode button shows, its
        // right edge at the left piece's width and its bottom on the left piece's last row.
        if (!AppState.carMode && (AppState.metricUnits ? AppState.speed : AppState.speed / 1.609344d) < 100.0d) {
            drawButton(canvas, this.walkingModeButton, this.bottomLeftButton.width, this.bottomLeftButton.bounds.bottom, 10, AppState.nightMode, false);
        }
        // A pressed sticky button is redrawn at full opacity over its dimmed draw; the compass,
        // drawn rotated, and disabled zoom buttons are left out.
        if (this.pressedButton != null && this.pressedButton.loaded && this.pressedButton.sticky) {
            if (this.pressedButton != this.compassButton && (this.pressedButton != this.zoomInButton || this.zoomInEnabled) && (this.pressedButton != this.zoomOutButton || this.zoomOutEnabled)) {
                canvas.drawBitmap(this.pressedButton.currentBitmap(), this.pressedButton.bounds.left, this.pressedButton.bounds.top, null);
            }
        }
        // a held zoom button stays drawn as pressed
        MapButton holdButton;
        // zoomDirection -1 belongs to the zoom-in button and 1 to zoom-out, as set in onMessage.
        if (this.zoomDirection == -1) {
            holdButton = this.zoomInButton;
        } else if (this.zoomDirection == 1) {
            holdButton = this.zoomOutButton;
        } else {
            return;
        }
        canvas.drawBitmap(holdButton.currentBitmap(), holdButton.bounds.left, holdButton.bounds.top, null);
    }

    /**
     * Draws the compass rotated by the map angle into the compass bounds. The rotated bitmap is
     * rebuilt only when the angle's 10-degree bucket, the gray state or the dimming changes; e.g.
     * 47 and 43 both use 40.
     */
    private void drawCompass(Canvas canvas, int angle, boolean isGray, boolean isDimmed) {
        if (!this.compassButton.loaded) {
            return;
        }
        int roundedAngle = angle / 10 * 10;
        // Gray unless the caller asks for colour and the map follows GPS.
        boolean gray = true;
        if (!isGray && AppState.followGps) {
            gray = false;
        }
        if (this.compassBitmap == null || this.compassAngle != roundedAngle || this.compassGray != gray || this.compassDimmed != isDimmed) {
            this.compassAngle = roundedAngle;
            this.compassGray = gray;
            this.compassDimmed = isDimmed;
            this.compassBitmap = this.compassButton.currentBitmap();
            if (this.compassGray) {
                this.compassBitmap = AppState.nightMode ? this.compassButton.nightGrayBitmap : this.compassButton.grayBitmap;
            }
            Matrix matrix = new Matrix();
            matrix.setRotate(this.compassAngle);
            this.compassBitmap = Bitmap.createBitmap(this.compassBitmap, 0, 0, this.compassButton.width, this.compassButton.height, matrix, true);
        }
        // The rotated bitmap's bounding box is larger than the button, so it is centred by half
        // the size difference; e.g. 60 px rotated 40 degrees gives about 85 px, moved up and left
        // by about 12.
        float drawX = this.compassButton.bounds.left - (this.compassBitmap.getWidth() - this.compassButton.width) / 2.0f;
        float drawY = this.compassButton.bounds.top - (this.compassBitmap.getHeight() - this.compassButton.height) / 2.0f;
        // Dimmed draws at 153/255 opacity; the shared paint is set back to opaque afterwards.
        if (isDimmed) {
            this.paint.setAlpha(153);
        } else {
            this.paint.setAlpha(255);
        }
        canvas.drawBitmap(this.compassBitmap, drawX, drawY, this.paint);
        if (isDimmed) {
            this.paint.setAlpha(255);
        }
    }

    /**
     * Draws fitted text, centred inside width when asked, with an outline of four copies in
     * shadowColor offset diagonally by density pixels; a null shadowColor draws no outline. The
     * text scale is reset to 1 afterwards, since fitText may have changed it.
     */
    private void drawShadowText(Canvas canvas, String text, int x, int y, int width, boolean centered, Integer shadowColor) {
        String fitted = fitText(text, width);
        // fitText left the fitted string's bounds in textBounds; e.g. width 200 and text width 150
        // place it at x + 24.
        int textWidth = this.textBounds.width();
        int drawX = centered ? x + (width - textWidth - 1) / 2 : x;
        if (shadowColor != null) {
            int textColor = this.paint.getColor();
            this.paint.setColor(shadowColor.intValue());
            canvas.drawText(fitted, drawX - this.density, y - this.density, this.paint);
            canvas.drawText(fitted, drawX + this.density, y - this.density, this.paint);
            canvas.drawText(fitted, drawX - this.density, y + this.density, this.paint);
            canvas.drawText(fitted, drawX + this.density, y + this.density, this.paint);
            this.paint.setColor(textColor);
        }
        canvas.drawText(fitted, drawX, y, this.paint);
        this.paint.setTextScaleX(1.0f);
    }

    /**
     * Builds the drawing helpers and all buttons, then starts the message loop. barColor is read
     * from the top bar's first pixel and later fills the inset strips.
     */
    private void init(TourMap activity) {
        this.tourMap = activity;
        this.useArgb = SettingsActivity.isSdkAtLeast9();
        handler = new WeakHandler<>(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setId(this.viewId);
        this.paint = new Paint();
        this.textBounds = new Rect();
        this.rectF = new RectF();
        this.path = new Path();
        this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.topLeftButton = new MapButton(R.drawable.navitopleft, false, false, false);
        this.midLeftButton = new MapButton(R.drawable.navitopmidleft, false, false, false);
        this.turnSign = new MapButton(R.drawable.turnfinish, false, false, false);
        this.topBar = new MapButton(R.drawable.navitop, false, false, false);
        this.topDelim = new MapButton(R.drawable.navitopdelim, false, false, false);
        this.midBar = new MapButton(R.drawable.navimid, false, false, false);
        this.walkingModeButton = new MapButton(R.drawable.walkingmode, false, false, false);
        this.speedLimitSign = new MapButton(R.drawable.speedlimit, true, false, false);
        this.speedCamSign = new MapButton(R.drawable.speedcam, true, false, false);
        this.jamSign = new MapButton(DynamicEvents.getIconForCode("EVTJAM"), true, false, false);
        this.crashSign = new MapButton(DynamicEvents.getIconForCode("EVTCRH"), true, false, false);
        this.repairSign = new MapButton(DynamicEvents.getIconForCode("EVTREP"), true, false, false);
        this.roadworkSign = new MapButton(DynamicEvents.getIconForCode("EVTRPL"), true, false, false);
        this.dangerSign = new MapButton(DynamicEvents.getIconForCode("EVTDAN"), true, false, false);
        this.zoomInButton = new MapButton(R.drawable.zoomin, false, true, true);
        this.zoomOutButton = new MapButton(R.drawable.zoomout, false, true, true);
        this.compassButton = new MapButton(R.drawable.compass, true, true, true);
        this.searchButton = new MapButton(R.drawable.quicksearch, false, true, true);
        this.bottomLeftButton = new MapButton(R.drawable.navibottomleft, false, false, false);
        this.bottomButton = new MapButton(R.drawable.navibottom, false, false, false);
        this.bottomRightButton = new MapButton(R.drawable.navibottomright, false, false, false);
        this.barColor = this.topBar.baseBitmap.getPixel(0, 0);
        clampZoom();
        // E.g. 480 dpi gives 1800, so a move of about 42 pixels counts as a drag.
        this.swipeThreshold = AppState.screenDpi * AppState.screenDpi / 128;
        // The turn buffers match the turn sign size because the engine draws into them at that
        // size.
        if (this.turnSign.loaded) {
            this.turnPixels = new int[this.turnSign.width * this.turnSign.height];
            this.turnBitmap = Bitmap.createBitmap(this.turnSign.width, this.turnSign.height, Bitmap.Config.ARGB_8888);
        }
        this.density = getResources().getDisplayMetrics().density * AppState.scaleFactor;
        this.infoPanelRect = new Rect();
        this.touchMargin = this.topBar.height * 3 / 4;
        // The saved map position reaches the engine before any draw.
        TMEngine.SetMapPosition(AppState.mapX, AppState.mapY, AppState.mapAngle);
        TMEngine.SetTurnLanesSignPosition(-1, -1);
        // Demo fixes start after 1 s; the one-second tick always starts.
        if (AppState.demoMode && handler != null) {
            handler.sendEmptyMessageDelayed(msgDemo, 1000L);
        }
        if (handler != null) {
            handler.sendEmptyMessageDelayed(msgTick, tickInterval);
        }
    }

    /**
     * Steps zoom by one whole index: in lowers it, out raises it, with fractions rounded toward
     * the step; e.g. 3.0 goes to 2 or 4, 3.7 to 3 or 5.
     */
    private void zoomStep(boolean zoomIn) {
        double previousZoom = AppState.zoom;
        AppState.zoom = (int) (zoomIn ? AppState.zoom - 0.5d : AppState.zoom + 1.5d);
        int newIndex = (int) AppState.zoom;
        clampZoom();
        // animate towards the new zoom level when frames are fast enough
        if (previousZoom != newIndex && newIndex == (int) AppState.zoom && this.mapDrawDuration + this.frameDrawDuration < maxFrameDuration) {
            AppState.zoom = previousZoom;
            this.zoomTarget = newIndex;
        }
        // A manual zoom while following pauses auto-zoom for 30 s.
        if (AppState.followGps) {
            this.followTime = SystemClock.uptimeMillis();
        }
        redraw();
        invalidate();
    }

    /**
     * Maps a screen point to a button in a fixed order, so overlapping bounds resolve to the first
     * match. Route-bar pieces count only while a route is shown; the compass only when browsing or
     * after a manual zoom while following.
     */
    private MapButton findButton(int x, int y) {
        if (this.zoomInButton.containsPoint(x, y)) {
            return this.zoomInButton;
        }
        if (this.zoomOutButton.containsPoint(x, y)) {
            return this.zoomOutButton;
        }
        if (this.searchButton.containsPoint(x, y)) {
            return this.searchButton;
        }
        if (this.compassButton.containsPoint(x, y) && (!AppState.followGps || this.followTime != 0L)) {
            return this.compassButton;
        }
        if (this.bottomLeftButton.containsPoint(x, y)) {
            return this.bottomLeftButton;
        }
        if (this.bottomButton.containsPoint(x, y)) {
            return this.bottomButton;
        }
        if (this.bottomRightButton.containsPoint(x, y)) {
            return this.bottomRightButton;
        }
        if (AppState.routeActive && this.topLeftButton.containsPoint(x, y)) {
            return this.topLeftButton;
        }
        if (AppState.routeActive && this.narrowLayout && this.midLeftButton.containsPoint(x, y)) {
            return this.midLeftButton;
        }
        if (AppState.routeActive && this.topBar.containsPoint(x, y)) {
            // The part of the top bar right of the arrival column edge acts as topDelim.
            if (this.sideBarEdge > 0 && x > this.sideBarEdge) {
                return this.topDelim;
            }
            return this.topBar;
        }
        if (AppState.routeActive && this.narrowLayout && this.midBar.containsPoint(x, y)) {
            return this.midBar;
        }
        // Touches in the top cutout band go to the left panel or the arrival toggle by screen half
        // while a route bar is shown.
        if (y < this.topInset && (AppState.routeActive || this.slideOut)) {
            return x < this.mapWidth / 2 ? this.topLeftButton : this.topDelim;
        }
        // Touches in the bottom inset map to the nearest bottom piece by x.
        if (y >= this.mapHeight - this.bottomInset) {
            if (x < this.bottomLeftButton.bounds.right) {
                return this.bottomLeftButton;
            }
            if (x > this.bottomRightButton.bounds.left) {
                return this.bottomRightButton;
            }
            return this.bottomButton;
        }
        return null;
    }

    /**
     * Writes the speed, the status line, the route bar texts and the speed limit number.
     * AppState.statusText is overridden here each frame by GPS and maps state.
     */
    private void drawTexts(Canvas canvas) {
        this.paint.setColor(this.textColor);
        this.paint.setTypeface(Typeface.DEFAULT);
        int speedTextSize = scaleDp(this.bottomLeftButton.height);
        int speedTextY = this.bottomLeftButton.bounds.bottom - (int) (this.bottomLeftButton.height * 0.11d);
        this.paint.setTextSize(speedTextSize);
        // Negative speed shows "--"; miles per hour divide km/h by 1.609344, e.g. 100 km/h shows
        // 62.
        String speedText = AppState.speed >= 0.0d ? Integer.toString((int) (AppState.metricUnits ? AppState.speed : AppState.speed / 1.609344d)) : "--";
        // The speed is centred in 90 percent of the left piece right of any cutout.
        drawShadowText(canvas, speedText, this.bottomLeftWidth, speedTextY, (int) ((this.bottomLeftButton.width - this.bottomLeftWidth) * 0.9d), true, Integer.valueOf(this.shadowColor));
        // E.g. uptime 9000 ms: 9000 mod 8000 = 1000, below 4000, so blink is on.
        boolean blink = SystemClock.uptimeMillis() % blinkPeriod < blinkOnTime;
        // Later checks win: GPS disabled over searching, searching over off-map; a maps message
        // replaces all of them during the blink half, or always when off map or GPS is disabled.
        if (!AppState.gpsOnMap) {
            AppState.statusText = SettingsActivity.hasGpsPosition() ? this.tourMap.getString(R.string.msg_nogpsmaps) : this.tourMap.getString(R.string.msg_nogpscoordinate);
        }
        if (AppState.gpsStatus == 0) {
            AppState.statusText = this.tourMap.getString(R.string.msg_gpssearching);
        }
        if (AppState.gpsDisabled) {
            AppState.statusText = this.tourMap.getString(R.string.msg_gpsdisabled);
        }
        String mapsMessage = MapsActivity.getStatusMessage(this.tourMap);
        if (mapsMessage != null && (blink || !AppState.gpsOnMap || AppState.gpsDisabled)) {
            AppState.statusText = mapsMessage;
        }
        int statusTextSize = scaleDp(this.bottomButton.height);
        int statusTextY = this.bottomButton.bounds.bottom - (int) (this.bottomButton.height * 0.23d);
        this.paint.setTextSize(statusTextSize);
        drawShadowText(canvas, AppState.statusText, this.bottomLeftButton.width, statusTextY, this.bottomButton.width, true, Integer.valueOf(this.shadowColor));
        // Reset every frame so taps on the top bar only split when the bar was drawn.
        this.sideBarEdge = 0;
        if (AppState.routeActive || this.slideOut) {
            int offsetY;
            // Same slide offset as drawTopBars, so the texts move with the bar.
            if (this.slideTime > 0L) {
                int step = (int) (this.topLeftButton.height * (SystemClock.uptimeMillis() - this.slideTime) / transitionDuration);
                if (step > this.topLeftButton.height) {
                    step = this.topLeftButton.height;
                }
                offsetY = this.slideOut ? -step : step - this.topLeftButton.height;
            } else {
                offsetY = 0;
            }
            int rowY = offsetY + this.topInset;
            int textSize = scaleDp(this.topBar.height);
            this.paint.setTextSize(textSize);
            int textY = (int) (textSize * 0.975d) + rowY;
            // Narrow layout gives each number column a third of the bar width beside any top-right
            // cutout; wide layout sizes the columns to a sample number and gives the street the
            // rest.
            int columnWidth = (this.topBar.width - this.topRightWidth) / 3;
            this.paint.setTextScaleX(textScaleMax);
            this.paint.getTextBounds("123.456", 0, 7, this.textBounds);
            int streetWidth;
            if (!this.narrowLayout) {
                columnWidth = this.textBounds.width();
                streetWidth = this.topBar.width - this.topRightWidth - columnWidth * 3 - this.topDelim.width;
            } else {
                streetWidth = 0;
            }
            // Columns start two delimiter widths inside the left panel, and each column is
            // followed by a delimiter image.
            int x = this.topLeftButton.width - this.topDelim.width * 2;
            drawShadowText(canvas, AppState.turnDistanceText, x, textY, columnWidth, false, Integer.valueOf(this.shadowColor));
            x += columnWidth;
            canvas.drawBitmap(this.topDelim.currentBitmap(), x, rowY, null);
            if (!this.narrowLayout) {
                x += this.topDelim.width;
                drawShadowText(canvas, AppState.nextStreet, x, textY, streetWidth, true, Integer.valueOf(this.shadowColor));
                x += streetWidth;
                canvas.drawBitmap(this.topDelim.currentBitmap(), x, rowY, null);
            }
            x += this.topDelim.width;
            drawShadowText(canvas, AppState.routeDistanceText, x, textY, columnWidth, true, Integer.valueOf(this.shadowColor));
            x += columnWidth;
            canvas.drawBitmap(this.topDelim.currentBitmap(), x, rowY, null);
            x += this.topDelim.width;
            // Recorded for findButton, which turns taps right of this x into the arrival toggle.
            this.sideBarEdge = x;
            drawShadowText(canvas, AppState.arrivalText, x, textY, columnWidth, true, Integer.valueOf(this.shadowColor));
            // In narrow layout the street is centred on the second row, sized from the extra
            // height of midBar.
            if (this.narrowLayout) {
                int pad = (int) (this.density * 4.0f);
                int midHeight = (int) ((this.midBar.height - this.topBar.height) / 1.2d);
                int midTextSize = scaleDp(midHeight);
                this.paint.setTextSize(midTextSize);
                int midTextY = (int) (midTextSize * 1.125d) + rowY + midHeight;
                drawShadowText(canvas, AppState.nextStreet, this.topLeftButton.width - pad, midTextY, this.midBar.width - this.topRightWidth, true, Integer.valueOf(this.shadowColor));
            }
        }
        // The limit number is written in bold on the sign in shadowColor with no outline, shifted
        // left like the sign when both right cutouts exist.
        if (AppState.carMode && speedLimitKmh() > 0.0d && speedLimitKmh() < AppState.speed) {
            int signTextSize = scaleDp((int) (this.speedLimitSign.height * 0.7d));
            this.paint.setTextSize(signTextSize);
            this.paint.setColor(this.shadowColor);
            this.paint.setTypeface(Typeface.DEFAULT_BOLD);
            int signTextX = this.mapWidth - (int) (this.speedLimitSign.width * 0.76d);
            int signTextY = this.speedLimitSign.bounds.top + this.speedLimitSign.height / 2 + (int) (signTextSize * 0.36d);
            if (this.topRightWidth > 0 && this.rightMidWidth > 0) {
                signTextX -= (this.topRightWidth + this.rightMidWidth) / 2;
            }
            drawShadowText(canvas, Integer.toString((int) AppState.speedLimit), signTextX, signTextY, this.speedLimitSign.width / 2, true, null);
            this.paint.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Acts on a release: pending long-press actions are cancelled first, and nothing happens
     * unless the finger is released on the button it pressed. Actions that open another screen set
     * intent and fall through to one startActivity at the end.
     */
    private void onButtonReleased(int x, int y) {
        cancelMessages();
        MapButton button = findButton(x, y);
        MapButton pressed = this.pressedButton;
        if (button != pressed) {
            this.pressedButton = null;
            invalidate();
            return;
        }
        // A disabled zoom button only clears the press.
        if (pressed == this.zoomInButton || pressed == this.zoomOutButton) {
            boolean zoomIn = this.pressedButton == this.zoomInButton;
            if (zoomIn ? this.zoomInEnabled : this.zoomOutEnabled) {
                this.tourMap.playClickSound();
                this.pressedButton = null;
                zoomStep(zoomIn);
                return;
            }
            this.pressedButton = null;
            return;
        }
        Intent intent;
        if (pressed == this.searchButton) {
            this.tourMap.playClickSound();
            this.pressedButton = null;
            invalidate();
            try {
                intent = new Intent(this.tourMap, SearchActivity.class);
            } catch (Exception e) {
                return;
            }
        } else if (pressed == this.compassButton) {
            boolean wasFollowing = AppState.followGps;
            this.tourMap.playClickSound();
            this.pressedButton = null;
            invalidate();
            if (AppState.gpsOnMap) {
                AppState.gpsDisabled = false;
                recenter();
                if (wasFollowing) {
                    return;
                }
                // mapBitmap still holds the frame on screen, since redraw only wrote the pixel
                // buffer, so this copy fades out over the new map.
                this.snapshotBitmap = Bitmap.createBitmap(this.mapBitmap);
                return;
            }
            if (!AppState.followGps && AppState.mapAngle != 0.0d) {
                if (handler != null) {
                    handler.removeMessages(msgResetRotation);
                    handler.sendEmptyMessageDelayed(msgResetRotation, 0L);
                }
                return;
            }
            if (SettingsActivity.hasGpsPosition()) {
                this.tourMap.showToast(R.string.msg_outsidemaps);
                return;
            }
            this.tourMap.showToast(R.string.msg_nogpsposition);
            return;
        } else if (pressed == this.bottomRightButton) {
            this.tourMap.playClickSound();
            this.pressedButton = null;
            try {
                intent = new Intent(this.tourMap, SettingsActivity.class);
            } catch (Exception e) {
                return;
            }
        } else if (pressed == this.topLeftButton || pressed == this.midLeftButton || pressed == this.midBar) {
            this.tourMap.playClickSound();
            this.pressedButton = null;
            // show the next turn on the map
            if (this.nextTurnAngle >= 0.0d) {
                AppState.mapX = this.nextTurnX;
                AppState.mapY = this.nextTurnY;
                AppState.mapAngle = (int) this.nextTurnAngle;
                if (AppState.zoom > 3.0d) {
                    AppState.zoom = 3.0d;
                }
                AppState.followGps = false;
                AppState.mapDirty = true;
                AppState.resetFlatView = true;
                this.snapshotBitmap = Bitmap.createBitmap(this.mapBitmap);
                invalidate();
            }
            return;
        } else if (pressed == this.topBar) {
            this.tourMap.playClickSound();
            this.pressedButton = null;
            double overviewZoom = TMEngine.GetRouteOverview(TMEngine.geoPoint);
            if (!(overviewZoom >= 0.0d)) {
                return;
            }
            AppState.mapX = TMEngine.geoPoint[0];
            AppState.mapY = TMEngine.geoPoint[1];
            AppState.mapAngle = 0.0d;
            AppState.zoom = overviewZoom;
            AppState.followGps = false;
            TMEngine.GetZoomIndexLimits(TMEngine.zoomLimits);
            // If the overview needs more than the largest zoom index, the map centres on the GPS
            // position at that index instead.
            if (overviewZoom > TMEngine.zoomLimits[1]) {
                AppState.mapX = AppState.offsetX;
                AppState.mapY = AppState.offsetY;
                AppState.zoom = TMEngine.zoomLimits[1];
            }
            clampZoom();
            // A 3D view is flattened for the overview and marked temporary, so enableFollow or
            // resetFlatView restore it.
            if (!AppState.flatView && AppState.viewMode != 0) {
                AppState.flatViewTemporary = !AppState.flatView;
                AppState.flatView = true;
            }
            redraw();
            invalidate();
            this.snapshotBitmap = Bitmap.createBitmap(this.mapBitmap);
            return;
        } else if (pressed == this.topDelim) {
            this.tourMap.playClickSound();
            this.pressedButton = null;
            AppState.navigating ^= true;
            updateGps();
            SettingsActivity.saveSettings();
            redraw();
            invalidate();
            return;
        } else if (pressed == this.bottomLeftButton) {
            this.tourMap.playClickSound();
            this.pressedButton = null;
            this.tourMap.showDialogById(R.string.trip_computer);
            return;
        } else if (pressed == this.bottomButton) {
            this.tourMap.playClickSound();
            this.pressedButton = null;
            if (!SettingsActivity.hasGpsPosition()) {
                this.tourMap.showToast(R.string.msg_nogpsposition);
                return;
            }
            if (AppState.gpsDisabled || AppState.gpsStatus == 0) {
                return;
            }
            if (AppState.gpsOnMap) {
                if (AppState.eventsCheckTime == 0L) {
                    return;
                }
                this.tourMap.showDialogById(R.string.dynamicevents_title);
                return;
            }
            try {
                intent = new Intent(this.tourMap, MapsActivity.class);
                MapsActivity.prepareUpdate();
            } catch (Exception e) {
                return;
            }
        } else {
            return;
        }
        // Start failures are ignored.
        try {
            this.tourMap.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the popup for the selected object: a rounded box above its screen point with a
     * pointer, the title line, up to four detail lines and a button line. It also stores
     * infoPanelRect and infoButtonTop for touch handling, even when the box is not drawn.
     */
    private void drawRoutePanel(Canvas canvas) {
        if (AppState.infoLines == null) {
            return;
        }
        int titleTextSize = scaleDp((int) (this.bottomButton.height * 1.1d));
        int lineTextSize = (int) (0.9d * titleTextSize);
        int detailTextSize = (int) (titleTextSize * 0.6d);
        int pad = (int) (this.density * 5.333333333333333d);
        int markSize = (int) (this.bottomButton.height * 0.6d);
        this.paint.setColor(this.textColor);
        this.paint.setTextScaleX(textScaleMax);
        String routeText = this.tourMap.getString(R.string.btn_route);
        String buttonText = !AppState.gpsOnMap ? this.tourMap.getString(R.string.btn_start) : routeText;
        this.paint.setTextSize(titleTextSize);
        this.paint.getTextBounds(buttonText, 0, buttonText.length(), this.textBounds);
        int panelWidth = this.textBounds.width();
        this.paint.setTextSize(lineTextSize);
        int detailWidth = -1;
        int lineCount = 1;
        // Width is the widest of the button text, the first line and the detail lines, each
        // measured after fitting to the screen; the first line uses the line size, later ones the
        // detail size, and at most five lines are measured.
        for (String line : AppState.infoLines) {
            fitText(line, this.mapWidth - pad * 4);
            int lineWidth = this.textBounds.width();
            if (panelWidth < lineWidth) {
                panelWidth = lineWidth;
            }
            this.paint.setTextSize(detailTextSize);
            if (detailWidth == -1) {
                detailWidth = 0;
            } else if (detailWidth < lineWidth) {
                detailWidth = lineWidth;
            }
            lineCount++;
            if (lineCount > maxInfoLines) {
                break;
            }
        }
        // With several lines, half a mark's width is left beside the widest detail line for the
        // triangle.
        if (AppState.infoLines.length > 1) {
            int markedWidth = detailWidth + markSize / 2;
            if (panelWidth < markedWidth) {
                panelWidth = markedWidth;
            }
        }
        int shownLines = AppState.infoLines.length;
        // Over five lines, five are shown minus any trailing blank ones, and "..." marks the rest.
        if (shownLines > maxInfoLines) {
            for (shownLines = maxInfoLines; shownLines > 1 && AppState.infoLines[shownLines - 1].trim().equals(""); shownLines--) {
            }
        }
        // E.g. a 100 px bottom bar and 3 shown lines give 210 + 124 = 334 px; a single line adds
        // 15.
        int panelHeight = (int) (this.bottomButton.height * 2.1d) + (int) (this.bottomButton.height * (shownLines - 1) * 0.62d);
        if (AppState.infoLines.length == 1) {
            panelHeight += (int) (this.bottomButton.height * 0.15d);
        }
        geoToDevice(AppState.infoX, AppState.infoY, TMEngine.screenPoint);
        // Unshifted, the box is centred on the object and ends two paddings above it.
        int halfWidth = panelWidth / 2;
        int left = TMEngine.screenPoint[0] - halfWidth - pad;
        int top = TMEngine.screenPoint[1] - panelHeight - pad * 2;
        int edge = pad / 2;
        // keep the panel on screen while the pointer stays at the object
        int shift;
        // A left overflow shifts right by at most half the width minus a padding, so the pointer
        // stays under the box; e.g. left -30 with padding 8 shifts by 34.
        if (left < edge) {
            shift = edge - left;
            if (shift > halfWidth - pad) {
                shift = halfWidth - pad;
            }
        } else {
            shift = 0;
        }
        // A right overflow shifts left, but by no more than half the width minus three paddings.
        if (left + panelWidth + pad * 2 >= this.mapWidth - edge) {
            int rightShift = this.mapWidth - edge - left - panelWidth - pad * 2;
            shift = pad * 3 - halfWidth;
            if (rightShift >= shift) {
                shift = rightShift;
            }
        }
        int panelLeft = left + shift;
        int panelRight = panelLeft + panelWidth + pad * 2;
        int panelBottom = top + panelHeight;
        // The stored rectangle includes the pointer area below the box.
        this.infoPanelRect.set(panelLeft, top, panelRight, panelBottom + pad * 2);
        // Nothing is drawn when the rectangle does not reach the map below the sky band.
        if (!isInRoutePanel()) {
            return;
        }
        // During a fade both use panelAlpha; otherwise the fill is 192 and the text opaque.
        int fillAlpha = AppState.infoFade != 0 ? this.panelAlpha : maxPanelAlpha;
        int textAlpha = AppState.infoFade != 0 ? this.panelAlpha : 255;
        // Near the 3D sky line the panel fades with its visible depth; e.g. a 32 px fade band and
        // a bottom 16 px below the sky halve both alphas.
        if (getSkyHeight() > 0) {
            int fadeHeight = (int) (this.density * panelFadeHeight);
            if (fadeHeight > 0 && this.infoPanelRect.bottom < getSkyHeight() + fadeHeight) {
                int visible = this.infoPanelRect.bottom - getSkyHeight();
                fillAlpha = fillAlpha * visible / fadeHeight;
                textAlpha = textAlpha * visible / fadeHeight;
            }
        }
        // During a snapshot crossfade the panel fades in from 0 over 300 ms.
        if (AppState.infoFade == 0 && this.snapshotTime > 0L) {
            fillAlpha = (int) ((SystemClock.uptimeMillis() - this.snapshotTime) * 255L / transitionDuration);
            if (fillAlpha > 255) {
                fillAlpha = 255;
            }
            textAlpha = fillAlpha;
        }
        int alpha = fillAlpha > maxPanelAlpha ? maxPanelAlpha : fillAlpha;
        this.paint.setColor(this.panelColor);
        this.paint.setAlpha(alpha);
        this.rectF.set(panelLeft, top, panelRight, panelBottom);
        float radius = pad * 3 / 2;
        canvas.drawRoundRect(this.rectF, radius, radius, this.paint);
        this.path.reset();
        // arrowX is the object's x minus one padding; the pointer tip lands at the object's x, 7/3
        // paddings below the box.
        int arrowX = panelLeft - shift + halfWidth;
        float baseY = panelBottom;
        float arrowLeft = arrowX + pad;
        this.path.moveTo(arrowLeft, baseY);
        float nearY = pad * 2 / 3 + panelBottom;
        int curve = pad * 4 / 3;
        float farY = curve + panelBottom;
        this.path.cubicTo(pad * 11 / 6 + arrowX, nearY, arrowX + curve, farY, arrowLeft, panelBottom + pad * 7 / 3);
        this.path.cubicTo(pad * 17 / 6 + arrowX, farY, pad * 18 / 6 + arrowX, nearY, pad * 10 / 3 + arrowX, baseY);
        this.path.lineTo(arrowX - pad, baseY);
        canvas.drawPath(this.path, this.paint);
        // Taps at or below this divider act on the button line.
        this.infoButtonTop = panelBottom - (int) (this.bottomButton.height * 1.2d);
        this.paint.setStyle(Paint.Style.FILL);
        // textAlpha goes into the top byte of the colours; e.g. 128 gives 0x80000000 plus the RGB.
        int alphaBits = textAlpha << 24;
        this.paint.setColor((this.delimColor & 0xffffff) + alphaBits);
        int lineLeft = panelLeft + pad;
        canvas.drawRect(lineLeft, this.infoButtonTop, lineLeft + panelWidth, this.infoButtonTop + (this.density < 1.0f ? 1 : (int) this.density), this.paint);
        this.paint.setAlpha(255);
        int textX = panelLeft + (pad - 1);
        this.paint.setColor((this.textColor & 0xffffff) + alphaBits);
        this.paint.setTextSize(lineTextSize);
        drawShadowText(canvas, AppState.infoLines[0], textX, top + lineTextSize, panelWidth, false, null);
        this.paint.setTextSize(titleTextSize);
        // The button text gets an outline only when fully opaque.
        drawShadowText(canvas, buttonText, textX, panelBottom - (int) (this.bottomButton.height * 0.4d), panelWidth, true, textAlpha < 255 ? null : Integer.valueOf(this.shadowColor));
        this.paint.setColor((this.delimColor & 0xffffff) + alphaBits);
        this.paint.setTextSize(detailTextSize);
        int firstLineY = top + (int) (this.bottomButton.height * 0.7d);
        int lineY = firstLineY;
        // Detail lines start 0.7 bar heights below the top and follow every 0.6 bar heights.
        for (int line = 1; line < shownLines; line++) {
            lineY += (int) (this.bottomButton.height * 0.6d);
            drawShadowText(canvas, AppState.infoLines[line], textX, lineY, panelWidth, false, null);
        }
        if (shownLines != AppState.infoLines.length) {
            drawShadowText(canvas, "...", textX, lineY + (int) (this.bottomButton.height * 0.225d), panelWidth, true, null);
        }
        // With several lines a small triangle is drawn at the right, midway between the first and
        // last detail line.
        if (shownLines > 1) {
            int size = markSize * 3 / 4;
            int markY = (lineY + firstLineY + size) / 2;
            int shiftY = size / 2;
            int markX = textX + panelWidth - shiftY + (int) (this.density * 4.0f);
            this.path.reset();
            this.path.moveTo(markX, markY);
            this.path.lineTo(markX, markY - shiftY);
            this.path.lineTo(markX + size * 2 / 5, markY - size / 4);
            this.path.lineTo(markX, markY);
            this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawPath(this.path, this.paint);
        }
    }

    /**
     * Fills the cutout strips with the bar colour: the top one only while a route bar is shown,
     * the bottom one always; drawn twice at night like the bar pieces.
     */
    private void drawFrames(Canvas canvas) {
        if (this.topInset > 0 && (AppState.routeActive || this.slideOut)) {
            this.paint.setColor(this.barColor);
            this.paint.setStrokeWidth(0.0f);
            canvas.drawRect(0.0f, 0.0f, this.mapWidth, this.topInset, this.paint);
            if (AppState.nightMode) {
                canvas.drawRect(0.0f, 0.0f, this.mapWidth, this.topInset, this.paint);
            }
        }
        if (this.bottomInset > 0) {
            this.paint.setColor(this.barColor);
            this.paint.setStrokeWidth(0.0f);
            canvas.drawRect(0.0f, this.mapHeight - this.bottomInset, this.mapWidth, this.mapHeight, this.paint);
            if (AppState.nightMode) {
                canvas.drawRect(0.0f, this.mapHeight - this.bottomInset, this.mapWidth, this.mapHeight, this.paint);
            }
        }
    }

    /**
     * Speed limit in km/h for comparing with AppState.speed; imperial limits are converted, e.g.
     * 30 gives 48.28.
     */
    private double speedLimitKmh() {
        return AppState.metricUnits ? AppState.speedLimit : AppState.speedLimit * 1.609344d;
    }

    /**
     * Colours are read from the engine every frame, so a scheme change shows at once; panel and
     * outline share one colour.
     */
    private void loadColors() {
        this.panelColor = TMEngine.GetColor("TEXTOLCOLOR");
        this.textColor = TMEngine.GetColor("TEXTCOLOR");
        this.shadowColor = TMEngine.GetColor("TEXTOLCOLOR");
        this.delimColor = TMEngine.GetColor("FRAMEDELIMCOLOR");
    }

    /**
     * Measures display cutouts once after insets change and widens the corner pieces to cover
     * them. Sizes are reset and the corner bitmaps reloaded first, so a second run does not widen
     * them again. Only API 28 and later in full-screen mode measures anything; errors are ignored.
     */
    private void refreshLayout() {
        try {
            if (!this.layoutPending) {
                return;
            }
            this.layoutPending = false;
            if (!SettingsActivity.isSdkAtLeast28()) {
                return;
            }
            this.topInset = 0;
            this.bottomInset = 0;
            this.leftInset = 0;
            this.topRightWidth = 0;
            this.topRightBottom = 0;
            this.leftMidWidth = 0;
            this.rightMidWidth = 0;
            this.bottomLeftWidth = 0;
            this.bottomRightWidth = 0;
            this.topLeftButton.reloadIfNeeded();
            this.midLeftButton.reloadIfNeeded();
            this.bottomLeftButton.reloadIfNeeded();
            this.bottomRightButton.reloadIfNeeded();
            if (!AppState.fullScreenActive) {
                return;
            }
            List<Rect> insetRects = OverlayRects.getRects(this);
            if (insetRects != null && insetRects.size() > 0) {
                for (Rect insetRect : insetRects) {
                    // A rect counts as a top or bottom band when it touches neither side or spans
                    // over a third of the width.
                    if (insetRect.left > 0 && insetRect.right < this.mapWidth - 1 || insetRect.right - insetRect.left > this.mapWidth / 3) {
                        if (insetRect.top == 0) {
                            this.topInset = insetRect.bottom;
                        }
                        if (insetRect.bottom >= this.mapHeight) {
                            this.bottomInset = insetRect.bottom - insetRect.top;
                        }
                    }
                    // Rects touching a corner or side give the widths of corner and side cutouts;
                    // later rects override earlier ones.
                    if (insetRect.top == 0 && insetRect.left == 0) {
                        this.leftInset = insetRect.right;
                    }
                    if (insetRect.top == 0 && insetRect.right >= this.mapWidth) {
                        this.topRightWidth = insetRect.right - insetRect.left;
                        // The signs start a little below the top-right cutout, by dpi/60, e.g. 8
                        // px at 480 dpi.
                        this.topRightBottom = insetRect.bottom + AppState.screenDpi / cutoutMarginDivisor;
                    }
                    if (insetRect.top > 0 && insetRect.bottom < this.mapHeight && insetRect.left == 0) {
                        this.leftMidWidth = insetRect.right;
                    }
                    if (insetRect.top > 0 && insetRect.bottom < this.mapHeight && insetRect.right >= this.mapWidth) {
                        this.rightMidWidth = insetRect.right - insetRect.left;
                    }
                    if (insetRect.bottom >= this.mapHeight && insetRect.left == 0) {
                        this.bottomLeftWidth = insetRect.right;
                    }
                    if (insetRect.bottom >= this.mapHeight && insetRect.right >= this.mapWidth) {
                        this.bottomRightWidth = insetRect.right - insetRect.left;
                    }
                }
                // Corner pieces get wider by the cutout width by repeating the column at the
                // cutout side, so their content moves clear of it.
                if (this.leftInset > 0) {
                    this.topLeftButton.baseBitmap = extendBitmap(this.topLeftButton.baseBitmap, this.leftInset, false);
                    this.topLeftButton.width += this.leftInset;
                    this.midLeftButton.baseBitmap = extendBitmap(this.midLeftButton.baseBitmap, this.leftInset, false);
                    this.midLeftButton.width += this.leftInset;
                }
                if (this.bottomLeftWidth > 0) {
                    this.bottomLeftButton.baseBitmap = extendBitmap(this.bottomLeftButton.baseBitmap, this.bottomLeftWidth, false);
                    this.bottomLeftButton.width += this.bottomLeftWidth;
                }
                if (this.bottomRightWidth > 0) {
                    this.bottomRightButton.baseBitmap = extendBitmap(this.bottomRightButton.baseBitmap, this.bottomRightWidth, true);
                    this.bottomRightButton.width += this.bottomRightWidth;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs deferred work from onDraw and on msgPending: route requests, download results, data
     * reloads, dialogs and the timed jam and event checks. Skipped entirely while a route is
     * calculating.
     */
    private void processPending() {
        if (isRouting()) {
            return;
        }
        if (AppState.routeRequested) {
            // No pending destination means a reroute to the current one; it is silent unless it is
            // a user route or ten reroutes have failed.
            if (AppState.pendingDestX == 0.0d || AppState.pendingDestY == 0.0d) {
                if (!AppState.userRoute && AppState.rerouteFailures < 10) {
                    AppState.silentReroute = true;
                }
                TMEngine.CancelClearRoute(!AppState.silentReroute);
                calculateRoute();
                AppState.routeRequested = false;
                return;
            }
            AppState.destX = AppState.pendingDestX;
            AppState.destY = AppState.pendingDestY;
            AppState.pendingDestX = 0.0d;
            AppState.pendingDestY = 0.0d;
            // If the route is not confirmed now, the destination goes back to pending and
            // routeRequested stays set, so the next call asks again.
            if (this.tourMap.confirmRoute()) {
                AppState.routeRequested = false;
            } else {
                AppState.pendingDestX = AppState.destX;
                AppState.pendingDestY = AppState.destY;
                AppState.destX = 0.0d;
                AppState.destY = 0.0d;
            }
        }
        // A finished download starts action 2 unless recalcOnDeviation is set, in which case the
        // download error dialog shows; both flags are cleared.
        if (AppState.downloadFinished) {
            if (!AppState.recalcOnDeviation) {
                ActionActivity.start(this.tourMap, 2);
                invalidate();
            } else {
                this.tourMap.showDialogById(R.string.msg_downloaderror);
            }
            AppState.downloadFinished = false;
            AppState.recalcOnDeviation = false;
        }
        if (AppState.reloadObjects) {
            TMEngine.LoadObjects(MapDataManager.getObjectsFileName());
            invalidate();
            AppState.reloadObjects = false;
        }
        // The file under the viaName prefix replaces the one under the routeTo prefix.
        if (AppState.mapsPolyUpdated) {
            File downloadedPoly = new File(AppState.viaName + "MapsPoly.dat");
            if (downloadedPoly.exists()) {
                File mapsPoly = new File(AppState.routeTo + "MapsPoly.dat");
                if (mapsPoly.exists()) {
                    mapsPoly.delete();
                }
                downloadedPoly.renameTo(mapsPoly);
            }
            AppState.mapsPolyUpdated = false;
        }
        if (AppState.reloadTextInfo) {
            MapDataManager.loadTextInfo(false);
            invalidate();
            AppState.reloadTextInfo = false;
        }
        // The flag is cleared only once the dialog actually shows.
        if (AppState.messagePending && this.tourMap.showDialogById(R.string.msg_message)) {
            AppState.messagePending = false;
        }
        if (AppState.mapListLoaded) {
            AppState.mapsUpdateAvailable = MapsActivity.hasUpdates(ActionActivity.mapList);
            AppState.mapListLoaded = false;
            ActionActivity.mapList = null;
        }
        // The dialog is requested on every call while this flag stays set.
        if (AppState.mapsUpdateAvailable) {
            this.tourMap.showMapsUpdateDialog();
        }
        // When a check time has passed, the next is set to now plus the interval in minutes and
        // saved first; then the online action starts, or without network the engine's move data is
        // read by asking for the count with null and then filling an array of that size.
        if (AppState.jamsCheckTime != 0L) {
            Calendar now = GregorianCalendar.getInstance();
            if (now.getTimeInMillis() > AppState.jamsCheckTime) {
                now.add(Calendar.MINUTE, AppState.moveDataInterval);
                AppState.jamsCheckTime = now.getTimeInMillis();
                SettingsActivity.saveSettings();
                if (RemoteLoader.hasNetwork(this.tourMap)) {
                    ActionActivity.start(this.tourMap, 12);
                } else {
                    int count = TMEngine.GetMoveData(null);
                    if (count > 0) {
                        TMEngine.GetMoveData(new int[count]);
                    }
                }
            }
        }
        if (AppState.eventsCheckTime != 0L) {
            Calendar now = GregorianCalendar.getInstance();
            if (now.getTimeInMillis() > AppState.eventsCheckTime) {
                now.add(Calendar.MINUTE, AppState.eventsInterval);
                AppState.eventsCheckTime = now.getTimeInMillis();
                SettingsActivity.saveSettings();
                if (RemoteLoader.hasNetwork(this.tourMap)) {
                    ActionActivity.start(this.tourMap, 14);
                    // With network an event check also starts action 11 when jams are not checked
                    // on their own and the route counter allows.
                    if (AppState.jamsCheckTime == 0L && SettingsActivity.isRouteCounterAboveThreshold()) {
                        ActionActivity.start(this.tourMap, 11);
                    }
                } else if (AppState.jamsCheckTime == 0L) {
                    int count = TMEngine.GetMoveData(null);
                    if (count > 0) {
                        TMEngine.GetMoveData(new int[count]);
                    }
                }
            }
        }
        // Loaded-data flags are cleared before parsing, so a failed parse is not retried.
        if (AppState.jamsLoaded) {
            AppState.jamsLoaded = false;
            if (JamsDataLoader.parseJamsData(null)) {
                AppState.mapDirty = true;
                invalidate();
            }
        }
        if (AppState.eventsLoaded) {
            AppState.eventsLoaded = false;
            // A danger event at an object with a name but no city opens the events dialog;
            // otherwise action 13 starts.
            if (AppState.lastObjectCity == null && AppState.lastObjectName != null && DynamicEvents.isDanger(AppState.lastObjectName)) {
                this.tourMap.showDialogById(R.string.dynamicevents_msg);
            } else {
                ActionActivity.start(this.tourMap, 13);
            }
        }
        if (AppState.eventsRefresh) {
            AppState.eventsRefresh = false;
            if (DynamicEvents.refreshEvents(true)) {
                AppState.mapDirty = true;
                invalidate();
            }
        }
    }

    /**
     * Advances one animation frame and returns whether another frame is needed. Snapshot fade and
     * bar slide each hold everything else for 300 ms; after them come rotation, panel fade, and
     * one of fling, zoom target or zoom hold, in that order.
     */
    private boolean animateStep() {
        boolean animating = true;
        if ((this.pendingActions & pendingSnapshot) == pendingSnapshot) {
            this.snapshotBitmap = Bitmap.createBitmap(this.mapBitmap);
            // Decrementing clears bit 1, which the check found set. The copy is of the frame still
            // on screen, since this frame's pixels are not copied yet.
            this.pendingActions--;
        }
        if (this.snapshotTime > 0L) {
            if (SystemClock.uptimeMillis() - this.snapshotTime <= transitionDuration) {
                return true;
            }
            this.snapshotBitmap = null;
            this.snapshotTime = 0L;
        }
        if (this.slideTime > 0L) {
            if (SystemClock.uptimeMillis() - this.slideTime <= transitionDuration) {
                return true;
            }
            this.slideOut = false;
            this.slideTime = 0L;
        }
        if (this.rotateSpeed != 0.0d) {
            AppState.mapDirty = true;
            // Rotation stops once the remaining angle is under one step; e.g. 90 degrees at -12
            // per frame reaches 6 after seven frames and snaps to 0.
            if (Math.abs(AppState.mapAngle % 360.0d) < Math.abs(this.rotateSpeed)) {
                AppState.mapAngle = 0.0d;
                this.rotateSpeed = 0.0d;
            } else {
                AppState.mapAngle += this.rotateSpeed;
            }
            // Keeps animating while rotation or a panel fade is pending.
            return this.rotateSpeed != 0.0d | AppState.infoFade != 0;
        }
        if (AppState.infoFade != 0) {
            // Fade-in starts at 20 and rises 4/3 per elapsed ms, reaching 192 in about 130 ms.
            if (AppState.infoFade > 0) {
                if (this.panelAlpha == Integer.MAX_VALUE) {
                    this.panelAlpha = minPanelAlpha;
                    this.panelTime = SystemClock.uptimeMillis();
                } else {
                    int step = (int) ((SystemClock.uptimeMillis() - this.panelTime) * 4L / 3L);
                    this.panelTime = SystemClock.uptimeMillis();
                    this.panelAlpha += step;
                }
                if (this.panelAlpha >= maxPanelAlpha) {
                    this.panelAlpha = Integer.MAX_VALUE;
                    AppState.infoFade = 0;
                    this.savedInfoLines = null;
                    // A finished fade ends the crossfade of the old panel; animation continues
                    // only for a fling.
                    return this.flingSteps > 0;
                }
            } else {
                // Fade-out starts at 192 and falls 2 per ms, taking about 86 ms; at the end the
                // search state is reset.
                if (this.panelAlpha == Integer.MAX_VALUE) {
                    this.panelAlpha = maxPanelAlpha;
                    this.panelTime = SystemClock.uptimeMillis();
                } else {
                    int step = (int) ((SystemClock.uptimeMillis() - this.panelTime) * 2L);
                    this.panelTime = SystemClock.uptimeMillis();
                    this.panelAlpha -= step;
                }
                if (this.panelAlpha <= minPanelAlpha) {
                    SearchActivity.resetState();
                    this.panelAlpha = Integer.MAX_VALUE;
                    AppState.infoFade = 0;
                    this.savedInfoLines = null;
                    if (this.flingSteps <= 0) {
                        animating = false;
                    }
                }
            }
            return animating;
        }
        if (this.flingSteps > 0) {
            AppState.mapDirty = true;
            AppState.mapX += this.flingDx;
            AppState.mapY += this.flingDy;
            // Each frame moves by the step, then the step shrinks by a sixth; e.g. 60 units go 60,
            // 50, 41.7.
            this.flingDx -= this.flingDx / 6.0d;
            this.flingDy -= this.flingDy / 6.0d;
            // A slow frame of 250 ms or more ends the fling at this frame.
            if (this.mapDrawDuration + this.frameDrawDuration >= maxFrameDuration) {
                this.flingSteps = 1;
            }
            this.flingSteps--;
            if (this.flingSteps > 0) {
                return true;
            }
            this.flingDx = 0.0d;
            this.flingDy = 0.0d;
        } else if (this.zoomTarget > 0) {
            AppState.mapDirty = true;
            // Zoom advances by frame time over the rate each frame; e.g. 50 ms frames give 0.2 per
            // frame, five frames per index, or 0.1 while following.
            double rate = AppState.followGps ? followZoomAnimationRate : zoomAnimationRate;
            double frameTime = this.mapDrawDuration + this.frameDrawDuration;
            if (this.zoomTarget > AppState.zoom) {
                AppState.zoom += frameTime / rate;
                if (this.zoomTarget > AppState.zoom) {
                    return true;
                }
            } else if (this.zoomTarget < AppState.zoom) {
                AppState.zoom -= frameTime / rate;
                if (this.zoomTarget < AppState.zoom) {
                    return true;
                }
            }
            AppState.zoom = this.zoomTarget;
            this.zoomTarget = 0;
        } else if (this.zoomDirection != 0) {
            AppState.mapDirty = true;
            // Held zoom changes by elapsed ms over 400, at most 1.5 per frame; e.g. 100 ms gives
            // 0.25.
            double step = (double) ((SystemClock.uptimeMillis() - this.zoomTime) * this.zoomDirection) / zoomHoldRate;
            if (step > maxZoomHoldStep) {
                step = maxZoomHoldStep;
            } else if (step < -maxZoomHoldStep) {
                step = -maxZoomHoldStep;
            }
            AppState.zoom += step;
            this.zoomTime = SystemClock.uptimeMillis();
            double requestedZoom = AppState.zoom;
            clampZoom();
            // When the clamp changes the value the limit is reached and holding stops.
            if (AppState.zoom != requestedZoom) {
                this.zoomDirection = 0;
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Starts clocks for transitions queued since the last frame and reports whether any started:
     * the snapshot fade once a snapshot exists, and the slide-in or slide-out flags, which are
     * consumed.
     */
    private boolean startTransitions() {
        boolean started;
        if (this.snapshotBitmap != null && this.snapshotTime == 0L) {
            this.snapshotTime = SystemClock.uptimeMillis();
            started = true;
        } else {
            started = false;
        }
        if ((this.pendingActions & pendingSlideIn) == pendingSlideIn) {
            this.slideTime = SystemClock.uptimeMillis();
            this.pendingActions -= pendingSlideIn;
            started = true;
        }
        if ((this.pendingActions & pendingSlideOut) == pendingSlideOut) {
            this.slideTime = SystemClock.uptimeMillis();
            this.pendingActions -= pendingSlideOut;
            this.slideOut = true;
            started = true;
        }
        return started;
    }

    /**
     * Updates the zoom buttons' enabled state from the raw zoom, then clamps it into the engine's
     * index range; limit 0 is the zoom-in end, limit 1 the zoom-out end.
     */
    private void clampZoom() {
        TMEngine.GetZoomIndexLimits(TMEngine.zoomLimits);
        this.zoomInEnabled = AppState.zoom > TMEngine.zoomLimits[0];
        this.zoomOutEnabled = AppState.zoom < TMEngine.zoomLimits[1];
        if (AppState.zoom < TMEngine.zoomLimits[0]) {
            AppState.zoom = TMEngine.zoomLimits[0];
        }
        if (AppState.zoom > TMEngine.zoomLimits[1]) {
            AppState.zoom = TMEngine.zoomLimits[1];
        }
    }

    /**
     * Selects the maps entry matching the engine's visible map, when the engine reports one and it
     * is found.
     */
    private void updateVisibleMap() {
        if (TMEngine.GetVisibleMapInfo(TMEngine.visibleMapInfo)) {
            MapEntry visibleMap = MapsActivity.findMap(TMEngine.visibleMapInfo);
            if (visibleMap != null) {
                MapsActivity.selectMap(visibleMap);
            }
        }
    }

    /**
     * With automatic night on and a fix known, switches colour schemes when night, taken as the
     * engine's interval for the position lying between -98 and -2 exclusive, differs from the
     * current mode; nothing changes without a night scheme.
     */
    private void updateDayNight() {
        if (AppState.autoNight && SettingsActivity.hasGpsPosition()) {
            int interval = TMEngine.GetDayNightTimeInterval(AppState.offsetX, AppState.offsetY);
            boolean isNight = false;
            if (interval > -98 && interval < -2) {
                isNight = true;
            }
            if (isNight != AppState.nightMode) {
                int nightScheme = MapDataManager.getNightColorIndex();
                if (nightScheme != -1) {
                    if (isNight) {
                        MapDataManager.applyColorScheme(nightScheme);
                    }
                    // Leaving night restores the selected scheme unless it is the night one.
                    if (!isNight && nightScheme != AppState.selectedSegment) {
                        MapDataManager.applyColorScheme(AppState.selectedSegment);
                    }
                }
            }
        }
    }

    /**
     * Renders the map into the pixel buffer with the engine; the bitmap is updated later in
     * onDraw. Skipped while routing or without a buffer.
     */
    private void redraw() {
        if (!isRouting() && this.pixelBuffer != null) {
            if (!this.redrawRequested) {
                this.mapDrawStart = SystemClock.uptimeMillis();
            }
            // Markers are cleared with index -1, then re-added for each cached object up to the
            // first empty name, at most 50.
            TMEngine.AddMapMarker(-1, 0.0d, 0.0d);
            for (int i = 0; i < 50 && AppState.objectCache[i].name.length() != 0; i++) {
                TMEngine.AddMapMarker(i, AppState.recentPositions[i].latitude, AppState.recentPositions[i].longitude);
            }
            updateVisibleMap();
            // Browsing pushes the map position to the engine; following lets the engine place the
            // map, and the centre is read back after drawing.
            if (!AppState.followGps) {
                MapsActivity.hasMapAt(AppState.mapX, AppState.mapY);
                TMEngine.SetMapPosition(AppState.mapX, AppState.mapY, AppState.mapAngle);
                AppState.previousSegment = MapsActivity.findMapAt(AppState.offsetX, AppState.offsetY);
                if (AppState.previousSegment != null) {
                    AppState.gpsOnMap = true;
                }
            } else {
                AppState.gpsOnMap = MapsActivity.hasMapAt(AppState.offsetX, AppState.offsetY);
                AppState.previousSegment = AppState.followedMap;
            }
            updateDayNight();
            // Quick mode 1 replaces the view flags during rotation or a fling, during zoom
            // animation or zoom hold when browsing, and during a drag until 16 frames pass without
            // a redraw.
            int modeFlags = AppState.viewMode == 1 ? 2 : 4;
            int flags = AppState.viewMode != 0 && AppState.followGps ? modeFlags : 0;
            if (this.rotateSpeed != 0.0d || this.flingSteps > 0 || this.zoomTarget > 0 && !AppState.followGps) {
                flags = 1;
            }
            if (this.zoomDirection != 0 && !AppState.followGps) {
                flags = 1;
            }
            if (this.fastDraw && this.touchFrames <= fastDrawFrames) {
                flags = 1;
            }
            this.touchFrames = 0L;
            if (AppState.pitch < minPitch) {
                AppState.pitch = minPitch;
            }
            if (AppState.pitch > maxPitch) {
                AppState.pitch = maxPitch;
            }
            TMEngine.Set3DPitch(AppState.pitch);
            // A browsed 3D view adds 0x2000, with quick mode mapped to 5.
            if (!AppState.followGps && !AppState.flatView && AppState.viewMode != 0) {
                flags = (flags == 1 ? 5 : modeFlags) | 0x2000;
            }
            if (AppState.followGps && AppState.viewMode == 0 && AppState.showDebug) {
                AppState.mapAngle = 0.0d;
                flags |= 0x4000;
            }
            if (!this.useArgb) {
                flags |= 0x1000;
            }
            // The bottom margin passed to the engine is the bottom bar plus its inset.
            int drawFlags = this.redrawRequested ? flags | 0x8000 : flags;
            this.renderMode = TMEngine.DrawMap(this.pixelBuffer, this.mapWidth, this.mapHeight, drawFlags, this.bottomButton.height + this.bottomInset, AppState.zoom);
            if (AppState.followGps) {
                // The screen centre converted back gives the map position the engine chose.
                if (!AppState.flatView) {
                    deviceToGeo(this.mapWidth / 2, this.mapHeight / 2, TMEngine.geoPoint);
                } else {
                    TMEngine.Dev2Geo(this.mapWidth / 2, this.mapHeight / 2, TMEngine.geoPoint);
                }
                AppState.mapX = TMEngine.geoPoint[0];
                AppState.mapY = TMEngine.geoPoint[1];
            }
            // A requested redraw keeps the timing of the draw it follows.
            if (!this.redrawRequested) {
                this.mapDrawDuration = SystemClock.uptimeMillis() - this.mapDrawStart;
            }
        }
    }

    /**
     * Feeds the current fix to the engine and copies back status text, speed limit, camera and
     * event warnings, and with a route the distances, arrival time, voice prompts, reroute
     * requests and next-turn data. A scheduled extrapolation is cancelled first, since this fix
     * replaces it.
     */
    private void updateGps() {
        if (handler != null) {
            handler.removeMessages(msgExtrapolate);
        }
        if (isRouting()) {
            return;
        }
        double heading = TMEngine.SetGPSPosition(AppState.offsetX, AppState.offsetY, AppState.gpsAltitude, AppState.hasBearing, AppState.bearing, AppState.speed);
        if (!AppState.followGps) {
            TMEngine.SetMapPosition(AppState.mapX, AppState.mapY, AppState.mapAngle);
        }
        // While following, the map turns to the heading the engine returns, when non-negative.
        if (heading >= 0.0d && AppState.followGps) {
            AppState.mapAngle = heading;
        }
        // The first info line shows during 4 s of every 12 s, e.g. uptime 25000 gives 1000 and
        // shows it; otherwise the street line shows.
        boolean showFirstLine = SystemClock.uptimeMillis() % 12000L < 4000L;
        String[] parts = TMEngine.GetGPSInfo(TMEngine.intInfo, TMEngine.geoPoint).split("\n");
        String line1 = parts.length > 0 ? parts[0] : "";
        String line2 = parts.length > 1 ? parts[1] : "";
        AppState.statusText = line2;
        if (showFirstLine && line1.length() > 0) {
            AppState.statusText = line1;
        }
        if (showFirstLine) {
            AppState.statusText = SearchActivity.stripParenthetical(AppState.statusText);
        }
        AppState.statusText = MapDataManager.expandObjectTypes(AppState.statusText);
        AppState.currentStreet = line2;
        AppState.locationInfo = line1;
        AppState.speedLimit = TMEngine.intInfo[0];
        AppState.snappedX = TMEngine.geoPoint[0];
        AppState.snappedY = TMEngine.geoPoint[1];
        // Counts over-limit fixes upwards from 1, playing the sound at 1, and under-limit fixes
        // downwards from -1. An over-limit fix after one to five under-limit ones jumps to 2 with
        // no sound; after six or more it goes to 0, and the next over-limit fix plays again.
        if (AppState.carMode && speedLimitKmh() > minSpeedForLimit) {
            if (AppState.speed > speedLimitKmh() + SettingsActivity.getSpeedTolerance()) {
                if (AppState.overSpeedCount >= 0) {
                    AppState.overSpeedCount++;
                } else if (AppState.overSpeedCount > overSpeedResetLimit) {
                    AppState.overSpeedCount = overSpeedRestart;
                } else {
                    AppState.overSpeedCount = 0;
                }
                if (AppState.speedLimitSound && AppState.overSpeedCount == 1) {
                    this.tourMap.playSound("speedlimit");
                }
            } else {
                if (AppState.overSpeedCount > 0) {
                    AppState.overSpeedCount = 0;
                }
                AppState.overSpeedCount--;
            }
        }
        AppState.speedCamera = TMEngine.intInfo[1] != 0;
        // A camera warns once while present, above 20 km/h and above the limit; the flag clears
        // when the camera is gone.
        if (AppState.carMode && AppState.speedCamera && !AppState.speedCameraWarned && AppState.speed > 20.0d && speedLimitKmh() < AppState.speed) {
            if (AppState.speedCamSound) {
                this.tourMap.playSound("speedcam");
            }
            AppState.speedCameraWarned = true;
        }
        if (!AppState.speedCamera) {
            AppState.speedCameraWarned = false;
        }
        AppState.dynamicEvent = TMEngine.GetDynamicEvent();
        // An event other than a jam warns once above 10 km/h; the sound name joins "danger" and
        // the event code.
        if (AppState.carMode && AppState.dynamicEvent.length() != 0 && !AppState.dynamicEventWarned && AppState.speed > 10.0d && DynamicEvents.isNotJam(AppState.dynamicEvent)) {
            if (AppState.roadEventSound) {
                this.tourMap.playSound("danger" + AppState.dynamicEvent);
            }
            AppState.dynamicEventWarned = true;
        }
        if (AppState.dynamicEvent.length() == 0) {
            AppState.dynamicEventWarned = false;
        }
        String routeInfo = TMEngine.GetGPSRouteInfo(TMEngine.intInfo);
        // Bit 1 of the status word means a route is active and bit 2 a reroute request; the upper
        // four bits are the turn code.
        if ((TMEngine.intInfo[0] & 1) == 1) {
            String bigUnit = this.tourMap.getString(AppState.metricUnits ? R.string.id_km : R.string.id_mile);
            String smallUnit = this.tourMap.getString(AppState.metricUnits ? R.string.id_m : R.string.id_yard);
            AppState.routeActive = true;
            int turnDistance = AppState.metricUnits ? TMEngine.intInfo[1] : (int) (TMEngine.intInfo[1] / 1.609344d);
            int routeDistance = AppState.metricUnits ? TMEngine.intInfo[2] : (int) (TMEngine.intInfo[2] / 1.609344d);
            // Above the cutout distances show one decimal, e.g. 2345 m gives 2.3 km; below it they
            // round to 25 in a car or 5 on foot, e.g. 137 m gives 125 or 135. Imperial short
            // distances become yards, e.g. 500 m gives 545, shown as 550 in a car.
            int cutoff = AppState.metricUnits ? 1000 : 560;
            AppState.remainingDistance = TMEngine.intInfo[2];
            if (turnDistance > cutoff) {
                AppState.turnDistanceText = Integer.toString(turnDistance / 1000) + "." + Integer.toString(turnDistance / 100 % 10) + bigUnit;
            } else {
                if (!AppState.metricUnits) {
                    turnDistance = turnDistance * 1760 / 1000;
                }
                AppState.turnDistanceText = Integer.toString(!AppState.carMode ? (turnDistance + 2) / 5 * 5 : (turnDistance + 12) / 25 * 25) + smallUnit;
            }
            if (routeDistance > cutoff) {
                AppState.routeDistanceText = Integer.toString(routeDistance / 1000) + "." + Integer.toString(routeDistance / 100 % 10) + bigUnit;
            } else {
                if (!AppState.metricUnits) {
                    routeDistance = routeDistance * 1760 / 1000;
                }
                AppState.routeDistanceText = Integer.toString(!AppState.carMode ? (routeDistance + 2) / 5 * 5 : (routeDistance + 12) / 25 * 25) + smallUnit;
            }
            // Remaining minutes show as hours and minutes, e.g. 95 gives 01:35; while navigating
            // the clock time of arrival replaces it, and a negative value shows dashes.
            if (TMEngine.intInfo[3] >= 0) {
                AppState.arrivalText = String.format(AppState.systemLocale, "%02d", Integer.valueOf(TMEngine.intInfo[3] / 60)) + ":"
                        + String.format(AppState.systemLocale, "%02d", Integer.valueOf(TMEngine.intInfo[3] % 60));
                if (AppState.navigating) {
                    try {
                        Calendar eta = GregorianCalendar.getInstance();
                        eta.add(Calendar.MINUTE, TMEngine.intInfo[3]);
                        AppState.arrivalText = DateFormat.getTimeInstance(DateFormat.SHORT, AppState.systemLocale).format(eta.getTime());
                    } catch (Exception e) {
                    }
                }
            } else {
                AppState.arrivalText = "--:--";
            }
            // drop the waypoints that have been passed
            if (!AppState.routeRequested && AppState.pathCount != 0 && TMEngine.intInfo[4] <= AppState.pathCount) {
                for (int i = 0; i <= AppState.pathCount - TMEngine.intInfo[4]; i++) {
                    SettingsActivity.removeRoutePoint(0);
                }
            }
            // Prompts are spoken with text-to-speech when the selected language has it, else
            // played as sound clips; the street is left out when it matches the current street or
            // is an unexpanded key.
            if (routeInfo.length() > 0) {
                if (AppState.languageId != -1 && SettingsActivity.isTtsSupported() && AppState.selectedLanguage == AppState.languageId) {
                    MapEntry mapEntry = MapsActivity.getLoadedMap();
                    String mapName = mapEntry != null && mapEntry.name != null ? mapEntry.name : "";
                    String turnStreet = TMEngine.GetGPSNextTurnStreetName();
                    String spokenStreet = line2.equalsIgnoreCase(turnStreet) || turnStreet.startsWith("%") ? "" : turnStreet;
                    TextToSpeechHelper.speakRoute(this.tourMap, routeInfo.split(","), spokenStreet, mapName);
                } else {
                    this.tourMap.playSounds(routeInfo.split(","));
                }
            }
            this.turnCode = TMEngine.intInfo[0] & 0xf0;
            // Without earlier failures a reroute plays a sound and is requested at once; after
            // failures it is requested only every rerouteFailures signals, e.g. every third after
            // 3 failures.
            if ((TMEngine.intInfo[0] & 2) == 2) {
                if (AppState.rerouteFailures == 0) {
                    this.tourMap.playSound("reroute");
                } else {
                    AppState.rerouteCounter++;
                }
                if (AppState.rerouteFailures == 0 || AppState.rerouteCounter >= AppState.rerouteFailures) {
                    AppState.routeRequested = true;
                    invalidate();
                    AppState.rerouteCounter = 0;
                }
            }
            this.nextTurnAngle = TMEngine.GetGPSNextTurn(TMEngine.geoPoint, this.turnPixels, this.turnSign.width, this.turnSign.height);
            if (AppState.nightMode) {
                // darken the turn sign to 5/8 brightness
                for (int i = this.turnPixels.length - 1; i >= 0; i--) {
                    // Red and blue are scaled together under one mask and green alone, so no
                    // channel spills into another, and alpha is kept; e.g. 0xFFC08040 becomes
                    // 0xFF785028.
                    int[] pixels = this.turnPixels;
                    pixels[i] = ((pixels[i] & 0xff00ff) * 5 >> 3 & 0xff00ff) + ((pixels[i] & 0xff00) * 5 >> 3 & 0xff00)
                            + (pixels[i] & ~0xffffff);
                }
            }
            this.turnBitmap.setPixels(this.turnPixels, 0, this.turnSign.width, 0, 0, this.turnSign.width, this.turnSign.height);
            if (this.nextTurnAngle >= 0.0d) {
                this.nextTurnX = TMEngine.geoPoint[0];
                this.nextTurnY = TMEngine.geoPoint[1];
            }
            // Unnamed or unresolved streets show the no-name string, and the waypoint and finish
            // codes override the name.
            AppState.nextStreet = TMEngine.GetGPSNextTurnStreetName();
            if (AppState.nextStreet.startsWith("%")) {
                AppState.nextStreet = MapDataManager.objectTypeFromKey(AppState.nextStreet);
                if (AppState.nextStreet.startsWith("%")) {
                    AppState.nextStreet = "";
                }
            }
            if (AppState.nextStreet.length() == 0) {
                AppState.nextStreet = this.tourMap.getString(R.string.id_noname);
            }
            if (this.turnCode == 176) {
                AppState.nextStreet = this.tourMap.getString(R.string.id_waypoint);
            }
            if (this.turnCode == 192) {
                AppState.nextStreet = this.tourMap.getString(R.string.id_finish);
            }
        } else if (AppState.routeActive) {
            AppState.routeActive = false;
            if (!AppState.mapDirty) {
                this.pendingActions = pendingSlideOut;
            }
            if (AppState.jamsCheckTime != 0L) {
                AppState.jamsCheckTime = 1L;
            }
        }
    }

    /**
     * Sky band height in the 3D render, 0 otherwise.
     */
    private int getSkyHeight() {
        if (this.renderMode == 2) {
            return TMEngine.GetSkySize();
        }
        return 0;
    }

    /**
     * Sets routing before showing the progress dialog, so input and map rendering pause at once;
     * cancelling the dialog calls onCancel.
     */
    private void showRouteDialog() {
        this.routing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.tourMap);
        builder.setTitle("");
        builder.setView(LayoutInflater.from(this.tourMap).inflate(R.layout.routing, null));
        builder.setCancelable(true);
        builder.setOnCancelListener(this);
        this.routeDialog = builder.create();
        if (SettingsActivity.isImmersiveModeSupported()) {
            SystemUiHelper.showDialogImmersive(this, this.routeDialog);
        } else {
            this.routeDialog.show();
        }
    }

    /**
     * Starts a route from the GPS position through the waypoints to the destination on a worker
     * thread behind a cancellable progress dialog. When it ends, transitions are queued, the
     * dialog closes, a refresh is posted, and any error dialog is posted as a message code.
     */
    private void calculateRoute() {
        if (AppState.followGps || AppState.userRoute) {
            SearchActivity.resetState();
        }
        showRouteDialog();
        new Thread() {
            @Override
            public void run() {
                int options;
                if (AppState.carMode) {
                    // Car option bit 4 gives 64, bit 1 gives 8 and bit 2 gives 32; walking uses 1.
                    // Silent reroutes add 16, and 2 is added at 0.5 km/h or less, else 4.
                    options = (AppState.routeOptions & 4) == 4 ? 64 : 0;
                    if ((AppState.routeOptions & 1) == 1) {
                        options += 8;
                    }
                    if ((AppState.routeOptions & 2) == 2) {
                        options += 32;
                    }
                } else {
                    options = 1;
                }
                int flags = (AppState.silentReroute ? options + 16 : options) + (!(AppState.speed > 0.5d) ? 2 : 4);
                // The destination goes after the waypoints, so the path arrays need a free slot at
                // index pathCount.
                AppState.pathX[AppState.pathCount] = AppState.destX;
                AppState.pathY[AppState.pathCount] = AppState.destY;
                double result = TMEngine.CalculateRoute(AppState.offsetX, AppState.offsetY, AppState.pathX, AppState.pathY, AppState.pathCount + 1, 0.0d, flags);
                String missingMaps = "";
                // Result -3 collects the maps each leg needs, joined with semicolons, for the maps
                // screen.
                if (result == -3.0d) {
                    double lastX = AppState.offsetX;
                    double lastY = AppState.offsetY;
                    for (int i = 0; i < AppState.pathCount + 1; i++) {
                        String entry = TMEngine.GetMapsPolyList(lastX, lastY, AppState.pathX[i], AppState.pathY[i], 258);
                        if (entry.length() > 0) {
                            missingMaps = missingMaps + ";" + entry;
                        }
                        lastX = AppState.pathX[i];
                        lastY = AppState.pathY[i];
                    }
                    if (missingMaps.length() > 0) {
                        MapsActivity.setMissingMaps("!" + missingMaps);
                    }
                }
                int pending;
                // A successful user route resumes following and queues a snapshot fade, and a
                // slide-in is queued if no bar shows yet; the queue is applied only on success.
                if (result > 0.0d && AppState.userRoute) {
                    NavMapView.this.enableFollow();
                    NavMapView.this.followTime = 0L;
                    pending = pendingSnapshot;
                } else {
                    pending = 0;
                }
                if (!AppState.routeActive) {
                    pending += pendingSlideIn;
                }
                // routing is cleared before the refresh is posted, so the refresh can draw.
                NavMapView.this.routing = false;
                AppState.userRoute = false;
                if (result > 0.0d) {
                    NavMapView.this.pendingActions = pending;
                }
                NavMapView.this.dismissDialog();
                if (result < 0.0d && !AppState.silentReroute) {
                    TMEngine.CancelClearRoute(true);
                }
                AppState.mapDirty = true;
                if (handler != null) {
                    handler.sendEmptyMessage(msgRefresh);
                }
                // Result -4 and silent reroutes give no message; -1, -2 and -3 pick the error
                // text, and any failure clears the waypoints.
                if (result != -4.0d && !AppState.silentReroute) {
                    int message = 0;
                    if (result == -3.0d) {
                        message = missingMaps.length() > 0 ? R.string.msg_routefinderror_maps : R.string.msg_routefinderror;
                    }
                    if (result == -1.0d) {
                        message = AppState.gpsOnMap ? R.string.msg_routestarterror : R.string.msg_outsidemaps;
                    }
                    if (result == -2.0d) {
                        message = R.string.msg_routefinisherror;
                    }
                    if (message != 0 && handler != null) {
                        handler.sendEmptyMessage(message);
                    }
                    if (result < 0.0d) {
                        AppState.pathCount = 0;
                    }
                }
                // Silent failures count up; any other outcome resets the count that processPending
                // and updateGps use to slow reroutes.
                if (result < 0.0d && AppState.silentReroute) {
                    AppState.rerouteFailures++;
                } else {
                    AppState.rerouteFailures = 0;
                }
                AppState.silentReroute = false;
            }
        }.start();
    }

    /**
     * Following starts only when the GPS position is on a loaded map, and a temporarily flattened
     * 3D view is restored.
     */
    private void enableFollow() {
        if (!AppState.gpsOnMap) {
            return;
        }
        AppState.followGps = true;
        if (AppState.flatViewTemporary) {
            AppState.flatViewTemporary = false;
            AppState.flatView = false;
        }
    }

    /**
     * Follows GPS, refreshes route state, ends the manual-zoom pause, resets search and redraws.
     */
    private void recenter() {
        enableFollow();
        updateGps();
        this.followTime = 0L;
        SearchActivity.resetState();
        redraw();
        invalidate();
    }

    /**
     * Removes the long-press and extrapolation messages; demo, refresh, tick and dialog messages
     * stay queued.
     */
    private void cancelMessages() {
        if (handler != null) {
            handler.removeMessages(msgResetRotation);
            handler.removeMessages(msgVoiceSearch);
            handler.removeMessages(msgZoomHold);
            handler.removeMessages(msgExtrapolate);
        }
    }

    /**
     * Stops all messages and frees the bitmaps; afterwards the static handler is null, so later
     * posts from any instance are skipped.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        if (this.mapBitmap != null) {
            this.mapBitmap.recycle();
        }
        if (this.turnBitmap != null) {
            this.turnBitmap.recycle();
        }
        this.pixelBuffer = null;
        this.mapBitmap = null;
        this.turnPixels = null;
        this.turnBitmap = null;
        System.gc();
    }

    /**
     * Receives a fix with speed in m/s and, in the foreground, follows it with updateGps,
     * auto-zoom, redraw and scheduled extrapolation. In background mode only route state and
     * pending work are updated.
     */
    public void onLocationUpdate(double x, double y, double altitude, boolean hasBearing, double bearing, double speed, boolean unchanged, boolean checkJitter) {
        long now = SystemClock.uptimeMillis();
        // Converted to km/h and rounded once truncated later, e.g. 9.9 m/s gives 36.14, shown as
        // 36.
        double speedKmh = 3.6d * speed + 0.5d;
        // ignore small jitter while following when nothing else changed
        if (checkJitter && !unchanged && AppState.followGps && this.mapDrawStart + fixMergeWindow > now && (!hasBearing || (int) bearing == (int) AppState.bearing && (int) speedKmh == (int) AppState.speed)) {
            TMEngine.Geo2Dev(x, y, TMEngine.screenPoint);
            int screenX = TMEngine.screenPoint[0];
            int screenY = TMEngine.screenPoint[1];
            TMEngine.Geo2Dev(AppState.offsetX, AppState.offsetY, TMEngine.screenPoint);
            // Combined screen movement up to twice the density in pixels counts as none, e.g. 6 px
            // at density 3.
            if (Math.abs(TMEngine.screenPoint[0] - screenX) + Math.abs(TMEngine.screenPoint[1] - screenY) <= (int) (this.density * 2.0f)) {
                unchanged = true;
            }
        }
        JamsDataLoader.resetOnMove(x, y);
        AppState.offsetX = x;
        AppState.offsetY = y;
        AppState.gpsAltitude = altitude;
        AppState.hasBearing = hasBearing;
        if (hasBearing) {
            AppState.bearing = bearing;
        }
        AppState.speed = speedKmh;
        // Fixes while browsing mark the user active when the activity is not active.
        if (!AppState.followGps && !this.tourMap.isActive()) {
            SettingsActivity.setUserActive(true);
        }
        if (AppState.backgroundMode && !AppState.inForeground) {
            if (!isRouting()) {
                updateGps();
                if (handler != null) {
                    handler.sendEmptyMessage(msgPending);
                }
            }
            return;
        }
        if (!unchanged && !isRouting() && this.pixelBuffer != null) {
            long returnDelay = AppState.routeActive ? autoReturnRouteDelay : autoReturnDelay;
            // While browsing and moving above 5 km/h, follow resumes with a crossfade once more
            // than 150 s, or 30 s with a route, have passed since AppState.lastUpdateTime.
            if (!AppState.followGps && AppState.speed > minMovingSpeed && AppState.lastUpdateTime != 0L && SystemClock.uptimeMillis() - AppState.lastUpdateTime > returnDelay) {
                this.snapshotBitmap = Bitmap.createBitmap(this.mapBitmap);
                SearchActivity.resetState();
                SettingsActivity.setUserActive(false);
                enableFollow();
            }
            updateGps();
            // Auto-zoom animates like zoomStep and pauses for 30 s after a manual zoom.
            if (AppState.followGps && AppState.autoZoom && this.followTime + autoZoomPause < now) {
                double previousZoom = AppState.zoom;
                AppState.zoom = TMEngine.GetAutoZoomIndex(AppState.speed, AppState.zoom, AppState.viewMode != 0);
                int newIndex = (int) AppState.zoom;
                clampZoom();
                if (previousZoom != newIndex && newIndex == (int) AppState.zoom && this.mapDrawDuration + this.frameDrawDuration < maxFrameDuration) {
                    AppState.zoom = previousZoom;
                    this.zoomTarget = newIndex;
                }
            }
            // Browsing redraws at most once per 2.5 s of fixes.
            if (AppState.followGps || this.mapDrawStart + idleRedrawInterval < now) {
                redraw();
                invalidate();
                // Extrapolation is scheduled one frame time later, at least 40 ms, only with no
                // reroute request, zoom animation or crossfade pending, when moving with a bearing
                // and the previous fix is under 1.25 s old; frames over 250 ms skip it.
                if (!AppState.routeRequested && this.zoomTarget == 0 && this.snapshotTime == 0L && AppState.hasBearing && AppState.speed > minMovingSpeed && now - AppState.lastFixTime < 1250L) {
                    long delay = this.mapDrawDuration + this.frameDrawDuration;
                    if (delay < minExtrapolationDelay) {
                        delay = minExtrapolationDelay;
                    }
                    if (delay <= maxExtrapolationFrame && handler != null) {
                        handler.sendEmptyMessageDelayed(msgExtrapolate, delay);
                    }
                }
                AppState.lastFixTime = now;
            }
        }
    }

    /**
     * Handles posted message codes; refresh, rotation reset, zoom hold and due ticks end in
     * invalidate.
     */
    @Override
    public void onMessage(Message message) {
        // Demo fixes move in demoSteps steps from start to end, one per second at 19.44 m/s (70
        // km/h); e.g. step 250 is the midpoint, and the last step repeats.
        if (AppState.demoMode && message.what == msgDemo) {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(msgDemo, 1000L);
            }
            Location demoLocation = new Location("gps");
            demoLocation.setLatitude((double) this.demoStep * (demoEndLat - demoStartLat) / (double) this.demoSteps + demoStartLat);
            demoLocation.setLongitude((double) this.demoStep * (demoEndLon - demoStartLon) / (double) this.demoSteps + demoStartLon);
            demoLocation.setAltitude(0.0d);
            demoLocation.setBearing(0.0f);
            demoLocation.setSpeed(19.444445f);
            demoLocation.setTime(Calendar.getInstance().getTimeInMillis());
            this.tourMap.onLocationChanged(demoLocation);
            invalidate();
            if (this.demoStep < this.demoSteps) {
                this.demoStep++;
            }
            return;
        }
        if (message.what == msgRefresh) {
            redraw();
            // The speed is turned back into m/s so onLocationUpdate recomputes the same km/h.
            onLocationUpdate(AppState.offsetX, AppState.offsetY, AppState.gpsAltitude, AppState.hasBearing, AppState.bearing, (AppState.speed - 0.5d) / 3.6d, false, false);
        } else if (message.what == msgResetRotation) {
            this.tourMap.playClickSound();
            this.pressedButton = null;
            this.touchCancelled = true;
            AppState.followGps = false;
            // The angle is brought into (-180, 180] and turned back at 180 degrees per 750 ms,
            // e.g. 12 degrees a frame at 50 ms frames. touchCancelled keeps the release from also
            // acting.
            AppState.mapAngle %= 360.0d;
            if (AppState.mapAngle < 0.0d) {
                AppState.mapAngle += 360.0d;
            }
            if (AppState.mapAngle > 180.0d) {
                AppState.mapAngle -= 360.0d;
            }
            double direction = Math.signum(-AppState.mapAngle) * 180.0d;
            this.rotateSpeed = direction * (double) (this.mapDrawDuration + this.frameDrawDuration) / rotateDuration;
        } else if (message.what == msgVoiceSearch) {
            this.tourMap.playClickSound();
            this.pressedButton = null;
            this.touchCancelled = true;
            invalidate();
            try {
                Intent intent = new Intent(this.tourMap, SearchActivity.class);
                intent.putExtra("search", "voice");
                this.tourMap.startActivity(intent);
            } catch (Exception e) {
            }
            return;
        } else if (message.what == msgZoomHold) {
            // The press becomes a continuous zoom in animateStep; touchCancelled stops the release
            // from also zooming a step.
            this.zoomDirection = 0;
            if (this.pressedButton == this.zoomInButton) {
                this.zoomDirection = -1;
            } else if (this.pressedButton == this.zoomOutButton) {
                this.zoomDirection = 1;
            }
            this.zoomTime = SystemClock.uptimeMillis();
            this.tourMap.playClickSound();
            this.pressedButton = null;
            this.touchCancelled = true;
            if (AppState.followGps) {
                this.followTime = SystemClock.uptimeMillis();
            }
        } else if (message.what == msgExtrapolate) {
            // extrapolate the position between GPS fixes
            if (!isRouting() && AppState.followGps) {
                // Time since the last fix plus 1 ms; the engine receives it negated and in seconds
                // in the speed argument, and a positive answer redraws.
                long sinceFix = SystemClock.uptimeMillis() - AppState.lastFixTime + 1L;
                if (sinceFix > 0L && sinceFix < 1000L - this.mapDrawDuration - this.frameDrawDuration) {
                    if (TMEngine.SetGPSPosition(0.0d, 0.0d, 0.0d, false, 0.0d, (double) sinceFix / -1000.0d) > 0.0d) {
                        redraw();
                        invalidate();
                    }
                    long delay = this.mapDrawDuration + this.frameDrawDuration;
                    long doubled = 2L * delay;
                    // Rescheduled while two frame times still fit before a second has passed; 3D
                    // views wait two thirds of a frame time, e.g. 40 ms at 60 ms frames.
                    if (sinceFix < 1000L - doubled && delay <= maxExtrapolationFrame) {
                        if (AppState.viewMode != 0) {
                            delay = doubled / 3L;
                        }
                        if (handler != null) {
                            handler.sendEmptyMessageDelayed(msgExtrapolate, delay);
                        }
                    }
                }
            }
            return;
        } else if (message.what == msgTick) {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(msgTick, tickInterval);
            }
            // Ticks repeat every second but redraw only when jam or event data waits or a check
            // time of 1 marks a check as due.
            if (!AppState.jamsLoaded && !AppState.eventsRefresh && AppState.jamsCheckTime != 1L && AppState.eventsCheckTime != 1L) {
                return;
            }
        } else if (message.what == msgPending) {
            processPending();
            return;
        } else {
            // Any other code is a dialog id, as posted by the route worker.
            this.tourMap.showDialogById(message.what);
            return;
        }
        invalidate();
    }

    /**
     * Stops the tick chain.
     */
    public void cancelRedraw() {
        if (handler != null) {
            handler.removeMessages(msgTick);
        }
    }

    /**
     * Starts a tick chain; each tick posts the next, so calling this again without cancelRedraw
     * runs two chains.
     */
    public void scheduleRedraw() {
        if (handler != null) {
            handler.sendEmptyMessageDelayed(msgTick, tickInterval);
        }
    }

    /**
     * True when the last panel rectangle overlaps the map below the sky band.
     */
    public boolean isInRoutePanel() {
        return this.infoPanelRect.intersects(0, getSkyHeight(), this.mapWidth, this.mapHeight);
    }

    public void dismissDialog() {
        if (this.routeDialog != null) {
            this.routeDialog.dismiss();
        }
    }

    public boolean isRouting() {
        return this.routing;
    }

    /**
     * Asks the engine to stop routing, then blocks the calling thread in 250 ms sleeps until the
     * worker clears routing; interrupts are ignored.
     */
    public void waitForRouting() {
        TMEngine.CancelClearRoute(false);
        while (this.routing) {
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Only marks the layout for remeasuring; refreshLayout does the work in the next onDraw.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (SettingsActivity.isSdkAtLeast28()) {
            this.layoutPending = true;
        }
        return super.onApplyWindowInsets(insets);
    }

    /**
     * Cancelling the progress dialog waits for the worker, drops the waypoints and clears the
     * route.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        waitForRouting();
        AppState.pathCount = 0;
        TMEngine.CancelClearRoute(true);
    }

    /**
     * Each frame: resize buffers if needed, apply cutout layout, step animations, re-render the
     * map if dirty, copy pixels to the bitmap, draw transitions and overlays, run pending work,
     * then ask for another frame while touching or animating.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Width is rounded up to even, e.g. 1081 gives 1082.
        int width = (getWidth() + 1) & 0xfffe;
        int height = getHeight();
        if (this.mapWidth != width || this.mapHeight != height) {
            resizeBuffers(width, height);
            AppState.mapDirty = true;
        }
        refreshLayout();
        boolean zoomIdle = this.zoomTarget <= 0 && this.zoomDirection == 0;
        boolean animating = animateStep();
        if (AppState.mapDirty && !isRouting()) {
            // Route state refreshes only when nothing animates, so fixes do not disturb an
            // animation.
            if (!animating && zoomIdle) {
                updateGps();
            }
            if (AppState.resetFlatView) {
                if (AppState.flatViewTemporary) {
                    AppState.flatViewTemporary = false;
                    AppState.flatView = false;
                }
                AppState.resetFlatView = false;
            }
            clampZoom();
            redraw();
            // The map stays dirty only while an animation other than a zoom runs.
            if (!animating || !zoomIdle) {
                AppState.mapDirty = false;
            }
            // A refresh re-queries the object at the panel's point and replaces the lines only
            // when the engine returns a type-3 object at exactly that point with the same first
            // line.
            if (AppState.refreshInfo) {
                AppState.refreshInfo = false;
                try {
                    geoToDevice(AppState.infoX, AppState.infoY, TMEngine.screenPoint);
                    String info = TMEngine.GetInfo(TMEngine.screenPoint[0], TMEngine.screenPoint[1], TMEngine.intInfo, TMEngine.geoPoint);
                    if (info.length() > 0 && TMEngine.intInfo[0] == 3 && TMEngine.geoPoint[0] == AppState.infoX && TMEngine.geoPoint[1] == AppState.infoY) {
                        if (info.charAt(0) != '%') {
                            String[] lines = info.split("\n");
                            if (lines[0].equals(AppState.infoLines[0])) {
                                AppState.infoTitleLines = 0;
                                for (int i = 0; i < lines.length && (lines[i].length() <= 0 || lines[i].charAt(0) != '%'); i++) {
                                    AppState.infoTitleLines++;
                                }
                                AppState.infoLines = MapDataManager.expandObjectTypes(info).split("\n");
                                AppState.infoType = 3;
                            }
                        } else if (AppState.infoLines.length > 0) {
                            String firstLine = AppState.infoLines[0];
                            // For a '%' answer, surrounding percent signs are stripped from the
                            // current first line.
                            if (firstLine.length() > 2 && firstLine.charAt(0) == '%' && firstLine.charAt(firstLine.length() - 1) == '%') {
                                AppState.infoLines[0] = firstLine.substring(1, firstLine.length() - 1);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        if (this.pixelBuffer != null) {
            this.frameDrawDuration = SystemClock.uptimeMillis();
            try {
                // copyPixelsFromBuffer advances the buffer position, so it is rewound for the next
                // DrawMap and copy.
                this.mapBitmap.copyPixelsFromBuffer(this.pixelBuffer);
                ((Buffer) this.pixelBuffer).rewind();
                canvas.drawBitmap(this.mapBitmap, 0.0f, 0.0f, null);
            } catch (Exception e) {
            }
            if (startTransitions()) {
                animating = true;
            }
            if (this.snapshotTime > 0L) {
                try {
                    // The old frame fades out over 300 ms; e.g. 150 ms gives step 127 and alpha
                    // 128.
                    int step = (int) ((SystemClock.uptimeMillis() - this.snapshotTime) * 255L / transitionDuration);
                    if (step > 255) {
                        step = 255;
                    }
                    this.paint.setAlpha(255 - step);
                    canvas.drawBitmap(this.snapshotBitmap, 0.0f, 0.0f, this.paint);
                    this.paint.setAlpha(255);
                } catch (Exception e) {
                }
            }
            loadColors();
            if (this.savedInfoLines != null) {
                // the previous panel fades out while the new one fades in
                String[] originalLines = AppState.infoLines;
                int originalType = AppState.infoType;
                int originalTitleLines = AppState.infoTitleLines;
                double originalX = AppState.infoX;
                double originalY = AppState.infoY;
                AppState.infoLines = this.savedInfoLines;
                AppState.infoType = this.savedInfoType;
                AppState.infoTitleLines = this.savedInfoTitleLines;
                AppState.infoX = this.savedInfoX;
                AppState.infoY = this.savedInfoY;
                // panelAlpha is mirrored within 20 to 192 for the old panel, e.g. 50 becomes 162,
                // and restored afterwards.
                this.panelAlpha = maxPanelAlpha - this.panelAlpha + minPanelAlpha;
                drawRoutePanel(canvas);
                AppState.infoLines = originalLines;
                AppState.infoType = originalType;
                AppState.infoTitleLines = originalTitleLines;
                AppState.infoX = originalX;
                AppState.infoY = originalY;
                this.panelAlpha = maxPanelAlpha - this.panelAlpha + minPanelAlpha;
            }
            // Overlays go over the map in this order; the inset strips come last so they cover
            // everything.
            drawRoutePanel(canvas);
            drawTopBars(canvas);
            drawTexts(canvas);
            drawFrames(canvas);
            this.frameDrawDuration = SystemClock.uptimeMillis() - this.frameDrawDuration;
            if (AppState.isDebugBuild) {
                this.paint.setTextScaleX(1.0f);
                this.paint.setTextSize(this.density * 14.0f);
                this.paint.setColor(Color.WHITE);
                int debugX = this.bottomLeftButton.width;
                int debugY = this.bottomButton.bounds.top;
                String debugText = "Draw: " + this.mapDrawDuration + ", Update: " + this.frameDrawDuration + ", Invalidate: " + (SystemClock.uptimeMillis() - this.lastFrameTime);
                canvas.drawText(debugText, debugX - 1, debugY, this.paint);
                canvas.drawText(debugText, debugX, debugY - 1, this.paint);
                canvas.drawText(debugText, debugX + 1, debugY, this.paint);
                canvas.drawText(debugText, debugX, debugY + 1, this.paint);
                this.paint.setColor(Color.BLACK);
                canvas.drawText(debugText, debugX, debugY, this.paint);
            }
            this.lastFrameTime = SystemClock.uptimeMillis();
        }
        // Pending work runs in every onDraw, even without a map buffer.
        processPending();
        if (this.touching) {
            // After 16 frames without a redraw while touching, the map is marked dirty so the next
            // redraw leaves quick mode.
            this.touchFrames++;
            if (this.touchFrames > 16L && !AppState.followGps) {
                AppState.mapDirty = true;
            }
        } else if (!animating) {
            return;
        }
        invalidate();
    }

    /**
     * A mouse wheel zooms by a quarter index: negative vertical scroll raises the index, positive
     * lowers it.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) == InputDevice.SOURCE_CLASS_POINTER && event.getAction() == MotionEvent.ACTION_SCROLL) {
            AppState.zoom = event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f ? AppState.zoom + 0.25d : AppState.zoom - 0.25d;
            clampZoom();
            redraw();
            invalidate();
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Keys are consumed while routing. Up zooms in, down zooms out, left and right cycle the view
     * mode through 0 to 2, and centre recenters.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isRouting()) {
            return true;
        }
        SettingsActivity.setUserActive(true);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                zoomStep(keyCode == KeyEvent.KEYCODE_DPAD_UP);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // View mode keys are ignored while browsing a flat map.
                if (!AppState.followGps && AppState.flatView) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    AppState.viewMode--;
                    if (AppState.viewMode < 0) {
                        AppState.viewMode = 2;
                    }
                } else {
                    AppState.viewMode++;
                    if (AppState.viewMode > 2) {
                        AppState.viewMode = 0;
                    }
                }
                SettingsActivity.saveSettings();
                redraw();
                invalidate();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                recenter();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Handles touches: two fingers pinch-zoom, rotate, or tilt with a vertical drag; one finger
     * pans, flings, presses buttons, opens the info panel or swipes in from a side edge. Input is
     * consumed while routing, and coordinates are clamped into the view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isRouting()) {
            return true;
        }
        SettingsActivity.setUserActive(true);
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x >= this.mapWidth) {
            x = this.mapWidth - 1;
        }
        if (y >= this.mapHeight) {
            y = this.mapHeight - 1;
        }
        // Any two-finger event cancels pending long presses.
        if (SettingsActivity.isSdkAtLeast5() && MotionEventHelper.hasSecondPointer(event)) {
            cancelMessages();
            int x2 = MotionEventHelper.getSecondPointerX(event);
            int y2 = MotionEventHelper.getSecondPointerY(event);
            if (x2 < 0) {
                x2 = 0;
            }
            if (y2 < 0) {
                y2 = 0;
            }
            if (x2 >= this.mapWidth) {
                x2 = this.mapWidth - 1;
            }
            if (y2 >= this.mapHeight) {
                y2 = this.mapHeight - 1;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    // Slop is half the dpi, capped at a sixteenth of width plus height; the
                    // minimum drag is a fifth of the dpi, capped at an eighth of the height; e.g.
                    // 320 dpi gives 160 and 64.
                    int slop = AppState.screenDpi / 2;
                    if (slop > (this.mapHeight + this.mapWidth) / 16) {
                        slop = (this.mapHeight + this.mapWidth) / 16;
                    }
                    int minDrag = AppState.screenDpi / 5;
                    if (minDrag > this.mapHeight / 8) {
                        minDrag = this.mapHeight / 8;
                    }
                    double startPitch = this.pinchBase;
                    if (startPitch != Double.MAX_VALUE) {
                        // two fingers moving vertically change the 3D pitch
                        double pitch = (double) ((this.pinchY1 - y + (this.pinchY2 - y2)) / 2) * pitchDragScale * 0.9d / this.mapHeight + startPitch;
                        // Rising from the flat view enters 3D and nudges the base above minPitch
                        // so this runs once; falling to minPitch returns to the flat or 2D view
                        // and resets pitch to 1.
                        if (startPitch == minPitch && pitch > minPitch) {
                            this.pinchBase = 0.10900000000000001d;
                            AppState.viewMode = !AppState.showMapHints ? 1 : 2;
                            if (!AppState.followGps) {
                                AppState.flatView = false;
                            }
                        } else if (this.pinchBase > minPitch && pitch <= minPitch) {
                            this.pinchBase = minPitch;
                            AppState.pitch = 1.0d;
                            if (AppState.followGps) {
                                AppState.viewMode = 0;
                            } else {
                                AppState.flatView = true;
                            }
                        }
                        if (AppState.viewMode != 0 && (AppState.followGps || !AppState.flatView)) {
                            AppState.pitch = pitch;
                        }
                        if (!AppState.followGps) {
                            this.fastDraw = true;
                        }
                        redraw();
                        invalidate();
                        if (!AppState.followGps) {
                            this.fastDraw = false;
                        }
                        return true;
                    }
                    // A pitch drag starts when both fingers began about level, keep their vertical
                    // gap, and moved vertically together by more than the minimum drag.
                    if (Math.abs(this.downY - this.downY2) < slop * 4
                            && Math.abs(y - y2 - (this.downY - this.downY2)) < slop * 2 / 5
                            && Math.abs((this.downY - y + (this.downY2 - y2)) / 2) > minDrag) {
                        if (AppState.followGps ? AppState.viewMode == 0 : AppState.flatView) {
                            this.pinchBase = minPitch;
                        } else {
                            this.pinchBase = AppState.pitch;
                        }
                        this.pinchY1 = y;
                        this.pinchY2 = y2;
                    }
                    // Zoom follows the change in finger distance in units of a sixth of the view
                    // diagonal, truncated to tenths; spreading the fingers lowers the index. E.g.
                    // a 1200 px diagonal and fingers 100 px closer add 0.5.
                    int startDistance = (int) Math.sqrt((this.downX - this.downX2) * (this.downX - this.downX2) + (this.downY - this.downY2) * (this.downY - this.downY2));
                    int dx = x - x2;
                    int dy = y - y2;
                    int distanceChange = startDistance - (int) Math.sqrt(dx * dx + dy * dy);
                    double unit = Math.sqrt(this.mapWidth * this.mapWidth + this.mapHeight * this.mapHeight) / 6.0d;
                    double zoomDelta = (double) (int) (distanceChange * 10.0d / unit) / 10.0d;
                    boolean changed;
                    if (AppState.zoom != this.zoomAtPress + zoomDelta) {
                        if (AppState.followGps) {
                            this.followTime = SystemClock.uptimeMillis();
                        }
                        changed = true;
                    } else {
                        changed = false;
                    }
                    int rotation;
                    if (SettingsActivity.isSdkAtLeast16()) {
                        // Rotation is the change of the finger-line angle in degrees; it counts
                        // only when browsing and when it moves the map into another 5-degree
                        // bucket.
                        int startAngle = (int) (angleBetween(this.downX, this.downY, this.downX2, this.downY2) * 180.0d / Math.PI);
                        rotation = (int) (angleBetween(x, y, x2, y2) * 180.0d / Math.PI) - startAngle;
                        if (!AppState.followGps) {
                            if ((int) AppState.mapAngle / 5 != (int) (this.angleAtPress + rotation) / 5) {
                                changed = true;
                            }
                        }
                    } else {
                        rotation = 0;
                    }
                    if (changed) {
                        if (!AppState.followGps) {
                            AppState.zoom = this.zoomAtPress + zoomDelta;
                            AppState.mapAngle = (this.angleAtPress + rotation) % 360.0d;
                            clampZoom();
                            this.fastDraw = true;
                        } else {
                            AppState.zoom = this.zoomAtPress + zoomDelta;
                            clampZoom();
                        }
                        redraw();
                        invalidate();
                        if (!AppState.followGps) {
                            this.fastDraw = false;
                        }
                    }
                    return true;
                }
                // A second finger resets the press, stops a held zoom and records baselines for
                // pinch, rotation and pitch.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    this.touchCancelled = false;
                    this.touchMode = 0;
                    if (this.pressedButton != null) {
                        this.pressedButton = null;
                        invalidate();
                    }
                    if (this.zoomDirection != 0) {
                        this.zoomDirection = 0;
                        this.fastDraw = false;
                        redraw();
                    }
                    this.touching = true;
                    this.flingSteps = -1;
                    this.downX = x;
                    this.downY = y;
                    this.downX2 = x2;
                    this.downY2 = y2;
                    this.zoomAtPress = AppState.zoom;
                    this.angleAtPress = AppState.mapAngle;
                    this.pinchBase = Double.MAX_VALUE;
                    return true;
                // When one finger lifts, dragging continues from the remaining finger with a new
                // anchor.
                case MotionEvent.ACTION_POINTER_UP:
                    this.flingSteps = -1;
                    deviceToGeo(x2, y2, TMEngine.geoPoint);
                    this.anchorX = TMEngine.geoPoint[0];
                    this.anchorY = TMEngine.geoPoint[1];
                    this.downX = x2;
                    this.downY = y2;
                    return true;
                case MotionEvent.ACTION_POINTER_2_UP:
                    this.flingSteps = -1;
                    deviceToGeo(x, y, TMEngine.geoPoint);
                    this.anchorX = TMEngine.geoPoint[0];
                    this.anchorY = TMEngine.geoPoint[1];
                    this.downX = x;
                    this.downY = y;
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.pressTime = SystemClock.uptimeMillis();
                this.touchCancelled = false;
                this.touchMode = 0;
                // touches at reserved screen edges start swipes instead of panning
                if ((AppState.systemUiMode & 1) == 1 && y > this.mapHeight - this.touchMargin) {
                    this.touchMode = 1;
                }
                if ((AppState.systemUiMode & 2) == 2 && y < this.touchMargin) {
                    this.touchMode = 1;
                }
                if (x < this.touchMargin / 2 || x > this.mapWidth - this.touchMargin / 2) {
                    this.touchMode = 1;
                }
                // A new press stops any fling, rotation, zoom animation (jumping to its target) or
                // crossfade.
                if (this.flingSteps > 0 || this.rotateSpeed != 0.0d || this.zoomTarget != 0 || this.snapshotTime > 0L) {
                    if (this.zoomTarget > 0) {
                        AppState.zoom = this.zoomTarget;
                    }
                    this.flingSteps = 0;
                    this.rotateSpeed = 0.0d;
                    this.zoomTarget = 0;
                    if (this.snapshotTime > 0L) {
                        if (this.snapshotBitmap != null) {
                            this.snapshotBitmap.recycle();
                        }
                        this.snapshotBitmap = null;
                        this.snapshotTime = 0L;
                    }
                    this.fastDraw = false;
                    redraw();
                }
                this.flingSteps = -1;
                // Long presses on the compass while browsing a rotated map, on search and on the
                // zoom buttons schedule their action after 750 ms.
                this.pressedButton = findButton(x, y);
                if (this.pressedButton == this.compassButton && !AppState.followGps && AppState.mapAngle != 0.0d) {
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(msgResetRotation, longPressDelay);
                    }
                }
                if (this.pressedButton == this.searchButton) {
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(msgVoiceSearch, longPressDelay);
                    }
                }
                if (this.pressedButton == this.zoomInButton || this.pressedButton == this.zoomOutButton) {
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(msgZoomHold, longPressDelay);
                    }
                }
                if (this.pressedButton != null) {
                    invalidate();
                }
                deviceToGeo(x, y, TMEngine.geoPoint);
                this.anchorX = TMEngine.geoPoint[0];
                this.anchorY = TMEngine.geoPoint[1];
                this.downX = x;
                this.downY = y;
                this.touchHistoryX[this.touchIndex] = 536870911;
                this.touchHistoryY[this.touchIndex] = 536870911;
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (this.pressedButton != null) {
                    onButtonReleased(x, y);
                } else if (!this.touchCancelled) {
                    deviceToGeo(x, y, TMEngine.geoPoint);
                    double geoX = TMEngine.geoPoint[0];
                    double geoY = TMEngine.geoPoint[1];
                    // A drag ended: a fling starts when the finger moved more than the swipe
                    // threshold since the last move event and frames are fast enough.
                    if (this.touching) {
                        if (this.flingSteps == 0 && this.mapDrawDuration + this.frameDrawDuration <= maxFrameDuration) {
                            geoToDevice(this.flingDx, this.flingDy, TMEngine.screenPoint);
                            if ((TMEngine.screenPoint[0] - x) * (TMEngine.screenPoint[0] - x)
                                    + (TMEngine.screenPoint[1] - y) * (TMEngine.screenPoint[1] - y) > this.swipeThreshold) {
                                int frameTime = (int) (this.mapDrawDuration + this.frameDrawDuration + 1L);
                                // Fling length is 500 ms over the frame time, taken as at least 16
                                // ms; e.g. 50 ms frames give 10 steps, and fewer than 5 steps
                                // means no fling.
                                this.flingSteps = flingDuration / (frameTime < 16 ? 16 : frameTime);
                            }
                            if (this.flingSteps < minFlingSteps) {
                                this.flingSteps = 0;
                            }
                            // The per-frame step is the geo distance since the last move event;
                            // above 20 steps it is scaled by 20 over the step count.
                            this.flingDx = this.flingSteps > 0 ? geoX - this.flingDx : 0.0d;
                            this.flingDy = this.flingSteps > 0 ? geoY - this.flingDy : 0.0d;
                            if (this.flingSteps > maxFlingSteps) {
                                this.flingDx *= (double) maxFlingSteps / this.flingSteps;
                                this.flingDy *= (double) maxFlingSteps / this.flingSteps;
                            }
                            // The first step is taken off here because animateStep adds it back on
                            // the next frame.
                            AppState.mapX -= this.flingDx;
                            AppState.mapY -= this.flingDy;
                        }
                        // The map then moves so the anchor point sits under the release position.
                        AppState.mapX += this.anchorX - geoX;
                        AppState.mapY += this.anchorY - geoY;
                        this.fastDraw = false;
                        // With a fling, the animation draws instead.
                        if (this.flingSteps <= 0) {
                            redraw();
                        }
                        invalidate();
                    } else if (this.compassButton.loaded && this.compassButton.containsPoint(x, y) || this.touchMode == 2) {
                        if (this.touchMode == 2) {
                            int minSwipe = AppState.screenDpi / 2;
                            if (minSwipe > this.mapWidth / 4) {
                                minSwipe = this.mapWidth / 4;
                            }
                            // A mostly horizontal swipe from the left edge past minSwipe opens
                            // search, one from the right edge opens settings; minSwipe is half the
                            // dpi capped at a quarter of the width.
                            if (Math.abs(this.downX - x) > Math.abs(this.downY - y) * 2) {
                                if (this.downX < this.touchMargin / 2 && x > minSwipe) {
                                    try {
                                        Intent intent = new Intent(this.tourMap, SearchActivity.class);
                                        this.tourMap.startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                    if (SettingsActivity.isTransitionAnimationSupported()) {
                                        TransitionHelper.slideLeftTransition(this.tourMap);
                                    }
                                }
                                if (this.downX > this.mapWidth - this.touchMargin / 2 && x < this.mapWidth - minSwipe) {
                                    try {
                                        Intent intent = new Intent(this.tourMap, SettingsActivity.class);
                                        this.tourMap.startActivity(intent);
                                    } catch (Exception e) {
                                    }
                                    if (SettingsActivity.isTransitionAnimationSupported()) {
                                        TransitionHelper.slideRightTransition(this.tourMap);
                                    }
                                }
                            }
                        }
                    } else {
                        // Tapping a followed view in a view mode other than 0 leaves follow mode
                        // and redraws before the lookup.
                        if (AppState.followGps && AppState.viewMode != 0) {
                            AppState.followGps = false;
                            if (this.renderMode == 2) {
                                // When the last render was mode 2 and flatView is set, the tap is
                                // converted with the 3D mapping, the map recentred from it and
                                // redrawn, and the tap moved to where the point now appears; the
                                // snapshot fades from the old view.
                                if (AppState.flatView) {
                                    TMEngine.Dev3D2Geo(x, y, TMEngine.geoPoint);
                                    double pointX = TMEngine.geoPoint[0];
                                    double pointY = TMEngine.geoPoint[1];
                                    TMEngine.Geo2Dev(pointX, pointY, TMEngine.screenPoint);
                                    TMEngine.Dev2Geo(x, TMEngine.screenPoint[1] - this.bottomButton.height, TMEngine.geoPoint);
                                    AppState.mapX = TMEngine.geoPoint[0];
                                    AppState.mapY = pointY;
                                    redraw();
                                    TMEngine.Geo2Dev(pointX, pointY, TMEngine.screenPoint);
                                    x = TMEngine.screenPoint[0];
                                    y = TMEngine.screenPoint[1];
                                    this.snapshotBitmap = Bitmap.createBitmap(this.mapBitmap);
                                } else {
                                    this.redrawRequested = true;
                                    redraw();
                                    this.redrawRequested = false;
                                }
                            }
                        }
                        // A tap inside the panel: at or below the divider it routes to the object
                        // when on a map, otherwise applies the current view; above it the details
                        // screen opens.
                        if (AppState.infoLines != null && this.infoPanelRect.contains(x, y)) {
                            this.tourMap.playClickSound();
                            if (y >= this.infoButtonTop) {
                                if (AppState.gpsOnMap) {
                                    AppState.destX = AppState.infoX;
                                    AppState.destY = AppState.infoY;
                                    AppState.userRoute = true;
                                    calculateRoute();
                                } else {
                                    SearchActivity.applyCurrentView();
                                    AppState.mapDirty = true;
                                    invalidate();
                                }
                            } else {
                                try {
                                    this.tourMap.startActivity(new Intent(this.tourMap.getApplicationContext(), InfoActivity.class));
                                } catch (Exception e) {
                                }
                                if (SettingsActivity.isTransitionAnimationSupported()) {
                                    TransitionHelper.fadeTransition(this.tourMap);
                                }
                            }
                        } else if (AppState.infoLines != null && isInRoutePanel()) {
                            AppState.infoFade = -1;
                        } else {
                            // Otherwise the engine looks up the tapped object; map marker and road
                            // event answers are expanded here.
                            String info = TMEngine.GetInfo(x, y, TMEngine.intInfo, TMEngine.geoPoint);
                            AppState.infoTitleLines = 0;
                            if (info.length() > 0) {
                                // Marker answers carry the marker index after the 10-character
                                // prefix; the text comes from that cached object and the type
                                // becomes 4.
                                if (info.startsWith("_mapmarker")) {
                                    try {
                                        int lineEnd = info.indexOf("\n");
                                        int markerIndex = Integer.parseInt(info.substring(10, lineEnd == -1 ? info.length() : lineEnd));
                                        TMEngine.intInfo[0] = 4;
                                        info = "";
                                        for (int i = 0; i < 50 && AppState.objectCache[i].name.length() != 0; i++) {
                                            if (i == markerIndex) {
                                                info = AppState.objectCache[i].name;
                                                if (AppState.objectCache[i].subtitle.length() != 0) {
                                                    info = info + "\n" + AppState.objectCache[i].subtitle;
                                                }
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                } else if (info.charAt(0) == '%') {
                                    // Event answers get 16 added to the type; a known event code
                                    // adds its details and time, in long date and short time
                                    // format, after the title.
                                    TMEngine.intInfo[0] += 16;
                                    String[] codes = DynamicEvents.getEventCodes();
                                    for (int i = 0; i < codes.length; i++) {
                                        if (info.startsWith("%" + codes[i] + "%")) {
                                            TrafficEvent dynamicEvent = DynamicEvents.findNearestEvent(codes[i], TMEngine.geoPoint[0], TMEngine.geoPoint[1]);
                                            if (dynamicEvent != null) {
                                                DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(1, 3, AppState.systemLocale);
                                                String title = "%" + codes[i] + "%";
                                                info = (dynamicEvent.details.length() > 0 ? title + "\n" + dynamicEvent.details : title) + "\n"
                                                        + dateTimeFormat.format(dynamicEvent.time)
                                                        + info.substring(codes[i].length() + 2);
                                            }
                                            break;
                                        }
                                    }
                                }
                                String[] lines = info.split("\n");
                                // Title lines run up to the first line starting with '%'.
                                for (int i = 0; i < lines.length && (lines[i].length() <= 0 || lines[i].charAt(0) != '%'); i++) {
                                    AppState.infoTitleLines++;
                                }
                            } else if (SystemClock.uptimeMillis() - this.pressTime >= noDataDelay) {
                                info = this.tourMap.getString(R.string.msg_nodata);
                                AppState.infoTitleLines = 1;
                            }
                            String text = MapDataManager.expandObjectTypes(info);
                            // A leading %name% is unwrapped everywhere in the text, e.g. "%abc%"
                            // becomes "abc".
                            if (text.length() > 2 && text.charAt(0) == '%') {
                                int end = text.indexOf(37, 1);
                                if (end != -1) {
                                    text = text.replace(text.substring(0, end + 1), text.substring(1, end));
                                }
                            }
                            if (text.length() != 0) {
                                // A panel still on screen is kept to fade out over the new one.
                                if (AppState.infoLines != null && isInRoutePanel()) {
                                    this.savedInfoLines = AppState.infoLines;
                                    this.savedInfoType = AppState.infoType;
                                    this.savedInfoTitleLines = AppState.infoTitleLines;
                                    this.savedInfoX = AppState.infoX;
                                    this.savedInfoY = AppState.infoY;
                                    SearchActivity.resetState();
                                }
                                AppState.infoLines = text.split("\n");
                                AppState.infoType = TMEngine.intInfo[0];
                                AppState.infoX = TMEngine.geoPoint[0];
                                AppState.infoY = TMEngine.geoPoint[1];
                                // move the map so the panel fits on screen
                                int targetX = x < this.bottomButton.height ? this.bottomButton.height : 0;
                                if (x > this.mapWidth - this.bottomButton.height) {
                                    targetX = this.mapWidth - this.bottomButton.height;
                                }
                                int targetY = y < this.bottomButton.height * 3 / 2 ? this.bottomButton.height * 3 / 2 : 0;
                                if (AppState.routeActive && y < this.topBar.height + this.bottomButton.height * 3 / 2) {
                                    targetY = this.topBar.height + this.bottomButton.height * 3 / 2;
                                }
                                if (targetX != 0 || targetY != 0) {
                                    int fromX = targetX == 0 ? x : targetX;
                                    int fromY = targetY == 0 ? y : targetY;
                                    double pointX = TMEngine.geoPoint[0];
                                    double pointY = TMEngine.geoPoint[1];
                                    deviceToGeo(fromX, fromY, TMEngine.geoPoint);
                                    AppState.mapX += pointX - TMEngine.geoPoint[0];
                                    AppState.mapY += pointY - TMEngine.geoPoint[1];
                                    redraw();
                                }
                                // The panel fades in unless a crossfade already runs.
                                if (this.snapshotBitmap == null) {
                                    AppState.infoFade = 1;
                                }
                                AppState.followGps = false;
                            } else if (AppState.infoLines != null) {
                                AppState.infoFade = -1;
                            }
                        }
                        invalidate();
                    }
                } else if (this.zoomDirection != 0) {
                    this.zoomDirection = 0;
                    this.fastDraw = false;
                    redraw();
                }
                this.touching = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!this.touchCancelled) {
                    // Moving beyond the swipe threshold cancels long presses and the button press,
                    // and begins a pan or an edge swipe.
                    if ((this.downX - x) * (this.downX - x) + (this.downY - y) * (this.downY - y) > this.swipeThreshold) {
                        cancelMessages();
                        if (this.touchMode == 0) {
                            this.touching = true;
                            this.fastDraw = true;
                        } else {
                            this.touchMode = 2;
                        }
                        this.pressedButton = null;
                    }
                    this.touchIndex++;
                    if (this.touchIndex >= touchHistorySize) {
                        this.touchIndex = 0;
                    }
                    this.touchHistoryX[this.touchIndex] = x;
                    this.touchHistoryY[this.touchIndex] = y;
                    int sumX = 0;
                    int sumY = 0;
                    // Spread is the total distance of the last four samples from their mean.
                    for (int i = 0; i < touchHistorySize; i++) {
                        sumX += this.touchHistoryX[i];
                        sumY += this.touchHistoryY[i];
                    }
                    int averageX = sumX / touchHistorySize;
                    int averageY = sumY / touchHistorySize;
                    // E.g. at density 2 a spread of 8 px or less skips this move.
                    int spread = 0;
                    for (int i = 0; i < touchHistorySize; i++) {
                        spread += Math.abs(this.touchHistoryX[i] - averageX) + Math.abs(this.touchHistoryY[i] - averageY);
                    }
                    // skip redraws while the finger barely moves
                    if (spread <= this.density * 4.0f) {
                        return true;
                    }
                    if (this.touching) {
                        // The map shifts so the anchor stays under the finger; the current point
                        // is kept in flingDx and flingDy for a fling at release.
                        deviceToGeo(x, y, TMEngine.geoPoint);
                        AppState.mapX += this.anchorX - TMEngine.geoPoint[0];
                        AppState.mapY += this.anchorY - TMEngine.geoPoint[1];
                        this.flingSteps = 0;
                        this.flingDx = TMEngine.geoPoint[0];
                        this.flingDy = TMEngine.geoPoint[1];
                        AppState.followGps = false;
                        redraw();
                        invalidate();
                    }
                }
                return true;
            default:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return super.onTouchEvent(event);
        }
    }

    /**
     * Consumed while routing; otherwise marks the user active.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (isRouting()) {
            return true;
        }
        SettingsActivity.setUserActive(true);
        return super.onTrackballEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * A bar piece, sign or button: its bitmap in day, gray, night and night-gray variants, its
     * size and the inclusive bounds last set by drawButton. loaded stays false when the resource
     * fails to load, and drawButton then skips it.
     */
    class MapButton {
        private Bitmap baseBitmap;
        private Bitmap grayBitmap;
        private Bitmap nightBitmap;
        private Bitmap nightGrayBitmap;
        private int resId;
        private int width;
        private int height;
        private Rect bounds;
        private boolean sticky;
        private boolean loaded = false;

        /**
         * Which variants exist depends on the flags; sticky buttons are redrawn opaque while
         * pressed.
         */
        private MapButton(int imageId, boolean withGray, boolean withNight, boolean sticky) {
            load(imageId, withGray, withNight, sticky);
        }

        /**
         * Draws source through a colour matrix into a new ARGB bitmap of the button size.
         */
        private Bitmap applyFilter(Bitmap source, ColorMatrix matrix) {
            Bitmap target = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(target);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            Paint paint = new Paint();
            paint.setColorFilter(filter);
            canvas.drawBitmap(source, 0.0f, 0.0f, paint);
            return target;
        }

        /**
         * Hue rotation matrix for an angle in degrees, clamped to ±180, built on the luminance
         * weights 0.213, 0.715 and 0.072; alpha passes through.
         */
        private ColorMatrix hueMatrix(float angle) {
            if (angle < -180.0f) {
                angle = -180.0f;
            }
            double radians = (angle > 180.0f ? 180.0f : angle) / 180.0f * 3.1415927f;
            float cosVal = (float) Math.cos(radians);
            float sinVal = (float) Math.sin(radians);
            float[] values = new float[25];
            values[0] = 0.787f * cosVal + 0.213f + sinVal * -0.213f;
            float green = cosVal * -0.715f + 0.715f;
            values[1] = -0.715f * sinVal + green;
            float blue = -0.072f * cosVal + 0.072f;
            values[2] = sinVal * 0.928f + blue;
            values[3] = 0.0f;
            values[4] = 0.0f;
            float red = -0.213f * cosVal + 0.213f;
            values[5] = 0.143f * sinVal + red;
            values[6] = 0.28500003f * cosVal + 0.715f + 0.14f * sinVal;
            values[7] = blue + -0.283f * sinVal;
            values[8] = 0.0f;
            values[9] = 0.0f;
            values[10] = red + -0.787f * sinVal;
            values[11] = green + 0.715f * sinVal;
            values[12] = cosVal * 0.928f + 0.072f + sinVal * 0.072f;
            values[13] = 0.0f;
            values[14] = 0.0f;
            values[15] = 0.0f;
            values[16] = 0.0f;
            values[17] = 0.0f;
            values[18] = 1.0f;
            values[19] = 0.0f;
            values[20] = 0.0f;
            values[21] = 0.0f;
            values[22] = 0.0f;
            values[23] = 0.0f;
            values[24] = 1.0f;
            return new ColorMatrix(values);
        }

        /**
         * Reloads from the resource with the same variants, which undoes any widening; unloaded
         * buttons are left as they are.
         */
        private void reloadIfNeeded() {
            if (!this.loaded) {
                return;
            }
            this.loaded = false;
            load(this.resId, this.grayBitmap != null, this.nightBitmap != null, this.sticky);
        }

        /**
         * Loads the resource, scaled by AppState.scaleFactor with rounding (e.g. 40 px at 1.5
         * gives 60), then builds the gray, night (inverted, then hue-rotated 180 degrees) and
         * night-gray variants as asked.
         */
        private void load(int imageId, boolean withGray, boolean withNight, boolean sticky) {
            try {
                this.resId = imageId;
                this.baseBitmap = BitmapFactory.decodeResource(NavMapView.this.getResources(), imageId);
                if (AppState.scaleFactor != 1.0f) {
                    this.width = (int) (this.baseBitmap.getWidth() * AppState.scaleFactor + 0.5f);
                    this.height = (int) (this.baseBitmap.getHeight() * AppState.scaleFactor + 0.5f);
                    this.baseBitmap = Bitmap.createScaledBitmap(this.baseBitmap, this.width, this.height, true);
                }
                this.width = this.baseBitmap.getWidth();
                this.height = this.baseBitmap.getHeight();
                Bitmap nightGray = null;
                this.grayBitmap = withGray ? applyFilter(this.baseBitmap, grayMatrix()) : null;
                if (withNight) {
                    this.nightBitmap = applyFilter(this.baseBitmap, invertMatrix());
                    this.nightBitmap = applyFilter(this.nightBitmap, hueMatrix(180.0f));
                    if (withGray) {
                        nightGray = applyFilter(this.nightBitmap, grayMatrix());
                    }
                } else {
                    this.nightBitmap = null;
                }
                this.nightGrayBitmap = nightGray;
                this.bounds = new Rect();
                this.sticky = sticky;
                this.loaded = true;
            } catch (Exception e) {
                this.width = 0;
                this.height = 0;
            }
        }

        /**
         * Replaces the variant that currentBitmap would return in the current mode, using the same
         * choice.
         */
        private void setBitmap(Bitmap bitmap) {
            boolean monochrome = AppState.monochrome;
            boolean nightMode = AppState.nightMode;
            if (monochrome && nightMode) {
                if (this.nightGrayBitmap != null) {
                    this.nightGrayBitmap = bitmap;
                    return;
                }
                monochrome = false;
            }
            if (!monochrome && nightMode && this.nightBitmap != null) {
                this.nightBitmap = bitmap;
                return;
            }
            if (monochrome && this.grayBitmap != null) {
                this.grayBitmap = bitmap;
                return;
            }
            this.baseBitmap = bitmap;
        }

        /**
         * Inclusive on all four edges, matching the bounds drawButton sets.
         */
        private boolean containsPoint(int x, int y) {
            return this.bounds.left <= x && x <= this.bounds.right && this.bounds.top <= y && y <= this.bounds.bottom;
        }

        /**
         * Night plus monochrome picks night-gray, falling back to night; night picks night;
         * monochrome picks gray; a missing variant falls back to the base bitmap.
         */
        private Bitmap currentBitmap() {
            boolean monochrome = AppState.monochrome;
            boolean nightMode = AppState.nightMode;
            if (monochrome && nightMode) {
                if (this.nightGrayBitmap != null) {
                    return this.nightGrayBitmap;
                }
                monochrome = false;
            }
            if (!monochrome && nightMode && this.nightBitmap != null) {
                return this.nightBitmap;
            }
            if (monochrome && this.grayBitmap != null) {
                return this.grayBitmap;
            }
            return this.baseBitmap;
        }

        private ColorMatrix grayMatrix() {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0.0f);
            return matrix;
        }

        /**
         * Each colour channel becomes 255 minus itself; alpha is unchanged.
         */
        private ColorMatrix invertMatrix() {
            return new ColorMatrix(new float[]{-1.0f, 0.0f, 0.0f, 0.0f, 255.0f, 0.0f, -1.0f, 0.0f, 0.0f, 255.0f, 0.0f,
                    0.0f, -1.0f, 0.0f, 255.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
        }
    }
}

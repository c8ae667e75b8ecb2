/*
 * Shows a full-screen atlas map for a held WorldMapItem, with a draggable and zoomable view, map
 * markers, a marker list drawer and a row of header buttons. Input handlers only change the target
 * view (zoom, focusX, focusZ), the follow flag, inertia velocity or an Animation. Each frame,
 * updateView eases the displayed view (viewZoom, viewFocusX, viewFocusZ) toward that target, and
 * every drawing helper converts coordinates through the displayed view. The render pass then
 * refreshes the sorted marker list from PalMapClientState, draws terrain pages and asks for any
 * page it lacks, and draws the overlays, HUD, drawer and controls. The hover text from those
 * helpers becomes the single tooltip.
 */
package com.evbeza.common.content.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.evbeza.common.content.WorldMapItem;
import com.evbeza.common.content.mapraster.PalMapRaster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * Holds no static state. Each instance is tied to the hand whose item it reads on every frame.
 */
public final class PalMapScreen extends Screen {
    private static final ResourceLocation PANEL = menuTexture("panel");
    private static final ResourceLocation PANE = menuTexture("pane");
    private static final ResourceLocation ROW = menuTexture("row");
    private static final ResourceLocation HOVER = menuTexture("hover");
    private static final ResourceLocation CLOSE = menuTexture("close");
    private static final ResourceLocation SCROLL_TRACK = menuTexture("scroll_track");
    private static final ResourceLocation SCROLL_THUMB = menuTexture("scroll_thumb");
    private static final ResourceLocation EMBLEM =
            new ResourceLocation("palforge", "textures/gui/map/atlas_emblem.png");
    private static final ResourceLocation COMPASS =
            new ResourceLocation("palforge", "textures/gui/map/atlas_compass.png");

    /**
     * ARGB colours shared by the text and the button labels.
     */
    private static final int CYAN = 0xFF70D6DC;
    private static final int WHITE = 0xFFEBF4F2;
    private static final int MUTED = 0xFF92B0B7;
    private static final int INK = 0xFF102430;
    /**
     * A drawer row is framed 25 pixels tall, so 27 leaves a 2-pixel gap, and every row and
     * hit-test calculation in the drawer steps by this value.
     */
    private static final int MARKER_ROW_HEIGHT = 27;
    /**
     * The length of a zoom animation: 170 ms.
     */
    private static final long ZOOM_NANOS = 170_000_000L;
    /**
     * The length of a recentre or focus glide: 320 ms.
     */
    private static final long FLY_NANOS = 320_000_000L;
    /**
     * Eight key codes, read as two groups of four: index % 4 picks the pan axis (0 is -X, 1 is +X,
     * 2 is -Z, 3 is +Z). Both the key handler and the held-key polling in updateView rely on this
     * order.
     */
    private static final int[] PAN_KEYS = {263, 262, 265, 264, 65, 68, 87, 83};

    private final InteractionHand hand;
    /**
     * Tracks press, drag and release and classifies them as no click, a single click or a double
     * click.
     */
    private final PalMapGesture gesture = new PalMapGesture();
    /**
     * zoom, focusX and focusZ form the target view that input changes, measured in screen pixels
     * per block and in world block coordinates.
     */
    private double zoom = 2.0D;
    private double focusX;
    private double focusZ;
    /**
     * The focus at the moment of the press; the drag handler offsets it by the gesture
     * displacement rather than adding up deltas.
     */
    private double dragFocusX;
    private double dragFocusZ;
    /**
     * The displayed view, eased toward the target by updateView. Drawing and cursor-to-world
     * conversions use these values.
     */
    private double viewZoom = 2.0D;
    private double viewFocusX;
    private double viewFocusZ;
    /**
     * The running zoom or fly transition, or null once the view has settled.
     */
    private Animation animation;
    /**
     * Inertia in blocks per second, applied only while no press is active.
     */
    private double velocityX;
    private double velocityZ;
    /**
     * The last pointer sample and its time, used to estimate drag velocity.
     */
    private double dragSampleX;
    private double dragSampleY;
    private long dragSampleNanos;
    /**
     * The time of the previous frame; zero means no frame yet, so the first frame's time step is
     * 0.
     */
    private long frameNanos;
    /**
     * False until the first updateView snaps the displayed view to the target; fly() needs it so
     * that a glide never starts from the zero defaults.
     */
    private boolean viewReady;
    /**
     * While true, updateView puts the focus on the player each frame. Dragging, panning, inertia
     * and zooming at the cursor all clear it.
     */
    private boolean follow = true;
    private boolean markerDrawerOpen;
    /**
     * Written from the synced or held map id during render, and set to Integer.MIN_VALUE by
     * focusFromServer.
     */
    private int pageId = -1;
    private int markerScroll;
    /**
     * A transient footer message, shown until the m_46467_ value of the level passes
     * markerStatusUntilTick.
     */
    private String markerStatus;
    private long markerStatusUntilTick;
    /**
     * The last pointer position seen by render, so the key handler can mark the spot under the
     * cursor.
     */
    private int pointerX;
    private int pointerY;
    /**
     * markerSnapshot is the raw cached list, kept only to detect changes; knownMarkers is its
     * sorted copy, and the drawer, the hit-tests and the overlays all index into it.
     */
    private List<PalMapClientState.Marker> markerSnapshot = List.of();
    private List<PalMapClientState.Marker> knownMarkers = List.of();
    private PalMapClientState.Marker selectedMarker;
    /**
     * The clickable 20×20 box around the off-screen player pointer. Render resets it to null each
     * frame, so it exists only when that pointer was drawn.
     */
    private PalMapView.Bounds playerEdge;

    /**
     * The declaration order must match the widths, labels and help arrays in controls(), which
     * pick the action by array index through Action.values()[i].
     */
    private enum Action {
        ZOOM_OUT,
        ZOOM_IN,
        CENTER,
        MARK,
        MARKERS,
        CLOSE
    }

    private record Control(Action action, String label, PalMapView.Bounds bounds, String help) {
    }

    private record PageCoordinate(int x, int z) {
    }

    /**
     * In an anchored zoom, worldX and worldZ stay pinned under the screen point anchorX and
     * anchorY. In a fly, the view glides from fromX and fromZ. Both kinds ease fromZoom toward the
     * current zoom.
     */
    private record Animation(
            long start,
            long duration,
            double fromZoom,
            double fromX,
            double fromZ,
            boolean anchored,
            double anchorX,
            double anchorY,
            double worldX,
            double worldZ
    ) {
    }

    public record Inspection(
            double focusX,
            double focusZ,
            double zoom,
            boolean following,
            boolean markerListOpen,
            PalMapClientState.Marker selectedMarker,
            int markerCount,
            int markerScroll,
            int mapLeft,
            int mapTop,
            int mapWidth,
            int mapHeight,
            int drawerLeft,
            int drawerTop,
            int drawerWidth,
            int drawerHeight
    ) {
    }

    /** Snapshot of the current view and layout state. */
    public Inspection inspection() {
        // The layout is recomputed from current state, so this snapshot matches what the next
        // frame would draw.
        PalMapView.Layout layout = layout();
        PalMapView.Bounds map = layout.map();
        PalMapView.Bounds drawer = layout.drawer();
        // With no drawer, the left and top values are -1 and the sizes are 0, so callers can tell
        // the drawer is absent without a null check.
        return new Inspection(
                focusX,
                focusZ,
                zoom,
                follow,
                markerDrawerOpen,
                selectedMarker,
                knownMarkers.size(),
                markerScroll,
                map.left(),
                map.top(),
                map.width(),
                map.height(),
                drawer == null ? -1 : drawer.left(),
                drawer == null ? -1 : drawer.top(),
                drawer == null ? 0 : drawer.width(),
                drawer == null ? 0 : drawer.height()
        );
    }

    /**
     * Returns the live sorted list, not a copy.
     */
    public List<PalMapClientState.Marker> inspectionMarkers() {
        return knownMarkers;
    }

    /**
     * Returns the displayed view as {viewFocusX, viewFocusZ, viewZoom}, which differs from the
     * target while an animation runs.
     */
    public double[] inspectionView() {
        return new double[] { viewFocusX, viewFocusZ, viewZoom };
    }

    public boolean inspectionPlayerEdge() {
        return playerEdge != null;
    }

    /**
     * Private: screens are created only through open and focusFromServer.
     */
    private PalMapScreen(InteractionHand hand) {
        super(Component.m_237115_("evbeza.map.title"));
        this.hand = hand;
    }

    public static void open(InteractionHand hand) {
        Minecraft.m_91087_().m_91152_(new PalMapScreen(hand));
    }

    /**
     * Opens the map centred on a given block with following turned off. The main hand is preferred
     * when it holds a WorldMapItem, and nothing opens unless the chosen hand holds one.
     */
    public static void focusFromServer(int worldX, int worldZ) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        InteractionHand hand = minecraft.f_91074_.m_21205_().m_41720_() instanceof WorldMapItem
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        if (!(minecraft.f_91074_.m_21120_(hand).m_41720_() instanceof WorldMapItem)) {
            return;
        }
        PalMapScreen screen = new PalMapScreen(hand);
        screen.focusX = worldX;
        screen.focusZ = worldZ;
        screen.follow = false;
        screen.pageId = Integer.MIN_VALUE;
        minecraft.m_91152_(screen);
    }

    /**
     * Builds a translated string under the "evbeza.map." key prefix, with format arguments.
     */
    private static String tr(String key, Object... arguments) {
        return Component.m_237110_("evbeza.map." + key, arguments).getString();
    }

    private static ResourceLocation menuTexture(String name) {
        return new ResourceLocation("palforge", "textures/gui/menus/" + name + ".png");
    }

    /**
     * Limits the map to at most three times its height in width unless
     * PalMapClientState.wideLayout() is set, and centres the narrowed map together with any docked
     * drawer. For example, a map 200 high and 900 wide gets cap 600; a docked drawer is limited to
     * 300 and placed 10 pixels right of the map, while an overlay drawer sits inside the map's
     * right edge.
     */
    private PalMapView.Layout layout() {
        PalMapView.Layout available =
                PalMapView.layout(this.f_96543_, this.f_96544_, this.markerDrawerOpen);
        int cap = available.map().height() * 3;
        if (PalMapClientState.wideLayout() || available.map().width() <= cap) {
            return available;
        }
        PalMapView.Bounds drawer = available.drawer();
        boolean docked = drawer != null && !available.overlay();
        int drawerWidth = drawer == null ? 0 : Math.min(drawer.width(), cap / 2);
        int contentWidth = cap + (docked ? drawerWidth + 10 : 0);
        PalMapView.Bounds map = new PalMapView.Bounds(
                (this.f_96543_ - contentWidth) / 2,
                available.map().top(),
                cap,
                available.map().height());
        if (drawer != null) {
            drawer = new PalMapView.Bounds(
                    docked ? map.right() + 10 : map.right() - drawerWidth,
                    drawer.top(),
                    drawerWidth,
                    drawer.height());
        }
        return new PalMapView.Layout(map, drawer, available.overlay(), available.footerTop());
    }

    /**
     * These four helpers convert between screen and world coordinates using the displayed view, so
     * hit-tests agree with what is drawn.
     */
    private double worldX(PalMapView.Bounds view, double mouseX) {
        return PalMapView.worldX(view, this.viewFocusX, this.viewZoom, mouseX);
    }

    private double worldZ(PalMapView.Bounds view, double mouseY) {
        return PalMapView.worldZ(view, this.viewFocusZ, this.viewZoom, mouseY);
    }

    private float screenX(PalMapView.Bounds view, double worldX) {
        return (float) PalMapView.screenX(view, this.viewFocusX, this.viewZoom, worldX);
    }

    private float screenY(PalMapView.Bounds view, double worldZ) {
        return (float) PalMapView.screenY(view, this.viewFocusZ, this.viewZoom, worldZ);
    }

    /**
     * A point counts as on the map only if it is not under the drawer, which can overlay the map.
     */
    private boolean mapContains(PalMapView.Layout layout, double x, double y) {
        return layout.map().contains(x, y)
                && (layout.drawer() == null || !layout.drawer().contains(x, y));
    }

    /**
     * The zoom steps one notch through PalMapView.nextZoom, and the target focus is moved so that
     * the world point under the anchor stays put. The anchor is the cursor when it is on the map,
     * otherwise the map centre; the button and key paths pass (-1, -1) for this reason.
     */
    private void changeZoom(int direction, double mouseX, double mouseY) {
        PalMapView.Layout layout = layout();
        PalMapView.Bounds view = layout.map();
        boolean cursorAnchor = mapContains(layout, mouseX, mouseY);
        double after = PalMapView.nextZoom(this.zoom, direction);
        // At a zoom limit nextZoom returns the same value, so no animation starts and the view
        // keeps moving.
        if (after == this.zoom) {
            return;
        }
        double screenX = cursorAnchor ? mouseX : view.centerX();
        double screenY = cursorAnchor ? mouseY : view.centerY();
        // The world point is taken with the target view, so it matches the target focus that
        // anchoredZoom works from.
        double worldX = PalMapView.worldX(view, this.focusX, this.zoom, screenX);
        double worldZ = PalMapView.worldZ(view, this.focusZ, this.zoom, screenY);
        PalMapView.Focus focus = PalMapView.anchoredZoom(
                view, this.focusX, this.focusZ, this.zoom, after, screenX, screenY);
        // The animation starts from the displayed zoom when there is one, so a zoom mid-transition
        // continues smoothly instead of jumping.
        this.animation = new Animation(
                System.nanoTime(), ZOOM_NANOS, this.viewReady ? this.viewZoom : this.zoom,
                0.0D, 0.0D, true, screenX, screenY, worldX, worldZ);
        this.focusX = focus.x();
        this.focusZ = focus.z();
        this.zoom = after;
        // A zoom at the centre keeps following the player; a zoom at the cursor does not, because
        // the player would pull the anchored point away.
        if (cursorAnchor) {
            this.follow = false;
        }
        // Zooming ends any press in progress and any inertia, so a drag cannot resume against the
        // new scale.
        this.gesture.cancel();
        this.velocityX = 0.0D;
        this.velocityZ = 0.0D;
    }

    /**
     * Starts a 320 ms glide from the displayed focus to whatever target focus updateView settles
     * on; before the first frame it does nothing and the first frame snaps.
     */
    private void fly() {
        if (!this.viewReady) {
            return;
        }
        this.animation = new Animation(
                System.nanoTime(), FLY_NANOS, this.viewZoom,
                this.viewFocusX, this.viewFocusZ, false, 0.0D, 0.0D, 0.0D, 0.0D);
        this.velocityX = 0.0D;
        this.velocityZ = 0.0D;
    }

    /**
     * updateView moves the target to the player, and the fly glides the display there.
     */
    private void recenter() {
        this.follow = true;
        fly();
    }

    /**
     * Lays out the six header buttons from right to left, so the last one ends 14 pixels before
     * the right edge. In full width the widths add up to 224, plus 20 for the five 4-pixel gaps,
     * giving 244, so with a value of 800 for f_96543_ they start at x = 542. Below 460 the compact
     * widths (176 + 20) and shorter labels are used.
     */
    private List<Control> controls() {
        boolean compact = this.f_96543_ < 460;
        int[] widths = compact ? new int[] { 20, 20, 32, 42, 42, 20 } : new int[] { 20, 20, 60, 50, 54, 20 };
        String[] labels = {"−", "+", compact ? tr("me") : tr("center"), tr("mark"),
                compact ? tr("list") : tr("marks"), ""};
        String[] help = {tr("zoom_out"), tr("zoom_in"), tr("follow_help"), tr("mark_help"),
                tr("marks_help"), tr("close_help")};
        int total = 20;
        for (int width : widths) {
            total += width;
        }
        int x = this.f_96543_ - 14 - total;
        List<Control> result = new ArrayList<>(6);
        for (int i = 0; i < widths.length; i++) {
            result.add(new Control(
                    Action.values()[i], labels[i],
                    new PalMapView.Bounds(x, 8, widths[i], 20), help[i]));
            x += widths[i] + 4;
        }
        return result;
    }

    /**
     * Does nothing without a player and a level. Otherwise the footer shows a sent or waiting
     * status for 60 units of the level's m_46467_ value, chosen by whether PalMapClientState
     * accepted the request.
     */
    private void requestMark(int blockX, int blockZ) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null || this.f_96541_.f_91073_ == null) {
            return;
        }
        boolean sent = PalMapClientState.requestMarkerAt(blockX, blockZ);
        this.markerStatus = sent ? tr("mark_sent") : tr("mark_wait");
        this.markerStatusUntilTick = this.f_96541_.f_91073_.m_46467_() + 60L;
    }

    /**
     * Marks the block at the target focus, not at the possibly animating displayed focus.
     */
    private void requestFocusMark() {
        requestMark(PalMapView.blockAt(this.focusX), PalMapView.blockAt(this.focusZ));
    }

    /**
     * Moves the target to the selected marker, stops following and glides there; with no selection
     * nothing happens.
     */
    private void focusSelection() {
        if (this.selectedMarker == null) {
            return;
        }
        this.focusX = this.selectedMarker.x();
        this.focusZ = this.selectedMarker.z();
        this.follow = false;
        this.gesture.cancel();
        fly();
    }

    /**
     * The gesture is cancelled first so that a button press never ends in a map click on release.
     */
    private void activate(Action action) {
        this.gesture.cancel();
        switch (action) {
            case ZOOM_OUT -> changeZoom(-1, -1.0D, -1.0D);
            case ZOOM_IN -> changeZoom(1, -1.0D, -1.0D);
            case CENTER -> recenter();
            case MARK -> requestFocusMark();
            case MARKERS -> this.markerDrawerOpen = !this.markerDrawerOpen;
            case CLOSE -> m_7379_();
        }
    }

    /**
     * The 67 pixels cover the heading, the divider and the focus button. A drawer 200 high gives
     * (200 - 67) / 27 = 4 rows, and a very short drawer still gets one row.
     */
    private int rowCount(PalMapView.Bounds drawer) {
        return Math.max(1, (drawer.height() - 67) / MARKER_ROW_HEIGHT);
    }

    /**
     * The focus button spans the drawer width less 7 pixels on each side and sits 7 pixels above
     * the drawer bottom.
     */
    private PalMapView.Bounds focusButton(PalMapView.Bounds drawer) {
        return new PalMapView.Bounds(drawer.left() + 7, drawer.bottom() - 27, drawer.width() - 14, 20);
    }

    /**
     * Gives the knownMarkers index under the pointer, or -1. Rows start 27 pixels below the drawer
     * top, so a pointer at top + 60 gives floor(33 / 27) = row 1, which becomes markerScroll + 1.
     * The right 8 pixels are left out for the scrollbar.
     */
    private int markerRowAt(PalMapView.Bounds drawer, double mouseX, double mouseY) {
        if (mouseX < drawer.left() + 5 || mouseX >= drawer.right() - 8) {
            return -1;
        }
        int row = (int) Math.floor((mouseY - drawer.top() - 27.0D) / MARKER_ROW_HEIGHT);
        if (row < 0 || row >= rowCount(drawer)) {
            return -1;
        }
        int index = this.markerScroll + row;
        // A visible row slot past the end of the list returns -1.
        return index < this.knownMarkers.size() ? index : -1;
    }

    /**
     * Snaps the displayed view to the target and stops inertia, so that a new drag starts from
     * what the target says.
     */
    private void settle() {
        this.animation = null;
        this.viewZoom = this.zoom;
        this.viewFocusX = this.focusX;
        this.viewFocusZ = this.focusZ;
        this.velocityX = 0.0D;
        this.velocityZ = 0.0D;
    }

    /**
     * Only button 0 is handled here. Hits are tested in the order header buttons, drawer,
     * off-screen player pointer and then the map, so an overlapping earlier region takes the
     * press.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        for (Control control : controls()) {
            if (control.bounds().contains(mouseX, mouseY)) {
                activate(control.action());
                return true;
            }
        }
        PalMapView.Layout layout = layout();
        // The drawer takes the press even when no row or button was hit, so a click there never
        // starts a map drag.
        if (layout.drawer() != null && layout.drawer().contains(mouseX, mouseY)) {
            this.gesture.cancel();
            int row = markerRowAt(layout.drawer(), mouseX, mouseY);
            if (row >= 0) {
                this.selectedMarker = this.knownMarkers.get(row);
            } else if (focusButton(layout.drawer()).contains(mouseX, mouseY)) {
                focusSelection();
            }
            return true;
        }
        if (this.playerEdge != null && this.playerEdge.contains(mouseX, mouseY)) {
            this.gesture.cancel();
            recenter();
            return true;
        }
        // A press on the map settles any animation and records the starting focus and the first
        // velocity sample for the drag handler.
        if (mapContains(layout, mouseX, mouseY)) {
            settle();
            this.gesture.press(mouseX, mouseY);
            this.dragFocusX = this.focusX;
            this.dragFocusZ = this.focusZ;
            this.dragSampleX = mouseX;
            this.dragSampleY = mouseY;
            this.dragSampleNanos = System.nanoTime();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Finishes a map press. A release off the map discards the gesture and the inertia; a drag
     * keeps its inertia only if the pointer moved within the last 70 ms; a click selects the
     * nearest marker, or on a double click either focuses that marker or asks for a mark at the
     * clicked block.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button != 0 || !this.gesture.pressed()) {
            return super.m_6348_(mouseX, mouseY, button);
        }
        PalMapGesture.Click click = this.gesture.release(mouseX, mouseY, System.currentTimeMillis());
        PalMapView.Layout layout = layout();
        if (!mapContains(layout, mouseX, mouseY)) {
            this.gesture.cancel();
            this.velocityX = 0.0D;
            this.velocityZ = 0.0D;
            return true;
        }
        if (click == PalMapGesture.Click.NONE) {
            // A drag that stopped moving must not keep launching the map.
            if (System.nanoTime() - this.dragSampleNanos > 70_000_000L) {
                this.velocityX = 0.0D;
                this.velocityZ = 0.0D;
            }
            return true;
        }
        // A click, unlike a drag, never launches inertia.
        this.velocityX = 0.0D;
        this.velocityZ = 0.0D;
        PalMapClientState.Marker hit = markerAt(layout.map(), mouseX, mouseY);
        // A click on empty map sets the selection to null, which clears the route.
        this.selectedMarker = hit;
        if (hit != null) {
            revealSelection();
            if (click == PalMapGesture.Click.DOUBLE) {
                focusSelection();
            }
        } else if (click == PalMapGesture.Click.DOUBLE) {
            requestMark(
                    PalMapView.blockAt(worldX(layout.map(), mouseX)),
                    PalMapView.blockAt(worldZ(layout.map(), mouseY)));
        }
        return true;
    }

    /**
     * Returns false unconditionally.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Over the drawer the delta scrolls one row per event (positive goes up), limited to the range
     * 0 to size - rowCount. Over the map it zooms one notch at the cursor.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (delta == 0.0D) {
            return false;
        }
        PalMapView.Layout layout = layout();
        if (layout.drawer() != null && layout.drawer().contains(mouseX, mouseY)) {
            this.markerScroll = Math.max(
                    0, Math.min(Math.max(0, this.knownMarkers.size() - rowCount(layout.drawer())),
                    this.markerScroll + (delta > 0.0D ? -1 : 1)));
            return true;
        }
        if (!mapContains(layout, mouseX, mouseY)) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        changeZoom(delta > 0.0D ? 1 : -1, mouseX, mouseY);
        return true;
    }

    /**
     * While pressed, the target focus is the starting focus minus the pointer displacement in
     * blocks, so the map point under the pointer stays under it. At zoom 2 a 40-pixel drag moves
     * the focus 20 blocks.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0 || !this.gesture.pressed()) {
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }
        if (this.gesture.move(mouseX, mouseY)) {
            this.focusX = this.dragFocusX - this.gesture.displacementX(mouseX) / this.zoom;
            this.focusZ = this.dragFocusZ - this.gesture.displacementY(mouseY) / this.zoom;
            this.follow = false;
            // Velocity is estimated only when 4 to 200 ms passed since the last sample. Moving 20
            // pixels in 0.05 s at zoom 2 gives -200 blocks per second, blended 65/35 with the
            // previous estimate. A gap of 200 ms or more counts as a pause and zeroes the
            // velocity.
            long now = System.nanoTime();
            double seconds = (now - this.dragSampleNanos) / 1_000_000_000.0D;
            if (seconds > 0.004D && seconds < 0.20D) {
                double vx = -(mouseX - this.dragSampleX) / this.zoom / seconds;
                double vz = -(mouseY - this.dragSampleY) / this.zoom / seconds;
                this.velocityX = this.velocityX * 0.35D + vx * 0.65D;
                this.velocityZ = this.velocityZ * 0.35D + vz * 0.65D;
            } else if (seconds >= 0.20D) {
                this.velocityX = 0.0D;
                this.velocityZ = 0.0D;
            }
            // Samples closer than 4 ms are not stored, so the next estimate measures across a
            // longer gap instead of dividing by a tiny time.
            if (seconds > 0.004D) {
                this.dragSampleX = mouseX;
                this.dragSampleY = mouseY;
                this.dragSampleNanos = now;
            }
            // The displayed focus follows the drag directly, with no easing lag.
            this.viewFocusX = this.focusX;
            this.viewFocusZ = this.focusZ;
        }
        return true;
    }

    /**
     * Key codes are compared as raw numbers. Recentre, drawer toggle, focus mark, focus selection
     * and the two zoom pairs come first; the pointer-mark key uses the last pointer position seen
     * by render; any other key is passed on unless it is a pan key.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 82 || keyCode == 268) {
            recenter();
            return true;
        }
        if (keyCode == 258) {
            activate(Action.MARKERS);
            return true;
        }
        if (keyCode == 77) {
            requestFocusMark();
            return true;
        }
        if (keyCode == 257 && this.selectedMarker != null) {
            focusSelection();
            return true;
        }
        if (keyCode == 61 || keyCode == 334) {
            changeZoom(1, -1.0D, -1.0D);
            return true;
        }
        if (keyCode == 45 || keyCode == 333) {
            changeZoom(-1, -1.0D, -1.0D);
            return true;
        }
        if (keyCode == 66) {
            PalMapView.Layout layout = layout();
            if (mapContains(layout, this.pointerX, this.pointerY)) {
                requestMark(
                        PalMapView.blockAt(worldX(layout.map(), this.pointerX)),
                        PalMapView.blockAt(worldZ(layout.map(), this.pointerY)));
            }
            return true;
        }
        // Scans the whole table, so a key listed in both groups of four ends with the axis of its
        // later entry.
        int axis = -1;
        for (int i = 0; i < PAN_KEYS.length; i++) {
            if (PAN_KEYS[i] == keyCode) {
                axis = i % 4;
            }
        }
        if (axis < 0) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        // A key press moves the focus 12 screen pixels' worth of blocks, for example 6 blocks at
        // zoom 2. The held-key polling in updateView then keeps panning while the key stays down.
        double step = 12.0D / this.zoom;
        if (axis == 0) {
            this.focusX -= step;
        } else if (axis == 1) {
            this.focusX += step;
        } else if (axis == 2) {
            this.focusZ -= step;
        } else {
            this.focusZ += step;
        }
        this.gesture.cancel();
        this.animation = null;
        this.follow = false;
        return true;
    }

    /**
     * Re-sorts only when the cached list differs by equals, so the order reflects the player's
     * position at the last change. Sorting is by distance to the player, then name ignoring case,
     * then x, then z, which gives a total order even for markers at the same distance. A selection
     * that disappears from the list is cleared.
     */
    private void refreshMarkers() {
        List<PalMapClientState.Marker> snapshot = PalMapClientState.cachedMarkers();
        if (!snapshot.equals(this.markerSnapshot)) {
            this.markerSnapshot = snapshot;
            double px = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                    ? this.f_96541_.f_91074_.m_20185_() : 0.0D;
            double pz = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                    ? this.f_96541_.f_91074_.m_20189_() : 0.0D;
            this.knownMarkers = snapshot.stream()
                    .sorted(Comparator.comparingDouble(
                            (PalMapClientState.Marker marker) ->
                                    Math.hypot(marker.x() - px, marker.z() - pz))
                            .thenComparing(
                                    PalMapClientState.Marker::name, String.CASE_INSENSITIVE_ORDER)
                            .thenComparingInt(PalMapClientState.Marker::x)
                            .thenComparingInt(PalMapClientState.Marker::z))
                    .toList();
            if (this.selectedMarker != null && !this.knownMarkers.contains(this.selectedMarker)) {
                this.selectedMarker = null;
            }
        }
        // The scroll is limited on every call, because the drawer height and the list size can
        // both change between frames.
        PalMapView.Bounds drawer = layout().drawer();
        if (drawer != null) {
            this.markerScroll = Math.min(
                    this.markerScroll, Math.max(0, this.knownMarkers.size() - rowCount(drawer)));
        }
    }

    /**
     * Scrolls the drawer just enough to bring the selection into the visible rows. With scroll 0,
     * four rows and the selection at index 6, the scroll becomes 6 - 4 + 1 = 3.
     */
    private void revealSelection() {
        PalMapView.Bounds drawer = layout().drawer();
        if (drawer == null || this.selectedMarker == null) {
            return;
        }
        int index = this.knownMarkers.indexOf(this.selectedMarker);
        if (index < this.markerScroll) {
            this.markerScroll = Math.max(0, index);
        } else if (index >= this.markerScroll + rowCount(drawer)) {
            this.markerScroll = index - rowCount(drawer) + 1;
        }
    }

    /**
     * Runs each frame before drawing: panning from held keys, then inertia, then following, then
     * clamping, then easing. The time step is capped at 0.1 s, so a stalled frame cannot jump the
     * view.
     */
    private void updateView(PalMapView.Bounds view, double playerX, double playerZ) {
        long now = System.nanoTime();
        double seconds = this.frameNanos == 0L ? 0.0D : Math.min(0.1D, (now - this.frameNanos) / 1_000_000_000.0D);
        this.frameNanos = now;

        if (this.f_96541_ != null) {
            long window = this.f_96541_.m_91268_().m_85439_();
            double panX = 0.0D;
            double panZ = 0.0D;
            // Held keys add unit directions per axis; opposite keys cancel out.
            for (int i = 0; i < PAN_KEYS.length; i++) {
                if (InputConstants.m_84830_(window, PAN_KEYS[i])) {
                    switch (i % 4) {
                        case 0 -> panX -= 1.0D;
                        case 1 -> panX += 1.0D;
                        case 2 -> panZ -= 1.0D;
                        default -> panZ += 1.0D;
                    }
                }
            }
            if (panX != 0.0D || panZ != 0.0D) {
                boolean fast = InputConstants.m_84830_(window, 340) || InputConstants.m_84830_(window, 344);
                // Dividing by the length of the direction keeps diagonal panning at the same speed
                // as straight panning: 250 pixels per second, or 620 with either modifier key (340
                // or 344) held. At zoom 2 and 0.05 s that is 6.25 blocks.
                double speed = (fast ? 620.0D : 250.0D) / this.zoom * seconds / Math.hypot(panX, panZ);
                this.focusX += panX * speed;
                this.focusZ += panZ * speed;
                this.follow = false;
                this.animation = null;
                this.velocityX = 0.0D;
                this.velocityZ = 0.0D;
            }
        }

        // Inertia decays as exp(-5.5 t), about 58% left after 0.1 s, and stops once it is under 6
        // screen pixels per second.
        if (!this.gesture.pressed() && (this.velocityX != 0.0D || this.velocityZ != 0.0D)) {
            this.focusX += this.velocityX * seconds;
            this.focusZ += this.velocityZ * seconds;
            double decay = Math.exp(-seconds * 5.5D);
            this.velocityX *= decay;
            this.velocityZ *= decay;
            if (Math.hypot(this.velocityX, this.velocityZ) * this.zoom < 6.0D) {
                this.velocityX = 0.0D;
                this.velocityZ = 0.0D;
            }
            this.follow = false;
        }
        if (this.follow) {
            this.focusX = playerX;
            this.focusZ = playerZ;
        }
        // The focus is clamped to ±29,999,000 blocks on both axes.
        this.focusX = Math.max(-29_999_000.0D, Math.min(29_999_000.0D, this.focusX));
        this.focusZ = Math.max(-29_999_000.0D, Math.min(29_999_000.0D, this.focusZ));

        Animation running = this.animation;
        double progress = running == null
                ? 1.0D
                : (double) (now - running.start()) / (double) running.duration();
        // Without an animation, before the first frame or after the animation ends, the display
        // snaps to the target and viewReady becomes true.
        if (!this.viewReady || running == null || progress >= 1.0D) {
            this.animation = null;
            this.viewZoom = this.zoom;
            this.viewFocusX = this.focusX;
            this.viewFocusZ = this.focusZ;
            this.viewReady = true;
            return;
        }

        this.viewZoom = PalMapView.easedZoom(running.fromZoom(), this.zoom, progress);
        // An anchored zoom while following shows the followed focus directly, since the anchored
        // world point would fight the player tracking.
        if (running.anchored()) {
            if (follow) {
                this.viewFocusX = this.focusX;
                this.viewFocusZ = this.focusZ;
                return;
            }
            // Otherwise the focus is solved so that the pinned world point sits under the anchor
            // at the eased zoom in progress.
            PalMapView.Focus focus = PalMapView.anchoredFocus(
                    view, running.worldX(), running.worldZ(),
                    running.anchorX(), running.anchorY(), this.viewZoom);
            this.viewFocusX = focus.x();
            this.viewFocusZ = focus.z();
        } else {
            // A fly blends linearly from the start focus to the live target, weighted by the eased
            // progress, so a moving target (such as a followed player) is tracked during the
            // glide.
            double eased = PalMapView.ease(progress);
            this.viewFocusX = running.fromX() + (this.focusX - running.fromX()) * eased;
            this.viewFocusZ = running.fromZ() + (this.focusZ - running.fromZ()) * eased;
        }
    }

    /**
     * Draws back to front: dimmed background, outer frame, header, map frame and fog base colour;
     * then, when the hand holds a WorldMapItem and a level exists, the view update, terrain and
     * overlays between m_280588_ and m_280618_ followed by the HUD; then the drawer, the controls,
     * super and the tooltip. The later hover sources override earlier ones.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.pointerX = mouseX;
        this.pointerY = mouseY;
        PalMapView.Layout layout = layout();
        PalMapView.Bounds view = layout.map();

        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xB0081722);
        PalMenuArt.frame(graphics, PANEL, 5, 4, this.f_96543_ - 10, this.f_96544_ - 8, 6, 24);
        graphics.m_280509_(14, 32, this.f_96543_ - 14, 33, 0xFF557F8D);
        drawHeader(graphics);
        PalMenuArt.frame(graphics, PANEL, view.left() - 3, view.top() - 3,
                view.width() + 6, view.height() + 6, 6, 24);
        PalMapClientState.State live = PalMapClientState.current();
        graphics.m_280509_(view.left(), view.top(), view.right(), view.bottom(),
                PalMapFog.argb(PalMapFog.base(live == null ? "" : live.dimension())));
        // The item is read again every frame, so swapping away the WorldMapItem switches to the
        // hold message.
        ItemStack atlas = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? this.f_96541_.f_91074_.m_21120_(this.hand) : ItemStack.f_41583_;
        String hover = null;
        this.playerEdge = null;

        if (atlas.m_41720_() instanceof WorldMapItem
                && this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            // The player position is blended by partialTick between the f_19854_ and f_19856_
            // values and the current position, so the marker moves smoothly between ticks.
            double playerX = Mth.m_14139_(partialTick, this.f_96541_.f_91074_.f_19854_,
                    this.f_96541_.f_91074_.m_20185_());
            double playerZ = Mth.m_14139_(partialTick, this.f_96541_.f_91074_.f_19856_,
                    this.f_96541_.f_91074_.m_20189_());
            updateView(view, playerX, playerZ);
            refreshMarkers();
            PalMapClientState.State synced = PalMapClientState.current();
            Integer heldId = MapItem.m_151131_(atlas);
            MapItemSavedData nativeMap = MapItem.m_42853_(atlas, this.f_96541_.f_91073_);
            // The syncing message stays up until there is either synced state or a held map with
            // both its id and its data.
            if (synced == null && (nativeMap == null || heldId == null)) {
                graphics.m_280137_(this.f_96547_, tr("synchronizing"),
                        (int) view.centerX(), (int) view.centerY(), 0xFFEBF4F2);
            } else {
                // The synced map id wins over the held one when both exist.
                this.pageId = synced == null ? heldId : synced.mapId();
                graphics.m_280588_(view.left(), view.top(), view.right(), view.bottom());
                drawTerrain(graphics, view, synced, nativeMap, heldId);
                PalMapDraw.vignette(graphics, view.left(), view.top(),
                        view.right(), view.bottom(), 14.0F, 0x58050C12);
                if (PalMapClientState.gridOn()) {
                    drawGrid(graphics, view);
                }
                drawRoute(graphics, view, playerX, playerZ);
                hover = drawOverlays(graphics, view, mouseX, mouseY, playerX, playerZ);
                String playerHover = drawPlayer(graphics, view, playerX, playerZ,
                        partialTick, mouseX, mouseY);
                if (playerHover != null) {
                    hover = playerHover;
                }
                // A small crosshair marks the view centre while not following, where the
                // focus-mark command would place its mark.
                if (!this.follow) {
                    float crossX = (float) view.centerX();
                    float crossY = (float) view.centerY();
                    PalMapDraw.line(graphics, crossX - 4.0F, crossY, crossX + 4.0F, crossY,
                            1.0F, 0x9970D6DC);
                    PalMapDraw.line(graphics, crossX, crossY - 4.0F, crossX, crossY + 4.0F,
                            1.0F, 0x9970D6DC);
                }
                graphics.m_280618_();
                drawScale(graphics, view);
                drawCompass(graphics, view);
                drawLoading(graphics, view);
            }
            drawFooter(graphics, layout, mouseX, mouseY, playerX, playerZ);
        } else {
            graphics.m_280137_(this.f_96547_, tr("hold_atlas"),
                    (int) view.centerX(), (int) view.centerY(), 0xFFB9A1);
        }

        if (layout.drawer() != null) {
            String drawerHover = drawMarkerDrawer(
                    graphics, layout.drawer(), mouseX, mouseY);
            // Drawer hover text counts only while the pointer is inside the drawer.
            if (layout.drawer().contains(mouseX, mouseY)) {
                hover = drawerHover;
            }
        }
        String controlHover = drawControls(graphics, mouseX, mouseY);
        if (controlHover != null) {
            hover = controlHover;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (hover != null) {
            graphics.m_280557_(this.f_96547_, Component.m_237113_(hover), mouseX, mouseY);
        }
    }

    /**
     * The title shortens below a width of 340 and is skipped when it would reach within 8 pixels
     * of the first button. The layer chip is added only if it also fits; it is tinted cyan for the
     * surface layer and amber for other layers.
     */
    private void drawHeader(GuiGraphics graphics) {
        String title = this.f_96543_ < 340 ? "ATLAS" : "EVBEZA / ATLAS";
        float emblem = PalMapDraw.crispSize(24, 16.0F);
        int textLeft = 18 + Math.round(emblem);
        int limit = controls().get(0).bounds().left() - 8;
        if (limit <= textLeft + this.f_96547_.m_92895_(title)) {
            return;
        }
        PalMapDraw.sprite(graphics, EMBLEM, 14.0F + emblem / 2.0F, 18.0F,
                emblem, 24, 1.0F);
        graphics.m_280056_(this.f_96547_, title, textLeft, 14, CYAN, false);
        String layer = layerLabel();
        if (layer == null) {
            return;
        }
        float scale = PalMapDraw.textScale(0.75F);
        float chipLeft = textLeft + this.f_96547_.m_92895_(title) + 9;
        float chipWidth = this.f_96547_.m_92895_(layer) * scale;
        if (chipLeft + chipWidth + 4.0F > limit) {
            return;
        }
        PalMapDraw.roundedRect(graphics, chipLeft - 4.0F, 11.5F,
                chipLeft + chipWidth + 4.0F, 23.5F, 3.0F, 0xCC0B1C26);
        PalMapDraw.roundedRect(graphics, chipLeft - 4.0F, 22.5F,
                chipLeft + chipWidth + 4.0F, 23.5F, 0.5F,
                PalMapClientState.activeLayerY() == PalMapRaster.SURFACE ? 0xAA70D6DC : 0xCCF2C25A);
        PalMapDraw.text(graphics, this.f_96547_, layer, chipLeft, 14.5F, scale,
                PalMapClientState.activeLayerY() == PalMapRaster.SURFACE ? 0xFFBFE9EC : 0xFFF5D894, false);
    }

    /**
     * Returns null without synced state. The dimension id is matched by suffix: a nether id always
     * gets the numbered label, an end id gets an end label on the surface and a cave label
     * otherwise, and any other id gets a surface or a cave label.
     */
    private String layerLabel() {
        PalMapClientState.State live = PalMapClientState.current();
        if (live == null) {
            return null;
        }
        String dimension = live.dimension();
        int layer = PalMapClientState.activeLayerY();
        if (dimension.endsWith("the_nether")) {
            return tr("layer_nether", layer);
        }
        if (dimension.endsWith("the_end")) {
            return layer == PalMapRaster.SURFACE ? tr("layer_end") : tr("layer_cave", layer);
        }
        return layer == PalMapRaster.SURFACE ? tr("layer_surface") : tr("layer_cave", layer);
    }

    /**
     * A non-surface layer with raster data is drawn only from the raster. Otherwise map pages 512
     * blocks wide are drawn, with missing ones requested, and the raster is drawn over them when
     * present. Page indices use floorDiv, so block -1 is in page -1 and block 511 in page 0.
     */
    private void drawTerrain(
            GuiGraphics graphics,
            PalMapView.Bounds view,
            PalMapClientState.State synced,
            MapItemSavedData nativeMap,
            Integer heldId
    ) {
        boolean hasRaster = synced != null && PalMapClientState.hasRaster();
        if (hasRaster && PalMapClientState.activeLayerY() != PalMapRaster.SURFACE) {
            PalMapRasterRenderer.renderArea(
                    graphics, this.viewFocusX, this.viewFocusZ,
                    view.left(), view.top(), view.width(), view.height(), (float) this.viewZoom, true);
            return;
        }

        // Half the visible span in blocks; the loop adds one page of margin on each side so that
        // pages are already loaded when panning reaches them.
        double halfX = view.width() / (2.0D * this.viewZoom);
        double halfZ = view.height() / (2.0D * this.viewZoom);
        int minX = Math.floorDiv(PalMapView.blockAt(this.viewFocusX - halfX), 512);
        int maxX = Math.floorDiv(PalMapView.blockAt(this.viewFocusX + halfX), 512);
        int minZ = Math.floorDiv(PalMapView.blockAt(this.viewFocusZ - halfZ), 512);
        int maxZ = Math.floorDiv(PalMapView.blockAt(this.viewFocusZ + halfZ), 512);
        List<PageCoordinate> missing = new ArrayList<>();

        for (int px = minX - 1; px <= maxX + 1; px++) {
            for (int pz = minZ - 1; pz <= maxZ + 1; pz++) {
                PalMapClientState.Page page = synced == null ? null : PalMapClientState.page(px, pz);
                MapItemSavedData data = page == null ? null : page.map();
                int id = page == null ? -1 : page.mapId();
                // Without synced state, the held map's own data fills only the page that contains
                // its f_256718_ and f_256789_ position.
                if (synced == null && nativeMap != null
                        && Math.floorDiv(nativeMap.f_256718_, 512) == px
                        && Math.floorDiv(nativeMap.f_256789_, 512) == pz) {
                    data = nativeMap;
                    id = heldId;
                }
                if (data != null && id >= 0) {
                    // f_77890_ is used as a power of two: a value of 2 gives 4 blocks per pixel
                    // and puts the held map's origin 64 × 4 = 256 blocks before its stored
                    // position.
                    int blocksPerPixel = 1 << data.f_77890_;
                    int originX = page != null
                            ? PalMapClientState.pageOrigin(px, page.scale())
                            : data.f_256718_ - 64 * blocksPerPixel;
                    int originZ = page != null
                            ? PalMapClientState.pageOrigin(pz, page.scale())
                            : data.f_256789_ - 64 * blocksPerPixel;
                    // Pages are drawn at blocksPerPixel × viewZoom screen pixels per map pixel,
                    // with the flag on once that size reaches 4.
                    PalMapNativeRenderer.render(
                            graphics, id, data,
                            (float) PalMapView.screenX(view, this.viewFocusX, this.viewZoom, originX),
                            (float) PalMapView.screenY(view, this.viewFocusZ, this.viewZoom, originZ),
                            (float) (blocksPerPixel * this.viewZoom),
                            blocksPerPixel * this.viewZoom >= 4.0D);
                } else if (synced != null) {
                    missing.add(new PageCoordinate(px, pz));
                }
            }
        }

        // Request missing pages nearest to the view centre first.
        missing.sort(Comparator.comparingDouble(page ->
                Math.pow(page.x() * 512.0D + 256.0D - this.viewFocusX, 2.0D)
                        + Math.pow(page.z() * 512.0D + 256.0D - this.viewFocusZ, 2.0D)));
        // Requests are repeated on every frame in which a page is still missing.
        for (PageCoordinate page : missing) {
            PalMapClientState.requestPage(page.x(), page.z());
        }
        if (hasRaster) {
            PalMapRasterRenderer.renderArea(
                    graphics, this.viewFocusX, this.viewFocusZ,
                    view.left(), view.top(), view.width(), view.height(), (float) this.viewZoom, true);
        }
    }

    /**
     * Draws each header button as hovered or active (follow on for the centre button, drawer open
     * for the markers button), with the close button drawn as an icon. Returns the help text of
     * the button under the pointer.
     */
    private String drawControls(GuiGraphics graphics, int mouseX, int mouseY) {
        String hover = null;
        for (Control control : controls()) {
            PalMapView.Bounds bounds = control.bounds();
            boolean over = bounds.contains(mouseX, mouseY);
            boolean active = (control.action() == Action.CENTER && this.follow)
                    || (control.action() == Action.MARKERS && this.markerDrawerOpen);
            PalMenuArt.frame(graphics, over || active ? HOVER : ROW,
                    bounds.left(), bounds.top(), bounds.width(), bounds.height(), 3, 16);
            if (control.action() == Action.CLOSE) {
                graphics.m_280163_(CLOSE, bounds.left() + 6, bounds.top() + 5, 0.0F, 0.0F, 9, 9, 9, 9);
            } else {
                graphics.m_280056_(this.f_96547_, control.label(),
                        (int) bounds.centerX() - this.f_96547_.m_92895_(control.label()) / 2,
                        bounds.top() + 6, active || over ? INK : WHITE, false);
            }
            if (over) {
                hover = control.help();
            }
        }
        return hover;
    }

    /**
     * Draws the marker count, the visible rows from markerScroll onward, a scrollbar when the list
     * overflows, and the focus button, which is dimmed with no selection. Returns the hover text
     * of a row or of the enabled focus button.
     */
    private String drawMarkerDrawer(
            GuiGraphics graphics,
            PalMapView.Bounds drawer,
            int mouseX,
            int mouseY
    ) {
        PalMenuArt.frame(graphics, PANE, drawer.left(), drawer.top(),
                drawer.width(), drawer.height(), 3, 16);
        graphics.m_280056_(this.f_96547_, tr("marks_count", this.knownMarkers.size()),
                drawer.left() + 7, drawer.top() + 8, CYAN, false);
        graphics.m_280509_(drawer.left() + 6, drawer.top() + 21,
                drawer.right() - 6, drawer.top() + 22, 0xFF557F8D);
        String hover = null;
        int count = rowCount(drawer);
        if (this.knownMarkers.isEmpty()) {
            graphics.m_280056_(this.f_96547_, fit(tr("no_marks"), drawer.width() - 14),
                    drawer.left() + 7, drawer.top() + 33, MUTED, false);
        }
        // The loop stops at the shorter of the row capacity and the remaining markers.
        for (int row = 0; row < count && this.markerScroll + row < this.knownMarkers.size(); row++) {
            PalMapClientState.Marker marker = this.knownMarkers.get(this.markerScroll + row);
            int y = drawer.top() + 27 + row * MARKER_ROW_HEIGHT;
            boolean selected = marker.equals(this.selectedMarker);
            boolean over = markerRowAt(drawer, mouseX, mouseY) == this.markerScroll + row;
            PalMenuArt.frame(graphics, selected || over ? HOVER : ROW,
                    drawer.left() + 5, y, drawer.width() - 14, 25, 3, 16);
            PalMapMinimap.drawBadge(
                    graphics, marker.icon(), drawer.left() + 14, y + 12.5F, 10.0F, 1.0F, false);
            graphics.m_280056_(this.f_96547_, fit(marker.name(), drawer.width() - 48),
                    drawer.left() + 23, y + 4, selected || over ? INK : WHITE, false);
            graphics.m_280056_(this.f_96547_,
                    fit(distance(marker) + " · "
                            + marker.x() + ", " + marker.z(), drawer.width() - 48),
                    drawer.left() + 23, y + 15, selected || over ? INK : MUTED, false);
            drawBearing(graphics, marker, drawer.right() - 17, y + 12.5F, selected || over);
            if (over) {
                hover = marker.name() + " · X " + marker.x()
                        + " · Z " + marker.z();
            }
        }
        if (this.knownMarkers.size() > count) {
            drawScrollbar(graphics, drawer, count);
        }
        PalMapView.Bounds focusButton = focusButton(drawer);
        boolean enabled = this.selectedMarker != null;
        boolean over = focusButton.contains(mouseX, mouseY);
        PalMenuArt.frame(graphics, enabled && over ? HOVER : ROW,
                focusButton.left(), focusButton.top(), focusButton.width(), focusButton.height(), 3, 16);
        graphics.m_280056_(this.f_96547_, tr("focus"),
                (int) focusButton.centerX() - this.f_96547_.m_92895_(tr("focus")) / 2,
                focusButton.top() + 6, enabled && over ? INK : enabled ? CYAN : MUTED, false);
        if (over && enabled) {
            hover = tr("focus_help", this.selectedMarker.name());
        }
        return hover;
    }

    /**
     * Points from the player toward the marker's block centre, with angle 0 pointing up the screen
     * toward -Z: a marker 10 blocks at -Z gives atan2(0, 10) = 0. Within 3 blocks it shows a dot
     * instead of a pointer.
     */
    private void drawBearing(
            GuiGraphics graphics, PalMapClientState.Marker marker, float cx, float cy, boolean inverted
    ) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return;
        }
        double dx = marker.x() + 0.5D - this.f_96541_.f_91074_.m_20185_();
        double dz = marker.z() + 0.5D - this.f_96541_.f_91074_.m_20189_();
        PalMapDraw.disc(graphics, cx, cy, 6.5F, inverted ? 0x33102430 : 0x55101C26);
        if (Math.hypot(dx, dz) < 3.0D) {
            PalMapDraw.disc(graphics, cx, cy, 1.6F, inverted ? INK : CYAN);
            return;
        }
        double angle = Math.atan2(dx, -dz);
        PalMapDraw.pointer(graphics, cx + (float) Math.sin(angle) * 1.4F,
                cy - (float) Math.cos(angle) * 1.4F, angle, 2.6F,
                inverted ? INK : CYAN);
    }

    /**
     * The thumb is sized by the visible share of the list, at least 8 pixels. With 4 rows (track
     * 106) and 10 markers the thumb is 42 and at scroll 6 its top is at top + 64, flush with the
     * bottom. Only called when the list is longer than the rows, so the divisor is positive.
     */
    private void drawScrollbar(GuiGraphics graphics, PalMapView.Bounds drawer, int count) {
        int x = drawer.right() - 7;
        int top = drawer.top() + 27;
        int height = count * MARKER_ROW_HEIGHT - 2;
        PalMenuArt.frame(graphics, SCROLL_TRACK, x, top, 3, height, 1, 3);
        int thumbHeight = Math.max(8, height * count / this.knownMarkers.size());
        int thumbTop = top + (height - thumbHeight) * this.markerScroll
                / (this.knownMarkers.size() - count);
        PalMenuArt.frame(graphics, SCROLL_THUMB, x, thumbTop, 3, thumbHeight, 1, 3);
    }

    /**
     * The distance from the player's current position (not the blended one) to the marker; empty
     * without a player.
     */
    private String distance(PalMapClientState.Marker marker) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return "";
        }
        return PalMapView.distance(Math.hypot(
                marker.x() - this.f_96541_.f_91074_.m_20185_(),
                marker.z() - this.f_96541_.f_91074_.m_20189_()));
    }

    /**
     * Trims text to fit the width and leaves room for the ellipsis, using the font's m_92834_.
     */
    private String fit(String text, int pixels) {
        return this.f_96547_.m_92895_(text) <= pixels
                ? text
                : this.f_96547_.m_92834_(text, Math.max(0, pixels - this.f_96547_.m_92895_("…"))) + "…";
    }

    private boolean showMarkerStatus() {
        return this.markerStatus != null
                && this.f_96541_ != null
                && this.f_96541_.f_91073_ != null
                && this.f_96541_.f_91073_.m_46467_() <= this.markerStatusUntilTick;
    }

    /**
     * Reads the raster height of a block from its 16×16 chunk: x = -1 maps to chunk -1, column 15.
     * Code 0 means no data; any other code c gives 2c - 64, so 100 gives 136.
     */
    private Integer heightAt(int x, int z) {
        PalMapClientState.RasterChunk chunk = PalMapClientState.raster(x >> 4, z >> 4);
        if (chunk == null) {
            return null;
        }
        int code = chunk.heights()[(z & 15) * 16 + (x & 15)] & 255;
        return code == 0 ? null : code * 2 - 64;
    }

    /**
     * Writes the focus and zoom on the left and the cursor or follow state on the right. A recent
     * mark status takes the whole line, and when both halves don't fit only one is shown, trimmed.
     * A second line of control hints appears when f_96544_ is at least 160.
     */
    private void drawFooter(
            GuiGraphics graphics,
            PalMapView.Layout layout,
            int mouseX,
            int mouseY,
            double playerX,
            double playerZ
    ) {
        int y = layout.footerTop() + 6;
        String focus = "X " + PalMapView.blockAt(this.focusX)
                + " · Z " + PalMapView.blockAt(this.focusZ) + " · " + this.zoom + "×";
        String cursor;
        if (mapContains(layout, mouseX, mouseY)) {
            int x = PalMapView.blockAt(worldX(layout.map(), mouseX));
            int z = PalMapView.blockAt(worldZ(layout.map(), mouseY));
            Integer ground = heightAt(x, z);
            cursor = tr("cursor", x, z)
                    + (ground == null ? "" : " · Y " + ground)
                    + " · " + PalMapView.distance(Math.hypot(x + 0.5D - playerX, z + 0.5D - playerZ));
            // The height and distance are dropped from the cursor text when the two halves would
            // not fit together.
            if (this.f_96547_.m_92895_(cursor) + this.f_96547_.m_92895_(focus) + 48 > this.f_96543_) {
                cursor = tr("cursor", x, z);
            }
        } else {
            cursor = this.follow ? tr("following") : tr("free_view");
        }

        if (showMarkerStatus()) {
            graphics.m_280056_(this.f_96547_, fit(this.markerStatus, this.f_96543_ - 34),
                    17, y, 0xFFE2A5, false);
        } else if (this.f_96547_.m_92895_(focus) + this.f_96547_.m_92895_(cursor) + 48 <= this.f_96543_) {
            graphics.m_280056_(this.f_96547_, focus, 17, y, WHITE, false);
            graphics.m_280056_(this.f_96547_, cursor, this.f_96543_ - 17 - this.f_96547_.m_92895_(cursor),
                    y, MUTED, false);
        } else {
            graphics.m_280056_(this.f_96547_,
                    fit(mapContains(layout, mouseX, mouseY) ? cursor + " · " + this.zoom + "×" : focus,
                            this.f_96543_ - 34), 17, y, WHITE, false);
        }
        if (this.f_96544_ >= 160) {
            graphics.m_280056_(this.f_96547_,
                    fit(this.f_96543_ < 430 ? tr("controls_compact") : tr("controls_full"),
                            this.f_96543_ - 34), 17, y + 13, MUTED, false);
        }
    }

    /**
     * Finds the marker whose centre is nearest the pointer within 8 pixels (64 squared),
     * considering only markers inside the view.
     */
    private PalMapClientState.Marker markerAt(PalMapView.Bounds view, double mouseX, double mouseY) {
        PalMapClientState.Marker nearest = null;
        double closest = 64.0D;
        for (PalMapClientState.Marker marker : this.knownMarkers) {
            float x = screenX(view, marker.x() + 0.5D);
            float y = screenY(view, marker.z() + 0.5D);
            if (!view.contains(x, y)) {
                continue;
            }
            double distance = Math.pow(mouseX - x, 2.0D) + Math.pow(mouseY - y, 2.0D);
            if (distance < closest) {
                nearest = marker;
                closest = distance;
            }
        }
        return nearest;
    }

    /**
     * Draws a dark wide dash under a light narrow one from the player to the selected marker, so
     * the route shows on both light and dark terrain.
     */
    private void drawRoute(
            GuiGraphics graphics, PalMapView.Bounds view, double playerX, double playerZ
    ) {
        if (this.selectedMarker == null) {
            return;
        }
        float x0 = screenX(view, playerX);
        float y0 = screenY(view, playerZ);
        float x1 = screenX(view, this.selectedMarker.x() + 0.5D);
        float y1 = screenY(view, this.selectedMarker.z() + 0.5D);
        PalMapDraw.dashed(graphics, x0, y0, x1, y1, 2.6F, 5.0F, 3.0F, 0x66000000);
        PalMapDraw.dashed(graphics, x0, y0, x1, y1, 1.2F, 5.0F, 3.0F, 0xE6F2F7F5);
    }

    /**
     * Draws marker badges and labels. The stable sort keeps distance order but puts the hovered
     * and then the selected marker last, so they are drawn on top. Always returns null.
     */
    private String drawOverlays(
            GuiGraphics graphics,
            PalMapView.Bounds view,
            int mouseX,
            int mouseY,
            double playerX,
            double playerZ
    ) {
        PalMapClientState.Marker hovered = markerAt(view, mouseX, mouseY);
        List<float[]> labels = new ArrayList<>();
        List<PalMapClientState.Marker> order = new ArrayList<>(this.knownMarkers);
        order.sort(Comparator.comparingInt(marker -> marker.equals(this.selectedMarker)
                ? 2 : marker.equals(hovered) ? 1 : 0));
        // The pulse swings between 0 and 1 about once a second and drives the selection ring's
        // size and alpha (90 to 180).
        double pulse = (Math.sin(System.nanoTime() / 160_000_000.0D) + 1.0D) / 2.0D;
        for (PalMapClientState.Marker marker : order) {
            float x = screenX(view, marker.x() + 0.5D);
            float y = screenY(view, marker.z() + 0.5D);
            // Markers up to 12 pixels past the view edge are still drawn so that badges clip at
            // the edge instead of vanishing.
            if (x < view.left() - 12 || x > view.right() + 12
                    || y < view.top() - 12 || y > view.bottom() + 12) {
                continue;
            }
            boolean selected = marker.equals(this.selectedMarker);
            boolean over = marker.equals(hovered);
            if (selected) {
                PalMapDraw.ring(graphics, x, y, 12.0F + (float) pulse * 2.5F,
                        10.6F + (float) pulse * 2.5F,
                        ((int) (90.0D + 90.0D * (1.0D - pulse)) << 24) | 0x70D6DC);
            }
            float radius = PalMapMinimap.drawBadge(
                    graphics, marker.icon(), x, y, over ? 14.0F : 12.0F, 1.0F,
                    selected || over);
            // Names appear for the selected or hovered marker, and for "statue" or "base" icons at
            // zoom 1 or more; the first two also get the distance.
            boolean named = selected || over
                    || this.viewZoom >= 1.0D
                    && (marker.icon().equals("statue") || marker.icon().equals("base"));
            if (!named) {
                continue;
            }
            String text = !selected && !over
                    ? marker.name()
                    : marker.name() + " · "
                    + PalMapView.distance(Math.hypot(
                    marker.x() - playerX, marker.z() - playerZ));
            float scale = PalMapDraw.textScale(0.75F);
            float labelX = x + radius + 4.0F;
            float labelY = y - 4.5F * scale;
            // The label box is {left, top, right, bottom}. It is skipped if it passes the view's
            // right edge or overlaps an earlier label, unless the marker is selected, which is
            // always labelled.
            float[] rect = {labelX - 3.0F, labelY - 2.0F,
                    labelX + this.f_96547_.m_92895_(text) * scale + 2.0F,
                    labelY + 9.0F * scale};
            boolean clear = rect[2] <= view.right() - 2;
            for (float[] other : labels) {
                clear &= rect[2] < other[0] || rect[0] > other[2]
                        || rect[3] < other[1] || rect[1] > other[3];
            }
            if (!clear && !selected) {
                continue;
            }
            labels.add(rect);
            PalMapDraw.label(graphics, this.f_96547_, text, labelX, labelY, scale,
                    selected ? 0xFFE9FBFC : 0xFFDCE6E8);
        }
        return null;
    }

    /**
     * Inside the view (with a 2-pixel margin) the player is drawn as an arrow with a view cone.
     * Otherwise a pointer is drawn on an inset ellipse edge toward the player, with its distance
     * and a clickable playerEdge box. Returns the off-screen hover text.
     */
    private String drawPlayer(
            GuiGraphics graphics,
            PalMapView.Bounds view,
            double playerX,
            double playerZ,
            float partialTick,
            int mouseX,
            int mouseY
    ) {
        float x = screenX(view, playerX);
        float y = screenY(view, playerZ);
        float yaw = this.f_96541_.f_91074_.m_5675_(partialTick);
        if (x >= view.left() + 2 && x < view.right() - 2
                && y >= view.top() + 2 && y < view.bottom() - 2) {
            PalMapDraw.wedge(graphics, x, y, 30.0F, Math.toRadians(yaw) + Math.PI,
                    Math.toRadians(34.0D), 0x52FFFFFF, 0x00FFFFFF);
            PalMapDraw.playerArrow(graphics, x, y, 6.2F, yaw, 0xFFFFFFFF, 0xFFC9DDE2);
            return null;
        }

        double dx = playerX - this.viewFocusX;
        double dz = playerZ - this.viewFocusZ;
        // The edge point is computed 14 pixels inside the view, so the 10-pixel disc stays fully
        // visible.
        double[] point = PalMapView.edgePoint(
                view.width() / 2.0D - 14.0D, view.height() / 2.0D - 14.0D, dx, dz);
        float ex = (float) (view.centerX() + point[0]);
        float ey = (float) (view.centerY() + point[1]);
        double angle = Math.atan2(dx, -dz);
        boolean over = Math.hypot(mouseX - ex, mouseY - ey) <= 10.0D;
        float sin = (float) Math.sin(angle);
        float cos = (float) Math.cos(angle);
        PalMapDraw.pointer(graphics, ex + sin * 10.6F, ey - cos * 10.6F, angle, 3.2F, 0xF0102028);
        PalMapDraw.pointer(graphics, ex + sin * 10.2F, ey - cos * 10.2F, angle, 2.5F,
                over ? 0xFF9FF0F4 : CYAN);
        PalMapDraw.disc(graphics, ex, ey + 0.8F, 9.8F, 0x66000000);
        PalMapDraw.disc(graphics, ex, ey, 9.2F, over ? 0xFF9FF0F4 : CYAN);
        PalMapDraw.disc(graphics, ex, ey, 7.9F, 0xF4101C26);
        PalMapDraw.playerArrow(graphics, ex, ey, 4.4F, (float) Math.toDegrees(angle - Math.PI),
                0xFFFFFFFF, 0xFFC9DDE2);
        this.playerEdge = new PalMapView.Bounds(Math.round(ex) - 10, Math.round(ey) - 10, 20, 20);
        String away = PalMapView.distance(Math.hypot(dx, dz));
        float scale = PalMapDraw.textScale(0.75F);
        float labelWidth = this.f_96547_.m_92895_(away) * scale;
        float lx = Math.max(view.left() + 4, Math.min(
                view.right() - labelWidth - 4.0F, ex - labelWidth / 2.0F));
        // The distance label sits above the pointer in the lower half of the view and below it in
        // the upper half, so it stays inside the view.
        float ly = ey + (ey > view.centerY() ? -22 : 13);
        PalMapDraw.label(graphics, this.f_96547_, away, lx, ly, scale, 0xFFBFE9EC);
        return over ? tr("player_offscreen", away) : null;
    }

    /**
     * Grid lines fall on multiples of the step chosen by PalMapView.gridBlocks. With a left edge
     * at -130 and a 64-block step, ceil(-2.03) = -2 places the first line at -128. Line width is
     * scaled by 2 / guiScale.
     */
    private void drawGrid(GuiGraphics graphics, PalMapView.Bounds view) {
        int gridBlocks = PalMapView.gridBlocks(this.viewZoom, 48);
        double halfX = view.width() / (2.0D * this.viewZoom);
        double halfZ = view.height() / (2.0D * this.viewZoom);
        long firstX = (long) Math.ceil((this.viewFocusX - halfX) / gridBlocks);
        long lastX = (long) Math.floor((this.viewFocusX + halfX) / gridBlocks);
        long firstZ = (long) Math.ceil((this.viewFocusZ - halfZ) / gridBlocks);
        long lastZ = (long) Math.floor((this.viewFocusZ + halfZ) / gridBlocks);
        float scale = PalMapDraw.textScale(0.62F);
        for (long grid = firstX; grid <= lastX; grid++) {
            float x = PalMapDraw.snap(screenX(view, (double) grid * gridBlocks));
            PalMapDraw.line(graphics, x, view.top(), x, view.bottom(),
                    1.0F / PalMapDraw.guiScale() * 2.0F, 0x4497AFC0);
            String text = Long.toString(grid * gridBlocks);
            // X labels that would end within 30 pixels of the right edge are skipped, which keeps
            // them clear of the compass; Y labels keep clear of the top 14 and bottom 26 pixels.
            if (x + 3.0F + this.f_96547_.m_92895_(text) * scale < view.right() - 30) {
                PalMapDraw.label(graphics, this.f_96547_, text, x + 3.0F, view.top() + 3,
                        scale, 0xFFB4C8CE);
            }
        }
        for (long grid = firstZ; grid <= lastZ; grid++) {
            float y = PalMapDraw.snap(screenY(view, (double) grid * gridBlocks));
            PalMapDraw.line(graphics, view.left(), y, view.right(), y,
                    1.0F / PalMapDraw.guiScale() * 2.0F, 0x4497AFC0);
            if (y + 2.0F + 9.0F * scale < view.bottom() - 26 && y > view.top() + 14) {
                PalMapDraw.label(graphics, this.f_96547_, Long.toString(grid * gridBlocks),
                        view.left() + 4, y + 2.0F, scale, 0xFFB4C8CE);
            }
        }
    }

    /**
     * Draws a fixed north-up compass in the top-right corner of the map; it never rotates.
     */
    private void drawCompass(GuiGraphics graphics, PalMapView.Bounds view) {
        float size = PalMapDraw.crispSize(12, 16.0F);
        float x = view.right() - 17;
        float y = view.top() + 19;
        PalMapDraw.disc(graphics, x, y + 0.8F, 12.6F, 0x55000000);
        PalMapDraw.disc(graphics, x, y, 12.0F, 0xDD101C26);
        PalMapDraw.ring(graphics, x, y, 12.0F, 11.0F, 0xFF557F8D);
        PalMapDraw.sprite(graphics, COMPASS, x, y + 1.5F, size, 12, 1.0F);
        float scale = PalMapDraw.textScale(0.62F);
        PalMapDraw.centeredText(graphics, this.f_96547_, "N", x, y - 10.5F, scale,
                0xFFF2C25A, false);
    }

    /**
     * Draws three dots whose alpha (80 to 255) follows a sine wave, each 0.9 radians behind the
     * last, next to the loading text, only while PalMapClientState reports loading.
     */
    private void drawLoading(GuiGraphics graphics, PalMapView.Bounds view) {
        if (!PalMapClientState.loading()) {
            return;
        }
        float scale = PalMapDraw.textScale(0.75F);
        String text = tr("loading");
        float x = view.right() - 28 - this.f_96547_.m_92895_(text) * scale;
        float y = view.bottom() - 9 - 9.0F * scale;
        PalMapDraw.roundedRect(graphics, x - 3.0F, y - 3.0F,
                x + 20.0F + this.f_96547_.m_92895_(text) * scale + 3.0F,
                y + 9.0F * scale + 1.0F, 3.0F, 0xCC101C26);
        double phase = System.nanoTime() / 220_000_000.0D;
        for (int dot = 0; dot < 3; dot++) {
            float alpha = (float) ((Math.sin(phase - dot * 0.9D) + 1.0D) / 2.0D);
            PalMapDraw.disc(graphics, x + 2.0F + dot * 5, y + 4.5F * scale, 1.5F,
                    (Math.round(80.0F + 175.0F * alpha) << 24) | 0x70D6DC);
        }
        PalMapDraw.text(graphics, this.f_96547_, text, x + 17.0F, y, scale, MUTED, false);
    }

    /**
     * Uses the target zoom, so during a zoom animation the bar shows the final scale. The bar is
     * blocks × zoom pixels long, limited by a maximum of min(96, width / 3), and split into four
     * alternating segments.
     */
    private void drawScale(GuiGraphics graphics, PalMapView.Bounds view) {
        int blocks = PalMapView.scaleBlocks(this.zoom, Math.min(96, view.width() / 3));
        float bar = (float) (blocks * this.zoom);
        float x = view.left() + 10;
        float y = view.bottom() - 11;
        String label = Component.m_237110_(
                "evbeza.map.scale_blocks", blocks).getString();
        float scale = PalMapDraw.textScale(0.75F);
        float panelWidth = Math.max(bar, this.f_96547_.m_92895_(label) * scale);
        PalMapDraw.roundedRect(graphics, x - 5.0F, y - 13.0F,
                x + panelWidth + 6.0F, y + 6.0F, 3.0F, 0xD3081722);
        PalMapDraw.text(graphics, this.f_96547_, label, x, y - 10.0F, scale, WHITE, false);
        graphics.m_280509_(Math.round(x) - 1, Math.round(y) - 1,
                Math.round(x + bar) + 1, Math.round(y) + 3, 0xFF050C12);
        for (int segment = 0; segment < 4; segment++) {
            float s0 = x + bar * segment / 4.0F;
            float s1 = x + bar * (segment + 1) / 4.0F;
            graphics.m_280509_(Math.round(s0), Math.round(y), Math.round(s1), Math.round(y) + 2,
                    segment % 2 == 0 ? 0xFFEBF4F2 : 0xFF3C5560);
        }
    }
}

/*
 * Holds a world's worms and molecules as drawable data and paints them into a rectangle of a
 * Graphics2D. Through EditMode, mouse input can pick, drag and double-click them. Positions are in
 * world units running from -boundary to +boundary on each axis. mapX and mapY turn these into
 * pixels of drawRegion, and the inverse pair turns mouse pixels back into world units.
 * setWorldConfig or update rebuilds the lists from the config, render paints them in layers, and
 * three listener slots report focus, drags and double clicks.
 */
package cclo.hanitu.world.plot;

import cclo.hanitu.world.MoleculeType;
import cclo.hanitu.world.WorldConfig;
import cclo.hanitu.world.view.ColorBar;
import cclo.hanitu.world.view.DrawingData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;

public class WorldPanel {

    /**
     * Worm colors are chosen by user number modulo the eight entries.
     */
    final Color[] userColors = {
        Color.RED,
        Color.GREEN,
        Color.BLUE,
        Color.CYAN,
        Color.ORANGE,
        Color.PINK,
        Color.GRAY,
        Color.YELLOW,};
    Color foodColor = Color.BLACK;
    Color toxicantColor = Color.MAGENTA;
    Color boundaryColor = Color.BLACK;
    Color backgroundColor = Color.WHITE;

    /**
     * Side length in pixels of the square drawn for each molecule.
     */
    private static final int FOOD_SIZE = 8;

    private WorldConfig world;
    private final List<WormData> worms = new ArrayList<>();
    private final List<MoleculeData> molecule = new ArrayList<>();

    private boolean drawBoundary = false;
    private BasicStroke boundaryStroke = new BasicStroke(2f);
    private Rectangle drawRegion = new Rectangle(0, 0, 500, 500);

    private boolean editable = false;
    private ColorBar wormHpColorBar = ColorBar.BLACK_WHITE_COLOR_BAR;

    private Consumer<DrawingData> focusEvent;
    private Consumer<DrawingData> locationUpdateEvent;
    private Consumer<DrawingData> doubleClickEvent;

    public void setWorldConfig(WorldConfig world) {
        this.world = world;
        update();
    }

    public Color getUserColor(int index) {
        // The index wraps, but a negative index gives a negative remainder and throws.
        // setUserColor does not wrap, so it accepts only 0 to 7.
        return userColors[index % userColors.length];
    }

    public void setUserColor(int index, Color color) {
        userColors[index] = color;
    }

    public Color getFoodColor() {
        return foodColor;
    }

    public void setFoodColor(Color foodColor) {
        this.foodColor = foodColor;
    }

    public Color getToxicantColor() {
        return toxicantColor;
    }

    public void setToxicantColor(Color toxicantColor) {
        this.toxicantColor = toxicantColor;
    }

    public Color getBoundaryColor() {
        return boundaryColor;
    }

    public void setBoundaryColor(Color boundaryColor) {
        this.boundaryColor = boundaryColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isDrawBoundary() {
        return drawBoundary;
    }

    public void setDrawBoundary(boolean drawBoundary) {
        this.drawBoundary = drawBoundary;
    }

    public Rectangle getDrawRegion() {
        // Copies in and out so callers cannot change the region the panel draws into.
        return new Rectangle(drawRegion);
    }

    public void setDrawRegion(Rectangle drawRegion) {
        this.drawRegion = new Rectangle(drawRegion);
    }

    public float getBoundaryLineWidth() {
        return boundaryStroke.getLineWidth();
    }

    public void setBoundaryLineWidth(float boundaryLineWidth) {
        this.boundaryStroke = new BasicStroke(boundaryLineWidth);
    }

    public void setWormHpColorBar(ColorBar wormHpColorBar) {
        this.wormHpColorBar = wormHpColorBar;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    // focus
    public void setOnFocusEvent(Consumer<DrawingData> listener) {
        this.focusEvent = listener;
    }

    public void setOnLocationUpdateEvent(Consumer<DrawingData> listener) {
        this.locationUpdateEvent = listener;
    }

    public void setOnDoubleClickEvent(Consumer<DrawingData> listener) {
        this.doubleClickEvent = listener;
    }

    public WormData getWorm(int user, int id) {
        for (WormData w : worms) {
            if (w.user == user && w.id == id) {
                return w;
            }
        }
        return null;
    }

    public List<WormData> getWorms() {
        return Collections.unmodifiableList(worms);
    }

    public MoleculeData getMolecule(MoleculeType type, int id) {
        for (MoleculeData m : molecule) {
            if (m.type == type && m.id == id) {
                return m;
            }
        }
        return null;
    }

    public List<MoleculeData> getMolecules() {
        return Collections.unmodifiableList(molecule);
    }

    /**
     * Replaces the drawn objects with new ones built from the config, so a drag's change survives
     * only if it reached the config. world must be set first. Foods are added before toxicants,
     * which sets the hit-testing order.
     */
    public void update() {
        worms.clear();
        molecule.clear();
        world.worms.stream().map(WormData::new).forEach(worms::add);
        world.foods.stream().map(MoleculeData::new).forEach(molecule::add);
        world.toxicant.stream().map(MoleculeData::new).forEach(molecule::add);
    }

    /**
     * Example with boundary 100 and region 0, 0, 500, 500: x -100 maps to 0, 0 maps to 250 and 100
     * maps to 500. mapY flips the axis, so y 100 lands at the top, pixel 0.
     */
    private double mapX(double v) {
        if (world == null) {
            return 0;
        }
        return (v / world.boundary + 1.0) * drawRegion.getWidth() / 2.0 + drawRegion.getX();
    }

    private double mapY(double v) {
        if (world == null) {
            return 0;
        }
        return (1.0 - v / world.boundary) * drawRegion.getHeight() / 2.0 + drawRegion.getY();
    }

    /**
     * Reverses mapX. With the same setup, pixel 375 gives (375 * 2 / 500 - 1) * 100 = 50.
     */
    private double inverseMapX(double v) {
        if (world == null) {
            return 0;
        }
        return ((v - drawRegion.getX()) * 2.0 / drawRegion.getWidth() - 1.0) * world.boundary;
    }

    private double inverseMapY(double v) {
        if (world == null) {
            return 0;
        }
        // The minus sign undoes the flip in mapY, so pixel 0 gives +boundary.
        return -((v - drawRegion.getY()) * 2.0 / drawRegion.getHeight() - 1.0) * world.boundary;
    }

    /**
     * Later layers paint over earlier ones, so worms cover molecules, and both cover the
     * background and boundary.
     */
    public void render(Graphics2D g) {
        renderBackground(g);
        if (drawBoundary) {
            renderBoundary(g);
        }
        for (MoleculeData m : molecule) {
            renderMolecule(g, m);
        }
        for (WormData w : worms) {
            renderWorm(g, w);
        }
    }

    protected void renderBackground(Graphics2D g) {
        if (backgroundColor != null) {
            g.setColor(backgroundColor);
            g.fill(drawRegion);
        }
    }

    protected void renderBoundary(Graphics2D g) {
        if (boundaryColor != null) {
            g.setColor(boundaryColor);
            Stroke s = g.getStroke();
            g.setStroke(boundaryStroke);
            // The region's edge is where plus or minus boundary maps, so drawing the rectangle
            // marks the world boundary.
            g.draw(drawRegion);
            // The caller's stroke is restored so later shapes are not drawn at the boundary width.
            g.setStroke(s);
        }
    }

    protected void renderMolecule(Graphics2D g, MoleculeData m) {
        if (m.type == MoleculeType.FOOD) {
            g.setColor(foodColor);
        } else {
            g.setColor(toxicantColor);
        }
        int d = FOOD_SIZE >> 1;
        // Offsets by half the size so the square is centred on the molecule; with size 8 it spans
        // 4 pixels each way.
        int x = (int) mapX(m.x) - d;
        int y = (int) mapY(m.y) - d;
        g.fillRect(x, y, FOOD_SIZE, FOOD_SIZE);
    }

    protected void renderWorm(Graphics2D g, WormData w) {
        int sz, sz2;
        // size is a radius in world units and the width spans 2 * boundary, so this gives the
        // diameter in pixels. Example: size 10, width 500 and boundary 100 give 50, and the inner
        // disc is 40. Discs of 10 pixels or less get an inner disc half their size.
        sz = (int) (w.size * drawRegion.getWidth() / world.boundary);
        sz2 = (sz > 10) ? (sz - 10) : (sz >> 1);
        final int x = (int) mapX(w.x);
        final int y = (int) mapY(w.y);

        g.setColor(userColors[w.user % userColors.length]);
        int d = sz >> 1;
        g.fillOval(x - d, y - d, sz, sz);

        d = sz2 >> 1;
        // The inner disc shows hp divided by 100 before the color bar lookup, so hp 100 passes
        // 1.0.
        g.setColor(wormHpColorBar.map((float) w.hp / 100f));
        g.fillOval(x - d, y - d, sz2 - 1, sz2 - 1);
    }

    /**
     * Mouse handler that attaches itself to host on construction. A press picks the target, a drag
     * moves it and a release drops it, so a drag moves something only if editing was on at the
     * press.
     */
    public class EditMode extends MouseAdapter {

        JComponent host;
        DrawingData target;

        public EditMode(JComponent host) {
            this.host = host;
            host.addMouseListener(this);
            host.addMouseMotionListener(this);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            // A left double click reports the object hit, or, on empty space, a new DrawingData at
            // the clicked world position.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 && doubleClickEvent != null) {
                int x = e.getX();
                int y = e.getY();
                final DrawingData t = findTarget(x, y);
                if (t != null) {
                    doubleClickEvent.accept(t);
                } else {
                    doubleClickEvent.accept(new DrawingData((int) inverseMapX(x), (int) inverseMapY(y)));
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Focus is reported on every left press, with null when nothing is hit, even when
            // editing is off.
            final DrawingData t = findTarget(e.getX(), e.getY());
            if (e.getButton() == MouseEvent.BUTTON1) {
                if (editable) {
                    target = t;
                }
                if (focusEvent != null) {
                    focusEvent.accept(t);
                }
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (target != null) {
                target.x = (int) inverseMapX(e.getX());
                // The target's position is set in world units, truncated to int, and the listener
                // sees the moved object before the repaint.
                target.y = (int) inverseMapY(e.getY());
                if (locationUpdateEvent != null) {
                    locationUpdateEvent.accept(target);
                }
                host.repaint();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            target = null;
        }

        /**
         * Returns the first hit in list order, worms before molecules, so a worm wins where the
         * two overlap. Worms are tested against their own size. Molecules are tested against
         * FOOD_SIZE converted to world units, which is 8 * 100 / 500 = 1.6 in the earlier example.
         */
        private DrawingData findTarget(int mx, int my) {
            final double x = inverseMapX(mx);
            final double y = inverseMapY(my);

            for (WormData w : worms) {
                if (w.contact(x, y, w.size)) {
                    return w;
                }
            }
            for (MoleculeData m : molecule) {
                if (m.contact(x, y, FOOD_SIZE * world.boundary / drawRegion.getWidth())) {
                    return m;
                }
            }

            return null;
        }

    }
}

/*
 * Plays back recorded worm positions from a LocationLoader in a fixed-size window, drawing the
 * world, status text, per-user hp and a fading message log. start() runs the playback loop on the
 * calling thread: measure FPS, pull the next frame or perform a pending seek, request a repaint,
 * run update handlers, then sleep in sync() to hold the target rate. Key presses and view focus or
 * double-click callbacks arrive on the AWT event thread and talk to the loop only through shared
 * fields (pause, escape, nextSimulationTime, FPS) and the concurrent message deque. setWorldConfig
 * sizes the per-user arrays that updateLocation and renderTextHp index by user id, so it comes
 * before start.
 */
package cclo.hanitu.world.plot;

import cclo.hanitu.HanituEnv;
import cclo.hanitu.world.MoleculeType;
import cclo.hanitu.world.WorldConfig;
import cclo.hanitu.world.WormConfig;
import cclo.hanitu.world.view.DrawingData;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Deque;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Plays and displays world's configuration, including world, view and {@link JFrame} setup and include a {@link LocationLoader} for
 * user's locations file.
 *
 */
public class DisplayFrame extends JFrame implements KeyListener {

    /**
     * System property names, each read once when the frame is built, for fonts, message formats
     * and message timing.
     */
    private static final String PROPERTY_FONT                 = "cclo.hanitu.world.plot.font";
    private static final String PROPERTY_FONT_SIZE            = "cclo.hanitu.world.plot.fontsize";
    private static final String PROPERTY_MESSAGE_FONT_SIZE    = "cclo.hanitu.world.plot.message.fontsize";

    private static final String PROPERTY_MESSAGE_EAT          = "cclo.hanitu.world.plot.message.eat";
    private static final String PROPERTY_MESSAGE_DIE          = "cclo.hanitu.world.plot.message.die";
    private static final String PROPERTY_MESSAGE_TOUCH_WORM   = "cclo.hanitu.world.plot.message.touch.worm";

    private static final String PROPERTY_MESSAGE_TOUCH_MOLECULE = "cclo.hanitu.world.plot.message.touch.molecule";

    private static final String PROPERTY_MESSAGE_COUNT        = "cclo.hanitu.world.plot.message.count";
    private static final String PROPERTY_MESSAGE_DELAY        = "cclo.hanitu.world.plot.message.delay";
    private static final String PROPERTY_MESSAGE_DECAY        = "cclo.hanitu.world.plot.message.decay";

    /**
     * formatMessage passes a worm's arguments in the order time, user, id, x, y, size, hp, so %7$
     * selects hp; for molecules the order is time, id, type, x, y, so %3$s is the type and %2$d
     * the id.
     */
    private static final String DEFAULT_MESSAGE_EAT           = "\u001b[1m[% 5.3f]\u001b[m \u001b[1;31mworm\u001b[m[u=%d,%d] \u001b[1;33meat food\u001b[m \u001b[1;34mat\u001b[m (%d, %d)";
    /**
     * The constructor turns an empty format into null, which stops that kind of message from being
     * queued.
     */
    private static final String DEFAULT_MESSAGE_DIE           = "";
    private static final String DEFAULT_MESSAGE_TOUCH_WORM    = "\u001b[1m[% 5.3f]\u001b[m touch \u001b[1;31mworm\u001b[m[u=%d,%d] \u001b[1;34mat\u001b[m (%d, %d), \u001b[1;32mhp\u001b[m=%7$.2f";
    private static final String DEFAULT_MESSAGE_TOUCH_MOLECULE= "\u001b[1m[% 5.3f]\u001b[m touch \u001b[1;31m%3$s\u001b[m[%2$d] \u001b[1;34mat\u001b[m (%4$d, %5$d)";
    private static final String FRAME_TITLE                   = "Hanitu Plotting";

    /*
     * view region.
     */
    private static final int    VIEW_LEFT              = 20;
    /**
     * The world is drawn in a 500 px square at (20, 20), so VIEW_RIGHT and VIEW_BOTTOM are 520;
     * the window is 540 x 650, leaving room under the square for the text rows.
     */
    private static final int    VIEW_TOP               = 20;
    private static final int    VIEW_LENGTH            = 500;
    private static final int    VIEW_RIGHT             = VIEW_LEFT + VIEW_LENGTH;
    private static final int    VIEW_BOTTOM            = VIEW_TOP + VIEW_LENGTH;
    private static final int    VIEW_WIDTH             = VIEW_LENGTH + 40;
    private static final int    VIEW_HEIGHT            = VIEW_WIDTH + 110;

    private static final Rectangle VIEW_RECTANGLE      = new Rectangle(VIEW_LEFT, VIEW_TOP, VIEW_LENGTH, VIEW_LENGTH);

    /*
     * fonts for text, messages.
     */
    private final Font  defaultFont  = Font.decode(System.getProperty(PROPERTY_FONT, "FreeMomo"));

    /**
     * Point sizes come from integer system properties, 16 for status text and 14 for messages by
     * default, both derived from the font named by PROPERTY_FONT.
     */
    private final Font  textFont     = defaultFont.deriveFont(Integer.getInteger(PROPERTY_FONT_SIZE, 16).floatValue());
    private final Font  messageFont  = defaultFont.deriveFont(Integer.getInteger(PROPERTY_MESSAGE_FONT_SIZE, 14).floatValue());

    private JPanel     canvas;

    private final WorldPanel    view        = new WorldPanel();

    /**
     * Indexed directly by user id: counts come from the world config, hp sums are rebuilt on every
     * loaded frame, and maxWormIDNumber is the largest worm id plus one, used to place the average
     * column.
     */
    private int[]      wormCountByUser = new int[0];
    private double[]   wormHpByUser    = new double[0];
    private int        maxWormIDNumber = -1;

    private LocationLoader loader;

    /**
     * Volatile because the key and window listeners write these on the event thread while start()
     * polls them on its own thread.
     */
    private volatile boolean pause   = false;
    private volatile boolean escape  = false;

    private double   simulationTime;
    /**
     * A pending seek target in seconds; while non-null, the next updateLocation seeks instead of
     * advancing. The End key stores -1.
     */
    private Double   nextSimulationTime = null;

    /**
     * Milliseconds typed with the digit keys; -1 means nothing has been typed.
     */
    private transient int    timeStepBuffer = -1;

    /**
     * FPS is the target rate used by sync(); avgFPS is the number of frames counted in the last
     * completed one-second window.
     */
    private int        FPS     = 20,
        avgFPS;

    private int        fpsCount = 0;
    /**
     * lastFrame is the scheduled time of the current frame and fpsFrame the start of the current
     * counting window; the remaining values are millisecond timings shown only in debug mode.
     */
    private long       lastFrame, // fps frame.
    fpsFrame,  // fps time frame.
    updateIntTime,
    renderTime,
    loadingLastTime,
    loadingTime;  // for debug.

    /**
     * Handlers accumulate and run in the order added. start() clears them all on exit, including
     * the message handlers added by the constructor.
     */
    private final List<Runnable> startEvent        = new LinkedList<>();
    private final List<Consumer<WormData>> wormEatFoodEvent = new LinkedList<>();  // worm eat food event.
    private final List<Consumer<WormData>> wormDieEvent = new LinkedList<>();      // worm die event.
    private final List<Runnable> updateEvent       = new LinkedList<>();
    private final List<Runnable> quitEvent         = new LinkedList<>();

    /**
     * Single-slot handlers: each setter replaces the previous one, and null means the event is
     * ignored.
     */
    private Consumer<WormData>         wormFocusEvent;
    private Consumer<MoleculeData>     moleculeFocusEvent;
    private Consumer<Point>            worldFocusEvent;

    private Consumer<WormData>         wormDoubleClickEvent;
    private Consumer<MoleculeData>     moleculeDoubleClickEvent;
    private Consumer<Point>            worldDoubleClickEvent;

    private boolean                    showMessage = true;
    /**
     * New messages go to the front, so iteration runs newest to oldest. A concurrent deque is used
     * because both the loop thread and the event thread add to it.
     */
    private final Deque<Message>       messageQueue=new ConcurrentLinkedDeque<>();

    private String                     messageEat          = System.getProperty(PROPERTY_MESSAGE_EAT, DEFAULT_MESSAGE_EAT);
    private String                     messageDie          = System.getProperty(PROPERTY_MESSAGE_DIE, DEFAULT_MESSAGE_DIE);
    private String                     messageTouchWorm    = System.getProperty(PROPERTY_MESSAGE_TOUCH_WORM, DEFAULT_MESSAGE_TOUCH_WORM);

    private String                     messageTouchMolecule= System.getProperty(PROPERTY_MESSAGE_TOUCH_MOLECULE, DEFAULT_MESSAGE_TOUCH_MOLECULE);

    /**
     * messageSize caps how many lines are shown outside show-all mode; messageFadeDelay is how
     * many ms a message stays at full colour, and messageFadeDecay how many ms its fade lasts.
     */
    private int                        messageSize         = Integer.getInteger(PROPERTY_MESSAGE_COUNT, 5);
    private int                        messageFadeDelay    = Integer.getInteger(PROPERTY_MESSAGE_DELAY, 5000);
    private int                        messageFadeDecay    = Integer.getInteger(PROPERTY_MESSAGE_DECAY, 1000);

    /**
     * Set by the A key to enter show-all mode, which lifts the messageSize cap; renderMessage
     * resets it to -1 on reaching the first expired message.
     */
    private transient long             showAllMessageTime = -1;

    /**
     * One log line. create is left mutable so the A key can restart every message's fade clock.
     * Non-normal messages (fps and goto notices) can be purged with the S key.
     */
    private class Message{
        long create;

        final Color color;

        boolean isNormalMessage = true;

        final String message;

        /**
         * Stores text converted by HanituEnv.escapeColor for drawing, and passes the unconverted
         * text to verbose output.
         */
        public Message(Color color, String message, boolean normal){
            create = System.currentTimeMillis();
            this.color  = color;
            this.message= HanituEnv.escapeColor(message);
            this.isNormalMessage = normal;

            HanituEnv.verbose(message);
        }

        /**
         * Full colour for messageFadeDelay ms, then alpha falls linearly to 0 over
         * messageFadeDecay ms, then null. With defaults 5000/1000, at 5500 ms time becomes 500 and
         * alpha = 255*(1-0.5) = 127.
         */
        Color getFadeColor(){
            int time = (int) (System.currentTimeMillis()-create);
            if(time < messageFadeDelay){
                return color;
            }
            time-=messageFadeDelay;

            if(time > messageFadeDecay){
                return null;
            }

            return new Color(color.getRed(), color.getGreen(), color.getBlue(), (int)(255*(1-(double)time/messageFadeDecay)));
        }

        @Override
        public String toString() {
            return message;
        }
    }

    /**
     * Each non-empty format is test-formatted against blank data; an IllegalFormatException is
     * logged in debug or verbose mode and the default format is restored. An empty format becomes
     * null, which disables that message.
     */
    public DisplayFrame() {
        super(FRAME_TITLE);

        // A single blank worm serves as the test argument for all three worm formats.
        WormData test = new WormData();
        if(!messageEat.isEmpty()){
            // verbose test.
            try{
                formatMessage(messageEat, test);
            }catch(IllegalFormatException e){
                if(HanituEnv.DEBUG){
                    HanituEnv.debug((Consumer<PrintStream>) e::printStackTrace);
                }else if(HanituEnv.VERBOSE){
                    HanituEnv.verbose((Consumer<PrintStream>) e::printStackTrace);
                }
                messageEat = DEFAULT_MESSAGE_EAT;
            }
        }else{
            messageEat = null;
        }

        if(!messageDie.isEmpty()){
            // verbose test.
            try{
                formatMessage(messageDie, test);
            }catch(IllegalFormatException e){
                if(HanituEnv.DEBUG){
                    HanituEnv.debug((Consumer<PrintStream>) e::printStackTrace);
                }else if(HanituEnv.VERBOSE){
                    HanituEnv.verbose((Consumer<PrintStream>) e::printStackTrace);
                }
                messageDie = DEFAULT_MESSAGE_DIE;
            }
        }else{
            messageDie = null;
        }

        if(!messageTouchWorm.isEmpty()){
            // verbose test.
            try{
                formatMessage(messageTouchWorm, test);
            }catch(IllegalFormatException e){
                if(HanituEnv.DEBUG){
                    HanituEnv.debug((Consumer<PrintStream>) e::printStackTrace);
                }else if(HanituEnv.VERBOSE){
                    HanituEnv.verbose((Consumer<PrintStream>) e::printStackTrace);
                }
                 messageTouchWorm = DEFAULT_MESSAGE_TOUCH_WORM;
            }
        }else{
            messageTouchWorm = null;
        }

        if(!messageTouchMolecule.isEmpty()){
            // verbose test.
            try{
                formatMessage(messageTouchMolecule, new MoleculeData());
            }catch(IllegalFormatException e){
                if(HanituEnv.DEBUG){
                    HanituEnv.debug((Consumer<PrintStream>) e::printStackTrace);
                }else if(HanituEnv.VERBOSE){
                    HanituEnv.verbose((Consumer<PrintStream>) e::printStackTrace);
                }
                 messageTouchMolecule = DEFAULT_MESSAGE_TOUCH_MOLECULE;
            }
        }else{
            messageTouchMolecule = null;
        }

        /*
         * basic setup.
         */
        setSize(VIEW_WIDTH, VIEW_HEIGHT);
        // Fixed size because every drawing position is computed from the VIEW_* constants.
        setResizable(false);
        // Closing the window only sets escape; the start loop then leaves, and its finally block
        // hides and disposes the frame and runs the quit handlers.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                escape = true;
            }
        });

        /*
         * view setup.
         */
        view.setDrawBoundary(true);
        // The view draws inside VIEW_RECTANGLE with a boundary, is read-only, and reports focus
        // and double clicks back to this frame's dispatchers.
        view.setDrawRegion(VIEW_RECTANGLE);
        view.setEditable(false);
        view.setOnFocusEvent(this::handleFocusEvent);
        view.setOnDoubleClickEvent(this::handleDoubleClickEvent);

        // The panel delegates all painting to render, so repaint() from the loop ends up in render
        // on the event thread.
        canvas = new JPanel() {

            @Override
            public void paint(Graphics g) {
                // UI
                render((Graphics2D) g);
            }
        };
        view.new EditMode(canvas);
        getContentPane().add(canvas);

        /*
         * listener setup.
         */
        addKeyListener(this);

        // The built-in message handlers are registered first, so they run before any handler a
        // caller adds later.
        setOnWormEatFoodEvent((w) -> {
            if(messageEat != null) messageQueue.addFirst(formatMessage(messageEat, w));
        });

        setOnWormDieEvent((w) -> {
            if(messageDie != null) messageQueue.addFirst(formatMessage(messageDie, w));
        });
    }

    /**
     * Sets world configuration to this plotter. Universal object for plotter.
     *
     * @param world            world configuration contains location, state..etc.
     */
    public void setWorldConfig(WorldConfig world) {
        // Hands the config to the view, then sizes the per-user arrays and counts worms for each
        // user.
        view.setWorldConfig(world);

        int size = world.worms.size();

        // An empty world leaves zero-length arrays, so the hp summing and hp rows draw nothing.
        if(size == 0){
            wormHpByUser    = new double[0];
            wormCountByUser = new int[0];
            maxWormIDNumber = 0;
        }else{
            // Arrays are sized to the largest user id plus one; for users 0 and 2 the length is 3,
            // and user 1 keeps a count of 0.
            int maxUserID = world.worms.stream().mapToInt((worm) -> worm.user).max().orElse(0);
            maxWormIDNumber = world.worms.stream().mapToInt((worm) -> worm.id).max().orElse(0);

            wormHpByUser = new double[maxUserID + 1];
            wormCountByUser = new int[maxUserID + 1];

            for (WormConfig w : world.worms) {
                wormCountByUser[w.user]++;
            }
            // Turns the largest id into a column count; ids 0..3 give 4, shifting the average
            // column by 4*52 = 208 px.
            maxWormIDNumber++;
        }
    }

    /**
     * Return current speed of simulation. Unit is frame per second.
     *
     * @return frame per second.
     *
     * @see #setFPS(int)
     */
    public int getFPS() {
        return FPS;
    }

    /**
     * Speed up or slow down simulation.
     *
     * @param FPS              frame per second.
     *
     * @see #getFPS()
     */
    public void setFPS(int FPS) {
        // The value must be positive, because sync() computes 1000 / FPS; the paging keys keep it
        // between 1 and 50.
        this.FPS = FPS;
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Gets current simulation time.
     *
     * @return simulation time.
     */
    public double getSimulationTime() {
        return simulationTime;
    }

    /**
     * Change current simulation state. ture for stop. false for running.
     *
     * @param pause pause or running;
     *
     * @see #isPause()
     */
    public void setPause(boolean pause) {
        this.pause = pause;
    }

    /**
     * Test whether is simulation paused.
     *
     * @return puase or running.
     */
    public boolean isPause() {
        return pause;
    }

    /**
     * Close the loading file.
     */
    public void closeLocation() {
        // Needs a loader already supplied by start; an IOException from close is ignored.
        try {
            loader.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Quit the simulation.
     */
    public void terminate() {
        // The loop checks the flag once per iteration, so the current frame finishes before
        // shutdown.
        escape = true;
    }

    /**
     * Sets a event handler for starting event.
     *
     * @param r                handler.
     */
    public void setOnStartEvent(Runnable r) {
        // Adds to the list rather than replacing; null is rejected by requireNonNull.
        startEvent.add(Objects.requireNonNull(r));
    }

    /**
     * Sets a event handler for worm eating food event.
     *
     * @param c                handler.
     */
    public void setOnWormEatFoodEvent(Consumer<WormData> c) {
        wormEatFoodEvent.add(Objects.requireNonNull(c));
    }

    /**
     * Sets a event handler for worm die event.
     *
     * @param c                handler.
     */
    public void setOnWormDieEvent(Consumer<WormData> c) {
        wormDieEvent.add(Objects.requireNonNull(c));
    }

    /**
     * Replaces any previous handler; passing null disables it.
     */
    public void setOnWormDoubleClickEvent(Consumer<WormData> c){
        wormDoubleClickEvent = c;
    }

    public void setOnMoleculeDoubleClickEvent(Consumer<MoleculeData> c){
        moleculeDoubleClickEvent = c;
    }

    public void setOnWorldDoubleClickEvent(Consumer<Point> c){
        worldDoubleClickEvent = c;
    }

    public void setOnWorldFocusEvent(Consumer<Point> c){
        worldFocusEvent = c;
    }

    public void setOnMoleculeFocusEvent(Consumer<MoleculeData> c){
        moleculeFocusEvent = c;
    }

    public void setOnWormFocusEvent(Consumer<WormData> c){
        wormFocusEvent = c;
    }

    /**
     * Dispatches on runtime type: a worm or molecule first queues a touch message (when its format
     * is non-null), then calls its handler; any other data is passed on as a world point built
     * from its x and y.
     */
    private void handleFocusEvent(DrawingData data){
        if(data instanceof WormData){
            if(messageTouchWorm != null) messageQueue.addFirst(formatMessage(messageTouchWorm, (WormData)data));

            if(wormFocusEvent != null) wormFocusEvent.accept((WormData)data);
        }else if(data instanceof MoleculeData){
            if(messageTouchMolecule != null) messageQueue.addFirst(formatMessage(messageTouchMolecule, (MoleculeData)data));

            if(moleculeFocusEvent != null) moleculeFocusEvent.accept((MoleculeData)data);
        }else{
            if(worldFocusEvent != null) worldFocusEvent.accept(new Point(data.x, data.y));
        }
    }

    /**
     * Same type dispatch as handleFocusEvent, but no message is queued.
     */
    private void handleDoubleClickEvent(DrawingData data){
        if(data instanceof WormData){
            if(wormDoubleClickEvent != null) wormDoubleClickEvent.accept((WormData)data);
        }else if(data instanceof MoleculeData){
            if(moleculeDoubleClickEvent != null) moleculeDoubleClickEvent.accept((MoleculeData)data);
        }else{
            if(worldDoubleClickEvent != null) worldDoubleClickEvent.accept(new Point(data.x, data.y));
        }
    }

    /**
     * Sets a event handler for updating information. One update contains a loop.
     *
     * @param r                handler.
     */
    public void setOnUpdateEvent(Runnable r) {
        updateEvent.add(Objects.requireNonNull(r));
    }

    /**
     * Sets a event handler for the quit event. The event occurs when the window is closed.
     *
     * @param r                handler.
     */
    public void setOnQuitEvent(Runnable r) {
        quitEvent.add(Objects.requireNonNull(r));
    }

    /**
     * Gets message's format when worm eats a food. The format is same as {@link java.util.Formatter}.
     * Use user color to decorate text. If the format is empty, message will hide (ignored).
     *
     * @see #setMessageEat(String)
     */
    public String getMessageEat() {
        return messageEat;
    }

    /**
     * Sets message's format when worm eats a food.
     *
     * @param messageEat       format of message. null for hidden.
     *
     * @see #getMessageEat()
     */
    public void setMessageEat(String messageEat) {
        this.messageEat = messageEat;
    }

    /**
     * Gets message's format when worm die. The format is same as {@link java.util.Formatter}.
     * System will print formatted message into server window once verbose output is enabled.
     * If the format is empty, message will hide (ignored).
     *
     * @see #setMessageDie(String)
     */
    public String getMessageDie() {
        return messageDie;
    }

    /**
     * Sets message's format when worm die.
     *
     * @param messageDie       format of message. null for hidden.
     *
     * @see #getMessageDie()
     */
    public void setMessageDie(String messageDie) {
        this.messageDie = messageDie;
    }

    /**
     * Gets message's format when user focus a worm. The format is same as {@link java.util.Formatter}.
     * System will print formatted message into server window once verbose output is enabled.
     * If the format is empty, message will hide (ignored).
     *
     * @see #setMessageTouchWorm(String)
     */
    public String getMessageTouchWorm() {
        return messageTouchWorm;
    }

    /**
     * Sets message's format when user focus a worm.
     *
     * @param messageTouchWorm format of message. null for hidden.
     *
     * @see #getMessageTouchWorm()
     */
    public void setMessageTouchWorm(String messageTouchWorm) {
        this.messageTouchWorm = messageTouchWorm;
    }

    /**
     * Coloured with the worm owner's user colour and marked as a normal message, so the S key
     * keeps it.
     */
    private Message formatMessage(String format, WormData data){
        return new Message(view.getUserColor(data.user),
                format.formatted(
                    simulationTime,
                    data.user,
                    data.id,
                    data.x,
                    data.y,
                    data.size,
                    data.hp), true);
    }

    /**
     * Food molecules use the view's food colour; every other type uses the toxicant colour.
     */
    private Message formatMessage(String format, MoleculeData data){
        return new Message(data.type == MoleculeType.FOOD? view.getFoodColor() : view.getToxicantColor(),
                format.formatted(
                    simulationTime,
                    data.id,
                    data.type,
                    data.x,
                    data.y)
                    , true);
    }

    /**
     * Advances the frame deadline by whole steps until it passes the current time, then waits out
     * the rest. Frames that were missed are skipped rather than caught up. At 20 FPS, with a step
     * of 50, lastFrame 1000 and now 1120, the deadline moves to 1150 and the thread waits 30 ms.
     */
    private void sync() {
        long current = System.currentTimeMillis();
        long step = 1000 / FPS;

        do {
            lastFrame += step; // calculate next suppose frame.
        } while (current > lastFrame);

        current = lastFrame - current;

        if (current > 0) {
            // if the time is not end
            synchronized (this) {
                try {
                    wait(current); // slow down
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Start the show of simulation.
     *
     * @param loader           stream of locations.
     */
    public void start(LocationLoader loader) {
        // Blocks the calling thread until escape is set. The first frame is loaded before the
        // start handlers run, so they see the initial positions.
        this.loader = loader;
        setVisible(true);

        updateLocation();
        startEvent.forEach(Runnable::run);

        // The pacing and FPS windows begin here, so the time spent in start handlers is not
        // counted against the first frame.
        lastFrame = System.currentTimeMillis();
        fpsFrame  = lastFrame;

        try{
            while (!escape) {
                long start = System.currentTimeMillis();

                updateFPS();
                updateLocation();

                // updateIntTime covers FPS bookkeeping, location loading and the update handlers,
                // but not the asynchronous repaint.
                updateIntTime = System.currentTimeMillis() - start;

                canvas.repaint();

                start = System.currentTimeMillis();
                updateEvent.forEach(Runnable::run);
                updateIntTime += System.currentTimeMillis() - start;

                // update animation speed.
                sync();
            }
        }finally{
            // The finally block runs even when a handler throws: it closes the window, runs the
            // quit handlers, and then drops all handlers and messages.
            setVisible(false);
            dispose();

            quitEvent.forEach(Runnable::run);

            startEvent.clear();
            wormEatFoodEvent.clear();
            wormDieEvent.clear();
            updateEvent.clear();
            quitEvent.clear();

            messageQueue.clear();
        }
    }

    /**
     * Does nothing while paused or before a loader exists, so seek requests wait until playback
     * resumes.
     */
    private void updateLocation() {
        LocationLoader ll = loader;
        if(pause || ll == null){
            return;
        }

        final double t;
        if (nextSimulationTime != null) {
            // Seeks run with events silenced, so jumping across time does not fire eat or die
            // handlers. The pending target is cleared whether or not the seek succeeds.
            t = ll.setLocationAtTime(nextSimulationTime, (wd) -> updateWormLocation(wd, true));
            nextSimulationTime = null;

            if(t >= 0){
                messageQueue.addFirst(new Message(Color.BLACK, String.format("go to time : %.4f", t), false));
            }
        } else {
            t = ll.nextLocation((wd) -> updateWormLocation(wd, false));
        }

        // A negative result means no frame was loaded; the displayed time stays unchanged and
        // loadingTime is not updated.
        if (t >= 0) {
            simulationTime = t;
            long sct = System.currentTimeMillis();
            loadingTime = sct - loadingLastTime;
            loadingLastTime = sct;
        }

        // The per-user hp sums are rebuilt from the view's worms after every load attempt.
        int size = wormHpByUser.length;

        for (int i = 0; i < size; i++) {
            wormHpByUser[i] = 0;
        }

        for (WormData w : view.getWorms()) {
            wormHpByUser[w.user] += w.hp;
        }
    }

    /**
     * Copies position and hp into the worm the view already holds; unknown user/id pairs are
     * ignored. Any rise in hp counts as eating, for example 0.5 to 0.8. Dying means hp reaching
     * exactly 0 from a positive value.
     */
    private void updateWormLocation(WormData newData, boolean silenceEvent) {
        WormData w = view.getWorm(newData.user, newData.id);
        if (w != null) {
            w.x = newData.x;
            w.y = newData.y;

            double oldHp = w.hp;
            w.hp = newData.hp;
            if (!silenceEvent) {
                if (w.hp > oldHp) {
                    wormEatFoodEvent.forEach((e) -> e.accept(w));
                }

                if (w.hp == 0 && oldHp > 0) {
                    wormDieEvent.forEach((e) -> e.accept(w));
                }
            }
        }
    }

    /**
     * Once more than 1000 ms have passed since the window start, the count is published and the
     * window advances by exactly 1000 ms instead of resetting to now, so windows stay evenly
     * spaced.
     */
    private void updateFPS() {
        fpsCount++;
        if (System.currentTimeMillis() - fpsFrame > 1000) {
            avgFPS = fpsCount;
            fpsFrame += 1000;
            fpsCount = 0;
        }
    }

    /**
     * Renders all visible objects in view onto graphics. The code decided the context of scene. User must invoke this at the correct time
     * for drawing.
     *
     * @param g                context.
     *
     * @throws NullPointerException null pointer exception if graphic is null.
     */
    public void render(Graphics2D g) {
        // Layers are drawn back to front, so messages are painted over the world and the status
        // text.
        long start = System.currentTimeMillis();
        renderBackground(g);
        view.render(g);
        renderTextInf(g);
        renderTextHp(g);

        if(HanituEnv.DEBUG){
            renderTimingTextInf(g);
        }
        if(showMessage) renderMessage(g);

        renderTime = System.currentTimeMillis() - start;
    }

    private void renderBackground(Graphics2D g){
        // Clears the whole window, not just the view square.
        g.setColor(view.backgroundColor);
        g.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    }

    /**
     * Text starts two text lines below the view. Each worm's entry sits at column id*52 and row
     * user*fontSize; the per-user averages (hp sum / worm count) then go one row per user, right
     * of the widest id column. With a 16 pt font, top starts at 520 + 32 = 552.
     */
    private void renderTextHp(Graphics2D g) {
        int top = VIEW_BOTTOM + textFont.getSize() * 2;
        int left = VIEW_LEFT + 20;
        g.setFont(textFont);
        // title.
        for (WormData w : view.getWorms()) {
            g.setColor(view.getUserColor(w.user));
            g.drawString(String.format("", w.hp), left + w.id * 52, top + w.user * textFont.getSize());
        }
        left += maxWormIDNumber * 52;
        // hp.
        int sz = wormHpByUser.length;
        for (int i = 0; i < sz; i++) {
            g.setColor(view.getUserColor(i));
            g.drawString(String.format("", i), VIEW_LEFT, top);
            g.drawString(String.format("avg: %2.2f", wormHpByUser[i] / wormCountByUser[i]), left, top);
            top += textFont.getSize();
        }
    }

    /**
     * Status line under the view: time with skip and loader state, the pending goto value at x 270
     * while digits are being typed, and the measured FPS roughly four font sizes left of the right
     * edge.
     */
    private void renderTextInf(Graphics2D g) {
        g.setFont(textFont);
        g.setColor(Color.black);

        // mode setting.
        String state = "",
            skip = "";
        if(loader != null){
            switch (loader.getState()) {
                case LocationLoader.LOCATION_WAIT: {
                    state = " (end)";
                    break;
                }
                case LocationLoader.LOCATION_CLOSE: {
                    state = "(close)";
                    break;
                }
                default: {
                    state = (pause ? " (paused)" : "");
                }
            }
            skip = (loader.getSkip() == 0 ? "" : "" + loader.getSkip());
        }

        // paint text.
        int size = textFont.getSize();

        g.drawString(String.format("Time: %.4f s %s%s", simulationTime, skip, state), VIEW_LEFT, VIEW_BOTTOM + size);

        if(timeStepBuffer >= 0){
            g.drawString(String.format("goto %d ms", timeStepBuffer), 270, VIEW_BOTTOM + size);
        }

        g.drawString(String.format("FPS: %d", avgFPS), VIEW_RIGHT - size * 4, VIEW_BOTTOM + size);
    }

    /**
     * In debug mode, prints the update, frame-to-frame loading and render times in ms near the
     * top-right corner of the view.
     */
    private void renderTimingTextInf(Graphics2D g) {
        g.setColor(Color.BLACK);
        g.setFont(messageFont);

        int i = messageFont.getSize();
        int x = VIEW_RIGHT - i*5;
        int y = VIEW_TOP;

        g.drawString(updateIntTime +"", x, y+=i);
        g.drawString(loadingTime +"", x, y+=i);
        g.drawString(renderTime +"", x, y+=i);
    }

    /**
     * Draws from newest to oldest, bottom upward from just above VIEW_BOTTOM. Messages sit in
     * order of creation time, so the first expired one means every older one is expired too;
     * reaching it also ends show-all mode. Expired messages are skipped when drawing but are not
     * removed from the queue here.
     */
    private void renderMessage(Graphics2D g){
        g.setFont(messageFont);
        Iterator<Message> it = messageQueue.iterator();

        int left  = VIEW_LEFT+5;
        int bottom= VIEW_BOTTOM-5;
        int count = 0;
        int dec = messageFont.getSize();

        while(it.hasNext()){
            Message msg = it.next();
            Color c = msg.getFadeColor();

            if(c == null){
                showAllMessageTime = -1;
                break;
            }
            g.setColor(c);
            g.drawString(msg.message, left, bottom);

            bottom -= dec;
            count ++;
            // Stops when the next line would rise above VIEW_TOP, or, outside show-all mode, after
            // messageSize lines.
            if(bottom - dec  < VIEW_TOP
            || showAllMessageTime < 0 && count >= messageSize) break;
        }
    }

    /**
     * Appends a decimal digit; typing 1, 2, 5 builds 125 ms.
     */
    private void incTimeStepBuffer(int v){
        if(timeStepBuffer < 0){
            timeStepBuffer = v;
        }else{
            timeStepBuffer = timeStepBuffer*10 + v;
        }
    }

    // simulation control key.
    @Override
    public void keyPressed(KeyEvent e) {
        // Runs on the event thread. Digit keys build a time in ms, Enter seeks to it, and the
        // other keys control pause, seeking, speed, messages and the loader's skip value.
        switch (e.getKeyCode()) {
            // Drops the last digit: 125 becomes 12, then 1, then 0, then -1, which means nothing
            // is typed.
            case KeyEvent.VK_BACK_SPACE: { // time no digit.
                if(timeStepBuffer > 0){
                    timeStepBuffer/=10;
                }else if(timeStepBuffer == 0){
                    timeStepBuffer = -1;
                }
                break;
            }
            case KeyEvent.VK_SPACE: {
                pause = !pause;
                break;
            }
            // Stores the -1 sentinel, which updateLocation passes to setLocationAtTime.
            case KeyEvent.VK_END: { // go to end.
                nextSimulationTime = -1d;
                break;
            }
            // Seeks to time 0 and clears the log, because earlier messages refer to events after
            // that point.
            case KeyEvent.VK_HOME:{ // go to begin.
                nextSimulationTime = 0d;
                messageQueue.clear();
                break;
            }
            // Steps back 0.1 s, clamped at 0; reaching 0 also clears the log, as Home does.
            case KeyEvent.VK_LEFT:{ // go to previous.
                double time = simulationTime - 0.1;
                if(time <= 0){
                    time = 0d;
                    messageQueue.clear();
                }
                nextSimulationTime = time;
                break;
            }
            // Steps 0.1 s forward from the current simulation time.
            case KeyEvent.VK_RIGHT: { // go to next.
                nextSimulationTime = simulationTime + 0.1;
                break;
            }
            // Both top-row and keypad digits feed the same buffer.
            case KeyEvent.VK_NUMPAD0:
            case KeyEvent.VK_0: {
                incTimeStepBuffer(0);
                break;
            }
            case KeyEvent.VK_NUMPAD1:
            case KeyEvent.VK_1: {
                incTimeStepBuffer(1);
                break;
            }
            case KeyEvent.VK_NUMPAD2:
            case KeyEvent.VK_2: {
                incTimeStepBuffer(2);
                break;
            }
            case KeyEvent.VK_NUMPAD3:
            case KeyEvent.VK_3: {
                incTimeStepBuffer(3);
                break;
            }
            case KeyEvent.VK_NUMPAD4:
            case KeyEvent.VK_4: {
                incTimeStepBuffer(4);
                break;
            }
            case KeyEvent.VK_NUMPAD5:
            case KeyEvent.VK_5: {
                incTimeStepBuffer(5);
                break;
            }
            case KeyEvent.VK_NUMPAD6:
            case KeyEvent.VK_6: {
                incTimeStepBuffer(6);
                break;
            }
            case KeyEvent.VK_NUMPAD7:
            case KeyEvent.VK_7: {
                incTimeStepBuffer(7);
                break;
            }
            case KeyEvent.VK_NUMPAD8:
            case KeyEvent.VK_8: {
                incTimeStepBuffer(8);
                break;
            }
            case KeyEvent.VK_NUMPAD9:
            case KeyEvent.VK_9: {
                incTimeStepBuffer(9);
                break;
            }
            // Converts the typed ms into seconds (1500 becomes 1.5) and resets the buffer. A
            // target of 0 clears the log, as Home does.
            case KeyEvent.VK_ENTER: { // no digit.
                double time = timeStepBuffer / 1000d;
                if(time == 0d) messageQueue.clear();

                nextSimulationTime = time;
                timeStepBuffer = -1;
                break;
            }
            // Above 10, drops to one ten lower than the current tens (20 gives 10, 35 gives 20);
            // at 10 or below it subtracts one, with a floor of 1. The new rate is reported as a
            // non-normal message.
            case KeyEvent.VK_PAGE_DOWN: {
                int fps = FPS - 1;

                if(FPS > 10) fps = 10*(FPS/10-1);

                if (fps < 1) {
                    FPS = 1;
                    messageQueue.addFirst(new Message(Color.BLACK, "fps = " + FPS, false));
                }else{
                    FPS = fps;
                    messageQueue.addFirst(new Message(Color.BLACK, "fps = " + FPS, false));
                }
                break;
            }
            // At 10 or above, moves to the next multiple of ten, capped at 50 (20 gives 30, 50
            // stays 50); below 10 it adds one, so 9 gives 10.
            case KeyEvent.VK_PAGE_UP: {
                final int fps;

                if(FPS >= 10) fps = Math.min(5, FPS/10+1) * 10;
                else fps = FPS + 1;

                if (fps <= 50) {
                    FPS = fps;
                    messageQueue.addFirst(new Message(Color.BLACK, "fps = " + FPS, false));
                }

                break;
            }
            // Toggles drawing of the message log; messages keep being queued while it is hidden.
            case KeyEvent.VK_D: {
                showMessage = !showMessage;
                break;
            }
            // Restarts every message's fade clock and enters show-all mode, so the whole log is
            // visible again.
            case KeyEvent.VK_A: {
                long time = System.currentTimeMillis();
                messageQueue.forEach((m)->m.create = time);
                showAllMessageTime = time;
                break;
            }
            case KeyEvent.VK_C: {
                messageQueue.clear();
                break;
            }
            // Removes only non-normal messages (fps and goto notices) and keeps the event
            // messages.
            case KeyEvent.VK_S: {
                messageQueue.removeIf((msg)->!msg.isNormalMessage);
                break;
            }
            // Cycles the loader's skip value 0, 2, 4, 8, 16, 32, then back to 0; the status line
            // shows it whenever it is non-zero.
            case KeyEvent.VK_X: {
                if(loader != null){
                    int skip = loader.getSkip();

                    if(skip == 0){
                        skip = 2;
                    }else if(skip >= 32){
                        skip = 0;
                    }else{
                        skip *= 2;
                    }
                    loader.setSkip(skip);
                }
            }
        }

    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

}

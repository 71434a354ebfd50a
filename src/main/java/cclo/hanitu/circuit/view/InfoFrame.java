/*
 * Floating frame that shows and edits the fields of one selected circuit element through a
 * PropertySession. reset swaps in that element's Info, and every edit the session reports marks
 * the open file as modified and repaints the builder's view.
 */
package cclo.hanitu.circuit.view;

import cclo.hanitu.gui.PropertySession;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Information frame show the selected element information
 */
public class InfoFrame extends JFrame {
    private final PropertySession session;

    public InfoFrame(VisualBuilder builder) {
        super();
        // Closing only hides the frame, so the same instance and its session can be reset and
        // shown again.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setFocusable(false);

        JPanel panel = new JPanel();
        getContentPane().add(panel);
        panel.setPreferredSize(new Dimension(300, 300));
        session = new PropertySession(panel);
        session.setOnUpdateEvent(() -> {
            builder.menu.file.setCurrentFileModified(true);
            builder.view.repaint();
        });
        pack();
    }

    public void reset(Info info) {
        // A null info hides the frame and empties the session. A non-null one changes the title
        // and fields but leaves visibility as it was.
        if (info == null) {
            setVisible(false);
            session.reset(null);
        } else {
            setTitle(info.getName());
            session.reset(info.getFields());
        }
    }


}

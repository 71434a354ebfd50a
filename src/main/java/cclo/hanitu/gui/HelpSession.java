/*
 * Builds a read-only About dialog from a fixed text for a host frame and registers an F1 Help-menu
 * entry that opens it. The nested HelpDocBuilder assembles such text from a required name plus
 * optional version, group, license and description lines.
 */
package cclo.hanitu.gui;

import cclo.hanitu.HanituInfo;

import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

public class HelpSession {

    private Frame host;
    private String message;

    public HelpSession(Frame host, String message) {
        this.message = message;
        this.host = host;
    }

    public JDialog createDialog() {
        return createDialog("About");
    }

    /**
     * The message must not be null. The dialog closes on a mouse click or Escape in the text area,
     * and pack() sizes it to the text.
     */
    public JDialog createDialog(String title) {
        Objects.requireNonNull(message);

        JDialog jd = new JDialog(host);
        jd.setTitle(title);
        jd.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JTextArea jta = new JTextArea(message);
        jta.setEditable(false);
        jta.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                jd.dispose();
            }
        });
        jta.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    jd.dispose();
                }
            }
        });
        jd.add(jta);
        jd.pack();
        return jd;
    }

    public void registerMenu(MenuSession menu) {
        // The int overload turns VK_F1 into a keystroke with no modifiers; -1 appends the item at
        // the end of the Help menu.
        JMenuItem ret = MenuSession.createMenuItem("About", 'A', KeyEvent.VK_F1, e -> createDialog().setVisible(true));
        menu.addMenuItems(MenuSession.MENU_HELP, Collections.singletonList(ret), -1);
    }

    /**
     * Each field defaults to a preset value except description; setting a field to null leaves its
     * line out of toString().
     */
    public static class HelpDocBuilder {

        private String name = "Hanitu Tool Set";
        private String version = HanituInfo.VERSION;
        private String group = HanituInfo.WEB_SITE[0][1];
        private String license = "GPLv3";
        private String description;

        public HelpDocBuilder() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getGroup() {
            return group;
        }

        public void setGroup(String group) {
            this.group = group;
        }

        public String getLicense() {
            return license;
        }

        public void setLicense(String license) {
            this.license = license;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Writes the name, then one line per non-null field. With defaults and no description the
         * result has four lines. A description follows its label with no space between them, and a
         * fixed credit line without a trailing newline comes after it.
         */
        @Override
        public String toString() {
            Objects.requireNonNull(name);
            StringBuilder sb = new StringBuilder(name).append("\n");
            if (version != null) {
                sb.append("Version    ").append(version).append("\n");
            }
            if (group != null) {
                sb.append("Group    ").append(group).append("\n");
            }
            if (license != null) {
                sb.append("License    ").append(license).append("\n");
            }
            if (description != null) {
                sb.append("Description");
                sb.append(description);
                sb.append("\n");
                sb.append("This application is developed by Sample Lab, Example University.");
            }
            return sb.toString();
        }
    }

}

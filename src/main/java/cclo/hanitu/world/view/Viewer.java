/*
 * Base of the builder's tabs. Each viewer owns a content panel whose property session edits one
 * config, plus a tab header with a label and an optional X button that calls close. Subclasses
 * supply the insert position and ordering. A viewer finds its own tab by matching its title, so
 * titles must stay unique among the tabs. Any modify or update in the session marks the current
 * file as changed.
 */
package cclo.hanitu.world.view;

import cclo.hanitu.HanituEnv;
import cclo.hanitu.gui.MessageSession;
import cclo.hanitu.gui.PropertySession;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

@SuppressWarnings("serial")
public abstract class Viewer implements Comparable<Viewer> {

	protected final WorldBuilder builder;
	protected final PropertySession session;

	protected final JTabbedPane tab;

	protected final JPanel titlePane;

	private final JLabel titleLabel;

	protected String title;

	protected final JPanel contentPane;

	protected Viewer(WorldBuilder builder, String title, boolean enableClose) {
		this.builder = builder;
		tab = builder.tab;
		this.title = title;

		titleLabel = new JLabel(title);

		titlePane = new JPanel();
		// A fully transparent header background lets the tab's own look show through.
		titlePane.setBackground(new Color(0, 0, 0, 0));
		titlePane.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		titlePane.add(titleLabel);

		if (enableClose) {
			titlePane.add(createCloseButton());
		}

		contentPane = new JPanel();
		session = new PropertySession(contentPane);
		session.setOnModifyEvent(
				() -> builder.menu.file.setCurrentFileModified(true));
		session.setOnUpdateEvent(
				() -> builder.menu.file.setCurrentFileModified(true));

	}

	private JLabel createCloseButton() {
		JLabel closeButton = new JLabel("|X|");
		closeButton.addMouseListener(new MouseAdapter() {
			// Fonts are captured when the listener is built; hovering switches the label to bold
			// as a button cue.
			Font def = UIManager.getFont("defaultFont");

			Font bold = new Font(def.getName(), Font.BOLD, def.getSize());

			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					close();
				} catch (RuntimeException ex) {
					MessageSession.showError(builder, "unknown", ex);
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				closeButton.setFont(bold);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				closeButton.setFont(def);
			}

		});
		closeButton.setToolTipText("delete");

		return closeButton;
	}

	protected abstract int getIndexOf();

	/**
	 * Returns -1 when no tab carries this title, for example before addIntoTab has run.
	 */
	int indexOf() {
		int sz = tab.getTabCount();
		for (int i = 0; i < sz; i++) {
			if (tab.getTitleAt(i).equals(title)) {
				return i;
			}
		}
		return -1;
	}

	public void addIntoTab() {
		int index = getIndexOf();
		HanituEnv.debug(() -> "addIntoTab : " + title + " at" + index);
		// The same index is used for the insert and for the header component, so getIndexOf must
		// return a value from 0 to the current tab count.
		tab.insertTab(title, null, contentPane, null, index);
		tab.setTabComponentAt(index, titlePane);
	}

	public void setSelected() {
		tab.setSelectedIndex(indexOf());
	}

	/**
	 * The lookup uses the old title, so it must run before the field changes; a viewer whose tab
	 * is missing is rejected.
	 */
	protected void setTitle(String title) {
		int index = indexOf();
		if (index < 0) {
			throw new IllegalStateException();
		}
		this.title = Objects.requireNonNull(title);
		titleLabel.setText(title);
		tab.setTitleAt(index, title);
	}

	public void updateTitle() {
	}

	public void updateAllFields() {
		session.updateAllFields();
	}

	public void removeFromTab() {
		tab.removeTabAt(indexOf());
	}

	protected void close() {

	}

}

/*
 * Builds the world builder's menus and wires them to the host. File actions clear, reload or write
 * out the world. Edit actions create worms and molecules whose defaults are copied from existing
 * entries. The View menu opens an editable world plot whose clicks and drags select and update the
 * matching tabbed viewers, and the Run menu launches the simulation or circuit tool. The lazily
 * built plot frame is shared state: new and open dispose it, and closing it resets the field so
 * the next View world rebuilds it.
 */
package cclo.hanitu.world.view;

import cclo.hanitu.HanituRun;
import cclo.hanitu.Run;
import cclo.hanitu.gui.FileSession;
import cclo.hanitu.gui.HelpSession;
import cclo.hanitu.gui.MenuSession;
import cclo.hanitu.gui.MessageSession;
import cclo.hanitu.world.MoleculeConfig;
import cclo.hanitu.world.MoleculeType;
import cclo.hanitu.world.WorldConfigPrinter;
import cclo.hanitu.world.WormConfig;
import cclo.hanitu.world.plot.MoleculeData;
import cclo.hanitu.world.plot.WorldPanel;
import cclo.hanitu.world.plot.WormData;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
class MenuMain {

	/**
	 * Action allowed to throw anything; wrapError turns it into a listener that reports any
	 * failure in an error dialog.
	 */
	@FunctionalInterface
	interface ErrorAction {
		void accept(ActionEvent e) throws Throwable;
	}

	private final WorldBuilder host;

	private MenuSession session;

	FileSession<WorldBuilder> file;
	HelpSession about;

	private WorldPanel panel;

	/**
	 * world plot window, null when not shown
	 */
	private JFrame worldPlotFrame;

	MenuMain(WorldBuilder host) {
		this.host = host;

		session = new MenuSession(host);

		initFileSession();

		initEditMenu();

		initViewMenu();

		initRunMenu();

		initHelpSession();
	}

	private void initFileSession() {
		file = new FileSession<>(host);
		file.setDefaultSaveFileName("world_config.txt");
		file.setOnNewFileEvent((builder) -> {
			// The plot still shows the old world, so it is dropped before the builder is cleared;
			// View world rebuilds it on demand.
			if (worldPlotFrame != null) {
				worldPlotFrame.dispose();
				worldPlotFrame = null;
			}
			builder.clear();
		});
		file.setOnOpenFileEvent((builder, path) -> {
			if (worldPlotFrame != null) {
				worldPlotFrame.dispose();
				worldPlotFrame = null;
			}
			builder.setWorldConfig(path);
			return true;
		});
		file.setOnSaveFileEvent((builder, output) -> {
			// File paths in the world config are resolved against the current work directory
			// before printing, and the printer is closed when the block ends.
			builder.world.resolveFilePath(file.getCurrentWorkDirectory());
			try (WorldConfigPrinter wp = new WorldConfigPrinter(
					new PrintStream(output))) {
				wp.write(builder.world);
			}
			return true;
		});
		file.setOnUpdateEvent((builder) -> {
			builder.setTitle(null);
			// Only an open plot is refreshed here; when none is shown, the panel receives the
			// world on the next View world.
			if (worldPlotFrame != null) {
				panel.setWorldConfig(host.world);
				worldPlotFrame.repaint();
			}
		});
		file.setOnQuitEvent((builder) -> {
			builder.dispose();
			if (worldPlotFrame != null) {
				worldPlotFrame.dispose();
			}
		});
		file.registerMenu(session);
	}

	private void initEditMenu() {

		List<JMenuItem> list = new ArrayList<>();
		// askNewWorm returns null when its dialog is cancelled, and that null is passed to
		// createNewWorm unchanged.
		list.add(
				MenuSession.createMenuItem("create Worm", 'W',
						KeyStroke.getKeyStroke(KeyEvent.VK_W,
								InputEvent.CTRL_DOWN_MASK),
						(e) -> host
								.createNewWorm(askNewWorm())));
		list.add(
				MenuSession.createMenuItem("create Food", 'F',
						KeyStroke.getKeyStroke(KeyEvent.VK_F,
								InputEvent.CTRL_DOWN_MASK),
						(e) -> host
								.createNewMolecule(askNewFood())));
		list.add(
				MenuSession.createMenuItem("create Toxicant", 'T',
						KeyStroke.getKeyStroke(KeyEvent.VK_T,
								InputEvent.CTRL_DOWN_MASK),
						(e) -> host.createNewMolecule(askNewToxicant())));
		session.addMenuItems("Edit", list);
	}

	private void initViewMenu() {
		panel = new WorldPanel();
		
		panel.setEditable(true);

		panel.setOnFocusEvent((data) -> {
			// Clicking empty space selects the first tab. Clicking an item selects the viewer
			// found by user and id for worms, or by type and id for molecules.
			if (data == null) {
				host.tab.setSelectedIndex(0);
			} else if (data instanceof WormData) {
				WormData d = (WormData) data;
				host.getWormViewer(d.user, d.id).setSelected();
			} else if (data instanceof MoleculeData) {
				MoleculeData d = (MoleculeData) data;
				host.getMoleculeViewer(d.type, d.id).setSelected();
			}
		});

		// After a drag, the new position is written into the viewer's config and its fields are
		// refreshed, so the property editor matches the plot.
		panel.setOnLocationUpdateEvent((data) -> {
			if (data instanceof WormData) {
				WormData d = (WormData) data;
				WormViewer viewer = host.getWormViewer(d.user, d.id);
				viewer.worm.x = data.x;
				viewer.worm.y = data.y;
				viewer.updateAllFields();
			} else if (data instanceof MoleculeData) {
				MoleculeData d = (MoleculeData) data;
				MoleculeViewer viewer = host.getMoleculeViewer(d.type,
						d.id);
				viewer.molecule.x = data.x;
				viewer.molecule.y = data.y;
				viewer.updateAllFields();
			}
		});

		panel.setOnDoubleClickEvent((data) -> {
			if (data instanceof WormData) {
				WormData d = (WormData) data;
				host.getWormViewer(d.user, d.id)
						.editCircuitEvent(null);
			} else if (data instanceof MoleculeData) {
				// molecules have no double-click action
			} else {
				// Double-clicking empty space asks for a new worm and places it at the clicked
				// point; if no viewer comes back, nothing is moved.
				WormViewer viewer = host.createNewWorm(askNewWorm());
				if (viewer != null) {
					viewer.worm.x = data.x;
					viewer.worm.y = data.y;
					viewer.updateAllFields();
				}
			}
		});

		List<JMenuItem> list = new ArrayList<>();
		
		list.add(MenuSession.createMenuItem("View world", 'v', KeyEvent.VK_F5, (e) -> {
			// The world is handed to the panel on every request, so edits made in the tabs appear;
			// the frame itself is built only while none is open.
			panel.setWorldConfig(host.world);
			if (worldPlotFrame == null) {
				showWorldPlotWindow();
			}
			worldPlotFrame.setVisible(true);
		}));
		
		session.addMenuItems("View", list);

	}

	private void initRunMenu() {
		List<JMenuItem> list = new ArrayList<>();
		list.add(
				MenuSession.createMenuItem("Run Hanitu And Plot", 'P', KeyEvent.VK_F6,
						(e) -> {
							// Offers to save first, because the run reads the world config from
							// the current file path rather than from memory.
							file.askSaveCurrentFile();
							runHanituAndPlot();
						}));
		list.add(MenuSession.createMenuItem("Empty Circuit", 'C',
				wrapError((e) -> new HanituRun.Circuit().start())));
		session.addMenuItems("Run", list);
	}

	private void initHelpSession() {
		HelpSession.HelpDocBuilder builder = new HelpSession.HelpDocBuilder();
		builder.setDescription("    Haintu World Builder is one of the Hanitu\n"
				+ "Tool which used to builder Hanitu World Config\nfile with graphic user interface.\n");
		about = new HelpSession(host, builder.toString());
		about.registerMenu(session);
	}

	/**
	 * Opens the circuit tool on the given file on the calling thread. When newFile is set, the
	 * same name also serves as the new file's name. Errors are shown in a dialog rather than
	 * thrown.
	 */
	void runCircuitBuilder(String circuitFileName, boolean newFile) {
		ActionListener action;
		if (newFile) {
			action = wrapError((e) -> {
				HanituRun.Circuit c = new HanituRun.Circuit();
				c.circuitFilePath = circuitFileName;
				c.newFileName = circuitFileName;
				c.start();
			});
		} else {
			action = wrapError((e) -> {
				HanituRun.Circuit c = new HanituRun.Circuit();
				c.circuitFilePath = circuitFileName;
				c.start();
			});
		}
		// The wrapped action is invoked directly with a null event, which both lambdas ignore.
		action.actionPerformed(null);
	}

	void runHanituAndPlot() {
		// The run executes on a daemon thread so the calling thread is not blocked and the JVM is
		// not kept alive by it; any failure is shown as an error dialog.
		Thread th = new Thread("RunHanitu") {
			@Override
			public void run() {
				try {
					Run run = new Run();
					run.worldConfigFileName = host.menu.file
							.getCurrentFilePath().toAbsolutePath().toString();
					run.start();
				} catch (Throwable e) {
					MessageSession.showError(host, "error", e);
				}
			};
		};
		th.setDaemon(true);
		th.start();

	}

	private ActionListener wrapError(ErrorAction action) {
		return (e) -> {
			try {
				action.accept(e);
			} catch (Throwable e1) {
				MessageSession.showError(host, "error", e1);
			}
		};
	}

	WormConfig askNewWorm() {
		int user;
		String input;
		// Prompts repeatedly until a non-negative integer is entered; Cancel returns null at once.
		do {
			input = JOptionPane.showInputDialog(host, "User ID : ",
					"create new Worm", JOptionPane.QUESTION_MESSAGE);
			if (input == null) {
				return null;
			}
			try {
				user = Integer.parseInt(input);
			} catch (NumberFormatException ex) {
				MessageSession.showError(host, "wrong id format", ex);
				continue;
			}
			if (user < 0) {
				MessageSession.showError(host, "wrong id format",
						"id less than 0");
				continue;
			}
			break;
		} while (true);
		final int owner = user;
		// A user with no worms yet gets worm id 0 and size 3, plus the decay settings of the
		// world's first worm if there is one.
		if (host.world.worms.stream().noneMatch((w) -> w.user == owner)) {
			WormConfig wc = new WormConfig();
			wc.user = user;
			wc.id = 0;
			wc.size = 3;

			List<WormConfig> ls = host.world.worms;
			if (!ls.isEmpty()) {
				WormConfig t = ls.get(0);
				wc.timeDecay = t.timeDecay;
				wc.stepDecay = t.stepDecay;
			}

			return wc;
		}
		// Otherwise the new id is the number of worms this user already has, so ids 0 and 1 give
		// 2, and the remaining settings are copied from the user's worm 0.
		int id = (int) host.world.worms.stream().filter((w) -> w.user == owner)
				.count();
		return new WormConfig(user, id,
				host.getWormViewer(user, 0).worm);

	}

	MoleculeConfig askNewFood() {
		// Food ids start at 1. A new food takes id count+1 and copies the food viewer looked up
		// with count, so three foods give id 4 copied from food 3.
		int count = host.foodCount();
		if (count == 0) {
			MoleculeConfig mc = new MoleculeConfig();
			mc.type = MoleculeType.FOOD;
			mc.id = 1;
			return mc;
		}
		return new MoleculeConfig(count + 1, host
				.getMoleculeViewer(MoleculeType.FOOD, count).molecule);
	}

	MoleculeConfig askNewToxicant() {
		// Same scheme as food: the first toxicant gets id 1, and each later one gets count+1,
		// copied from the viewer looked up by count.
		int count = host.toxicantCount();
		if (count == 0) {
			MoleculeConfig mc = new MoleculeConfig();
			mc.type = MoleculeType.TOXICANT;
			mc.id = 1;
			return mc;
		}
		return new MoleculeConfig(count + 1,
				host.getMoleculeViewer(MoleculeType.TOXICANT, count).molecule);
	}

	void showWorldPlotWindow() {
		JFrame jf = new JFrame("World View");
		// Closing only disposes the frame; the listener then clears the field so that View world
		// creates a fresh frame.
		jf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		jf.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				worldPlotFrame = null;
			}
		});

		JPanel jp = new JPanel() {
			public void paint(Graphics g) {
				panel.render((Graphics2D) g);
			}
		};
		jf.getContentPane().add(jp);
		// The panel's drawing region sets the content size before pack sizes the frame around it.
		jp.setPreferredSize(panel.getDrawRegion().getSize());
		panel.new EditMode(jp);
		jf.pack();

		// The plot opens just to the right of the builder window, with the top edges aligned.
		jf.setLocation(host.getX() + host.getWidth(), host.getY());
		worldPlotFrame = jf;
	}

}

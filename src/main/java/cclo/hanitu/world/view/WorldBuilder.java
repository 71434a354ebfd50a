/*
 * Builds a Swing window of tabs for editing one world configuration: a world tab, then a tab for
 * each worm, food and toxicant. setWorldConfig rebuilds every viewer from a config. While it runs,
 * the world field stays null, so createNewWorm and createNewMolecule only record viewers and leave
 * the config and the tabs alone. After world is set, the same create calls also add the entry to
 * the config, insert its tab and select it. The delete calls remove both the viewer and the config
 * entry, then renumber the entries that remain, and every create or delete marks the menu's
 * current file as modified, which setTitle shows as a leading "* ".
 */
package cclo.hanitu.world.view;

import cclo.hanitu.HanituEnv;
import cclo.hanitu.world.MoleculeConfig;
import cclo.hanitu.world.MoleculeType;
import cclo.hanitu.world.WorldConfig;
import cclo.hanitu.world.WorldConfigLoader;
import cclo.hanitu.world.WormConfig;

import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

public class WorldBuilder extends JFrame {

	private static final String PROGRAM_TITLE = "World Config builder";

	static {
		// Runs once when the class loads, so this default font applies to each component the
		// window builds afterwards.
		UIManager.getLookAndFeelDefaults().put("defaultFont", new Font("FreeMono", Font.PLAIN, 14));
	}
	/**
	 * Null while setWorldConfig rebuilds; the create methods and WormViewer's overlap check use
	 * that to tell a rebuild from a user edit.
	 */
	WorldConfig            world;
	WorldConfigLoader      loader        = new WorldConfigLoader();
	WorldViewer             worldViewer;
	private final List<WormViewer>     wormViewers   = new ArrayList<>();
	private final List<MoleculeViewer> foodViewers   = new ArrayList<>();
	private final List<MoleculeViewer> toxicantViewers = new ArrayList<>();
	MenuMain                menu;
	final JTabbedPane              tab           = new JTabbedPane();

	/**
	 * Starts from an empty world whose boundary is set to 100 through an instance initializer of
	 * an anonymous subclass.
	 */
	public WorldBuilder() {
		init();
		setWorldConfig(new WorldConfig() {
			{
				boundary = 100;
			}
		});
		// Any create calls made while loading mark the file modified, so this clears the flag and
		// a new window starts unmodified.
		menu.file.setCurrentFileModified(false);
	}

	public WorldBuilder(WorldConfig wc) {
		init();
		setWorldConfig(wc);
		menu.file.setCurrentFileModified(false);
	}

	/**
	 * Must run before setWorldConfig, because the create and delete methods and setTitle all read
	 * menu.
	 */
	private void init() {
		menu = new MenuMain(this);
		// The frame never closes on its own; the close button is routed to menu.file.quit, which
		// decides what happens.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				menu.file.quit();
			}
		});
		setSize(600, 600);
		getContentPane().add(tab);
	}

	public void setWorldConfigLoader(WorldConfigLoader loader) {
		this.loader = loader;
	}

	/**
	 * If loading or rebuilding fails, clear() leaves an empty world with no file path, and the
	 * same exception is rethrown.
	 */
	public void setWorldConfig(Path filename) throws IOException {
		try {
			setWorldConfig(loader.load(filename));
			menu.file.setCurrentFilePath(filename);
			menu.file.setCurrentFileModified(false);
		} catch (IOException | RuntimeException ex) {
			clear();
			throw ex;
		}
	}

	void setWorldConfig(WorldConfig wc) {
		tab.removeAll();
		world = null;
		worldViewer = new WorldViewer(this, wc);
		wormViewers.clear();
		foodViewers.clear();
		toxicantViewers.clear();
		// Worms are created while world is still null, so the entries already in wc are not added
		// to wc's lists a second time.
		IntStream.range(0, wc.worms.size()).forEach(i -> createNewWorm(wc.worms.get(i)));
		wc.foods.forEach(this::createNewMolecule);
		wc.toxicant.forEach(this::createNewMolecule);
		// Set only after every viewer exists, so the overlap check on the next line sees all worms
		// at once.
		world = wc;
		wormViewers.forEach(WormViewer::updateLocationOverlapState);
		worldViewer.addIntoTab();
		// Tabs are added in each viewer's compareTo order, and WorldViewer.compareTo puts the
		// world tab first.
		wormViewers.stream().sorted().forEach(Viewer::addIntoTab);
		foodViewers.stream().sorted().forEach(Viewer::addIntoTab);
		toxicantViewers.stream().sorted().forEach(Viewer::addIntoTab);
		tab.setSelectedIndex(0);
	}

	public void start() {
		setVisible(true);
	}

	/**
	 * Example: a modified file, title "worm [u=0,1]" and path p give "* World Config builder[worm
	 * [u=0,1]] - p".
	 */
	@Override
	public void setTitle(String title) {
		StringBuilder sb = new StringBuilder();
		if (menu.file.isCurrentFileModified()) { sb.append("* "); }
		sb.append(PROGRAM_TITLE);
		if (title != null) { sb.append("[").append(title).append("]"); }
		Path path = menu.file.getCurrentFilePath();
		if (path != null) { sb.append(" - ").append(path); }
		super.setTitle(sb.toString());
	}

	public WormViewer createNewWorm(WormConfig wc) {
		// A cancelled ask gives null: nothing is added and null is returned.
		if (wc == null) { return null; }
		HanituEnv.verbose(() -> "create: worm {user=" + wc.user + ", id=" + wc.id + "}");
		WormViewer viewer = new WormViewer(this, wc);
		wormViewers.add(viewer);
		// During a rebuild, world is null, and setWorldConfig adds the tab later in sorted order.
		if (world != null) {
			world.worms.add(wc);
			viewer.addIntoTab();
			viewer.setSelected();
		}
		menu.file.setCurrentFileModified(true);
		return viewer;
	}

	public MoleculeViewer createNewMolecule(MoleculeConfig mc) {
		HanituEnv.verbose(() -> "create: " + mc.type + " {id=" + mc.id + "}");
		MoleculeViewer viewer = new MoleculeViewer(this, mc);
		// Only FOOD and TOXICANT are handled; any other type throws before the file is marked
		// modified.
		switch (mc.type) {
			case FOOD:
				foodViewers.add(viewer);
				if (world != null) {
					world.foods.add(mc);
					viewer.addIntoTab();
					viewer.setSelected();
				}
				break;
			case TOXICANT:
				toxicantViewers.add(viewer);
				if (world != null) {
					world.toxicant.add(mc);
					viewer.addIntoTab();
					viewer.setSelected();
				}
				break;
			default:
				throw new RuntimeException();
		}
		menu.file.setCurrentFileModified(true);
		return viewer;
	}

	/**
	 * A linear search that returns the first viewer matching both user and id, or null when there
	 * is none.
	 */
	WormViewer getWormViewer(int user, int worm) {
		for (WormViewer wv : wormViewers)
			if (wv.worm.user == user && wv.worm.id == worm)
				return wv;
		return null;
	}

	MoleculeViewer getMoleculeViewer(MoleculeType type, int id) {
		if (type == MoleculeType.FOOD) {
			for (MoleculeViewer fv : foodViewers)
				if (fv.molecule.id == id)
					return fv;
		} else if (type == MoleculeType.TOXICANT) {
			for (MoleculeViewer cv : toxicantViewers)
				if (cv.molecule.id == id)
					return cv;
		}
		return null;
	}

	/**
	 * Returns null when no viewer matches; if the viewer is found but either list removal fails,
	 * it throws IllegalStateException.
	 */
	public WormConfig deleteWorm(int user, int worm) {
		HanituEnv.verbose("delete : worm {user=" + user + ", id=" + worm + "}");
		WormViewer wv = getWormViewer(user, worm);
		if (wv == null)
			return null;
		if (wormViewers.remove(wv) && world.worms.remove(wv.worm)) {
			wv.removeFromTab();
			// Renumbers only this user's worms from 0 in list order: ids 0,1,2 with 1 deleted
			// become 0,1.
			int id = 0;
			for (WormConfig w : world.worms)
				if (w.user == user)
					w.id = id++;
			wormViewers.forEach(WormViewer::updateTitle);
			menu.file.setCurrentFileModified(true);
			return wv.worm;
		}
		throw new IllegalStateException();
	}

	/**
	 * Any other type finds no viewer and returns null; molecule ids restart from 1, so food ids
	 * 1,2,3 with 2 deleted become 1,2.
	 */
	public MoleculeConfig deleteMolecule(MoleculeType type, int id) {
		HanituEnv.verbose("delete : " + type + " {id=" + id + "}");
		MoleculeViewer mv = getMoleculeViewer(type, id);
		if (mv == null)
			return null;
		if (type == MoleculeType.FOOD) {
			if (!(foodViewers.remove(mv) && world.foods.remove(mv.molecule)))
				throw new IllegalStateException();
		} else if (type == MoleculeType.TOXICANT) {
			if (!(toxicantViewers.remove(mv) && world.toxicant.remove(mv.molecule)))
				throw new IllegalStateException();
		} else {
			throw new IllegalArgumentException();
		}
		mv.removeFromTab();
		int newid = 1;
		for (MoleculeConfig m : (type == MoleculeType.FOOD
				? world.foods : world.toxicant))
			m.id = newid++;
		(type == MoleculeType.FOOD
				? foodViewers : toxicantViewers).forEach(MoleculeViewer::updateTitle);
		menu.file.setCurrentFileModified(true);
		return mv.molecule;
	}

	public void clear() {
		setWorldConfig(new WorldConfig());
		menu.file.setCurrentFilePath(null);
		menu.file.setCurrentFileModified(false);
	}

	/**
	 * Gives 0 while a rebuild is in progress.
	 */
	public int foodCount() {
		return world == null ? 0 : world.foods.size();
	}

	public int toxicantCount() {
		return world == null ? 0 : world.toxicant.size();
	}
}

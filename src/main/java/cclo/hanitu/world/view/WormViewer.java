/*
 * Edits one worm's settings in its own tab, binds six WormConfig fields and adds browse and edit
 * buttons next to the circuit file input. The x and y inputs turn red, with a tooltip, when this
 * worm's location overlaps another worm in the builder's world. The circuit input turns red when
 * the named file is missing, and the name is resolved against the menu's current work directory
 * when one is set. Browsing stores an absolute path when no current file is set and otherwise a
 * path relative to the work directory. Closing the tab deletes the worm through the builder, which
 * renumbers that user's remaining worms.
 */
package cclo.hanitu.world.view;

import cclo.hanitu.HanituEnv;
import cclo.hanitu.gui.FieldInfo;
import cclo.hanitu.world.WormConfig;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SpringLayout;
import javax.swing.text.JTextComponent;

public class WormViewer extends Viewer {

	final WormConfig              worm;
	private final JTextComponent         locationXComponent;
	private final JTextComponent         locationYComponent;
	private final JTextComponent         circuitComponent;

	public WormViewer(WorldBuilder builder, WormConfig worm) {
		super(builder, getTitle(Objects.requireNonNull(worm)), true);
		this.worm = worm;
		session.reset(initParas());
		// Indexes 0, 1 and 5 match the x, y and circuitFileName entries in initParas, so
		// reordering that list breaks these casts.
		locationXComponent = (JTextComponent) session.getField(0);
		locationYComponent = (JTextComponent) session.getField(1);
		circuitComponent = (JTextComponent) session.getField(5);
		updateLocationOverlapState();
		updateCircuitFileExistState();
		initAdditionButton();
	}

	/**
	 * Example: user 2, id 0 gives "worm [u=2,0]".
	 */
	private static String getTitle(WormConfig w) {
		return String.format("worm [u=%d,%d]", w.user, w.id);
	}

	private List<FieldInfo> initParas() {
		try {
			return Arrays.asList(
					FieldInfo.byField(worm, "x", Integer.valueOf(0),
							i -> updateLocationOverlapState()),
					FieldInfo.byField(worm, "y", Integer.valueOf(0),
							i -> updateLocationOverlapState()),
					FieldInfo.byField(worm, "size", Integer.valueOf(3)),
					FieldInfo.byValueField(worm, "timeDecay", 1.0),
					FieldInfo.byValueField(worm, "stepDecay", 1.0),
					FieldInfo.byField(worm, "circuitFileName", "",
							name -> updateCircuitFileExistState()));
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	private void initAdditionButton() {
		final JButton jbb, jbe;
		jbb = new JButton("browse");
		jbb.setMargin(new Insets(0, 0, 0, 0));
		jbb.addActionListener(this::browseEvent);
		jbe = new JButton("edit");
		jbe.setMargin(new Insets(0, 0, 0, 0));
		jbe.addActionListener(this::editCircuitEvent);
		contentPane.add(jbb);
		contentPane.add(jbe);

		// Chains from the right: edit sits 5 px inside the pane's east edge, browse 5 px left of
		// edit, and the circuit input ends 5 px left of browse, all on one baseline.
		final SpringLayout spring = session.getLayout();
		spring.putConstraint("Baseline", jbb, 0, "Baseline", circuitComponent);
		spring.putConstraint("Baseline", jbe, 0, "Baseline", circuitComponent);
		spring.putConstraint("East", jbe, -5, "East", contentPane);
		spring.putConstraint("East", jbb, -5, "West", jbe);
		spring.putConstraint("East", circuitComponent, -5, "West", jbb);
		contentPane.validate();
	}

	/**
	 * With no work directory, the name stays a relative path, which file checks resolve against
	 * the process's working directory.
	 */
	private Path getCircuitFilePath() {
		if (builder.menu.file.getCurrentWorkDirectory() == null)
			return Paths.get(worm.circuitFileName);
		return builder.menu.file.getCurrentWorkDirectory().resolve(worm.circuitFileName);
	}

	/**
	 * A null name is shown as black without any file check.
	 */
	private void updateCircuitFileExistState() {
		if (worm.circuitFileName != null
				&& !Files.exists(getCircuitFilePath())) {
			circuitComponent.setForeground(Color.RED);
			circuitComponent.setToolTipText("file doesn't exist");
		} else {
			circuitComponent.setForeground(Color.BLACK);
			circuitComponent.setToolTipText(null);
		}
	}

	void updateLocationOverlapState() {
		// While the builder rebuilds, world is null and no check is made; the builder checks
		// every worm again once world is set.
		if (builder.world == null)
			return;
		for (final WormConfig w : builder.world.worms)
			if (w != worm && WormConfig.isLocationOverlap(w, worm)) {
				locationXComponent.setForeground(Color.RED);
				locationYComponent.setForeground(Color.RED);
				final String tip = String.format("location is overlap with %s (x=%d, y=%d)",
						getTitle(w), w.x, w.y);
				locationXComponent.setToolTipText(tip);
				locationYComponent.setToolTipText(tip);
				return;
			}
		locationXComponent.setForeground(Color.BLACK);
		locationYComponent.setForeground(Color.BLACK);
		locationXComponent.setToolTipText(null);
		locationYComponent.setToolTipText(null);
	}

	public void browseEvent(ActionEvent e) {
		final Path pwd = builder.menu.file.getCurrentWorkDirectory();
		HanituEnv.verbose(() -> "browse : " + pwd);

		final JFileChooser jfc;
		// Starts at the work directory unless a current file and a circuit name exist and that
		// circuit file is found.
		if (builder.menu.file.getCurrentFilePath() == null)
			jfc = new JFileChooser(pwd.toFile());
		else if (worm.circuitFileName == null)
			jfc = new JFileChooser(pwd.toFile());
		else {
			final File file = getCircuitFilePath().toFile();
			if (file.exists()) {
				jfc = new JFileChooser(file);
			} else {
				jfc = new JFileChooser(pwd.toFile());
			}
		}
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		final int ret = jfc.showOpenDialog(null);
		if (ret == JFileChooser.APPROVE_OPTION) {
			// Example: work directory /a and selection /a/c/n.txt store "c/n.txt".
			final Path select = jfc.getSelectedFile().toPath().toAbsolutePath();
			if (builder.menu.file.getCurrentFilePath() == null)
				worm.circuitFileName = select.toString();
			else
				worm.circuitFileName = builder.menu.file.getCurrentWorkDirectory()
						.relativize(select).toString();
			circuitComponent.setText(worm.circuitFileName);
			builder.menu.file.setCurrentFileModified(true);
		}
		// Runs even when the dialog is cancelled.
		updateCircuitFileExistState();
	}

	public void editCircuitEvent(ActionEvent e) {
		boolean newFile = false;
		// An empty input counts as having no circuit, so the user is asked for a new name;
		// cancelling returns with nothing changed.
		if (worm.circuitFileName == null
				|| circuitComponent.getText().isEmpty()) {
			final String filename = JOptionPane.showInputDialog(circuitComponent,
					"circuit file name", "create circuit", JOptionPane.INFORMATION_MESSAGE);
			if (filename == null)
				return;
			HanituEnv.verbose(() -> "new circuit : " + filename);
			worm.circuitFileName = filename;
			circuitComponent.setText(filename);
			builder.menu.file.setCurrentFileModified(true);
			newFile = true;
		}
		HanituEnv.verbose(() -> "edit circuit : " + getCircuitFilePath());
		// newFile tells the circuit builder whether the name was just created here.
		builder.menu.runCircuitBuilder(getCircuitFilePath().toString(), newFile);
	}

	@Override
	protected int getIndexOf() {
		// Counts the worms ordered before this one by user and then id, plus 1 for the world tab;
		// worms (0,0),(0,1),(1,0) put (1,0) at index 3.
		return (int) (builder.world.worms.stream()
				.filter(w -> w.user < worm.user || w.user == worm.user && w.id < worm.id)
				.count()) + 1;
	}

	@Override
	public int compareTo(Viewer o) {
		// Comes after the world, before molecules and after any other viewer type, and among worms
		// orders by user and then by id.
		if (o instanceof WorldViewer)
			return 1;
		if (o instanceof MoleculeViewer)
			return -1;
		if (!(o instanceof WormViewer))
			return -1;
		final WormViewer w = (WormViewer) o;
		if (worm.user == w.worm.user)
			return Integer.compare(worm.id, w.worm.id);
		return Integer.compare(worm.user, w.worm.user);
	}

	@Override
	public void updateTitle() {
		setTitle(getTitle(worm));
	}

	@Override
	protected void close() {
		// The builder removes both this tab and the config entry.
		builder.deleteWorm(worm.user, worm.id);
	}

	@Override
	public void updateAllFields() {
		super.updateAllFields();
		updateCircuitFileExistState();
		updateLocationOverlapState();
	}
}

/*
 * A closable tab that edits one food or toxicant config, titled by its type and id. Its tab
 * position follows the world's order: the world tab, then all worms, then foods, then toxicants,
 * each group sorted by id. compareTo orders viewers the same way.
 */
package cclo.hanitu.world.view;

import cclo.hanitu.gui.FieldInfo;
import cclo.hanitu.world.MoleculeConfig;
import cclo.hanitu.world.WorldConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("serial")
public class MoleculeViewer extends Viewer {

	final MoleculeConfig molecule;

	public MoleculeViewer(WorldBuilder builder,
			MoleculeConfig molecule) {
		super(builder, getTitle(Objects.requireNonNull(molecule)), true);
		this.molecule = molecule;
		session.reset(initParas());
	}

	private static String getTitle(MoleculeConfig mc) {
		return String.format("%s [%d]", mc.type.name().toLowerCase(), mc.id);
	}

	private List<FieldInfo> initParas() {
		try {
			// Fields are bound to the config by name: x, y, count, concentration and delay default
			// to 0, while diffuse goes through byValueField with a default of 1.0.
			return Arrays.asList(FieldInfo.byField(molecule, "x", 0),
					FieldInfo.byField(molecule, "y", 0),
					FieldInfo.byField(molecule, "count", 0),
					FieldInfo.byValueField(molecule, "diffuse", 1D),
					FieldInfo.byField(molecule, "concentration", 0),
					FieldInfo.byField(molecule, "delay", 0));
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected int getIndexOf() {
		WorldConfig world = builder.world;
		switch (molecule.type) {
		case FOOD:
			// The index counts the lower ids of the same type, so with 2 worms and foods 1, 2 and
			// 3, food 3 goes at 1+2+2 = 5.
			return 1 + world.worms.size() + (int) world.foods.stream()
					.filter((f) -> f.id < molecule.id).count();
		case TOXICANT:
			return 1 + world.worms.size() + world.foods.size()
					+ (int) world.toxicant.stream()
							.filter((t) -> t.id < molecule.id).count();
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public int compareTo(Viewer o) {
		if (o instanceof WorldViewer) {
			return 1;
		}
		if (o instanceof WormViewer) {
			return 1;
		}
		if (!(o instanceof MoleculeViewer)) {
			return -1;
		}
		MoleculeViewer w = (MoleculeViewer) o;
		if (molecule.type == w.molecule.type) {
			return Integer.compare(molecule.id, w.molecule.id);
		}
		return Integer.compare(molecule.type.ordinal(),
				w.molecule.type.ordinal());
	}

	@Override
	public void updateTitle() {
		setTitle(getTitle(molecule));
	}

	@Override
	protected void close() {
		// The X button removes this molecule from the world through the builder.
		builder.deleteMolecule(molecule.type, molecule.id);
	}

}

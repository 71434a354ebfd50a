/*
 * Shows a WorldConfig's world-wide settings as the first tab, binding eight of its fields by name
 * to form inputs.
 */
package cclo.hanitu.world.view;

import cclo.hanitu.gui.FieldInfo;
import cclo.hanitu.world.WorldConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class WorldViewer extends Viewer {

	private static final String       TYPE_ALL_DIE   = "all worm die";
	private static final String       TYPE_FIRST_GET = "get food first";
	/**
	 * The choices offered for the world's type field.
	 */
	private static final String[]     TYPES          = new String[]{TYPE_ALL_DIE,
			TYPE_FIRST_GET};

	final WorldConfig world;

	public WorldViewer(WorldBuilder builder, WorldConfig world) {
		super(builder, "world", false);
		this.world = Objects.requireNonNull(world);
		session.reset(initParas());
	}

	private List<FieldInfo> initParas() {
		try {
			// Fields are looked up by name, so a lookup failure here is rethrown unchecked and the
			// constructor fails.
			return Arrays.asList(
					FieldInfo.byField(world, "nutrient", Integer.valueOf(0)),
					FieldInfo.byField(world, "transformAff", Integer.valueOf(0)),
					FieldInfo.byField(world, "transformBff", Integer.valueOf(0)),
					FieldInfo.byField(world, "boundary", Integer.valueOf(100)),
					FieldInfo.byValueField(world, "depth", 1.0),
					FieldInfo.byArrayField(world, "type", TYPES),
					FieldInfo.byBooleanField(world, "fixFoodCount", FieldInfo.BooleanFieldInfo.YES_NO_OPTIONS),
					FieldInfo.byBooleanField(world, "fixWormLocation", FieldInfo.BooleanFieldInfo.YES_NO_OPTIONS));
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected int getIndexOf() {
		// The world tab always sits at index 0.
		return 0;
	}

	@Override
	public int compareTo(Viewer o) {
		// Sorts before every other viewer and ties only with another WorldViewer.
		if (o instanceof WorldViewer)
			return 0;
		return -1;
	}
}

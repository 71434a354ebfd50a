/*
 * Maps a value in [0,1] to a color, clamping values at or beyond either end to the end colors. A
 * black-to-white gray scale is predefined, and two factories build gradients that interpolate
 * linearly between two given colors, in either HSB or RGB space.
 */
package cclo.hanitu.world.view;

import java.awt.Color;

/**
 * <code>ColorBar</code>是一个颜色映射. <br>
 * 将值[0,1]映射为颜色.
 *
 */
public abstract class ColorBar {

	public static final ColorBar BLACK_WHITE_COLOR_BAR = new ColorBar() {
		@Override
		public Color map(float v) {
			if (v <= 0)
				return Color.BLACK;
			if (v >= 1)
				return Color.WHITE;
			return new Color(v,v,v);
		}
	};
	
	public abstract Color map(float v);

	public static ColorBar twoColorHSBLinear(final Color c1, final Color c2) {
		// rgb to hsb
		final float[] f1 = Color.RGBtoHSB(c1.getRed(), c1.getGreen(),
				c1.getBlue(), null);
		final float[] f2 = Color.RGBtoHSB(c2.getRed(), c2.getGreen(),
				c2.getBlue(), null);
		// Deltas are computed once per bar, so each map call only scales them by v. Hue is
		// interpolated directly, so a pair like 0.9 and 0.1 passes through 0.5 rather than
		// wrapping around.
		final float dh = f2[0] - f1[0];
		final float ds = f2[1] - f1[1];
		final float db = f2[2] - f1[2];
		return new ColorBar() {
			@Override
			public Color map(float v) {
				if (v <= 0)
					return c1;
				if (v >= 1)
					return c2;
				return Color.getHSBColor(dh * v + f1[0], ds * v + f1[1],
						db * v + f1[2]);
			}
		};
	}

	public static ColorBar twoColorRGBLinear(final Color c1, final Color c2) {
		final int r = c1.getRed();
		final int g = c1.getGreen();
		final int b = c1.getBlue();
		final int dr = c2.getRed() - r;
		final int dg = c2.getGreen() - g;
		final int db = c2.getBlue() - b;
		return new ColorBar() {
			@Override
			public Color map(float v) {
				if (v <= 0)
					return c1;
				if (v >= 1)
					return c2;
				// Each channel is truncated toward zero, so red going from 0 to 255 gives 127 at
				// v=0.5.
				return new Color((int) (r + dr * v), (int) (g + dg * v),
						(int) (b + db * v));
			}
		};

	}

}

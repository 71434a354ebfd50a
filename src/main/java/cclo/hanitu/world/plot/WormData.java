/*
 * Plot-side worm record holding the user and id pair, size, and health starting at 100, with
 * position inherited from DrawingData and filled from a WormConfig.
 */
package cclo.hanitu.world.plot;

import cclo.hanitu.world.WormConfig;
import cclo.hanitu.world.view.DrawingData;

public class WormData extends DrawingData {

	public int user, id;

	public double hp = 100;

	public int size;

	public WormData() {
	}

	public WormData(WormConfig c) {
		user = c.user;
		id = c.id;
		size = c.size;
		x = c.x;
		y = c.y;
	}

	public boolean contact(WormData other) {
		// Two worms touch when their centres are closer than the sum of both sizes, so sizes 3 and
		// 3 give a contact radius of 6.
		return contact(other.x, other.y, size + other.size);
	}

	public boolean contact(DrawingData data) {
		return contact(data.x, data.y, size);
	}

	@Override
	public String toString() {
		return String.format("worm[u=%d,%d](x=%d, y=%d, hp=%.2f)", user,
				id, x, y, hp);
	}

}

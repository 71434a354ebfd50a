/*
 * Base drawing item with an integer position and a circular hit test shared by plot items.
 */
package cclo.hanitu.world.view;

/**
 * <code>DrawingData</code>是绘制数据，用于在绘图工具中交互.
 * 
 *
 */
public class DrawingData {

	public int x, y;

	public DrawingData() {
	}

	public DrawingData(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public boolean contact(double x, double y, double size) {
		double dx = Math.abs(x - this.x);
		double dy = Math.abs(y - this.y);
		// A cheap box check rejects far points first; a point inside the box counts only when it
		// lies strictly within the circle of radius size.
		if (dx > size || dy > size)
			return false;
		return dx * dx + dy * dy < size * size;
	}
	
	@Override
	public String toString() {
		return "data@[" + x + ',' + y + ']';
	}

}

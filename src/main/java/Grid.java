/**
 * The level's tiles, one short a cell, row by row. Cell 0 is empty.
 */
public final class Grid {
	public final int columns;
	public final int rows;
	public final int cellWidth;
	public final int cellHeight;
	private final short[] cells;

	public Grid(int columns, int rows, int cellWidth, int cellHeight) {
		this.columns = columns;
		this.rows = rows;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		cells = new short[columns * rows];
	}

	/** The tile at a cell; callers keep to the grid. */
	public int getTile(int column, int row) {
		return cells[row * columns + column];
	}

	public void setTile(int column, int row, short tile) {
		cells[row * columns + column] = tile;
	}

	public int toColumn(int x) {
		// Floor division, so pixels left of the map give negative columns.
		return x >= 0 ? x / cellWidth : (x + 1) / cellWidth - 1;
	}

	public int toRow(int y) {
		return y >= 0 ? y / cellHeight : (y + 1) / cellHeight - 1;
	}

	/** The x of a column's centre. */
	public int columnToX(int column) {
		return column * cellWidth + cellWidth / 2;
	}

	/** The top of the cell that holds y. */
	public int alignToCell(int y) {
		return toRow(y) * cellHeight;
	}
}

package app.treeview;

/**
 * Row-wise (vertical) sizing information for the layout.
 */
final class TreeRowHeights extends TreeLayoutBase {

    public TreeRowHeights(TreeModel model, int spreadType) {
        super(model, spreadType);
    }

    /**
     * Vertical axis: a cell's top is its grid row and its height is its row span, both read from
     * the constraints.
     */
    @Override
    protected final int getRowTop(GridConstraints layoutRow) {
        return layoutRow.getRow();
    }

    @Override
    protected final int getRowHeight(GridConstraints layoutRow) {
        return layoutRow.getRowSpan();
    }

    @Override
    final int getChildCount(int row) {
        return RowStore.getConstraints(row).getVerticalPolicy();
    }

    /**
     * A nested grid item's height is its row count, and getItemLayout gives that item's row-wise
     * layout.
     */
    @Override
    final int getItemHeight(GridLayoutManager item) {
        return item.getRowCount();
    }

    /**
     * Preferred and minimum heights take only the height of the size computed for the row.
     */
    @Override
    public final int getPreferredHeight(int row) {
        return getPreferredSize(row).height;
    }

    @Override
    public final TreeLayoutBase getItemLayout(GridLayoutManager item) {
        return item.rowLayout;
    }

    @Override
    public final int getRowCount() {
        return RowStore.getRowCount();
    }

    @Override
    public final int getMinHeight(int row) {
        return getMinimumSize(row).height;
    }

}

// Stand-in for Applied Energistics 2: a connection between two grid nodes (e.g. linking two grids).
package appeng.me;

import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;

public class GridConnection implements IGridConnection {
    private final GridNode a;
    private final GridNode b;

    /** Host: connects {@code a} and {@code b}; the connection is added to both nodes. */
    public GridConnection(GridNode a, GridNode b) {
        this.a = a;
        this.b = b;
        a.addConnection(this);
        b.addConnection(this);
    }

    @Override
    public IGridNode getOtherSide(IGridNode gridNode) {
        if (gridNode == a) return b;
        if (gridNode == b) return a;
        return null;
    }
}

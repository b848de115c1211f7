// Stand-in for Applied Energistics 2: a grid node with its connections and channel use.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;

import java.util.ArrayList;
import java.util.List;

public class GridNode implements IGridNode {
    private final List<IGridConnection> connections = new ArrayList<>();
    private IGrid grid;
    private int usedChannels;
    private int maxChannels = 8;

    void setGrid(IGrid grid) {
        this.grid = grid;
    }

    void addConnection(IGridConnection connection) {
        connections.add(connection);
    }

    /** Host: sets the channels in use and the channel limit. */
    public void setChannels(int used, int max) {
        usedChannels = used;
        maxChannels = max;
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }

    @Override
    public List<IGridConnection> getConnections() {
        return connections;
    }

    @Override
    public int getUsedChannels() {
        return usedChannels;
    }

    @Override
    public int getMaxChannels() {
        return maxChannels;
    }
}

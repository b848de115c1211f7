// Stand-in for Applied Energistics 2: a grid holding its nodes and its energy and pathing services.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.me.service.EnergyService;
import appeng.me.service.PathingService;

import java.util.ArrayList;
import java.util.List;

public class Grid implements IGrid {
    private final List<IGridNode> nodes = new ArrayList<>();
    private final EnergyService energyService = new EnergyService();
    private final PathingService pathingService = new PathingService();

    /** Host: joins {@code node} to this grid. */
    public GridNode addNode(GridNode node) {
        node.setGrid(this);
        nodes.add(node);
        return node;
    }

    public EnergyService getEnergyService() {
        return energyService;
    }

    public PathingService getPathingService() {
        return pathingService;
    }

    @Override
    public Iterable<IGridNode> getNodes() {
        return nodes;
    }

    /**
     * The only services found here are energy and pathing, and any other class returns null. AE2's
     * real grid also provides further services, such as storage and crafting.
     */
    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass.isInstance(energyService)) return serviceClass.cast(energyService);
        if (serviceClass.isInstance(pathingService)) return serviceClass.cast(pathingService);
        return null;
    }
}

// Stand-in for Applied Energistics 2: a grid's pathing service (booting while channels are assigned).
package appeng.me.service;

import appeng.api.networking.pathing.IPathingService;

public class PathingService implements IPathingService {
    private boolean booting;

    /** Host: marks the network booting or booted. */
    public void setBooting(boolean booting) {
        this.booting = booting;
    }

    @Override
    public boolean isNetworkBooting() {
        return booting;
    }
}

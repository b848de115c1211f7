// Stand-in for Applied Energistics 2 API: a grid's channel pathing service.
package appeng.api.networking.pathing;

public interface IPathingService {
    boolean isNetworkBooting();
}

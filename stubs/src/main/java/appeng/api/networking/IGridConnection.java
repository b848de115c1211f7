// Stand-in for Applied Energistics 2 API: a connection between two grid nodes.
package appeng.api.networking;

public interface IGridConnection {
    /** The node at the other end from {@code gridNode}. */
    IGridNode getOtherSide(IGridNode gridNode);
}

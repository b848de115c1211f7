// Stand-in for Storage Drawers API: one drawer of a drawer group.
package com.jaquadro.minecraft.storagedrawers.api.storage;

public interface IDrawer {
    int getStoredItemCount();

    int getMaxCapacity();

    boolean isEnabled();

    boolean isUnlimited();
}

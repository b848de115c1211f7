// Stand-in for Storage Drawers API: a group of drawers (one block).
package com.jaquadro.minecraft.storagedrawers.api.storage;

public interface IDrawerGroup {
    int getDrawerCount();

    IDrawer getDrawer(int slot);
}

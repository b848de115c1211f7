// Stand-in for Applied Energistics 2 API: an ME chest or drive holding storage cells.
package appeng.api.implementations.blockentities;

import appeng.api.storage.MEStorage;
import appeng.api.storage.cells.StorageCell;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;

public interface IChestOrDrive {
    int getCellCount();

    /** The cell inventory in {@code slot}, or null when the slot is empty. */
    @Nullable StorageCell getOriginalCellInventory(int slot);

    /** The ME view of the cell in {@code slot}, or null when the slot is empty. */
    @Nullable MEStorage getCellInventory(int slot);

    /** The cell item in {@code slot}, or null when the slot is empty. */
    @Nullable Item getCellItem(int slot);
}

// Stand-in for Applied Energistics 2: an ME drive, a networked block entity with storage cell slots.
package appeng.blockentity.storage;

import appeng.api.implementations.blockentities.IChestOrDrive;
import appeng.api.storage.MEStorage;
import appeng.api.storage.cells.StorageCell;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public class DriveBlockEntity extends AENetworkedBlockEntity implements IChestOrDrive {
    private final StorageCell[] cells;
    private final Item[] cellItems;

    public DriveBlockEntity(BlockPos pos, BlockState state, int cellCount) {
        super(pos, state);
        cells = new StorageCell[cellCount];
        cellItems = new Item[cellCount];
    }

    /** Host: puts a cell (its inventory and its item) in {@code slot}; nulls empty the slot. */
    public void setCell(int slot, @Nullable StorageCell cell, @Nullable Item cellItem) {
        cells[slot] = cell;
        cellItems[slot] = cellItem;
    }

    @Override
    public int getCellCount() {
        return cells.length;
    }

    @Override
    public @Nullable StorageCell getOriginalCellInventory(int slot) {
        return cells[slot];
    }

    @Override
    public @Nullable MEStorage getCellInventory(int slot) {
        return cells[slot];
    }

    @Override
    public @Nullable Item getCellItem(int slot) {
        return cellItems[slot];
    }
}

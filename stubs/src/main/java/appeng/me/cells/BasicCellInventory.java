// Stand-in for Applied Energistics 2: a storage cell's inventory measured in bytes.
package appeng.me.cells;

import appeng.api.storage.cells.StorageCell;

public class BasicCellInventory implements StorageCell {
    private final long totalBytes;
    private long usedBytes;

    public BasicCellInventory(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /** Host: sets the bytes in use (clamped to [0, total]). */
    public void setUsedBytes(long used) {
        usedBytes = Math.max(0, Math.min(used, totalBytes));
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}

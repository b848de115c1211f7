// Stand-in for Applied Energistics 2 API: the inventory of a storage cell.
package appeng.api.storage.cells;

import appeng.api.storage.MEStorage;

public interface StorageCell extends MEStorage {
}

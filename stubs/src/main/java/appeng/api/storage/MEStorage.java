// Stand-in for Applied Energistics 2 API: an ME inventory (the mod reads its byte figures by name).
package appeng.api.storage;

public interface MEStorage {
}

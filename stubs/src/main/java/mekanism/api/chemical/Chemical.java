// Stand-in for Mekanism API: a chemical (gas, infusion type, ...), known by its registry name.
package mekanism.api.chemical;

import net.minecraft.resources.Identifier;

public class Chemical {
    private final Identifier registryName;

    public Chemical(Identifier registryName) {
        this.registryName = registryName;
    }

    public Identifier getRegistryName() {
        return registryName;
    }
}

// Stand-in for Mekanism: what a configured machine side does.
package mekanism.common.tile.component.config;

public enum DataType {
    NONE, INPUT, OUTPUT, INPUT_OUTPUT
}

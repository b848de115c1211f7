// Stand-in for Minecraft (net.minecraft): a key binding; each host click() is consumed once by consumeClick().
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public int getDefaultKeyCode() { return keyCode; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Host: one key press. */
    public void click() { clickCount++; }
}

// Stand-in for Minecraft (net.minecraft): a mouse button event at GUI coordinates (button 0 = left).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {}

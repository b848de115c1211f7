// Stand-in for Minecraft (net.minecraft): the client's connection to a server (present while connected).
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}

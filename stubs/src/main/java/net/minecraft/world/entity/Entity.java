// Stand-in for Minecraft (net.minecraft): something in a level with a position and a look direction.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private Level level;
    private final UUID uuid;
    private Vec3 position = Vec3.ZERO;
    private Vec3 look = new Vec3(0, 0, 1);

    public Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public Level level() { return level; }

    /** Host: moves the entity to another level. */
    public void setLevel(Level level) { this.level = level; }

    public UUID getUUID() { return uuid; }

    public Vec3 position() { return position; }

    /** Host: sets the (feet) position. */
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    protected double getEyeHeight() { return 0; }

    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }

    /** The unit look direction (partialTick is ignored). */
    public Vec3 getViewVector(float partialTick) { return look; }

    /** Host: sets the look direction (normalised; a zero vector is ignored). */
    public void setViewVector(Vec3 direction) {
        Vec3 n = direction.normalize();
        if (n != Vec3.ZERO) look = n;
    }

    /** Host: looks from the eyes at a point, e.g. Vec3.atCenterOf(pos). */
    public void lookAt(Vec3 target) { setViewVector(target.subtract(getEyePosition())); }

    /** Host: copies position and look direction from another entity (keeps a client and a server player together). */
    public void copyPositionAndAim(Entity other) {
        position = other.position;
        look = other.look;
    }

    public double distanceToSqr(Vec3 point) { return position.distanceToSqr(point); }
}

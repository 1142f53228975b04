package net.minecraft.world.phys;

/** Stand-in for Minecraft's crosshair on an entity. */
public class EntityHitResult extends HitResult {
    private final Object entity;

    public EntityHitResult(Object entity) {
        this.entity = entity;
    }

    public Object getEntity() {
        return entity;
    }
}

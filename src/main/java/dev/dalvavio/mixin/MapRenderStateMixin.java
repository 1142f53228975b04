/*
 * Adds a texture Identifier field to MapRenderState through MapRenderStateAccess, so callers cast
 * the state to that interface to get or set it. The field stays null until a setter call.
 */
package dev.dalvavio.mixin;

import dev.dalvavio.access.MapRenderStateAccess;

import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = MapRenderState.class, remap = false)
public abstract class MapRenderStateMixin implements MapRenderStateAccess {
    @Unique
    private Identifier dalvavio$texture;

    @Override
    public Identifier dalvavio$getTexture() {
        return dalvavio$texture;
    }

    @Override
    public void dalvavio$setTexture(Identifier texture) {
        dalvavio$texture = texture;
    }
}

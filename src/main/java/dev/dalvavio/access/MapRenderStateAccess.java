/*
 * Lets code read and set an extra texture Identifier on a map render state.
 */
package dev.dalvavio.access;

import net.minecraft.resources.Identifier;

public interface MapRenderStateAccess {
    Identifier dalvavio$getTexture();

    void dalvavio$setTexture(Identifier texture);
}

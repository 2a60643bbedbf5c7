// Stand-in for Lost Cities' ILostCityAsset: an asset known by its id.
package mcjty.lostcities.api;

import net.minecraft.resources.ResourceLocation;

public interface ILostCityAsset {
    ResourceLocation getId();
}

// Stand-in for Lost Cities' Registration: its registered world feature.
package mcjty.lostcities.setup;

import mcjty.lostcities.worldgen.LostCityFeature;

import net.minecraftforge.registries.RegistryObject;

public final class Registration {
    private Registration() {
    }

    public static final RegistryObject<LostCityFeature> LOSTCITY_FEATURE = new RegistryObject<>(LostCityFeature::new);
}

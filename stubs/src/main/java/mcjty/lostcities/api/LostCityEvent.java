// Stand-in for Lost Cities' LostCityEvent: the events it posts on the Forge bus.
package mcjty.lostcities.api;

import net.minecraftforge.eventbus.api.Event;

public class LostCityEvent extends Event {
    /** Posted once a chunk's characteristics are planned; listeners may change them. */
    public static class CharacteristicsEvent extends LostCityEvent {
        private final LostChunkCharacteristics characteristics;

        public CharacteristicsEvent(LostChunkCharacteristics characteristics) {
            this.characteristics = characteristics;
        }

        public LostChunkCharacteristics getCharacteristics() {
            return characteristics;
        }
    }
}

// Stand-in for Forge's IEventBus.
package net.minecraftforge.eventbus.api;

/**
 * Has only register and post, whereas Forge's IEventBus also offers addListener and more.
 */
public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods; an object its instance ones. */
    void register(Object target);

    /** Runs the handlers whose parameter type the event is; true when it ends cancelled. */
    boolean post(Event event);
}

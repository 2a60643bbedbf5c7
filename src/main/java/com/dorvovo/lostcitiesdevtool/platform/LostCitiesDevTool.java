/*
 * The mod entry point. Its constructor loads Config and then registers itself on the Forge event
 * bus. Its two handlers add the command classes to the dispatcher and add the reload listeners on
 * each resource reload.
 */
package com.dorvovo.lostcitiesdevtool.platform;

import com.dorvovo.lostcitiesdevtool.command.CensusCommand;
import com.dorvovo.lostcitiesdevtool.command.DiffCommand;
import com.dorvovo.lostcitiesdevtool.command.FindingsCommand;
import com.dorvovo.lostcitiesdevtool.command.LookCommand;
import com.dorvovo.lostcitiesdevtool.command.NoteCommand;
import com.dorvovo.lostcitiesdevtool.command.PrefixCommand;
import com.dorvovo.lostcitiesdevtool.command.SchemCommand;
import com.dorvovo.lostcitiesdevtool.command.ScriptCommand;
import com.dorvovo.lostcitiesdevtool.command.VerifyCommand;
import com.dorvovo.lostcitiesdevtool.validate.ValidationListener;
import com.dorvovo.lostcitiesdevtool.variants.VariantData;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod: reads its config, then registers the commands and the reload listeners.
 * {@code VariantEvents} subscribes itself.
 */
@Mod("lostcities_devtool")
public final class LostCitiesDevTool {

    /**
     * The shared logger used by other classes, such as CommandSupport.guarded and FaultReport.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("lostcities_devtool");

    public LostCitiesDevTool() {
        // Config is read before anything registers, so every switch is set before a command or
        // listener is added.
        Config.load();
        // Registering the instance subscribes its non-static @SubscribeEvent methods below.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Each command class adds its nodes to this one dispatcher.
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        PrefixCommand.register(d);
        FindingsCommand.register(d);
        VerifyCommand.register(d);
        CensusCommand.register(d);
        LookCommand.register(d);
        DiffCommand.register(d);
        SchemCommand.register(d);
        NoteCommand.register(d);
        ScriptCommand.register(d);
    }

    @SubscribeEvent
    public void onAddReloadListeners(AddReloadListenerEvent event) {
        // VariantData first: the validation listener reads what it found.
        event.addListener(new VariantData());
        event.addListener(new ValidationListener());
    }
}

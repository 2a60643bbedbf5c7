package com.dorvovo.lostcitiesdevtool.command;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.dorvovo.lostcitiesdevtool.chat.Chat;
import com.dorvovo.lostcitiesdevtool.core.Layout;
import com.dorvovo.lostcitiesdevtool.core.Reply;
import com.dorvovo.lostcitiesdevtool.schem.BlockVolume;
import com.dorvovo.lostcitiesdevtool.schem.Schematics;
import com.dorvovo.lostcitiesdevtool.schem.Views;
import com.dorvovo.lostcitiesdevtool.workshop.Boundaries;
import com.dorvovo.lostcitiesdevtool.workshop.Folders;
import com.dorvovo.lostcitiesdevtool.workshop.Notes;
import com.dorvovo.lostcitiesdevtool.workshop.SettingsStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

/**
 * {@code /lcdev look}: writes a volume out as text and pictures.
 *
 * <pre>
 * lcdev look [name] [cut=N] [scale=N]                  the plot underfoot
 * lcdev look &lt;from> &lt;to> [name] [cut=N] [scale=N]    any box
 * </pre>
 *
 * The files go to a folder inside the views folder, named for the plot, the
 * given name or {@code box}: {@code blocks.json}, and the pictures when this
 * Java can draw them.
 */
public final class LookCommand
{
	private LookCommand() {}

	/**
	 * With no words the plot underfoot is looked at, two positions give a box, and any other
	 * trailing text goes to Words as the options.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher)
	{
		dispatcher.register(
			Commands.m_82127_("lcdev").then(Commands.m_82127_("look")
				.requires(s -> s.m_6761_(2))
				.executes(ctx -> plot(ctx, ""))
				.then(Commands.m_82129_("from", BlockPosArgument.m_118239_())
					.then(Commands.m_82129_("to", BlockPosArgument.m_118239_())
						.executes(ctx -> box(ctx, ""))
						.then(Commands.m_82129_("words", StringArgumentType.greedyString())
							.executes(ctx -> box(ctx, StringArgumentType.getString(ctx, "words"))))))
				.then(Commands.m_82129_("options", StringArgumentType.greedyString())
					.executes(ctx -> plot(ctx, StringArgumentType.getString(ctx, "options"))))));
	}

	/** Parsed trailing words: a name and cut/scale come in any order. */
	private record Words(@Nullable String name, int cut, int scale)
	{
		/** Parse the trailing words. A word with a {@code key=} that is not one
		 *  of the two is refused rather than taken as the name, so a typo
		 *  cannot silently become a folder called {@code cutt=2}. */
		@Nullable
		static Words of(CommandSourceStack source, String words)
		{
			// The defaults lie outside the ranges checked below, so cut -1 and scale 0 can only
			// mean the word was left out.
			String name = null;
			int cut = -1;
			int scale = 0;
			// A blank string splits into a single empty word, which the isEmpty checks skip, so no
			// words gives the defaults.
			for (String word : words.trim().split("\\s+"))
			{
				if (word.startsWith("scale="))
				{
					// A number that does not parse becomes 0, which then fails the range check
					// like any other bad scale.
					try { scale = Integer.parseInt(word.substring("scale=".length())); }
					catch (NumberFormatException e) { scale = 0; }
					if (scale < 1 || scale > 64)
					{
						Chat.fail(source, "That is not a scale", word,
							"scale=1 to scale=64, pixels to a block. A picture is held to 4096 pixels a side,"
								+ " so a large box is drawn smaller than asked");
						return null;
					}
				}
				else if (word.startsWith("cut="))
				{
					// A number that does not parse becomes -1, so it is refused by the range check
					// below.
					try { cut = Integer.parseInt(word.substring("cut=".length())); }
					catch (NumberFormatException e) { cut = -1; }
					if (cut < 0 || cut >= 6)
					{
						Chat.fail(source, "That is not a layer of a level", word,
							"cut=0 to cut=5: the layer of each"
								+ " level a plan looks down from. "
								+ "5 is the whole level");
						return null;
					}
				}
				else if (!word.isEmpty() && name == null && word.matches("[A-Za-z0-9_.+-]+"))
				{
					name = word;
				}
				else if (!word.isEmpty())
				{
					Chat.fail(source, "That is not a word look takes", word,
						"A name for the folder, cut=<0 to 5> and scale=<1 to 64>");
					return null;
				}
			}
			// A repeated cut= or scale= keeps the last value given.
			return new Words(name, cut, scale);
		}
	}

	/** Look at the plot underfoot, from the floor up to its top. */
	private static int plot(CommandContext<CommandSourceStack> ctx, String options)
	{
		CommandSourceStack source = ctx.getSource();
		return CommandSupport.guarded(source, "look", () ->
		{
			Words words = Words.of(source, options);
			// Words.of has already told the sender why, so this only returns the failure result.
			if (words == null) return 0;
			Layout.Plot plot = CommandSupport.plotUnder(source,
				"Stand on a plot, or name one: /lcdev at <plot> lcdev look."
					+ " /lcdev look <from> <to> looks at any box");
			if (plot == null) return 0;
			ServerLevel level = source.m_81372_();

			// The top comes from the plot's saved settings; when they cannot be
			// read, it is one above the highest block in the plot.
			int top;
			try
			{
				top = Boundaries.topOf(level, plot,
					SettingsStore.load(source.m_81377_(), plot.id()));
			}
			catch (IOException e)
			{
				top = Boundaries.highestIn(level, plot) + 1;
			}
			// The plot is taken from y -63 up to, but not including, top: a top of 80 gives 143
			// layers. The max keeps at least one layer when top is at or below -63.
			int sizeY = Math.max(1, top - (-63));

			// This is only gathered while a reply is being captured.
			if (Reply.capturing()) Reply.data("plot", CommandSupport.describe(source.m_81377_(), level, plot));
			// Plot ids hold '/', so building/1x1/0 becomes the single folder building_1x1_0. Width
			// and height count chunks, hence the 16.
			return write(source, level,
				words.name() != null ? words.name() : plot.id().replace('/', '_'), words,
				new BlockPos(plot.blockMinX(), -63, plot.blockMinZ()),
				plot.width() * 16, sizeY, plot.height() * 16);
		});
	}

	/** Look at an explicit box between two corners. */
	private static int box(CommandContext<CommandSourceStack> ctx, String after)
	{
		CommandSourceStack source = ctx.getSource();
		return CommandSupport.guarded(source, "look", () ->
		{
			Words words = Words.of(source, after);
			if (words == null) return 0;
			BlockPos a = BlockPosArgument.m_264582_(ctx, "from");
			BlockPos b = BlockPosArgument.m_264582_(ctx, "to");
			// The lowest corner is taken each way on its own, so the two corners may be given in
			// any order.
			BlockPos min = new BlockPos(
				Math.min(a.m_123341_(), b.m_123341_()),
				Math.min(a.m_123342_(), b.m_123342_()),
				Math.min(a.m_123343_(), b.m_123343_()));
			// Both corners are inside the box: from x 0 to x 9 is 10 across.
			int sizeX = Math.abs(a.m_123341_() - b.m_123341_()) + 1;
			int sizeY = Math.abs(a.m_123342_() - b.m_123342_()) + 1;
			int sizeZ = Math.abs(a.m_123343_() - b.m_123343_()) + 1;

			// The product is taken in long so a tall box cannot overflow int. 160 by 160 by 160 is
			// exactly 4096000, so a taller box needs a smaller footprint.
			if (sizeX > 160 || sizeZ > 160
				|| (long) sizeX * sizeY * sizeZ > BlockVolume.MAX_CELLS)
			{
				Chat.fail(source, "That box is too large to look at", sizeX + " by " + sizeY + " by " + sizeZ,
					"At most 160 across each way, and 4096000 blocks in all");
				return 0;
			}
			return write(source, source.m_81372_(),
				words.name() != null ? words.name() : "box",
				words, min, sizeX, sizeY, sizeZ);
		});
	}

	/** Block colours from colours.json, as {@code 0xRRGGBB}. Keys that are not
	 *  blocks, or values that are not six hex digits, go to {@code unknown}.
	 *  A file that will not read gives no colours, and the command says so. */
	private static Map<Block, Integer> colours(CommandSourceStack source, List<String> unknown)
	{
		Path file = Folders.colours();
		Map<Block, Integer> out = new HashMap<>();
		// A missing file gives no colours without a warning; only a file that is present but will
		// not read is reported.
		if (!Files.isRegularFile(file)) return out;
		try
		{
			JsonObject table = JsonParser.parseString(
				Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : table.entrySet())
			{
				ResourceLocation id = ResourceLocation.m_135820_(e.getKey());
				// The '#' is dropped, so "#A0B0C0" and "A0B0C0" both count. A value that is not a
				// plain JSON value throws here, and that drops the whole table, not just this
				// entry.
				String hex = e.getValue().getAsString().replace("#", "");
				if (id != null && BuiltInRegistries.f_256975_.m_7804_(id)
					&& hex.matches("[0-9A-Fa-f]{6}"))
				{
					out.put(BuiltInRegistries.f_256975_.m_7745_(id),
						Integer.parseInt(hex, 16));
				}
				else unknown.add(e.getKey());
			}
		}
		catch (IOException | RuntimeException e)
		{
			Chat.warn(source, "colours.json could not be read, so the pictures are in map colours: "
				+ e.getMessage());
			// The table is all or nothing: entries read before the failure are dropped too.
			out.clear();
		}
		return out;
	}

	private static int write(CommandSourceStack source, ServerLevel level, String name, Words words,
		BlockPos min, int sizeX, int sizeY, int sizeZ) throws IOException
	{
		int cut = words.cut();
		List<String> unknownColours = new ArrayList<>();
		Views.Style style = new Views.Style(words.scale(), colours(source, unknownColours));

		// A name that leaves the views folder is refused.
		Path folder = Folders.inside(Folders.views(), name);
		if (folder == null)
		{
			Chat.fail(source, "That name leaves the views folder", name, null);
			return 0;
		}
		// The blocks are only captured once the folder name is accepted.
		BlockVolume volume = BlockVolume.capture(level, min, sizeX, sizeY, sizeZ);

		// The text goes first, so it is written even when the pictures cannot be.
		Path text = folder.resolve("blocks.json");
		JsonArray notes = Notes.inBox(source.m_81377_(), level, min, sizeX, sizeY, sizeZ);
		Schematics.writeText(text, volume, notes);
		Map<String, Path> images = writeImages(source, volume, folder, style);
		// Plans are only drawn when the pictures could be; without image support there are none.
		List<Views.Plan> plans = images == null ? List.of() : Views.plans(volume, folder, cut, style, images);

		int solid = volume.solid();
		Map<String, Integer> counts = volume.counts();

		if (Reply.capturing())
		{
			JsonObject box = new JsonObject();
			box.addProperty("dimension", String.valueOf(level.m_46472_().m_135782_()));
			box.addProperty("x", min.m_123341_());
			box.addProperty("y", min.m_123342_());
			box.addProperty("z", min.m_123343_());
			Reply.data("min", box);
			JsonArray size = new JsonArray();
			size.add(sizeX); size.add(sizeY); size.add(sizeZ);
			Reply.data("size", size);
			Reply.data("blocks", solid);
			Reply.data("height", volume.height());
			Reply.data("blockEntities", volume.blockEntities());
			Reply.data("commandBlocks", volume.commandBlocks());
			Reply.data("commandBlocksRun", volume.commandBlocksRun());
			JsonObject table = new JsonObject();
			table.addProperty("file", Folders.colours().toString());
			table.addProperty("blocks", style.colours().size());
			JsonArray notBlocks = new JsonArray();
			// At most 20 bad keys are listed, which keeps the reply short.
			unknownColours.stream().limit(20L).forEach(notBlocks::add);
			table.add("notBlocks", notBlocks);
			Reply.data("colours", table);
			Reply.data("notes", notes);
			JsonArray levels = new JsonArray();
			for (Views.Plan plan : plans)
			{
				JsonObject o = new JsonObject();
				o.addProperty("level", plan.index());
				o.addProperty("fromY", plan.fromY());
				o.addProperty("toY", plan.toY());
				o.addProperty("blocks", plan.blocks());
				if (plan.file() != null) o.addProperty("image", plan.file().toString());
				levels.add(o);
			}
			Reply.data("plans", levels);
			JsonObject byBlock = new JsonObject();
			counts.forEach(byBlock::addProperty);
			Reply.data("counts", byBlock);
			Reply.data("text", text.toString());
			// Chunk numbers come from the lowest and highest block each way. The shift rounds down
			// for negatives too, so x -1 is chunk -1, and a box from x 0 that is 16 wide stays in
			// chunk 0.
			Reply.data("chunkPlans", CensusCommand.plans(level,
				min.m_123341_() >> 4, min.m_123343_() >> 4,
				(min.m_123341_() + sizeX - 1) >> 4, (min.m_123343_() + sizeZ - 1) >> 4));
			if (images != null)
			{
				JsonObject files = new JsonObject();
				images.forEach((side, file) -> files.addProperty(side, file.toString()));
				Reply.data("images", files);
			}
		}
		Chat.header(source, "Looked", name);
		Chat.kv(source, "size", sizeX + " by " + sizeY + " by " + sizeZ);
		for (JsonElement e : CensusCommand.plans(level,
			min.m_123341_() >> 4, min.m_123343_() >> 4,
			(min.m_123341_() + sizeX - 1) >> 4, (min.m_123343_() + sizeZ - 1) >> 4))
		{
			JsonObject o = e.getAsJsonObject();
			Chat.kv(source, "chunk " + o.get("x").getAsInt() + ", " + o.get("z").getAsInt(),
				o.get("id").getAsString()
					+ ", turned " + o.get("rotation").getAsInt()
					+ (o.has("skin") ? ", skin " + o.get("skin").getAsString() : ""));
		}
		// "kind" for exactly one block type, "kinds" otherwise, including none.
		Chat.kv(source, "blocks", solid + ", " + counts.size()
			+ (counts.size() == 1 ? " kind" : " kinds"));
		Chat.path(source, "text", text.toString());
		if (images != null)
		{
			Chat.path(source, "pictures", images.get("sheet").toString());
			if (images.containsKey("plans"))
			{
				Chat.path(source, "inside, level by level", images.get("plans").toString());
			}
		}
		if (!notes.isEmpty()) Chat.kv(source, "notes", notes.size() + ", in the text");
		return 1;
	}

	/** The pictures, or null when this Java has no image support: LinkageError
	 *  is an Error, so an Exception handler would not catch it. */
	@Nullable
	private static Map<String, Path> writeImages(CommandSourceStack source,
		BlockVolume volume, Path folder, Views.Style style) throws IOException
	{
		try
		{
			return Views.write(volume, folder, style);
		}
		catch (LinkageError e)
		{
			Chat.warn(source, "No pictures: this Java has no image support ("
				+ e.getClass().getSimpleName() + "). The text was written.");
			return null;
		}
	}
}

package com.dorvovo.lostcitiesdevtool.schem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;
import com.dorvovo.lostcitiesdevtool.core.Building;
import com.dorvovo.lostcitiesdevtool.core.Json;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Loading and saving schematic files: the .json text building, the Sponge .schem and the vanilla
 * structure .nbt.
 */
public final class Schematics {

	/**
	 * What loading a schematic produced. {@code unknown} counts the block names the palette asked
	 * for that this game could not read.
	 */
	public record Loaded(BlockVolume volume, String format, Map<String, Integer> unknown,
			int entities) {}

	private Schematics() {}

	/**
	 * Reads file, telling the formats apart by extension: .json is text, .nbt a vanilla structure,
	 * anything else a Sponge schematic.
	 */
	public static Loaded read(Path file, HolderLookup<Block> blocks) throws IOException {
		// Locale.ROOT keeps the extension match independent of the default locale, so ".JSON" is
		// matched too.
		String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
		if (name.endsWith(".json")) return readText(file, blocks);
		CompoundTag root;
		try (InputStream in = Files.newInputStream(file)) {
			root = NbtIo.m_128939_(in);
		} catch (IOException | RuntimeException e) {
			// Sponge schematics and vanilla structures are both compressed NBT.
			throw new IOException("not compressed NBT, which a .schem and a .nbt both are: "
					+ e.getMessage());
		}
		// Both binary formats share the NBT read, so the extension is only consulted after it
		// succeeds.
		if (name.endsWith(".nbt")) return readStructure(root, blocks);
		// Anything else is read as a Sponge schematic.
		return readSponge(root, blocks);
	}

	private static Loaded readText(Path file, HolderLookup<Block> blocks) throws IOException {
		Building building;
		try {
			building = Building.parse(JsonParser.parseString(Files.readString(file,
					StandardCharsets.UTF_8)).getAsJsonObject());
		} catch (Building.Malformed e) {
			throw new IOException(e.getMessage());
		} catch (JsonParseException | IllegalStateException e) {
			// getAsJsonObject on anything but an object throws IllegalStateException rather than
			// JsonParseException.
			throw new IOException("not valid JSON: " + e.getMessage());
		}
		checkSize(building.sizeX, building.sizeY, building.sizeZ);
		Map<String, Integer> unknown = new LinkedHashMap<>();
		// A text building has no entity count, so 0 is reported.
		return new Loaded(BlockVolume.of(building, blocks, unknown), "text building", unknown, 0);
	}

	/**
	 * Writes volume as a .json text building, adding to each palette entry that has nbt its parsed
	 * tag and, where there is one, its loot table.
	 */
	public static void writeText(Path file, BlockVolume volume) throws IOException {
		writeText(file, volume, null);
	}

	public static void writeText(Path file, BlockVolume volume, @Nullable JsonArray notes)
			throws IOException {
		JsonObject doc = volume.toBuilding().toJson();
		for (Map.Entry<String, JsonElement> e : doc.getAsJsonObject("palette").entrySet()) {
			// Entries that are plain strings, or objects without nbt, are left as they are.
			if (!e.getValue().isJsonObject() || !e.getValue().getAsJsonObject().has("nbt")) continue;
			JsonObject entry = e.getValue().getAsJsonObject();
			// An nbt string that fails to parse leaves the entry without tag and lootTable;
			// writing goes on.
			try {
				CompoundTag tag = TagParser.m_129359_(entry.get("nbt").getAsString());
				entry.add("tag", NbtOps.f_128958_.convertTo(JsonOps.INSTANCE, tag));
				String loot = Diff.lootTable(tag);
				if (loot != null) entry.addProperty("lootTable", loot);
			} catch (CommandSyntaxException | RuntimeException ignored) {
			}
		}
		// An empty notes array is not written.
		if (notes != null && !notes.isEmpty()) doc.add("notes", notes);
		Files.createDirectories(file.getParent());
		Files.writeString(file, Json.PRETTY.toJson(doc) + "\n", StandardCharsets.UTF_8);
	}

	/** A Sponge .schem: gzipped NBT with a palette and one varint per cell, x fastest. */
	private static Loaded readSponge(CompoundTag root, HolderLookup<Block> blocks) throws IOException {
		if (root.m_128425_("Schematic", 10)) root = root.m_128469_("Schematic"); // wrapped in a Schematic compound
		if (!root.m_128441_("Width") || !root.m_128441_("Height") || !root.m_128441_("Length")) {
			throw new IOException("no Width, Height and Length, so this is not a Sponge schematic."
					+ " An older .schematic file is a different format this does not read");
		}
		// Width, Height and Length are stored as signed shorts, so the mask reads them unsigned. A
		// stored -32768 becomes 32768, which checkSize then rejects.
		int sizeX = root.m_128448_("Width") & 0xffff;
		int sizeY = root.m_128448_("Height") & 0xffff;
		int sizeZ = root.m_128448_("Length") & 0xffff;
		checkSize(sizeX, sizeY, sizeZ);

		// Some versions nest the palette and the data under Blocks, others keep them at the top.
		CompoundTag holder = root.m_128425_("Blocks", 10) ? root.m_128469_("Blocks") : root;
		CompoundTag names = holder.m_128469_("Palette");
		byte[] data = holder.m_128441_("Data") ? holder.m_128463_("Data") : holder.m_128463_("BlockData");
		ListTag entities = holder.m_128441_("BlockEntities") ? holder.m_128437_("BlockEntities", 10)
				: holder.m_128437_("TileEntities", 10); // the older name

		int most = 0;
		for (String key : names.m_128431_()) most = Math.max(most, names.m_128451_(key));
		// Sized by the largest id, so an id that no palette key uses stays null in written. The
		// check at the data loop relies on that.
		BlockState[] states = new BlockState[most + 1]; // null: a name this game cannot parse
		String[] written = new String[most + 1];
		for (String key : names.m_128431_()) {
			int id = names.m_128451_(key);
			written[id] = key;
			try {
				states[id] = BlockStateParser.m_245437_(blocks, key, false).f_234748_();
			} catch (CommandSyntaxException e) {
				states[id] = null;
			}
		}

		BlockVolume volume = new BlockVolume(sizeX, sizeY, sizeZ);
		Map<String, Integer> unknown = new LinkedHashMap<>();
		int cell = 0;
		int at = 0;
		// Cannot overflow, since checkSize has capped the product at 4,096,000.
		int cellsWanted = sizeX * sizeY * sizeZ;
		// Bytes left over after the last cell are ignored.
		while (at < data.length && cell < cellsWanted) {
			int id = 0;
			int shift = 0;
			// Palette ids are varints: 7 bits per byte, lowest group first, high bit set while
			// more follow. For example, 300 arrives as 0xAC 0x02, giving 0x2C plus 2 shifted by 7.
			while (true) {
				if (at >= data.length) throw new IOException("the block data ends inside a number");
				byte b = data[at++];
				id |= (b & 0x7f) << shift;
				if ((b & 0x80) == 0) break;
				shift += 7;
			}
			// Order: y, then z, then x: x is the one that changes every cell.
			int x = cell % sizeX;
			int z = (cell / sizeX) % sizeZ;
			int y = cell / (sizeX * sizeZ);
			if (id >= states.length || written[id] == null) {
				// An id the palette never named would misplace everything after it, so stop.
				throw new IOException("the block data names palette entry " + id
						+ ", which the palette does not have");
			} else if (states[id] == null) {
				unknown.merge(written[id], 1, Integer::sum);
			} else if (!states[id].m_60795_()) {
				volume.set(x, y, z, states[id], null);
			}
			cell++;
		}
		// Data that runs out early is refused rather than leaving the rest of the volume empty.
		if (cell < cellsWanted) {
			throw new IOException("the block data holds " + cell + " cells and the size asks for "
					+ cellsWanted);
		}

		for (int i = 0; i < entities.size(); i++) {
			CompoundTag entity = entities.m_128728_(i);
			int[] pos = entity.m_128465_("Pos");
			// block entities outside the volume are skipped
			if (pos.length != 3 || pos[0] < 0 || pos[0] >= sizeX || pos[1] < 0 || pos[1] >= sizeY
					|| pos[2] < 0 || pos[2] >= sizeZ) continue;
			CompoundTag own; // the data is either under Data or at the top level of the entry
			if (entity.m_128425_("Data", 10)) {
				own = entity.m_128469_("Data").m_6426_();
			} else {
				own = entity.m_6426_();
				own.m_128473_("Pos");
				own.m_128473_("Id");
			}
			// Removed in both layouts, so only the block entity's own data is stored.
			for (String k : new String[] { "x", "y", "z", "id" }) own.m_128473_(k); // position and id are not kept
			BlockState state = volume.get(pos[0], pos[1], pos[2]);
			// Only cells that hold a non-air block keep the tag. That means a block entity over
			// air or over an unknown name is dropped.
			if (!state.m_60795_()) volume.set(pos[0], pos[1], pos[2], state, own);
		}

		int version = root.m_128451_("Version");
		return new Loaded(volume, "Sponge schematic version " + version, unknown,
				root.m_128437_("Entities", 10).size());
	}

	/** Saves volume as a Sponge .schem, version 2, with the data version of the running game. */
	public static void writeSponge(Path file, BlockVolume volume) throws IOException {
		CompoundTag palette = new CompoundTag();
		Map<BlockState, Integer> ids = new LinkedHashMap<>();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ListTag entities = new ListTag();
		for (int y = 0; y < volume.sizeY; y++) {
			for (int z = 0; z < volume.sizeZ; z++) {
				for (int x = 0; x < volume.sizeX; x++) {
					BlockState state = volume.get(x, y, z);
					Integer id = ids.get(state);
					if (id == null) {
						// Ids are handed out densely from 0 in the order states are first met, so
						// PaletteMax is just the number of states.
						id = ids.size();
						ids.put(state, id);
						palette.m_128405_(BlockStateParser.m_116769_(state), id);
					}
					int n = id;
					// The exact inverse of the varint reading in readSponge.
					while ((n & ~0x7f) != 0) { data.write((n & 0x7f) | 0x80); n >>>= 7; }
					data.write(n);
					CompoundTag tag = volume.tagAt(x, y, z);
					if (tag != null) {
						CompoundTag entity = tag.m_6426_();
						entity.m_128365_("Pos", new IntArrayTag(new int[] { x, y, z }));
						// tags on states with no block entity type are left out
						BlockEntityType<?> type = blockEntityType(state);
						// A tag is written only when some block entity type accepts the state.
						// Otherwise the tag is lost from the file.
						if (type != null) {
							entity.m_128359_("Id", String.valueOf(
									BuiltInRegistries.f_257049_.m_7981_(type)));
							entities.add(entity);
						}
					}
				}
			}
		}

		CompoundTag root = new CompoundTag();
		root.m_128405_("Version", 2);
		root.m_128405_("DataVersion", SharedConstants.m_183709_().m_183476_().m_193006_());
		root.m_128376_("Width", (short) volume.sizeX);
		root.m_128376_("Height", (short) volume.sizeY);
		root.m_128376_("Length", (short) volume.sizeZ);
		root.m_128365_("Offset", new IntArrayTag(new int[] { 0, 0, 0 }));
		root.m_128405_("PaletteMax", ids.size());
		root.m_128365_("Palette", palette);
		root.m_128382_("BlockData", data.toByteArray());
		root.m_128365_("BlockEntities", entities);

		Files.createDirectories(file.getParent());
		try (OutputStream raw = Files.newOutputStream(file);
				DataOutputStream out = new DataOutputStream(new GZIPOutputStream(raw))) {
			// Written by hand as type byte 10 for a compound, then the name in the modified UTF-8
			// that NBT strings use, then the body. readSponge unwraps the Schematic child only
			// when one is nested, so it reads this root directly.
			out.writeByte(10); // the root is written as a compound named Schematic
			out.writeUTF("Schematic");
			root.m_6434_(out);
		}
	}

	/** The first block entity type that accepts state, or null. */
	@Nullable
	private static BlockEntityType<?> blockEntityType(BlockState state) {
		// Registry order decides which type wins when several accept a state.
		for (BlockEntityType<?> type : BuiltInRegistries.f_257049_) {
			if (type.m_155262_(state)) return type;
		}
		return null;
	}

	private static Loaded readStructure(CompoundTag root, HolderLookup<Block> blocks) throws IOException {
		ListTag size = root.m_128437_("size", 3);
		if (size.size() != 3) throw new IOException("no 'size' of three numbers, so this is not a structure file");
		int sizeX = size.m_128763_(0);
		int sizeY = size.m_128763_(1);
		int sizeZ = size.m_128763_(2);
		checkSize(sizeX, sizeY, sizeZ);

		// A single palette, or else the first of the alternative palettes.
		ListTag palette = root.m_128441_("palette") ? root.m_128437_("palette", 10)
				: root.m_128437_("palettes", 9).m_128744_(0);
		BlockState[] states = new BlockState[palette.size()];
		String[] written = new String[states.length];
		for (int i = 0; i < states.length; i++) {
			CompoundTag entry = palette.m_128728_(i);
			written[i] = entry.m_128461_("Name");
			ResourceLocation id = ResourceLocation.m_135820_(written[i]);
			// Only names of registered blocks are read; the rest count as unknown.
			states[i] = id != null && BuiltInRegistries.f_256975_.m_7804_(id)
					? NbtUtils.m_247651_(blocks, entry) : null;
		}

		BlockVolume volume = new BlockVolume(sizeX, sizeY, sizeZ);
		Map<String, Integer> unknown = new LinkedHashMap<>();
		ListTag list = root.m_128437_("blocks", 10);
		for (int i = 0; i < list.size(); i++) {
			CompoundTag block = list.m_128728_(i);
			ListTag pos = block.m_128437_("pos", 3);
			int id = block.m_128451_("state");
			// Unlike Sponge data, each structure block carries its own position, so a bad entry is
			// skipped without misplacing the others.
			if (pos.size() != 3 || id < 0 || id >= states.length) continue;
			int x = pos.m_128763_(0);
			int y = pos.m_128763_(1);
			int z = pos.m_128763_(2);
			if (x < 0 || x >= sizeX || y < 0 || y >= sizeY || z < 0 || z >= sizeZ) continue;
			if (states[id] == null) {
				unknown.merge(written[id], 1, Integer::sum);
			} else if (!states[id].m_60795_()) {
				// Air is left out of the volume.
				volume.set(x, y, z, states[id], block.m_128425_("nbt", 10)
						? block.m_128469_("nbt").m_6426_() : null);
			}
		}
		return new Loaded(volume, "vanilla structure", unknown, root.m_128437_("entities", 10).size());
	}

	private static void checkSize(int x, int y, int z) throws IOException {
		if (x <= 0 || y <= 0 || z <= 0) throw new IOException("a size of " + x + " by " + y
				+ " by " + z + " holds nothing");
		// The product is taken as a long because y is not capped on its own. Only the
		// 4,096,000-cell total limits it. That total is 160 by 160 by 160, so a 10 by 10 footprint
		// may still be 40,960 tall.
		if (x > 160 || z > 160 || (long) x * y * z > BlockVolume.MAX_CELLS) throw new IOException(x + " by "
				+ y + " by " + z + " is larger than the largest plot, which is 160 by 160: ten"
				+ " chunks square is the largest multibuilding Lost Cities places");
	}
}

// Stand-in for Minecraft 1.20.1's BlockPosArgument: three coordinates, each absolute or "~"
// (with an optional offset) relative to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    /** One axis: relative to the source, or not, plus a value. */
    public record Coordinate(boolean relative, double value) {
        int resolve(double origin) {
            return relative ? (int) Math.floor(origin + value) : (int) value;
        }
    }

    public record Coordinates(Coordinate x, Coordinate y, Coordinate z) {
        public BlockPos getBlockPos(CommandSourceStack source) {
            Vec3 at = source.m_81371_();
            return new BlockPos(x.resolve(at.x), y.resolve(at.y), z.resolve(at.z));
        }
    }

    public static BlockPosArgument m_118239_() {
        return new BlockPosArgument();
    }

    public static BlockPos m_264582_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = axis(reader);
        Coordinate y = next(reader, start);
        Coordinate z = next(reader, start);
        return new Coordinates(x, y, z);
    }

    private static Coordinate next(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw reader.error("Incomplete (expected 3 coordinates)");
        }
        reader.skip();
        return axis(reader);
    }

    /**
     * No "^" local coordinates here; Minecraft also accepts caret notation relative to the
     * source's facing, which fails here while reading an integer.
     */
    private static Coordinate axis(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '~') {
            reader.skip();
            boolean number = reader.canRead() && reader.peek() != ' ';
            return new Coordinate(true, number ? reader.readDouble() : 0);
        }
        return new Coordinate(false, reader.readInt());
    }
}

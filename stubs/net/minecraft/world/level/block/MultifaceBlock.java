// Stand-in for Minecraft 1.21.1: only what the calsavan mod calls.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A thin block (like sculk vein) that clings to the faces of the blocks around it, one property per face. */
public class MultifaceBlock extends Block {
    private static final Map<Direction, BooleanProperty> FACES = new EnumMap<>(Direction.class);

    static {
        for (Direction d : Direction.values()) FACES.put(d, BooleanProperty.create(d.name().toLowerCase(Locale.ROOT)));
    }

    public MultifaceBlock(Properties properties) {
        super(withFaces(properties));
    }

    private static Properties withFaces(Properties properties) {
        // Faces only; Minecraft's sculk vein also has waterlogged.
        for (BooleanProperty face : FACES.values()) properties.with(face, false);
        return properties;
    }

    /** The property that says whether the block clings to the neighbour on that side. */
    public static BooleanProperty getFaceProperty(Direction direction) {
        return FACES.get(direction);
    }
}

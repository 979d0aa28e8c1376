// Stand-in for NeoForge 21.1: only what the calsavan mod calls.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.logging.LogUtils;
import net.minecraft.client.Minecraft;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.ClasspathResources;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.RegistryManager;
import org.slf4j.Logger;
import top.theillusivec4.curios.common.CuriosInventory;

// Host-internal: what FML does. Reads META-INF/neoforge.mods.toml, scans the mod's class folder for
// @Mod and @EventBusSubscriber classes, constructs the mods, registers the subscribers, then fires the
// loading events in order.
public final class ModLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    // The host's own packages, compiled into the same class folder as the mod.
    private static final List<String> HOST_PACKAGES = List.of("net/", "com/mojang/", "top/", "META-INF/");
    // Registries whose objects others' suppliers use come first.
    private static final List<String> REGISTRY_ORDER =
        List.of("sound_event", "armor_material", "mob_effect", "block", "entity_type", "item", "creative_mode_tab");

    private static ModLoader current;

    private final Dist dist;
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModLoader(Dist dist) {
        this.dist = dist;
    }

    public static ModLoader get() {
        return current;
    }

    public List<IEventBus> modBuses() {
        List<IEventBus> buses = new ArrayList<>();
        for (ModContainer c : containers.values()) {
            buses.add(c.getEventBus());
        }
        return buses;
    }

    // Finds and constructs the mods and registers their subscribers.
    public static synchronized ModLoader construct(Dist dist) {
        if (current != null) {
            throw new IllegalStateException("The mods are already loaded in this process");
        }
        ModLoader loader = new ModLoader(dist);
        current = loader;
        bootstrap();
        ModList.get().addHostId("minecraft");
        ModList.get().addHostId("neoforge");
        // The Curios stand-in is on the class path: it is loaded as the mod "curios".
        ModList.get().addHostId("curios");
        CuriosInventory.setup(NeoForge.EVENT_BUS);

        try {
            Enumeration<URL> tomls = ClasspathResources.loader().getResources(MODS_TOML);
            if (!tomls.hasMoreElements()) {
                throw new IllegalStateException("No " + MODS_TOML + " on the class path");
            }
            while (tomls.hasMoreElements()) {
                loader.loadModFile(tomls.nextElement());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return loader;
    }

    // What the game's bootstrap does: the vanilla content classes fill the built-in registries.
    private static void bootstrap() {
        List<Class<?>> content = List.of(SoundEvents.class, MobEffects.class, Attributes.class, ParticleTypes.class,
            Blocks.class, Items.class, ArmorMaterials.class, EntityType.class, CreativeModeTabs.class);
        for (Class<?> cls : content) {
            try {
                Class.forName(cls.getName(), true, cls.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void loadModFile(URL tomlUrl) throws IOException {
        List<String> modIds = new ArrayList<>();
        try (Reader reader = new InputStreamReader(tomlUrl.openStream(), StandardCharsets.UTF_8)) {
            Config toml = new TomlParser().parse(reader);
            List<Config> mods = toml.get("mods");
            if (mods == null || mods.isEmpty()) {
                throw new IllegalStateException(tomlUrl + " declares no [[mods]]");
            }
            for (Config mod : mods) {
                String id = mod.get("modId");
                if (id == null) {
                    throw new IllegalStateException(tomlUrl + ": a [[mods]] entry has no modId");
                }
                modIds.add(id);
            }
        }
        for (String id : modIds) {
            ModContainer container = new ModContainer(id, new EventBus("mod " + id));
            containers.put(id, container);
            ModList.get().addContainer(container);
        }

        URL root = ClasspathResources.rootOf(tomlUrl, MODS_TOML);
        List<Class<?>> mods = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (String path : ClasspathResources.listUnder(root, "")) {
            if (!path.endsWith(".class") || path.endsWith("module-info.class") || path.endsWith("package-info.class")) {
                continue;
            }
            if (HOST_PACKAGES.stream().anyMatch(path::startsWith)) {
                continue;
            }
            String name = path.substring(0, path.length() - ".class".length()).replace('/', '.');
            Class<?> cls;
            try {
                cls = Class.forName(name, false, ClasspathResources.loader());
            } catch (ClassNotFoundException | LinkageError e) {
                LOGGER.warn("Could not scan class {}: {}", name, e.toString());
                continue;
            }
            if (cls.isAnnotationPresent(Mod.class)) {
                mods.add(cls);
            }
            if (cls.isAnnotationPresent(EventBusSubscriber.class)) {
                subscribers.add(cls);
            }
        }
        // Common @Mod classes before dist-specific ones; by name within each.
        mods.sort(Comparator.<Class<?>>comparingInt(c -> c.getAnnotation(Mod.class).dist().length > 1 ? 0 : 1)
            .thenComparing(Class::getName));
        subscribers.sort(Comparator.comparing(Class::getName));

        for (Class<?> cls : mods) {
            Mod mod = cls.getAnnotation(Mod.class);
            ModContainer container = containers.get(mod.value());
            if (container == null) {
                throw new IllegalStateException("@Mod(\"" + mod.value() + "\") on " + cls.getName()
                    + " has no entry in " + MODS_TOML);
            }
            if (!List.of(mod.dist()).contains(dist)) {
                continue;
            }
            constructMod(cls, container);
        }
        for (Class<?> cls : subscribers) {
            EventBusSubscriber sub = cls.getAnnotation(EventBusSubscriber.class);
            if (!List.of(sub.value()).contains(dist)) {
                continue;
            }
            String modId = sub.modid().isEmpty() ? modIds.get(0) : sub.modid();
            ModContainer container = containers.get(modId);
            if (container == null) {
                throw new IllegalStateException("@EventBusSubscriber on " + cls.getName() + " names unknown mod " + modId);
            }
            EventBus modBus = (EventBus) container.getEventBus();
            int count;
            if (sub.bus() == EventBusSubscriber.Bus.MOD) {
                count = modBus.register(cls, t -> true);
            } else {
                // Each listener goes to the bus its event is fired on.
                count = modBus.register(cls, ModLoader::isModBusEvent)
                    + ((EventBus) NeoForge.EVENT_BUS).register(cls, t -> !isModBusEvent(t));
            }
            if (count == 0) {
                throw new IllegalArgumentException("@EventBusSubscriber class " + cls.getName() + " has no @SubscribeEvent methods");
            }
            LOGGER.debug("Registered event subscriber {}", cls.getName());
        }
    }

    private static boolean isModBusEvent(Class<?> eventType) {
        return IModBusEvent.class.isAssignableFrom(eventType);
    }

    private void constructMod(Class<?> cls, ModContainer container) {
        Constructor<?>[] ctors = cls.getConstructors();
        if (ctors.length != 1) {
            throw new IllegalStateException("@Mod class " + cls.getName() + " must have exactly one public constructor, found " + ctors.length);
        }
        Constructor<?> ctor = ctors[0];
        Class<?>[] params = ctor.getParameterTypes();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            if (params[i] == IEventBus.class) {
                args[i] = container.getEventBus();
            } else if (params[i] == ModContainer.class) {
                args[i] = container;
            } else if (params[i] == Dist.class) {
                args[i] = dist;
            } else {
                // A FMLModContainer parameter, which the game also accepts, fails here.
                throw new IllegalStateException("@Mod class " + cls.getName() + " constructor takes unsupported argument " + params[i].getName());
            }
        }
        try {
            LOGGER.info("Constructing mod class {} for {}", cls.getName(), container.getModId());
            ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct " + cls.getName(), e);
        }
    }

    private void postToMods(Event event) {
        for (ModContainer c : containers.values()) {
            c.getEventBus().post(event);
        }
    }

    private void postSetup(ParallelDispatchEvent event) {
        for (ModContainer c : containers.values()) {
            // Mods get the event one after another on this thread, and queued work runs after all
            // of them; the game dispatches setup events to mods in parallel, then runs queued work
            // on the main thread.
            c.getEventBus().post(event);
        }
        event.runEnqueuedWork();
    }

    // Registry events, configs, common setup, payload handlers, entity attributes.
    // gameDir: the game directory (--gameDir); configs are read from gameDir/config/.
    public void loadCommon(Path gameDir) {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(RegistryManager.keys());
        keys.sort(Comparator.comparingInt(k -> {
            int i = REGISTRY_ORDER.indexOf(k.location().getPath());
            return i < 0 ? REGISTRY_ORDER.size() : i;
        }));
        for (ResourceKey<? extends Registry<?>> key : keys) {
            postToMods(new RegisterEvent(key));
        }
        // The registries are filled: the tags from data/*/tags/ bind their entries.
        for (MappedRegistry<?> registry : RegistryManager.all()) {
            TagLoader.loadInto(registry);
        }

        for (ModContainer c : containers.values()) {
            for (ModConfig config : c.getConfigs()) {
                // Every config type, SERVER and CLIENT included, is read from config/ here on both
                // sides; in the game a SERVER config is kept per world and loads when a world
                // starts.
                Path file = gameDir.resolve(config.getFullPath());
                config.getSpec().load(file);
                LOGGER.info("Loaded {} config for {} from {}", config.getType(), c.getModId(), file);
                // Posted once per config with no config attached, so a listener cannot tell which
                // one loaded; the game's Loading event carries its ModConfig.
                c.getEventBus().post(new ModConfigEvent.Loading());
            }
        }

        postSetup(new FMLCommonSetupEvent());
        postToMods(new RegisterPayloadHandlersEvent());
        postToMods(new EntityAttributeCreationEvent());
    }

    // Client setup, then the client's key mappings, layer definitions and entity renderers.
    public void loadClient() {
        postSetup(new FMLClientSetupEvent());
        Minecraft.getInstance().loadClientContent(modBuses());
    }
}

// Stand-in for Fabric Loader: reads each fabric.mod.json on the class path, loads the mod's lang file and the
// mixin configs it names, and starts its client entry points. Mixins are woven plainly, not by the Mixin
// runtime: an instance of each one runs its @Inject methods around the target's method, its @Shadow fields
// bound to the target's fields of the same name.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.pool.TypePool;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.network.chat.MutableComponent;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    /** The name of each class that a mixin targets, with a concrete subclass of the mixin. */
    private final List<Map.Entry<String, Class<?>>> mixins = new ArrayList<>();
    private Path gameDir;

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The game directory's config folder, created if missing. */
    public Path getConfigDir() {
        try {
            return Files.createDirectories(gameDir.resolve("config"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads every mod's lang file and mixins, then calls each client entry point. */
    public void load(Path gameDir) throws IOException, ReflectiveOperationException {
        this.gameDir = gameDir;
        ClassLoader loader = FabricLoader.class.getClassLoader();
        List<String> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod = read(url);
            URL lang = loader.getResource("assets/" + mod.get("id").getAsString() + "/lang/en_us.json");
            if (lang != null) {
                read(lang).entrySet().forEach(entry -> MutableComponent.LANGUAGE.put(entry.getKey(), entry.getValue().getAsString()));
            }
            for (JsonElement configName : array(mod, "mixins")) {
                JsonObject config = read(loader.getResource(configName.getAsString()));
                for (JsonElement mixinName : array(config, "client")) {
                    String className = config.get("package").getAsString() + "." + mixinName.getAsString();
                    Class<?> woven = new ByteBuddy().subclass(Class.forName(className, false, loader)).make().load(loader).getLoaded();
                    for (TypeDescription target : TypePool.Default.of(loader).describe(className).resolve().getDeclaredAnnotations()
                            .ofType(Mixin.class).getValue("value").resolve(TypeDescription[].class)) {
                        mixins.add(Map.entry(target.getName(), woven));
                    }
                }
            }
            array(mod.getAsJsonObject("entrypoints"), "client").forEach(entrypoint -> entrypoints.add(entrypoint.getAsString()));
        }
        for (String entrypoint : entrypoints) {
            ((ClientModInitializer) Class.forName(entrypoint, true, loader).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
    }

    /** Calls the target's method, with each @Inject of the mixins that target its class at HEAD before it and at RETURN after it. */
    public void invokeWoven(Object target, String method, Object... args) throws ReflectiveOperationException {
        List<Object> instances = new ArrayList<>();
        for (Map.Entry<String, Class<?>> mixin : mixins) {
            if (mixin.getKey().equals(target.getClass().getName())) {
                // A fresh instance per call, so fields the mixin declares itself do not persist
                // between calls, unlike Mixin, which merges them into the target.
                Object instance = mixin.getValue().getDeclaredConstructor().newInstance();
                for (Field field : mixin.getValue().getSuperclass().getDeclaredFields()) {
                    if (field.isAnnotationPresent(Shadow.class)) {
                        Field shadowed = target.getClass().getDeclaredField(field.getName());
                        shadowed.setAccessible(true);
                        field.setAccessible(true);
                        // Copies the value once per call: unlike Mixin, where a @Shadow field is
                        // the target's own, assigning it here leaves the target unchanged.
                        field.set(instance, shadowed.get(target));
                    }
                }
                instances.add(instance);
            }
        }
        inject(instances, method, "HEAD", args);
        for (Method targetMethod : target.getClass().getMethods()) {
            if (targetMethod.getName().equals(method)) {
                targetMethod.invoke(target, args);
            }
        }
        inject(instances, method, "RETURN", args);
    }

    private static void inject(List<Object> instances, String method, String at, Object[] args) throws ReflectiveOperationException {
        for (Object instance : instances) {
            for (Method handler : instance.getClass().getSuperclass().getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                // Only the first @At counts.
                if (inject != null && Arrays.asList(inject.method()).contains(method) && inject.at()[0].value().equals(at)) {
                    Object[] withInfo = Arrays.copyOf(args, args.length + 1);
                    withInfo[args.length] = new CallbackInfo(method, false);
                    handler.setAccessible(true);
                    handler.invoke(instance, withInfo);
                }
            }
        }
    }

    private static JsonObject read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static JsonArray array(JsonObject object, String name) {
        return object != null && object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
    }
}

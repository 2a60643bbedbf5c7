// Stand-in for Forge's Mixin launch: a Java agent that applies the mod's mixins to the stand-in classes.
package com.dorvovo.devhost;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private MixinAgent() {}

    /** The argument names the mixin configs (comma separated); without one, every classpath manifest's MixinConfigs. */
    public static void premain(String arg, Instrumentation inst) throws Exception {
        MixinBootstrap.init();
        for (String config : configs(arg)) Mixins.addConfiguration(config);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        // Without DEFAULT nothing is applied.
        MixinAgentService.phases.accept(MixinEnvironment.Phase.INIT);
        MixinAgentService.phases.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = MixinAgentService.transformer;
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                // Bootstrap classes (the JDK's) are never targets.
                if (loader == null || className == null) return null;
                String name = className.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(name, name, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // The JVM swallows what transform throws; bytes that are no class make the load fail instead.
                    System.err.println("Mixin failed on " + name);
                    t.printStackTrace();
                    return new byte[] {0};
                }
            }
        });
    }

    private static List<String> configs(String arg) throws Exception {
        List<String> names = new ArrayList<>();
        if (arg != null && !arg.isBlank()) {
            Collections.addAll(names, arg.split(","));
        } else {
            for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/MANIFEST.MF"))) {
                try (InputStream in = url.openStream()) {
                    String value = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (value != null) Collections.addAll(names, value.split(","));
                }
            }
        }
        names.replaceAll(String::trim);
        return names;
    }
}

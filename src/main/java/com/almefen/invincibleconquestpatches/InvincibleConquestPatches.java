/*
 * Runs as a ModLauncher transformation service. It records at initialization whether this launch
 * is a dedicated server and supplies the one transformer that strips client key checks.
 */
package com.almefen.invincibleconquestpatches;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.IncompatibleEnvironmentException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class InvincibleConquestPatches implements ITransformationService {

    /**
     * Static and mutable so the transformer can read it. It stays false until initialize runs.
     */
    public static boolean DEDICATED_SERVER = false;

    @Override
    public String name() {
        return "invincibleconquestpatches";
    }

    @Override
    public void initialize(IEnvironment environment) {
        String launchTarget = environment.getProperty(IEnvironment.Keys.LAUNCHTARGET.get()).orElse("");
        // Any launch target without "client" counts as a dedicated server, including the empty
        // default used when the property is absent.
        DEDICATED_SERVER = !launchTarget.contains("client");
    }

    @Override
    public void onLoad(IEnvironment environment, Set<String> otherServices) throws IncompatibleEnvironmentException {
    }

    @Override
    public List<ITransformer<?>> transformers() {
        List<ITransformer<?>> transformers = new ArrayList<>();
        transformers.add(new FlyingCrashTransformer());
        return transformers;
    }
}

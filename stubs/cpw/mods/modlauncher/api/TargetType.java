// Stand-in for ModLauncher's API: only what this mod calls.
package cpw.mods.modlauncher.api;

import org.objectweb.asm.tree.ClassNode;

public final class TargetType<T> {

    public static final TargetType<ClassNode> CLASS = new TargetType<>();

    private TargetType() {
    }
}

// Stand-in for ModLauncher's API: only what this mod calls.
package cpw.mods.modlauncher.api;

import java.util.Optional;

public interface IEnvironment {

    Optional<String> getProperty(String key);

    enum Keys {
        LAUNCHTARGET;

        public String get() {
            return name();
        }
    }
}

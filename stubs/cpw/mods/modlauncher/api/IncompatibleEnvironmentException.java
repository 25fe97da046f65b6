// Stands in for ModLauncher's API, which no registry serves: only what this mod calls.
package cpw.mods.modlauncher.api;

public class IncompatibleEnvironmentException extends Exception {
}

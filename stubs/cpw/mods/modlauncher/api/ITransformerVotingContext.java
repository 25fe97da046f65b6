// Stand-in for ModLauncher's API: only what this mod calls.
package cpw.mods.modlauncher.api;

public interface ITransformerVotingContext {
}

// Stand-in for ModLauncher's API: only what this mod calls.
package cpw.mods.modlauncher.api;

import java.util.Set;

import org.objectweb.asm.tree.ClassNode;

public interface ITransformer<T> {

    T transform(T input, ITransformerVotingContext context);

    TransformerVoteResult castVote(ITransformerVotingContext context);

    Set<Target<T>> targets();

    TargetType<T> getTargetType();

    // A record, so the host finds a class in targets() by equality.
    record Target<T>(String className) {

        public static Target<ClassNode> targetClass(String className) {
            return new Target<>(className);
        }
    }
}

// Stand-in for ModLauncher's host: loads the transformation services and runs their class
// transformers over compiled class files, written back in place.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TargetType;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

public class Launcher {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        // In this stub the launch target is the first argument and every other key is empty,
        // whereas ModLauncher takes it from its --launchTarget option.
        IEnvironment environment = key -> IEnvironment.Keys.LAUNCHTARGET.get().equals(key)
                ? Optional.of(args[0]) : Optional.empty();
        List<ITransformationService> services = ServiceLoader.load(ITransformationService.class).stream()
                .map(ServiceLoader.Provider::get).toList();
        Set<String> names = services.stream().map(ITransformationService::name).collect(Collectors.toSet());
        List<ITransformer<?>> transformers = new ArrayList<>();
        for (ITransformationService service : services) {
            service.onLoad(environment, names);
            service.initialize(environment);
            transformers.addAll(service.transformers());
            System.out.println("Loaded service " + service.name());
        }
        ITransformerVotingContext context = new ITransformerVotingContext() { };
        for (int i = 1; i < args.length; i++) {
            Path file = Path.of(args[i]);
            ClassNode node = new ClassNode();
            new ClassReader(Files.readAllBytes(file)).accept(node, 0);
            ITransformer.Target<ClassNode> target = ITransformer.Target.targetClass(node.name.replace('/', '.'));
            boolean transformed = false;
            for (ITransformer<?> transformer : transformers) {
                if (transformer.getTargetType() == TargetType.CLASS && transformer.targets().contains(target)
                        && transformer.castVote(context) == TransformerVoteResult.YES) {
                    node = ((ITransformer<ClassNode>) transformer).transform(node, context);
                    transformed = true;
                }
            }
            if (transformed) {
                ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                node.accept(writer);
                // ModLauncher transforms classes in memory as they load, but this stub writes the
                // result back over the class file.
                Files.write(file, writer.toByteArray());
                System.out.println("Transformed " + target.className());
            }
        }
    }
}

/*
 * Checks the flying-crash transformer by building a method body by hand, running it through every
 * transformer the service returns and comparing opcodes. On a dedicated server each Minecraft
 * key-check chain collapses to one ICONST_0, while other calls, checks with too much in between,
 * and clients stay as they were.
 */
package com.almefen.invincibleconquestpatches;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.objectweb.asm.Opcodes.*;

import cpw.mods.modlauncher.api.ITransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.*;

class FlyingCrashTransformerTest {

    private static final String MINECRAFT = "net/minecraft/client/Minecraft";
    private static final String WINDOW = "com/mojang/blaze3d/platform/Window";

    @Test
    void serverReplacesEachKeyCheckWithFalse() {
        InsnList code = keyCheck(0);
        code.add(keyCheck(0));
        code.add(new InsnNode(IAND));
        code.add(new InsnNode(IRETURN));
        // Each five-instruction chain (three calls, BIPUSH, isKeyDown) becomes a single ICONST_0,
        // and the IAND and IRETURN around them stay.
        assertEquals(List.of(ICONST_0, ICONST_0, IAND, IRETURN), transform("forgeserver", code));
        // isKeyDown 11 instructions after getInstance is the last one matched.
        assertEquals(List.of(ICONST_0), transform("forgeserver", keyCheck(7)));
    }

    @Test
    void leavesOtherCallsFarKeyChecksAndClients() {
        InsnList otherCall = keyCheck(0);
        // insert places isPaused right after getInstance, so the chain is broken before getWindow
        // and nothing is replaced.
        otherCall.insert(otherCall.getFirst(), new MethodInsnNode(INVOKEVIRTUAL, MINECRAFT, "isPaused", "()Z"));
        assertUnchanged("forgeserver", otherCall);
        // With eight NOPs, isKeyDown sits 12 instructions after getInstance, one past the reach of
        // the match.
        assertUnchanged("forgeserver", keyCheck(8));
        assertUnchanged("forgeclient", keyCheck(0));
    }

    // Minecraft.getInstance().getWindow().getWindow(), `padding` NOPs, the key code, isKeyDown.
    private static InsnList keyCheck(int padding) {
        InsnList code = new InsnList();
        code.add(new MethodInsnNode(INVOKESTATIC, MINECRAFT, "getInstance", "()L" + MINECRAFT + ";"));
        code.add(new MethodInsnNode(INVOKEVIRTUAL, MINECRAFT, "getWindow", "()L" + WINDOW + ";"));
        code.add(new MethodInsnNode(INVOKEVIRTUAL, WINDOW, "getWindow", "()J"));
        for (int i = 0; i < padding; i++) {
            code.add(new InsnNode(NOP));
        }
        code.add(new IntInsnNode(BIPUSH, 32));
        code.add(new MethodInsnNode(INVOKESTATIC, "com/mojang/blaze3d/platform/InputConstants", "isKeyDown", "(JI)Z"));
        return code;
    }

    private static void assertUnchanged(String launchTarget, InsnList code) {
        // Arguments are evaluated left to right, so the expected opcodes are read before transform
        // can alter the list it was handed.
        assertEquals(opcodes(code), transform(launchTarget, code));
    }

    // Runs the code through the transformers the service hands on, under the given launch target.
    @SuppressWarnings("unchecked")
    private static List<Integer> transform(String launchTarget, InsnList code) {
        InvincibleConquestPatches service = new InvincibleConquestPatches();
        // Every key gets the launch target, whichever key the service asks for.
        service.initialize(key -> Optional.of(launchTarget));
        ClassNode node = new ClassNode();
        node.methods.add(new MethodNode());
        node.methods.get(0).instructions = code;
        // Unlike the stub Launcher, this skips targets() and the vote, so the unnamed class
        // reaches every transformer with a null context.
        for (ITransformer<?> transformer : service.transformers()) {
            node = ((ITransformer<ClassNode>) transformer).transform(node, null);
        }
        return opcodes(node.methods.get(0).instructions);
    }

    /**
     * Only opcodes are kept, so operands such as call names or the BIPUSH value are not compared.
     */
    private static List<Integer> opcodes(InsnList code) {
        List<Integer> opcodes = new ArrayList<>();
        code.forEach(node -> opcodes.add(node.getOpcode()));
        return opcodes;
    }
}

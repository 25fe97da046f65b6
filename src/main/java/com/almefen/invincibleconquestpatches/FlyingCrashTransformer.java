/*
 * On a dedicated server, rewrites every method of the targeted procedure class so that each
 * Minecraft.getInstance() call chained through getWindow into InputConstants.isKeyDown is replaced
 * by a constant false. transform hands each method to stripClientKeyCheck, which finds getInstance
 * calls, asks findKeyDown to confirm the chain, and lets replaceWithFalse splice it out. The only
 * shared state is the DEDICATED_SERVER flag, which the transformation service sets before any
 * class is transformed.
 */
package com.almefen.invincibleconquestpatches;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TargetType;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Collections;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class FlyingCrashTransformer implements ITransformer<ClassNode> {

    private static final String TARGET = "net.clozynoii.invincibleconquest.procedures.PlayerFlyingTickProcedure";
    private static final String MINECRAFT = "net/minecraft/client/Minecraft";
    private static final String WINDOW = "com/mojang/blaze3d/platform/Window";
    private static final String INPUT_CONSTANTS = "com/mojang/blaze3d/platform/InputConstants";

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // On a client the class is returned unchanged.
        if (!InvincibleConquestPatches.DEDICATED_SERVER) {
            return input;
        }
        for (MethodNode method : input.methods) {
            stripClientKeyCheck(method);
        }
        return input;
    }

    private static void stripClientKeyCheck(MethodNode method) {
        // After each splice the scan restarts from the top, because removing instructions shifts
        // indices and makes the saved count stale; the loop ends after a full pass with no match.
        boolean changed = true;
        while (changed) {
            changed = false;
            int count = method.instructions.size();
            for (int i = 0; i < count; i++) {
                if (!isMinecraftGetInstance(method.instructions.get(i))) {
                    continue;
                }
                int keyDownAt = findKeyDown(method, i);
                if (keyDownAt == -1) {
                    continue;
                }
                replaceWithFalse(method, i, keyDownAt);
                changed = true;
                break;
            }
        }
    }

    private static boolean isMinecraftGetInstance(AbstractInsnNode node) {
        if (!(node instanceof MethodInsnNode call)) {
            return false;
        }
        return call.getOpcode() == Opcodes.INVOKESTATIC
                && MINECRAFT.equals(call.owner)
                && "getInstance".equals(call.name);
    }

    // Looks a few instructions ahead for a getWindow chain ending in InputConstants.isKeyDown.
    private static int findKeyDown(MethodNode method, int start) {
        // Scans at most 11 instructions after getInstance, clipped to the method end: with
        // getInstance at 5, indices 6 to 16 are checked.
        int limit = Math.min(start + 12, method.instructions.size());
        for (int i = start + 1; i < limit; i++) {
            AbstractInsnNode node = method.instructions.get(i);
            // Non-call nodes such as key-code constant loads are skipped, so they don't break the
            // chain.
            if (!(node instanceof MethodInsnNode call)) {
                continue;
            }
            if (INPUT_CONSTANTS.equals(call.owner)
                    && "isKeyDown".equals(call.name)) {
                return i;
            }
            boolean windowHop = (MINECRAFT.equals(call.owner) || WINDOW.equals(call.owner))
                    && "getWindow".equals(call.name);
            // Any other call ends the search with -1.
            if (!windowHop) {
                return -1;
            }
        }
        return -1;
    }

    // Replaces the whole key check, from getInstance through isKeyDown, with a constant false.
    private static void replaceWithFalse(MethodNode method, int start, int end) {
        AbstractInsnNode first = method.instructions.get(start);
        AbstractInsnNode last = method.instructions.get(end);
        AbstractInsnNode after = last.getNext();
        // ICONST_0 pushes int 0, the JVM's boolean false. The removed span pushed its own operands
        // and left one boolean result, so the stack stays balanced.
        method.instructions.insertBefore(first, new InsnNode(Opcodes.ICONST_0));
        AbstractInsnNode current = first;
        // Everything between the two calls is removed too, including argument loads. The null
        // check stops the walk at the end of the list.
        while (current != null && current != after) {
            AbstractInsnNode next = current.getNext();
            method.instructions.remove(current);
            current = next;
        }
    }

    @Override
    public TransformerVoteResult castVote(ITransformerVotingContext context) {
        // Votes YES unconditionally.
        return TransformerVoteResult.YES;
    }

    @Override
    public Set<Target<ClassNode>> targets() {
        return Collections.singleton(Target.targetClass(TARGET));
    }

    @Override
    public TargetType<ClassNode> getTargetType() {
        return TargetType.CLASS;
    }
}

/*
 * Defines resource-location command arguments, and token() returns the exact text the user typed
 * for such an argument rather than the parsed value.
 */
package com.evbeza.common.admin;

import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.resources.ResourceLocation;

public final class PalAdminIdentifiers {
    private PalAdminIdentifiers() {
    }

    public static RequiredArgumentBuilder<CommandSourceStack, ResourceLocation> argument(String name) {
        return RequiredArgumentBuilder.argument(name, ResourceLocationArgument.m_106984_());
    }

    /**
     * Parsing first makes malformed input fail with the usual command error. The text is then cut
     * from the input using the range of the node with that name. For example, typing "oak" returns
     * "oak", not a namespaced form.
     */
    public static String token(CommandContext<CommandSourceStack> context, String name) {
        ResourceLocationArgument.m_107011_(context, name);
        for (ParsedCommandNode<CommandSourceStack> node : context.getNodes()) {
            if (name.equals(node.getNode().getName())) {
                return node.getRange().get(context.getInput());
            }
        }
        throw new IllegalArgumentException("Missing parsed resource argument: " + name);
    }
}

/*
 * Formats each command output line with a fixed prefix and sends it to the source: "== " for
 * headers, two spaces for facts, notes and paths, "Warning: " for warnings. Facts, warnings,
 * failures and paths are also recorded through Reply, so a caller capturing a reply gets them as
 * data; headers and notes only reach chat.
 */
package com.dorvovo.lostcitiesdevtool.chat;

import com.dorvovo.lostcitiesdevtool.core.Reply;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * The commands' chat lines. Each is one line to the source, and also goes into the reply being
 * captured, if any: a failure, a warning, a fact or a path. Every line but a failure is sent as
 * success, so a source swapped in by {@code withSource} receives it.
 */
public final class Chat {

    private Chat() {}

    private static void say(CommandSourceStack src, String line) {
        src.m_288197_(() -> Component.m_237113_(line), false);
    }

    public static void header(CommandSourceStack src, String title) {
        header(src, title, null);
    }

    public static void header(CommandSourceStack src, String title, @Nullable String detail) {
        // Example: title "Plot" with detail "building/1x1/0" sends "== Plot: building/1x1/0"; with
        // a null detail only "== Plot" is sent.
        say(src, "== " + title + (detail == null ? "" : ": " + detail));
    }

    public static void kv(CommandSourceStack src, String key, @Nullable String value) {
        // A null value is printed as the text null by string concatenation, but Reply still
        // receives it as null.
        say(src, "  " + key + ": " + value);
        Reply.fact(key, value);
    }

    public static void note(CommandSourceStack src, String text) {
        say(src, "  " + text);
    }

    public static void warn(CommandSourceStack src, String text) {
        say(src, "Warning: " + text);
        Reply.warning(text);
    }

    /** What failed, where (a file, a name, a value), and how to put it right; where and fix may be null. */
    public static void fail(CommandSourceStack src, String subject, @Nullable String where, @Nullable String fix) {
        // Example: subject "Bad file", where "a.json" and last argument "Rename it" give "Bad file
        // (a.json). Rename it"; with both nulls only the subject is sent.
        src.m_81352_(Component.m_237113_(subject + (where == null ? "" : " (" + where + ")")
                + (fix == null ? "" : ". " + fix)));
        Reply.failure(subject, where, fix);
    }

    public static void path(CommandSourceStack src, String key, String path) {
        say(src, "  " + key + ": " + path);
        Reply.path(key, path);
    }
}
